/*
 * Opens an H5 page in the hub, has the gateway issue an "sms" verifyId for u1, and calls the page
 * bridge's verifyIdentity with callback id v1; setUp then waits for SmsActivity. Each test drives
 * that screen with the right code, a wrong one, a resent one or back, and reads through answer the
 * code the page's callback got. That code is 1000 on success, 1001 after too many wrong codes and
 * 1003 on back. The gateway log and its verify state confirm how many SMS were sent and whether
 * the verification passed.
 */
package com.zenletra.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.H5ContainerActivity;
import com.alipay.mobile.h5container.H5PageImpl;
import com.alipay.mobile.verifyidentity.module.sms.ui.SmsActivity;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import gateway.Gateway;

/** A page's verifyIdentity on an "sms" verifyId the gateway issued: the SMS screen to its end code. */
@RunWith(RobolectricTestRunner.class)
public class SmsVerifyTest {
    private final AppLauncher launcher = new AppLauncher();
    private H5PageImpl page;
    private String verifyId;
    private Activity sms;

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        SharedPreferencesHelper.getSingleton(RuntimeEnvironment.getApplication()).setAgreement("1");
        AppLauncher.addAccount("u1", "13800000001");
        AuthMainActivity hub = (AuthMainActivity) launcher.launch();
        Utils.startH5page("http://127.0.0.1:8080/verify.htm", hub, "page", hub.h5Plugin);
        page = (H5PageImpl) ((H5ContainerActivity) launcher.await(H5ContainerActivity.class)).getH5Page();
        // The verifyId must be issued with type "sms" before the bridge call for the call to open
        // the SMS screen.
        verifyId = Gateway.getInstance().issueVerifyId("u1", "sms", "page");
        // "v1" is the callback id that answer looks for in the JavaScript run on the WebView.
        page.getBridge().call("verifyIdentity", "{\"verifyId\":\"" + verifyId + "\"}", "v1");
        sms = launcher.await(SmsActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        launcher.close();
        AppLauncher.freshInstall();
    }

    @Test
    public void theTextedCodePassesAndThePageGets1000Once() throws Exception {
        assertTrue(AppLauncher.visibleTexts(sms.getWindow().getDecorView()).containsAll(
                java.util.List.of("138****0001", "We sent a verification code by SMS to 138****0001.")));
        AppLauncher.typeSmsCode(sms, AppLauncher.smsCode());
        assertEquals("1000", answer().getString("code"));
        assertTrue(launcher.top() instanceof H5ContainerActivity);
        assertTrue(Gateway.getInstance().isVerifyPassed(verifyId));
        // Exactly one "end" line for this verifyId in the VerifyFlow log shows the flow finished
        // once.
        assertEquals(1, ShadowLog.getLogsForTag("VerifyFlow").stream().filter(l -> l.msg.startsWith("end " + verifyId)).count());
    }

    @Test
    public void aWrongCodeShowsTheErrorAndTheUserRetries() throws Exception {
        AppLauncher.typeSmsCode(sms, wrong(AppLauncher.smsCode()));
        // A wrong code leaves the SMS screen on top with a toast counting the tries left, and the
        // right code still passes afterwards.
        launcher.until(() -> "Wrong code. Tries left: 2.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sms, launcher.top());
        AppLauncher.typeSmsCode(sms, AppLauncher.smsCode());
        assertEquals("1000", answer().getString("code"));
    }

    @Test
    public void threeWrongCodesEndTheFlow() throws Exception {
        // Two wrong codes count the tries down from 2 to 1. The third ends the flow with an alert,
        // and its OK button sends 1001 to the page.
        for (int left = 2; left > 0; left--) {
            String toast = "Wrong code. Tries left: " + left + ".";
            AppLauncher.typeSmsCode(sms, wrong(AppLauncher.smsCode()));
            launcher.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        AppLauncher.typeSmsCode(sms, wrong(AppLauncher.smsCode()));
        AlertDialog alert = alert();
        assertEquals("Too many wrong codes. Please start again.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("1001", answer().getString("code"));
        assertFalse(Gateway.getInstance().isVerifyPassed(verifyId));
    }

    @Test
    public void resendAfterTheCountdownTextsANewCodeThatPasses() throws Exception {
        // The resend control is the second child of sms_input. It stays disabled until its
        // countdown ends, which 61 seconds of idling covers.
        TextView resend = (TextView) ((ViewGroup) sms.findViewById(R.id.sms_input)).getChildAt(1);
        String first = AppLauncher.smsCode();
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        launcher.until(() -> !first.equals(AppLauncher.smsCode()));
        // Once a new code is sent, the first code counts as a wrong try.
        AppLauncher.typeSmsCode(sms, first);
        launcher.until(() -> "Wrong code. Tries left: 2.".equals(ShadowToast.getTextOfLatestToast()));
        AppLauncher.typeSmsCode(sms, AppLauncher.smsCode());
        assertEquals("1000", answer().getString("code"));
    }

    @Test
    public void aThirdResendMeetsTheSendLimit() throws Exception {
        TextView resend = (TextView) ((ViewGroup) sms.findViewById(R.id.sms_input)).getChildAt(1);
        // The loop resends twice, so with the first code three SMS have gone out. The next resend
        // is refused with an alert, and the gateway log holds three "SMS to " lines.
        for (int sent = 1; sent < 3; sent++) {
            String before = AppLauncher.smsCode();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            resend.performClick();
            launcher.until(() -> !before.equals(AppLauncher.smsCode()));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        assertEquals("No more codes can be sent for this verification. Use the last code you got.",
                shadowOf(alert()).getMessage().toString());
        assertEquals(3, ShadowLog.getLogsForTag(Gateway.TAG).stream().filter(l -> l.msg.startsWith("SMS to ")).count());
    }

    @Test
    public void backCancelsWith1003() throws Exception {
        // Back on the SMS screen returns to the H5 page with 1003.
        sms.onBackPressed();
        assertEquals("1003", answer().getString("code"));
        assertTrue(launcher.top() instanceof H5ContainerActivity);
    }

    /** What the page's verifyIdentity callback got. */
    private JSONObject answer() throws Exception {
        // The callback reaches the page as JavaScript run on its WebView. answer waits for the
        // last script to start with the v1 head, then strips the head and the trailing ")" before
        // parsing: AlipayJSBridge._invokeJS("v1",{"code":"1000"}) gives {"code":"1000"}.
        String head = "AlipayJSBridge._invokeJS(\"v1\",";
        WebView web = page.getWebView();
        launcher.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(head));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return JSON.parseObject(js.substring(head.length(), js.length() - 1));
    }

    /** The alert the SMS screen shows (not its progress dialog). */
    private AlertDialog alert() throws Exception {
        // ProgressDialog extends AlertDialog, so it has to be ruled out explicitly, and the dialog
        // must also be showing.
        launcher.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String wrong(String code) {
        // Adds one to the first digit, wrapping 9 to 0, so the result always differs from code and
        // keeps its length: "482910" becomes "582910" and "912345" becomes "012345".
        return (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
    }
}
