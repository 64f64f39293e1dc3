/*
 * Robolectric tests for the fingerprint switch on the safety screen and for the fingerprint step
 * in an approval, played against the gateway's BicDesk and VerifyDesk with a shadow fingerprint
 * sensor. setUp resets the gateway, the preferences singleton, the user table and the biometric
 * list, then gives the device sensor hardware and one enrolled finger. Background RPCs and the
 * fingerprint task run on their own threads, so every wait goes through until, which polls and
 * settles the app. turnOn (openSafety, flip, touch, then waiting for the checked switch) puts a
 * test in the registered state; pageWithoutProductType swaps the verify desk handler for one that
 * records the actions the app sends and strips productType from page answers.
 */
package com.zenletra.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TabHost;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.antui.tablelist.AUSwitchListItem;
import com.alipay.mobile.verifyidentity.base.message.Message;
import com.alipay.mobile.verifyidentity.business.finger.activity.FingerActivity;
import com.alipay.mobile.verifyidentity.business.finger.activity.FingerSettingActivity;
import com.alipay.mobile.verifyidentity.business.finger.activity.TransparentFingerSettingActivity;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcResponse;
import com.j256.ormlite.table.TableUtils;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.BioInfoManager;
import com.zenletra.authclient.setting.SafetyActivity;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.sdk.api.AuthenticatorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import gateway.BicDesk;
import gateway.Gateway;
import gateway.VerifyDesk;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * Expected both as the gateway registration's userKey and as the key the authenticator stores
     * its registration data under.
     */
    private static final String USER_KEY = "u1_YOUR_TNT_INST_ID_1";

    private final AppLauncher launcher = new AppLauncher();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of the app's fingerprint service, taken in setUp; tests set enrolled
     * fingers and fire successful touches on it.
     */
    private ShadowFingerprintManager finger;
    /** The module "bic" actions the app sent, in order. */
    private final List<String> bicActions = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the app registered the verify app on start (MyApplication): keep that framework, start the rest afresh
        Gateway.reset();
        // Clearing the static field makes the next getSingleton build a fresh helper instead of
        // reusing the last test's.
        ReflectionHelpers.setStaticField(SharedPreferencesHelper.class, "sharedPreferencesHelper", null);
        // Empties the UserInfo table, so addAccount below starts from no stored users.
        TableUtils.clearTable(OrmManager.getInstance().helper.getConnectionSource(), UserInfo.class);
        BioInfoManager.getInstance().clearBioInfoList();
        AuthenticatorManager.getInstance(app).stopAuth(1);
        // Shadow.extract gives the Robolectric shadow behind the system fingerprint service,
        // through which the sensor state is set.
        finger = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        finger.setIsHardwareDetected(true);
        // One enrolled finger by default; the enrolment test drops it to zero after the safety
        // screen opens.
        finger.setDefaultFingerprints(1);
        SharedPreferencesHelper.getSingleton(app).setAgreement("1");
        AppLauncher.addAccount("u1", "138****0001");
    }

    @After
    public void tearDown() throws Exception {
        launcher.close();
        BioInfoManager.getInstance().clearBioInfoList();
        AppLauncher.freshInstall();
    }

    /** Settles the app until the condition holds (background RPCs and the fingerprint task run on their threads). */
    private void until(BooleanSupplier condition) throws Exception {
        // The condition is checked once before any sleep, so one already met costs no wait.
        boolean met = condition.getAsBoolean();
        // At most 250 rounds of 20 ms plus a settle, about five seconds, before the final
        // assertion fails.
        for (int i = 0; i < 250 && !met; i++) {
            Thread.sleep(20);
            launcher.settle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Touches the sensor with the enrolled finger once a fingerprint request waits for it. */
    private void touch() throws Exception {
        until(() -> {
            try {
                // The shadow throws IllegalStateException while no authentication request is
                // waiting; that counts as not yet, so until keeps polling until the app asks for a
                // finger.
                finger.authenticationSucceeds();
                return true;
            } catch (IllegalStateException noRequest) {
                return false;
            }
        });
    }

    /** Hub (which fetches the biometric menu beside its daily report), then Mine, then safety. */
    private SafetyActivity openSafety() throws Exception {
        Activity hub = launcher.launch();
        // The safety screen is opened only once the hub's biometric list has arrived, so it starts
        // with that list loaded.
        until(() -> BioInfoManager.getInstance().hasBioInfoList());
        ((TabHost) hub.findViewById(R.id.tabhost)).setCurrentTab(2);
        hub.findViewById(R.id.safety).performClick();
        // settle returns the screen started by the click, the safety screen.
        return (SafetyActivity) launcher.settle();
    }

    /**
     * Relies on layout order: the fingerprint row is the last child of ll_root, and its Switch is
     * the row's child at index 1.
     */
    private static Switch fingerSwitch(SafetyActivity safety) {
        LinearLayout root = safety.findViewById(R.id.ll_root);
        AUSwitchListItem item = (AUSwitchListItem) root.getChildAt(root.getChildCount() - 1);
        return (Switch) item.getChildAt(1);
    }

    /** Flips the switch and accepts the confirmation, as the user does. */
    private void flip(SafetyActivity safety) throws Exception {
        fingerSwitch(safety).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        launcher.settle();
    }

    /**
     * Reads the stored registration data, takes the first bioInfo entry and parses the field after
     * its first '#': for "a#2#b" the split gives ["a", "2", "b"] and the status is 2. Entries
     * without '#' or with a non-numeric field throw, which fails the test rather than being
     * retried by until.
     */
    private int deviceStatus() {
        String secData = AuthenticatorManager.getInstance(app).getRegData(USER_KEY);
        return Integer.parseInt(JSON.parseObject(secData).getJSONArray("bioInfo").getString(0).split("#")[1]);
    }

    /**
     * Asserts the switch starts off, so the registration comes from this flip, then waits until
     * the switch is checked and the safety screen is back on top.
     */
    private SafetyActivity turnOn() throws Exception {
        SafetyActivity safety = openSafety();
        assertFalse(fingerSwitch(safety).isChecked());
        flip(safety);
        touch();
        until(() -> fingerSwitch(safety).isChecked());
        until(() -> launcher.top() == safety);
        return safety;
    }

    @Test
    public void switchOnRegistersTheFingerAndOffDeregistersIt() throws Exception {
        SafetyActivity safety = turnOn();
        assertEquals(USER_KEY, BicDesk.registration(Gateway.getInstance(), "u1").getString("userKey"));
        // The stored status reaches 2 asynchronously after switching on; switching off brings it
        // back to 1.
        until(() -> deviceStatus() == 2);
        assertTrue(BioInfoManager.getInstance().isFingerOpen());

        flip(safety);
        until(() -> !fingerSwitch(safety).isChecked());
        // Deregistering deletes the gateway registration, so the lookup returns null.
        assertNull(BicDesk.registration(Gateway.getInstance(), "u1"));
        until(() -> deviceStatus() == 1);
        assertFalse(BioInfoManager.getInstance().isFingerOpen());
    }

    private Activity approvalAsksForVerification(String verifyId) throws Exception {
        // The auth page receives its content as a JSON string whose verifyId is the one issued for
        // the test and whose referCode "r1" matches the broadcast below.
        Intent page = new Intent().setClassName(app, AuthPage.class.getName()).putExtra("auth_page_content",
                "{\"referCode\":\"r1\",\"tntBizId\":\"b1\",\"verifyId\":\"" + verifyId + "\",\"pageShow\":"
                        + "{\"pageTitle\":\"Sign in?\",\"positiveButton\":\"Yes\",\"negativeButton\":\"No\"}}");
        Activity authPage = launcher.launch(page);
        // the gateway's answer to "yes": verify this verifyId first (code 2)
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("action_quick_command")
                .putExtra("code", "2").putExtra("referCode", "r1").putExtra("verifyId", verifyId));
        // Returns the auth page, so callers can check that the app comes back to it after the
        // fingerprint step.
        until(() -> launcher.top() instanceof FingerActivity);
        return authPage;
    }

    @Test
    public void approvalRunsTheFingerprintStepAndPasses() throws Exception {
        turnOn();
        // The verifyId is tied to BicDesk's module and to "signIn r1", the referCode the auth page
        // carries.
        String verifyId = Gateway.getInstance().issueVerifyId("u1", BicDesk.MODULE, "signIn r1");
        Activity authPage = approvalAsksForVerification(verifyId);

        touch();

        // The verification must pass on the gateway before control returns to the auth page.
        until(() -> Gateway.getInstance().isVerifyPassed(verifyId));
        until(() -> launcher.top() == authPage);
    }

    @Test
    public void fingerOfAnotherPhonesRegistrationIsRefused() throws Exception {
        turnOn();
        // After a successful registration the stored deviceId is changed, so it no longer matches
        // this device's registration.
        BicDesk.registration(Gateway.getInstance(), "u1").put("deviceId", "another-phone");
        String verifyId = Gateway.getInstance().issueVerifyId("u1", BicDesk.MODULE, "signIn r1");
        approvalAsksForVerification(verifyId);

        touch();

        // The app returns to the auth page without passing the verification and shows the
        // finger_update toast.
        until(() -> launcher.top() instanceof AuthPage);
        assertFalse(Gateway.getInstance().isVerifyPassed(verifyId));
        until(() -> app.getString(R.string.finger_update).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void switchButtonDuringRegistrationLeavesItOff() throws Exception {
        SafetyActivity safety = openSafety();
        flip(safety);
        // the fingerprint dialog, not the confirmation or the submitting dialog shown before it
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        until(() -> launcher.top() == safety);
        // Cancelling at the prompt leaves the switch unchecked and the gateway with no
        // registration.
        assertFalse(fingerSwitch(safety).isChecked());
        assertNull(BicDesk.registration(Gateway.getInstance(), "u1"));
    }

    @Test
    public void withoutAnEnrolledFingerTheGatewayOffersEnrolment() throws Exception {
        SafetyActivity safety = openSafety();
        // Dropped to zero only after the safety screen has opened with one finger, so the switch
        // is still offered.
        finger.setDefaultFingerprints(0);
        flip(safety);
        // The ProgressDialog check skips the submitting dialog, which also matches AlertDialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && launcher.top() instanceof TransparentFingerSettingActivity);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add a fingerprint in the system settings first.", shadowOf(offer).getMessage().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive click posted, which starts the settings screen.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity pops the oldest intent started since last read; it must be the
        // system enrolment action.
        Intent enrol = shadowOf(app).getNextStartedActivity();
        assertNotNull(enrol);
        assertEquals(Settings.ACTION_FINGERPRINT_ENROLL, enrol.getAction());
        // No registration is created when no finger is enrolled.
        assertNull(BicDesk.registration(Gateway.getInstance(), "u1"));
    }

    /** From now on the fingerprint desk's product page carries no productType. */
    private void pageWithoutProductType() {
        // Replaces the verify desk handler: every action is recorded in order, a new VerifyDesk
        // answers, and for "PAGE" the nested data string is parsed, pageModel.productType removed
        // and the data written back as a string.
        Gateway.getInstance().register(VerifyDesk.OPERATION_TYPE, (gateway, request) -> {
            bicActions.add(request.getString("action"));
            JSONObject response = new VerifyDesk().handle(gateway, request);
            if ("PAGE".equals(request.getString("action"))) {
                JSONObject data = JSON.parseObject(response.getString("data"));
                data.getJSONObject("pageModel").remove("productType");
                response.put("data", data.toJSONString());
            }
            return response;
        });
    }

    @Test
    public void switchOffWithoutAProductTypeStillEnds() throws Exception {
        SafetyActivity safety = turnOn();
        // Installed after turnOn, so switching on used the unchanged page and only switching off
        // meets the stripped one.
        pageWithoutProductType();

        flip(safety);

        until(() -> launcher.top() == safety);
        assertFalse(fingerSwitch(safety).isChecked());
        assertNull(BicDesk.registration(Gateway.getInstance(), "u1"));
    }

    @Test
    public void openButtonStaysUsableAfterAPageWithoutProductType() throws Exception {
        pageWithoutProductType();
        // Builds the PAGE request by hand with this device's stored registration data, so the
        // answer already comes from the stripped handler.
        JSONObject user = new JSONObject();
        user.put("userId", "u1");
        user.put("tntInstId", "YOUR_TNT_INST_ID");
        user.put("secData", AuthenticatorManager.getInstance(app).getRegData(USER_KEY));
        JSONObject page = new JSONObject();
        page.put("module", BicDesk.MODULE);
        page.put("action", "PAGE");
        page.put("data", user.toJSONString());
        // The gateway's JSON answer becomes an MICRpcResponse and then the Message the setting
        // screen expects in its "message" extra.
        Message message = Gateway.getInstance().handle(VerifyDesk.OPERATION_TYPE, page)
                .toJavaObject(MICRpcResponse.class).convertToMessage();
        message.setUserId("u1");
        message.setTntInstId("YOUR_TNT_INST_ID");
        Activity screen = launcher.launch(new Intent().setClassName(app, FingerSettingActivity.class.getName())
                .putExtra("message", message));

        // each tap sends its pre-request, though the one before could not start the registration
        for (int taps = 1; taps <= 2; taps++) {
            screen.findViewById(R.id.rl_open).performClick();
            // A copy of taps, because the lambda may capture only effectively-final locals.
            int sent = taps;
            // Each round waits until the OPEN_PRE count equals the taps made so far and the latest
            // dialog has closed, so a second tap after a failed first still sends one more
            // pre-request.
            until(() -> Collections.frequency(bicActions, "OPEN_PRE") == sent && !ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
