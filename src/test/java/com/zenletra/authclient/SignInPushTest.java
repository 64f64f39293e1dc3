/*
 * Pushes sign-in requests from SignInDesk to the signed-in account u1 and follows each through the
 * app: AuthPage asks to approve or decline, CheckGesPwdActivity or SmsActivity confirms an
 * approval, and AuthPageResult shows the outcome. The JSONObject that SignInDesk.request returns
 * is read afterwards for the state the gateway recorded: approved, declined or cancelled. setUp
 * builds a signed-in hub behind a gesture lock and registers the account on the long link.
 * tearDown clears the long link and the admin-notice flag before wiping the install. Further tests
 * cover background notifications, an expired sign-in and the admin notice's red dots.
 */
package com.zenletra.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.H5ContainerActivity;
import com.alipay.mobile.verifyidentity.module.sms.ui.SmsActivity;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.push.PushCenter;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import gateway.Gateway;
import gateway.H5Registration;
import gateway.SignInDesk;
import gateway.UsDispatch;

@RunWith(RobolectricTestRunner.class)
public class SignInPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One launcher per test. It tracks the activities the test starts and is closed in tearDown.
     */
    private final AppLauncher launcher = new AppLauncher();

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        // Resets AuthPage's static lastTime to -1 before each test, since a static keeps whatever
        // an earlier test left in it.
        ReflectionHelpers.setStaticField(AuthPage.class, "lastTime", -1L);
        SharedPreferencesHelper.getSingleton(app).setAgreement("1");
        // the fingerprint menu's red dot has been seen already: the dots below are the admin notice's
        SharedPreferencesHelper.getSingleton(app).bioVerifyNotified();
        AppLauncher.addAccount("u1", "13800000001");
        // the "my apps" menu the hub's daily report hands it
        H5Registration.publishMenuItem("电子工牌", "badge", "http://127.0.0.1:8080/badge.htm", "");
        // The stored gesture "01258" lists grid cells 0, 1, 2, 5 and 8 in order. Those are the
        // cells drawn at launch and on the check screen, so the lock opens and the launch settles
        // on the hub.
        CacheUtils.setString(app, MyConst.GESTRUE_PWD_KEY, "01258");
        CacheUtils.setBoolean(app, MyConst.GESTRUE_IS_LIVE, true);
        Utils.updateFingerprints("u1", "01258");
        AppLauncher.draw(launcher.launch().findViewById(R.id.mGlvSet), 0, 1, 2, 5, 8);
        assertTrue(launcher.settle() instanceof AuthMainActivity);
        // as the hub's daily report does for the signed-in account: onto the long link
        LongLinkManager.getInstance().updateUserInfo("u1", Utils.getUserInfo(OrmManager.getInstance().helper, "u1").getNacToken());
    }

    @After
    public void tearDown() throws Exception {
        // Closes the activities first, then clears the long-link user and the admin-notice flag,
        // both held by singletons that would otherwise carry into the next test, and only then
        // wipes the install.
        launcher.close();
        LongLinkManager.getInstance().updateUserInfo("", "");
        PushCenter.getInstance().setHasEworkAdminNotify(false);
        AppLauncher.freshInstall();
    }

    @Test
    public void yesWithTheRightGestureEndsOnTheSuccessPageAndTheGatewayRecordsIt() throws Exception {
        // The state is read from the object SignInDesk.request returned, after the approval has
        // gone through.
        assertEquals("approved", approveWithTheGesture().getString("state"));
    }

    @Test
    public void aGlobalAccountsApprovalGoesThroughTheGlobalDispatch() throws Exception {
        // as the global binding records the account's gateway
        SharedPreferencesHelper.getSingleton(app).setGw("u1", "US");
        SharedPreferencesHelper.getSingleton(app).setGwUrl("u1", UsDispatch.PATH);
        assertEquals("approved", approveWithTheGesture().getString("state"));
        // The approval must show up in the gateway log under the US operation type, with the
        // sign-in action in the message.
        assertTrue(ShadowLog.getLogsForTag(Gateway.TAG).stream().anyMatch(l ->
                l.msg.startsWith(UsDispatch.OPERATION_TYPE + " <- ") && l.msg.contains(SignInDesk.ACTION)));
    }

    /** A sign-in to Mail for u1, approved on its page with the gesture; returns the gateway's record of it. */
    private JSONObject approveWithTheGesture() throws Exception {
        // In LOCAL mode, Approve leads to the gesture check rather than to an SMS code.
        JSONObject signIn = SignInDesk.request("u1", "Mail", SignInDesk.LOCAL);
        Activity page = launcher.await(AuthPage.class);
        List<String> shown = AppLauncher.visibleTexts(page.getWindow().getDecorView());
        // The page shows the masked number 138****0001, although the account was added as
        // 13800000001.
        assertTrue(shown.toString(), shown.containsAll(List.of("Sign in to Mail?", "Account", "138****0001", "Mail", "Approve", "Decline")));

        tap(page, "Approve");
        Activity check = launcher.await(CheckGesPwdActivity.class);
        // The check screen is opened with type "auth", unlike the "splash" it gets when it guards
        // the app's start.
        assertEquals("auth", check.getIntent().getStringExtra("type"));
        AppLauncher.draw(check.findViewById(R.id.mGlvSet), 0, 1, 2, 5, 8);
        // Robolectric does not pass a started activity's result back by itself, so the check
        // screen's result code is handed to the page here.
        shadowOf(page).receiveResult(check.getIntent(), shadowOf(check).getResultCode(), null);
        Activity result = launcher.await(AuthPageResult.class);
        assertTrue(AppLauncher.visibleTexts(result.getWindow().getDecorView()).containsAll(List.of("Signed in", "Mail sign-in approved.")));
        return signIn;
    }

    @Test
    public void noEndsOnTheFailPage() throws Exception {
        JSONObject signIn = SignInDesk.request("u1", "Mail", SignInDesk.LOCAL);
        tap(launcher.await(AuthPage.class), "Decline");
        // the pushed page reaches the screen, not the device log
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> !Gateway.TAG.equals(l.tag) && l.msg.contains("Sign in to Mail?")));
        Activity result = launcher.await(AuthPageResult.class);
        assertTrue(AppLauncher.visibleTexts(result.getWindow().getDecorView()).contains("Sign-in refused"));
        assertEquals("declined", signIn.getString("state"));
    }

    @Test
    public void backReportsTheCancelAndClosesThePage() throws Exception {
        JSONObject signIn = SignInDesk.request("u1", "Mail", SignInDesk.LOCAL);
        launcher.await(AuthPage.class).findViewById(R.id.fl_back).performClick();
        launcher.await(AuthMainActivity.class);
        // until polls the state after the page has closed, failing if it never turns to cancelled.
        launcher.until(() -> "cancelled".equals(signIn.getString("state")));
    }

    @Test
    public void inTheBackgroundEachNotificationLinkOpensItsOwnRequest() throws Exception {
        // Lists the app's process as cached so the app counts as in the background. Each request
        // then becomes a notification instead of opening AuthPage, and the hub stays on top.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        JSONObject first = SignInDesk.request("u1", "Mail", SignInDesk.LOCAL);
        SignInDesk.request("u1", "Wiki", SignInDesk.LOCAL);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        launcher.until(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        assertTrue(launcher.top() instanceof AuthMainActivity);
        // Notifications use tag "default" with ids in request order: 1 is the Mail request and 2
        // is the Wiki one.
        Notification latest = shadowOf(notifications).getNotification("default", 2);
        assertEquals("Wiki sign-in as 138****0001", latest.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(latest.contentIntent).getSavedIntent().getStringExtra(MyConst.AUTH_PAGE_CONTENT).contains("Wiki"));

        Notification earlier = shadowOf(notifications).getNotification("default", 1);
        // Opening the earlier notification's saved intent must show Mail's page, not the latest
        // request, and declining there settles the first request.
        Activity page = launcher.launch(shadowOf(earlier.contentIntent).getSavedIntent());
        assertTrue(page instanceof AuthPage);
        assertTrue(AppLauncher.visibleTexts(page.getWindow().getDecorView()).contains("Sign in to Mail?"));
        tap(page, "Decline");
        launcher.await(AuthPageResult.class);
        assertEquals("declined", first.getString("state"));
    }

    @Test
    public void verifyAnswerAsksForTheSmsCodeThatApprovesTheSignIn() throws Exception {
        // In VERIFY mode, Approve asks for an SMS code instead of the gesture.
        JSONObject signIn = SignInDesk.request("u1", "Mail", SignInDesk.VERIFY);
        tap(launcher.await(AuthPage.class), "Approve");
        Activity sms = launcher.await(SmsActivity.class);
        assertEquals("138****0001", ((TextView) sms.findViewById(R.id.sms_phone)).getText().toString());
        AppLauncher.typeSmsCode(sms, AppLauncher.smsCode());
        Activity result = launcher.await(AuthPageResult.class);
        assertTrue(AppLauncher.visibleTexts(result.getWindow().getDecorView()).contains("Signed in"));
        assertEquals("approved", signIn.getString("state"));
        // The sign-in's verifyId must be marked passed on the gateway as well as the state being
        // approved.
        assertTrue(Gateway.getInstance().isVerifyPassed(signIn.getString("verifyId")));
    }

    @Test
    public void yesFromASignedOutAccountSaysTheSignInExpired() throws Exception {
        SignInDesk.request("u1", "Mail", SignInDesk.LOCAL);
        Activity page = launcher.await(AuthPage.class);
        // A new token issued after the page opened leaves the app's stored token stale. Approve
        // then gives the login_invalid toast and the page stays on top.
        Gateway.getInstance().issueNacToken("u1");
        tap(page, "Approve");
        launcher.until(() -> app.getString(R.string.login_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page, launcher.top());
    }

    @Test
    public void adminNoticeRaisesTheDotsAndItsLinkOpensInTheHub() throws Exception {
        // The hub's menu list must hold exactly the one item published in setUp; until waits for
        // it to load.
        Activity hub = launcher.top();
        ListView menu = hub.findViewById(R.id.listviewitem);
        launcher.until(() -> menu.getAdapter().getCount() == 1);
        TabHost tabs = hub.findViewById(R.id.tabhost);
        tabs.setCurrentTab(2);
        View dot = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorAsView().findViewById(R.id.iv_notify);
        // Tab 2's dot starts hidden because setUp marked the fingerprint dot as seen.
        assertEquals(View.GONE, dot.getVisibility());
        // The notice names the badge page's URL, the same as the published menu item's, so its dot
        // is expected on that item's row.
        assertTrue(SignInDesk.adminNotice("u1", 2, "http://127.0.0.1:8080/badge.htm"));
        launcher.until(() -> dot.getVisibility() == View.VISIBLE);
        // populateItems makes the ListView build its row views, so the first row's dot can be
        // looked up.
        shadowOf(menu).populateItems();
        assertEquals(View.VISIBLE, menu.getChildAt(0).findViewById(R.id.iv_item_notify).getVisibility());

        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("default", 1);
        // Opening the notice's saved intent must reach the H5 container with the badge URL and
        // clear PushCenter's admin-notify flag.
        Activity opened = launcher.launch(shadowOf(notice.contentIntent).getSavedIntent());
        assertTrue(String.valueOf(opened), opened instanceof H5ContainerActivity);
        assertEquals("http://127.0.0.1:8080/badge.htm", opened.getIntent().getStringExtra("url"));
        assertFalse(PushCenter.getInstance().isHasEworkAdminNotify());
    }

    /**
     * Breadth-first walk of the view tree from the decor view that clicks the first TextView, or
     * subclass such as a Button, whose text equals label. Children are appended while the list is
     * walked, so every view is visited. contentEquals compares against the text's CharSequence, so
     * styled text matches too.
     */
    private static void tap(Activity screen, String label) {
        List<View> views = new ArrayList<>(List.of(screen.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                view.performClick();
                return;
            }
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        // Reached only when no view's text equals label, so the failure names the missing label.
        throw new AssertionError("no " + label);
    }
}
