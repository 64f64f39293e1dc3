/*
 * Tests binding mainland accounts by QR scan: the SMS step comes first, then the gesture, mostly
 * through AppLauncher helpers that launch, scan, type codes and await screens. Each test begins
 * and ends with AppLauncher.freshInstall, with the agreement stored in between, and tearDown
 * closes the launcher first. Tokens come from Registration.issueToken, and the issued record's
 * seed lets codes rebuild the one-time codes the hub should be showing.
 */
package com.zenletra.authclient.otp.otpmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.phone.scancode.export.ScanServiceImpl;
import com.alipay.mobile.verifyidentity.module.sms.ui.SmsActivity;
import com.zenletra.authclient.AppLauncher;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.fragment.OtpFragment;
import com.zenletra.authclient.setting.MobileListActivity;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import gateway.Gateway;
import gateway.Registration;

/** Binding a mainland account by scanning its QR code: SMS verification, then the gesture. */
@RunWith(RobolectricTestRunner.class)
public class MainlandBindTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test has its own launcher.
     */
    private final AppLauncher launcher = new AppLauncher();
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        // The prefs singleton is fetched after freshInstall, not in the field initialiser.
        prefs = SharedPreferencesHelper.getSingleton(app);
        prefs.setAgreement("1");
    }

    @After
    public void tearDown() throws Exception {
        launcher.close();
        AppLauncher.freshInstall();
    }

    @Test
    public void scannedQrBindsTheAccountAndASecondBindingSitsBesideIt() throws Exception {
        AuthMainActivity hub = (AuthMainActivity) launcher.launch();
        String t1 = Registration.issueToken("n1", "13800000001");
        // scanAndBind returns the account that ended up bound, drawing "01258" as the gesture.
        assertEquals("n1", launcher.scanAndBind(t1, "01258"));
        UserInfo row = Utils.getUserInfo(OrmManager.getInstance().helper, "n1");
        assertEquals("n1", prefs.getNacAccount());
        assertTrue(Gateway.getInstance().isNacTokenValid("n1", row.getNacToken()));
        assertEquals("01258", CacheUtils.getString(app, MyConst.GESTRUE_PWD_KEY, ""));
        assertEquals("01258", row.getFingerprints());
        // The list's first entry must show a code from the first token's seed within one step of
        // now.
        assertTrue(codes(seed(t1)).contains(shownCode(hub, 0)));

        // A second token for the same account and phone adds a second entry instead of replacing
        // the first.
        String t2 = Registration.issueToken("n1", "13800000001");
        launcher.scanAndBind(t2, "01258");
        assertEquals(hub, launcher.top());
        // The newer binding is listed first: entry 0 comes from t2 and entry 1 from t1.
        assertEquals(2, ((ListView) hub.findViewById(R.id.listView)).getCount());
        assertTrue(codes(seed(t2)).contains(shownCode(hub, 0)));
        assertTrue(codes(seed(t1)).contains(shownCode(hub, 1)));
    }

    @Test
    public void anUnknownOrUsedTokenShowsThe1002Message() throws Exception {
        Activity hub = launcher.launch();
        String t1 = Registration.issueToken("n1", "13800000001");
        launcher.scanAndBind(t1, "01258");
        // An unknown token and one that is already used get the same key_0022 toast.
        for (String token : new String[]{"T404", t1}) {
            // The toast is reset on each pass so the first toast cannot satisfy the second wait.
            ShadowToast.reset();
            ScanServiceImpl.offer("https://127.0.0.1/bind?token=" + token);
            hub.findViewById(R.id.imageButton).performClick();
            launcher.until(() -> app.getString(R.string.key_0022).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void aBindingRefusedAfterTheSmsStepClosesTheProgressAndSaysSo() throws Exception {
        Activity hub = launcher.launch();
        String t1 = Registration.issueToken("n1", "13800000001");
        // The camera is granted by hand because this test scans without the scanAndBind helper.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanServiceImpl.offer("https://127.0.0.1/bind?token=" + t1);
        hub.findViewById(R.id.imageButton).performClick();
        Activity sms = launcher.await(SmsActivity.class);
        // meanwhile the token was used on another phone
        Gateway.getInstance().issued("bindToken").get(t1).put("bound", true);
        AppLauncher.typeSmsCode(sms, AppLauncher.smsCode());
        // The refusal after the SMS step shows key_0021, leaves no dialog showing and stores no
        // row for n1.
        launcher.until(() -> app.getString(R.string.key_0021).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertNull(Utils.getUserInfo(OrmManager.getInstance().helper, "n1"));
    }

    @Test
    public void cameraRefusedOnceThenGrantedGoesOnToTheSmsStep() throws Exception {
        Activity hub = launcher.launch();
        // With a rationale due, a denied camera request leads to the camera_request_set dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ScanServiceImpl.offer("https://127.0.0.1/bind?token=" + Registration.issueToken("n1", "13800000001"));
        hub.findViewById(R.id.imageButton).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(hub).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission result is delivered by hand, first denied and then granted after the
        // positive button; only the granted result moves on to the SMS screen.
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.camera_request_set), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        launcher.await(SmsActivity.class);
    }

    @Test
    public void fromTheAccountListTheGestureKeyComesBackToIt() throws Exception {
        // Binding before launch means launch opens the gesture check, and drawing "01258" on it
        // leads to the hub.
        AppLauncher.bindByScan(Registration.issueToken("n1", "13800000001"), "01258");
        AppLauncher.draw(launcher.launch().findViewById(R.id.mGlvSet), 0, 1, 2, 5, 8);
        Activity hub = launcher.await(AuthMainActivity.class);
        hub.startActivity(new Intent(hub, MobileListActivity.class));
        Activity list = launcher.await(MobileListActivity.class);
        ScanServiceImpl.offer("https://127.0.0.1/bind?token=" + Registration.issueToken("n2", "13900000002"));
        // A scan started from the account list binds n2 through SMS and a new gesture, drawn
        // twice.
        list.findViewById(R.id.currency_scan).performClick();
        AppLauncher.typeSmsCode(launcher.await(SmsActivity.class), AppLauncher.smsCode());
        Activity setGes = launcher.await(SetGesPwdActivity.class);
        AppLauncher.draw(setGes.findViewById(R.id.mGlvSet), 3, 4, 5, 8);
        AppLauncher.draw(setGes.findViewById(R.id.mGlvSet), 3, 4, 5, 8);
        // The gesture screen returns the drawn pattern under the "key" extra.
        assertEquals("3458", shadowOf(setGes).getResultIntent().getStringExtra("key"));
        // The list is handed code 1000 with that intent, as the framework would, after which the
        // hub becomes current with n2 and n2's row holds "3458".
        shadowOf(list).receiveResult(setGes.getIntent(), 1000, shadowOf(setGes).getResultIntent());
        launcher.await(AuthMainActivity.class);
        assertEquals("n2", prefs.getNacAccount());
        assertEquals("3458", Utils.getUserInfo(OrmManager.getInstance().helper, "n2").getFingerprints());
    }

    private static String seed(String token) {
        // The seed is read from the gateway's record of the issued bind token.
        return Gateway.getInstance().issued("bindToken").get(token).getString("seed");
    }

    private static String shownCode(Activity hub, int item) {
        ListView list = hub.findViewById(R.id.listView);
        // Child views exist only after populateItems, so entries can be read by position.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(item).findViewById(R.id.textView4)).getText().toString();
    }

    /** The codes of the seed around now, on the hub's clock (the gateway's offset). */
    private List<String> codes(String seed) throws Exception {
        // The offset is stored as text; for example, "1200" at now 1,700,000,000,000 ms gives step
        // 56,666,666, and codes are built for 56,666,665 to 56,666,667.
        long now = (Long.parseLong(prefs.getTimeStampDiff()) + System.currentTimeMillis()) / 30000;
        List<String> codes = new ArrayList<>();
        for (long c = now - 1; c <= now + 1; c++) {
            // Each code goes through OtpFragment.formateOtp so it compares with the text as the
            // list shows it.
            codes.add(OtpFragment.formateOtp(new SHA1HOTP().generateOTP(seed, "", c, 6)));
        }
        return codes;
    }
}
