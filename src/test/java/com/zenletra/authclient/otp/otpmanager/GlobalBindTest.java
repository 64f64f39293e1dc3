/*
 * Drives the main hub activity through binding a US-gateway account by scanning a QR code: the
 * scan opens an e-mail code screen, the code the gateway logged is typed in, and gesture setup
 * follows. Each test gets a fresh hub from setUp, with gateway and launcher state reset before and
 * after. Background work answers through the main looper, so the tests never assert right away;
 * they poll through await, which idles the looper between checks. emailCode reads the codes back
 * from the gateway's log lines, and awaitStarted drains the intents the hub started until the
 * wanted screen appears.
 */
package com.zenletra.authclient.otp.otpmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.android.phone.scancode.export.ScanServiceImpl;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.zenletra.authclient.AppLauncher;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.fragment.OtpFragment;
import com.zenletra.authclient.moudle.UnifyIDBean;
import com.zenletra.authclient.setting.EmailCodeActivity;
import com.zenletra.authclient.setting.SetGesPwdActivity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SHA1HOTP;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gateway.Gateway;
import gateway.UsDispatch;

@RunWith(RobolectricTestRunner.class)
public class GlobalBindTest {

    private Application app;
    /**
     * Rebuilt in every setUp; scans start from its activity, and awaitStarted reads the intents it
     * started.
     */
    private ActivityController<AuthMainActivity> hub;

    @Before
    public void setUp() {
        // Gateway and the launcher agent are reached through static calls, so they are reset
        // before the hub is built and again in tearDown.
        Gateway.reset();
        LauncherApplicationAgent.reset();
        app = RuntimeEnvironment.getApplication();
        // Granting the camera here means the scan button does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The agreement is stored before the hub is built.
        SharedPreferencesHelper.getSingleton(app).setAgreement("1");
        hub = Robolectric.buildActivity(AuthMainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The controller is driven to destroyed before the static state is reset.
        hub.pause().stop().destroy();
        Gateway.reset();
        LauncherApplicationAgent.reset();
    }

    @Test
    public void scannedGlobalQrBindsAccountThroughEmailCodeAndGesture() throws Exception {
        EmailCodeActivity screen = scanToEmailScreen("T3");
        // The first logged code is the right one, so the bind goes through and the gesture screen
        // is started.
        typeCode(screen, emailCode(1));
        Intent ges = awaitStarted(SetGesPwdActivity.class);
        assertTrue(screen.isFinishing());

        // The row for us-t3 must hold a NAC token the gateway accepts, and prefs must mark us-t3
        // as current, on the US gateway, with UsDispatch.PATH as its URL.
        UserInfo row = Utils.getUserInfo(OrmManager.getInstance().helper, "us-t3");
        assertNotNull(row);
        assertTrue(Gateway.getInstance().isNacTokenValid("us-t3", row.getNacToken()));
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getSingleton(app);
        assertEquals("us-t3", prefs.getNacAccount());
        assertEquals("US", prefs.getGw("us-t3"));
        assertEquals(UsDispatch.PATH, prefs.getGwUrl("us-t3"));

        SetGesPwdActivity setGes = Robolectric.buildActivity(SetGesPwdActivity.class, ges).setup().get();
        // The same five cells are drawn twice, once to set and once to confirm; the stored value
        // is the cell indices joined, "01258".
        AppLauncher.draw(setGes.findViewById(R.id.mGlvSet), 0, 1, 2, 5, 8);
        AppLauncher.draw(setGes.findViewById(R.id.mGlvSet), 0, 1, 2, 5, 8);
        assertEquals(1000, shadowOf(setGes).getResultCode());
        assertEquals("01258", CacheUtils.getString(app, MyConst.GESTRUE_PWD_KEY, ""));
        assertEquals("01258", Utils.getUserInfo(OrmManager.getInstance().helper, "us-t3").getFingerprints());

        // The hub's clock is the device time plus the gateway offset, in 30-second steps; for
        // example, diff+now = 90,015,000 gives step 3000. Codes are built for one step either
        // side, because a step may turn over between rendering and checking.
        long diff = Long.parseLong(prefs.getTimeStampDiff());
        long from = (diff + System.currentTimeMillis()) / 30000 - 1;
        // Hands result 1000 back to the hub, as the gesture screen would, so the account list is
        // filled.
        shadowOf(hub.get()).receiveResult(ges, 1000, null);
        ShadowLooper.idleMainLooper();
        ListView list = hub.get().findViewById(R.id.listView);
        // Without populateItems the ListView has no child views to read.
        shadowOf(list).populateItems();
        String shown = ((TextView) list.getChildAt(0).findViewById(R.id.textView4)).getText().toString();
        List<String> codes = new ArrayList<>();
        String seed = Gateway.getInstance().account("us-t3").getString("seed");
        // The upper bound is recomputed on each pass, so a step that turns over during the loop is
        // still covered.
        for (long c = from; c <= (diff + System.currentTimeMillis()) / 30000 + 1; c++) {
            codes.add(OtpFragment.formateOtp(new SHA1HOTP().generateOTP(seed, "", c, 6)));
        }
        assertTrue(shown + " not in " + codes, codes.contains(shown));

        // A token that has been used once is refused on the second scan with the key_0022 toast.
        ScanServiceImpl.offer("https://127.0.0.1/bind?token=T3&gw=US");
        hub.get().findViewById(R.id.imageButton).performClick();
        await("used QR refused", () -> app.getString(R.string.key_0022).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wrongCodeAsksAgainAndTooManyEndTheScreen() throws Exception {
        EmailCodeActivity screen = scanToEmailScreen("T4");
        // Only the first digit changes, by one and wrapping from 9 to 0, so "483920" becomes
        // "583920".
        String wrong = (char) ('0' + (emailCode(1).charAt(0) - '0' + 1) % 10) + emailCode(1).substring(1);
        typeCode(screen, wrong);
        await("retry message", () -> "Wrong code. Tries left: 2.".equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong code the field is emptied so the next try starts clean.
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_ver)).getText().toString());

        typeCode(screen, wrong);
        await("retry message", () -> "Wrong code. Tries left: 1.".equals(ShadowToast.getTextOfLatestToast()));
        typeCode(screen, wrong);
        // The third wrong code brings up a dialog instead of another toast; its negative button
        // ends the screen.
        await("fail dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Too many wrong codes. Please scan the QR code again."
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resendAfterCountdownSendsANewCodeThatBinds() throws Exception {
        EmailCodeActivity screen = scanToEmailScreen("T5");
        TextView resend = screen.findViewById(R.id.tv_resend);
        // One second into the 60-second countdown the button is disabled and reads 59s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(resend.isEnabled());
        assertEquals("Resend(59s)", resend.getText().toString());

        // Past the countdown the button is enabled again; clicking it gets a second code logged,
        // which emailCode(2) waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(resend.isEnabled());
        resend.performClick();
        String second = emailCode(2);
        await("countdown again", () -> !resend.isEnabled());
        typeCode(screen, second);
        awaitStarted(SetGesPwdActivity.class);
        // Binding with the resent code ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void seedCheckRemovesASeedTheGatewayRevoked() throws Exception {
        typeCode(scanToEmailScreen("T6"), emailCode(1));
        awaitStarted(SetGesPwdActivity.class);
        UserInfo row = Utils.getUserInfo(OrmManager.getInstance().helper, "us-t6");
        List<UnifyIDBean> beans = JSON.parseArray(row.getUninfyString(), UnifyIDBean.class);
        // The bean gets its account set before the check, which needs it to find the gateway
        // record.
        beans.get(0).setNacAccount("us-t6");
        // Marks the seed the gateway issued under this bean's unify id as revoked.
        Gateway.getInstance().issued("seed").get(beans.get(0).getUnify_id()).put("revoked", true);

        // the check token a daily report of the account handed out
        Gateway.getInstance().issued("otpCheckToken").put("check", Gateway.getInstance().account("us-t6"));
        // Once the check sees the revoked seed, the row's stored list becomes the empty JSON
        // array.
        new OtpCheckManager().updateCheckOtp("check", beans.get(0), app, hub.get(), beans, 0);
        await("seed removed", () -> "[]".equals(
                Utils.getUserInfo(OrmManager.getInstance().helper, "us-t6").getUninfyString()));
    }

    private EmailCodeActivity scanToEmailScreen(String token) {
        ScanServiceImpl.offer("https://127.0.0.1/bind?token=" + token + "&gw=US");
        hub.get().findViewById(R.id.imageButton).performClick();
        Intent intent = awaitStarted(EmailCodeActivity.class);
        EmailCodeActivity screen = Robolectric.buildActivity(EmailCodeActivity.class, intent).setup().get();
        // Waits until the first code has been logged, so callers can read it at once.
        emailCode(1);
        return screen;
    }

    /**
     * No button is pressed; the tests rely on the screen reacting to the text change alone.
     */
    private static void typeCode(EmailCodeActivity screen, String code) {
        ((TextView) screen.findViewById(R.id.tv_ver)).setText(code);
    }

    /** The n-th e-mail code the gateway logged, waiting for it. */
    private String emailCode(int n) {
        // Each poll clears the list and rereads the whole log, so codes are never counted twice. n
        // is 1-based: n=2 returns the second code logged.
        List<String> codes = new ArrayList<>();
        await("e-mail code " + n, () -> {
            codes.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Gateway.TAG)) {
                // Only whole messages of the form "e-mail to …: code" plus six digits count; other
                // gateway log lines are skipped.
                Matcher m = Pattern.compile("^e-mail to .*: code (\\d{6})$").matcher(item.msg);
                if (m.find()) {
                    codes.add(m.group(1));
                }
            }
            return codes.size() >= n;
        });
        return codes.get(n - 1);
    }

    private Intent awaitStarted(Class<?> screen) {
        // A one-slot array lets the lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        await(screen.getSimpleName() + " started", () -> {
            Intent next;
            // Every queued intent is consumed, not only matching ones, so a later call does not
            // see screens this call skipped. If several match, the last one wins.
            while ((next = shadowOf(hub.get()).getNextStartedActivity()) != null) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void await(String what, BooleanSupplier done) {
        // At most 1000 rounds of looper idle plus a 10 ms sleep, so about ten seconds before the
        // final assert fails with the given message.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(what, done.getAsBoolean());
    }
}
