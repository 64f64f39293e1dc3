/*
 * Robolectric tests for the gesture lock: the check after time away, the back key on the lock, the
 * wrong-pattern countdown, changing the pattern from the safety screen, signing in again after
 * sign-out, a cancelled check, and resetting a forgotten pattern through a texted or e-mailed
 * code. setUp stores the pattern "01258" both in the cache and as the user's fingerprints, with
 * the lock live, so each launch opens the pattern check. awayFor fakes time away by moving the
 * noted leave time back while inForeground fakes the process importance; answer passes a finished
 * screen's result back to its caller.
 */
package com.zenletra.authclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.alipay.mobile.verifyidentity.module.sms.ui.SmsActivity;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.setting.EmailCodeActivity;
import com.zenletra.authclient.setting.GestureUnableActivity;
import com.zenletra.authclient.setting.MobileListActivity;
import com.zenletra.authclient.setting.SafetyActivity;
import com.zenletra.authclient.setting.SetGesPwdActivity;
import com.zenletra.authclient.setting.SettingActivity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

import gateway.Gateway;
import gateway.UsDispatch;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {
    /**
     * The point indices join to "01258", the pattern setUp stores.
     */
    private static final int[] PATTERN = {0, 1, 2, 5, 8};
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppLauncher launcher = new AppLauncher();

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        SharedPreferencesHelper.getSingleton(app).setAgreement("1");
        AppLauncher.addAccount("u1", "13800000001");
        // The pattern is stored in the cache and in the user row, the two places the modify test
        // checks after a change.
        CacheUtils.setString(app, MyConst.GESTRUE_PWD_KEY, "01258");
        CacheUtils.setBoolean(app, MyConst.GESTRUE_IS_LIVE, true);
        Utils.updateFingerprints("u1", "01258");
    }

    @After
    public void tearDown() throws Exception {
        launcher.close();
        // Restores foreground importance in case a test ended with the process marked as cached.
        inForeground(true);
        AppLauncher.freshInstall();
    }

    @Test
    public void backAfterThreeMinutesTheLockAsksForThePatternAndTheRightOneGoesOn() throws Exception {
        // Built through a controller rather than the launcher, so the test can pause, stop and
        // restart the hub itself.
        ActivityController<AuthMainActivity> hub = Robolectric.buildActivity(AuthMainActivity.class).setup();
        // Sixty seconds away brings up no screen.
        assertNull(awayFor(hub, 60));
        // 181 seconds is just over the 180 the test later passes to justiceHottimeNeedGes, so the
        // check screen appears with type "hottime".
        Activity check = awayFor(hub, 181);
        assertTrue(check instanceof CheckGesPwdActivity);
        assertEquals("hottime", check.getIntent().getStringExtra("type"));
        AppLauncher.draw(check.findViewById(R.id.mGlvSet), PATTERN);
        answer(hub.get(), check);
        assertFalse(hub.get().isFinishing());
        // After the right pattern the leave time no longer calls for a gesture at a 180-second
        // limit.
        assertFalse(SharedPreferencesHelper.getSingleton(app).justiceHottimeNeedGes(180));
        // The controller is outside the launcher, so the test drives the hub to destroyed itself.
        hub.pause().stop().destroy();
    }

    @Test
    public void backOnTheLockLeavesTheApp() throws Exception {
        ActivityController<AuthMainActivity> hub = Robolectric.buildActivity(AuthMainActivity.class).setup();
        Activity check = awayFor(hub, 181);
        // Back on the check screen finishes it, and its result makes the hub finish too.
        check.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(hub.get(), check);
        assertTrue(hub.get().isFinishing());
        hub.pause().stop().destroy();
    }

    @Test
    public void wrongPatternsCountDownAndTheFifthClearsTheGestureAndOffersResetOrSwitch() throws Exception {
        // With the lock live, the launched screen is the pattern check.
        Activity check = launcher.launch();
        TextView tip = check.findViewById(R.id.mTvTip);
        // A three-point pattern only gets the key_0029 tip: the four countdown steps and the fifth
        // wrong try below show it does not use up one of the five tries.
        AppLauncher.draw(check.findViewById(R.id.mGlvSet), 0, 1, 2);
        assertEquals(app.getString(R.string.key_0029), tip.getText().toString());
        // Four-point wrong patterns leave 4, 3, 2 and then 1 tries.
        for (int left = 4; left > 0; left--) {
            AppLauncher.draw(check.findViewById(R.id.mGlvSet), 0, 3, 6, 7);
            assertEquals(app.getString(R.string.key_0030, left), tip.getText().toString());
        }
        // The fifth wrong pattern empties both the stored gesture and the token.
        AppLauncher.draw(check.findViewById(R.id.mGlvSet), 0, 3, 6, 7);
        UserInfo user = Utils.getUserInfo(OrmManager.getInstance().helper, "u1");
        assertEquals("", user.getFingerprints());
        assertEquals("", user.getNacToken());
        // Three items, key_0031, key_0003 and cancel; clickOnItem(1) picks key_0003, which opens
        // the account list with type "switch".
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unlocErrormsg), shadowOf(choice).getTitle().toString());
        assertArrayEquals(new CharSequence[]{app.getString(R.string.key_0031), app.getString(R.string.key_0003),
                app.getString(R.string.cancel)}, shadowOf(choice).getItems());

        shadowOf(choice).clickOnItem(1);
        Activity list = launcher.settle();
        assertTrue(list instanceof MobileListActivity);
        assertEquals("switch", list.getIntent().getStringExtra("type"));
    }

    @Test
    public void modifyThroughSafetyChecksTheOldPatternAndSetsTheNew() throws Exception {
        // Unlocking with the right pattern leads to the hub.
        AppLauncher.draw(launcher.launch().findViewById(R.id.mGlvSet), PATTERN);
        Activity hub = launcher.await(AuthMainActivity.class);
        ((TabHost) hub.findViewById(R.id.tabhost)).setCurrentTab(2);
        hub.findViewById(R.id.currency_unlock).performClick();
        Activity safety = launcher.await(SafetyActivity.class);
        safety.findViewById(R.id.modify_gesture).performClick();
        Activity check = launcher.await(CheckGesPwdActivity.class);
        assertEquals("modify", check.getIntent().getStringExtra("type"));
        AppLauncher.draw(check.findViewById(R.id.mGlvSet), PATTERN);
        // The check was started by the safety screen, so its result goes there.
        answer(safety, check);

        Activity set = launcher.await(SetGesPwdActivity.class);
        // The new pattern is drawn twice, the second draw confirming the first, and "6425" is then
        // stored in both places.
        AppLauncher.draw(set.findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        AppLauncher.draw(set.findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        answer(safety, set);
        assertEquals("6425", CacheUtils.getString(app, MyConst.GESTRUE_PWD_KEY, "no"));
        assertEquals("6425", Utils.getUserInfo(OrmManager.getInstance().helper, "u1").getFingerprints());
        // The same safety screen instance is back on top.
        assertEquals(safety, launcher.await(SafetyActivity.class));
    }

    @Test
    public void afterSignOutThePatternAndTheTextedCodeSignInAgain() throws Exception {
        AppLauncher.draw(launcher.launch().findViewById(R.id.mGlvSet), PATTERN);
        signOut(launcher.await(AuthMainActivity.class));
        // Closing after sign-out makes the next launch start the app again on the pattern check.
        launcher.close();
        Activity check = launcher.launch();
        AppLauncher.draw(check.findViewById(R.id.mGlvSet), PATTERN);
        // The pattern alone does not finish signing in here; the texted code from AppLauncher
        // completes it.
        AppLauncher.typeSmsCode(launcher.await(SmsActivity.class), AppLauncher.smsCode());
        launcher.await(AuthMainActivity.class);
        // The token now stored for "u1" must be one the gateway accepts.
        assertTrue(Gateway.getInstance().isNacTokenValid("u1", token()));
    }

    @Test
    public void signedOutTheVerifyButtonAndTheTextedCodeSignInAgain() throws Exception {
        AppLauncher.draw(launcher.launch().findViewById(R.id.mGlvSet), PATTERN);
        Activity unable = signOut(launcher.await(AuthMainActivity.class));
        unable.findViewById(R.id.btnverify).performClick();
        AppLauncher.typeSmsCode(launcher.await(SmsActivity.class), AppLauncher.smsCode());
        launcher.await(AuthMainActivity.class);
        assertTrue(Gateway.getInstance().isNacTokenValid("u1", token()));
        // Signing in again also makes "u1" the current account.
        assertEquals("u1", SharedPreferencesHelper.getSingleton(app).getNacAccount());
    }

    @Test
    public void aCancelledCheckLeavesTheTokenEmptyAndTheLockUp() throws Exception {
        // The check is cancelled partway, and afterwards the stored token must be empty.
        Utils.updateToken("u1");
        Activity check = launcher.launch();
        AppLauncher.draw(check.findViewById(R.id.mGlvSet), PATTERN);
        // Backing out of the code screen returns to the same check screen instance, with the lock
        // still up.
        launcher.await(SmsActivity.class).onBackPressed();
        assertEquals(check, launcher.await(CheckGesPwdActivity.class));
        assertEquals("", token());
    }

    @Test
    public void forgotGestureAfterTheTextedCodeSetsANewPatternThatUnlocks() throws Exception {
        Activity check = launcher.launch();
        // The forgot link asks for a texted code first, then opens the set screen with entryType
        // "setGes".
        check.findViewById(R.id.fogpassword).performClick();
        AppLauncher.typeSmsCode(launcher.await(SmsActivity.class), AppLauncher.smsCode());
        Activity set = launcher.await(SetGesPwdActivity.class);
        assertEquals("setGes", set.getIntent().getStringExtra("entryType"));
        AppLauncher.draw(set.findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        AppLauncher.draw(set.findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        answer(check, set);
        launcher.await(AuthMainActivity.class);
        assertTrue(Gateway.getInstance().isNacTokenValid("u1", token()));

        // A fresh launch must accept the new pattern.
        launcher.close();
        AppLauncher.draw(launcher.launch().findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        launcher.await(AuthMainActivity.class);
    }

    @Test
    public void aGlobalAccountResetsItsGestureThroughTheEmailedCode() throws Exception {
        // The gateway account gets an e-mail address, while the app stores only its masked form as
        // the label.
        Gateway.getInstance().openAccount("us-g1", null).put("email", "user.g1@example.com");
        AppLauncher.addAccount("us-g1", "u***@example.com");
        Utils.updateFingerprints("us-g1", "01258");
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getSingleton(app);
        // Binding the account to the "US" gateway and its path and making it current sends the
        // forgot link to the e-mail code screen instead of the texted one.
        prefs.setGw("us-g1", "US");
        prefs.setGwUrl("us-g1", UsDispatch.PATH);
        prefs.setNacAccount("us-g1");
        Activity check = launcher.launch();
        check.findViewById(R.id.fogpassword).performClick();
        Activity email = launcher.await(EmailCodeActivity.class);
        assertTrue(AppLauncher.visibleTexts(email.getWindow().getDecorView()).contains("u***@example.com"));
        // The code is known only once the gateway has logged the mail, so the test waits for it.
        launcher.until(() -> emailCode() != null);
        ((TextView) email.findViewById(R.id.tv_ver)).setText(emailCode());
        // The e-mail screen finishes by itself once the right code is entered.
        launcher.until(email::isFinishing);
        answer(check, email);
        Activity set = launcher.await(SetGesPwdActivity.class);
        AppLauncher.draw(set.findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        AppLauncher.draw(set.findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        answer(check, set);
        launcher.await(AuthMainActivity.class);
        assertTrue(Gateway.getInstance().isNacTokenValid("us-g1",
                Utils.getUserInfo(OrmManager.getInstance().helper, "us-g1").getNacToken()));
        assertEquals("6425", CacheUtils.getString(app, MyConst.GESTRUE_PWD_KEY, "no"));
    }

    /** Mine, settings, sign out: the screen it ends on. */
    private Activity signOut(Activity hub) throws Exception {
        ((TabHost) hub.findViewById(R.id.tabhost)).setCurrentTab(2);
        // Sign-out is reached from the hub's third tab through the settings screen.
        hub.findViewById(R.id.currency_othersetting).performClick();
        launcher.await(SettingActivity.class).findViewById(R.id.currency_out).performClick();
        // The sign-out choice shows in a popup window; item 0 of its list confirms.
        ListView items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        items.performItemClick(null, 0, 0);
        // Sign-out ends on the reverify screen with the stored token already empty.
        Activity unable = launcher.await(GestureUnableActivity.class);
        assertEquals("", token());
        return unable;
    }

    private static String token() {
        // Always reads the token of "u1"; the global-account test reads its own token directly.
        return Utils.getUserInfo(OrmManager.getInstance().helper, "u1").getNacToken();
    }

    /**
     * Scans the gateway log tag for lines starting "e-mail to " and keeps the text after the last
     * space of the last such line, so a resent code wins: "e-mail to someone 4821" gives "4821".
     * Returns null while no mail has been logged.
     */
    private static String emailCode() {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Gateway.TAG)) {
            if (item.msg.startsWith("e-mail to ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** Home, back after the given seconds: the screen the hub starts on its return (null when none). */
    private Activity awayFor(ActivityController<AuthMainActivity> hub, int seconds) throws Exception {
        // Lets work already posted on the main looper run before the app is sent away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The process is marked cached before pause and stop, so the hub sees itself in the
        // background when it notes the leave time.
        inForeground(false);
        hub.pause().stop();
        // the app's clock is the real one: the time away is taken off the time it noted on leaving
        String left = app.getSharedPreferences("config", 0).getString("hottime", "");
        // The noted value is moved back by the given seconds; if none was noted, the empty default
        // makes parseLong throw and the test fails.
        SharedPreferencesHelper.getSingleton(app).setHottime(String.valueOf(Long.parseLong(left) - seconds));
        inForeground(true);
        // Foreground again before restart and resume, so the hub compares the backdated time on
        // its return.
        hub.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return launcher.settle();
    }

    /**
     * Replaces the shadow ActivityManager's process list with a single entry for this package, at
     * foreground or cached importance.
     */
    private void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void answer(Activity caller, Activity child) {
        // Only a finished screen's result is handed back.
        assertTrue(child.isFinishing());
        // Robolectric matches the child's starting intent to the request the caller made, then
        // delivers the result code and data to the caller's onActivityResult.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
