/*
 * Robolectric tests for AuthenticatorManager's fingerprint flows: register, authenticate and
 * deregister. A shadowed FingerprintManager with hardware and one enrolled finger stands in front
 * of a plain Activity. A finished request answers 100 on success, 102 for the cancel button, 121
 * for the switch button, 103 after three rejected fingers, 113 when no finger comes within 30 s,
 * 115 when nobody is registered and 111 without hardware. Registration hands back Base64 JSON
 * holding userKey and a Base64 HMAC-SHA256 key, and authentication signs the challenge with that
 * key. Result blocks the test until the callback arrives.
 */
package com.zenletra.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.zenletra.sdk.auth.message.AuthenticatorResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorManagerTest {

    // userId_tntInstId_1, as FingerActivity and FingerSettingActivity build it
    private static final String USER_KEY = "u7_t3_1";

    /**
     * Shadow of the application's FingerprintManager; tests make the next finger succeed or fail
     * through it.
     */
    private ShadowFingerprintManager finger;
    private Activity activity;
    private AuthenticatorManager manager;

    /** The caller's side of one request: its single result. */
    private static class Result implements Callback {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because the callback may write it from a thread other than the test's. Some
         * tests read it without await to show that no result has come yet.
         */
        private volatile AuthenticatorResponse response;

        @Override
        public void onResult(AuthenticatorResponse response) {
            this.response = response;
            done.countDown();
        }

        AuthenticatorResponse await() throws InterruptedException {
            // Fails with "no result" after 5 s instead of hanging.
            assertTrue("no result", done.await(5, TimeUnit.SECONDS));
            return response;
        }
    }

    @Before
    public void setUp() {
        FingerprintManager fingerprintManager = (FingerprintManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.FINGERPRINT_SERVICE);
        finger = Shadow.extract(fingerprintManager);
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = AuthenticatorManager.getInstance(activity);
    }

    @After
    public void tearDown() {
        // Ends any request still open. stopAuth gets the same 1 that every request here passes.
        manager.stopAuth(1);
    }

    /** registerCommand and renderData as the server sends them. */
    private static String command(String challenge) {
        // The challenge goes into the JSON unescaped, so callers pass plain values such as "c1".
        return "{\"userKey\":\"" + USER_KEY + "\",\"challenge\":\"" + challenge + "\"}";
    }

    private static JSONObject answer(AuthenticatorResponse response) throws Exception {
        // A response's data is Base64 (NO_WRAP) of UTF-8 JSON.
        return new JSONObject(new String(Base64.decode(response.getData(), Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    private JSONObject register() throws Exception {
        Result reg = new Result();
        // startReg returns 0 when it accepts the request; the outcome comes later through the
        // callback.
        assertEquals(0, manager.startReg(activity, command("c1"), 1, reg));
        finger.authenticationSucceeds();
        assertEquals(100, reg.await().getResult());
        return answer(reg.response);
    }

    private Result startAuth(String challenge) {
        Result auth = new Result();
        // startAuth returns 0 here even when the outcome is an error code, as in the 115 and 111
        // tests, which get their code only through the callback.
        assertEquals(0, manager.startAuth(activity, USER_KEY, command(challenge), 1, auth));
        return auth;
    }

    @Test
    public void registeredFingerAuthenticatesWithTheRegisteredKey() throws Exception {
        JSONObject registration = register();
        assertEquals(USER_KEY, registration.getString("userKey"));

        Result auth = startAuth("c2");
        finger.authenticationSucceeds();

        assertEquals(100, auth.await().getResult());
        // Recomputes the signature: Base64-decode "key", HMAC-SHA256 over the UTF-8 bytes of "c2",
        // then Base64 NO_WRAP; it must equal "sign".
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.decode(registration.getString("key"), Base64.NO_WRAP), "HmacSHA256"));
        String expected = Base64.encodeToString(mac.doFinal("c2".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals(expected, answer(auth.response).getString("sign"));
    }

    @Test
    public void rejectedFingerEndsWith103AfterThreeTries() throws Exception {
        register();
        Result auth = startAuth("c2");

        finger.authenticationFails();
        finger.authenticationFails();
        // Two rejected fingers leave the request open; only the third ends it.
        assertNull(auth.response);
        finger.authenticationFails();

        assertEquals(103, auth.await().getResult());
    }

    @Test
    public void cancelButtonGives102() throws Exception {
        register();
        Result auth = startAuth("c2");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the click handling posted on the main looper before waiting for the
        // callback.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(102, auth.await().getResult());
    }

    @Test
    public void switchButtonGives121() throws Exception {
        register();
        Result auth = startAuth("c2");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(121, auth.await().getResult());
    }

    @Test
    public void noFingerWithinThirtySecondsGives113() throws Exception {
        Result reg = new Result();
        // The return value goes unchecked. Moving the looper clock 30 s forward with no finger is
        // what produces 113.
        manager.startReg(activity, command("c1"), 1, reg);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(113, reg.await().getResult());
    }

    @Test
    public void authBeforeRegistrationGives115() throws Exception {
        Result auth = startAuth("c2");

        assertEquals(115, auth.await().getResult());
        // 115 comes without any dialog being shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void regDataReportsTheUserStatus() throws Exception {
        JSONObject before = new JSONObject(manager.getRegData(USER_KEY));
        // The first bioInfo entry starts with 1#1# before registration and 1#2# after it.
        assertTrue(before.getJSONArray("bioInfo").getString(0).startsWith("1#1#"));

        register();

        JSONObject after = new JSONObject(manager.getRegData(USER_KEY));
        assertTrue(after.getJSONArray("bioInfo").getString(0).startsWith("1#2#"));
        assertEquals(activity.getPackageName(), after.getString("packageName"));
    }

    @Test
    public void deRegWithTheRegDataRemovesTheRegistration() throws Exception {
        register();
        String secData = manager.getRegData(USER_KEY);

        Result dereg = new Result();
        // The string from getRegData is the deregistration input. Afterwards authentication
        // answers 115, as it did before any registration.
        manager.startDeReg(secData, 1, dereg);

        assertEquals(100, dereg.await().getResult());
        assertNotNull(dereg.response.getData());
        assertEquals(115, startAuth("c2").await().getResult());
    }

    @Test
    public void bioManagerOpensTheEnrollScreen() {
        assertTrue(manager.startBIOManager(1));

        // Starting the bio manager launches the system's fingerprint enroll screen.
        assertEquals(Settings.ACTION_FINGERPRINT_ENROLL,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void unsupportedDeviceRefusesRegistration() {
        finger.setIsHardwareDetected(false);

        // Without hardware, startReg refuses at once with a return value of 111 and no callback is
        // needed, and startBIOManager returns false.
        assertEquals(111, manager.startReg(activity, command("c1"), 1, new Result()));
        assertEquals(false, manager.startBIOManager(1));
    }

    @Test
    public void unsupportedDeviceAnswersAuthAndDeRegWith111() throws Exception {
        finger.setIsHardwareDetected(false);

        assertEquals(111, startAuth("c2").await().getResult());
        Result dereg = new Result();
        manager.startDeReg(manager.getRegData(USER_KEY), 1, dereg);
        // Here 111 comes through the callback, for authentication as for deregistration.
        assertEquals(111, dereg.await().getResult());
    }
}
