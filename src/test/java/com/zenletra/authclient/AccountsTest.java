/*
 * Drives the app end to end under Robolectric through AppLauncher, covering the "Mine" tab's
 * account actions: switching, scanning, deleting, signing out and the phone screen. Before each
 * test, setUp starts from a fresh install with two bound accounts and unlocks with the stored
 * gesture to reach the hub. Each test then taps a view on tab 2 and follows the screens that
 * launcher.settle reports. It checks the outcome against the current account in the preferences,
 * the ORM rows, the gateway's records, and the code on tab 0, which is recomputed from the
 * gateway's seed. tearDown closes every screen and resets all state so that tests stay
 * independent.
 */
package com.zenletra.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenletra.authclient.AppLauncher.draw;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alipay.android.phone.scancode.export.ScanServiceImpl;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.fragment.OtpFragment;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.setting.EmailCodeActivity;
import com.zenletra.authclient.setting.GestureUnableActivity;
import com.zenletra.authclient.setting.MobileActivity;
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
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gateway.Gateway;

/** Mine: switch account, scan from the account list, delete the current account, sign out, the bound phone. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppLauncher launcher = new AppLauncher();
    private SharedPreferencesHelper prefs;
    /**
     * The AuthMainActivity reached in setUp; tests compare settle() with it to prove the app came
     * back to the same hub instance.
     */
    private Activity hub;

    @Before
    public void setUp() throws Exception {
        // freshInstall nulls the preferences singleton, so prefs must be fetched after it, not in
        // a field initializer.
        AppLauncher.freshInstall();
        prefs = SharedPreferencesHelper.getSingleton(app);
        prefs.setAgreement("1");
        // u2 is added before u1, and the check at the end of setUp shows that u1, the last one
        // added, is current.
        AppLauncher.addAccount("u2", "139****0002");
        AppLauncher.addAccount("u1", "138****0001");
        // Each account's fingerprints hold its gesture as point indices (0-8, row by row); u2's
        // 03678 is the pattern drawn in the switch and delete tests.
        Utils.updateFingerprints("u2", "03678");
        Utils.updateFingerprints("u1", "01258");
        // The app-wide gesture key equals u1's fingerprints, so drawing 0,1,2,5,8 on the launch
        // screen's lock view unlocks it.
        CacheUtils.setString(app, MyConst.GESTRUE_PWD_KEY, "01258");
        CacheUtils.setBoolean(app, MyConst.GESTRUE_IS_LIVE, true);
        draw(launcher.launch().findViewById(R.id.mGlvSet), 0, 1, 2, 5, 8);
        hub = launcher.settle();
        assertTrue(hub instanceof AuthMainActivity);
        assertEquals("u1", prefs.getNacAccount());
    }

    @After
    public void tearDown() throws Exception {
        launcher.close();
        AppLauncher.freshInstall();
    }

    @Test
    public void switchWithTheRightPatternMakesTheAccountCurrentAndTabZeroFollows() throws Exception {
        // Drawing u2's pattern on the check screen sets result code 1000. AppLauncher does not
        // route results, so once the check screen is popped the test delivers that result to the
        // list before asserting that u2 is current.
        Activity list = open(R.id.switch_mobile);
        assertTrue(list instanceof MobileListActivity);
        assertEquals(List.of("Mainland China", "139****0002", "138****0001"), rows(list));
        Activity check = tapRow(list, "139****0002");
        assertEquals("switch", check.getIntent().getStringExtra("type"));
        draw(check.findViewById(R.id.mGlvSet), 0, 3, 6, 7, 8);
        assertEquals(1000, shadowOf(check).getResultCode());
        launcher.settle();
        shadowOf(list).receiveResult(check.getIntent(), 1000, null);
        assertEquals("u2", prefs.getNacAccount());
        list.findViewById(R.id.tback).performClick();
        assertEquals(hub, launcher.settle());
        // Going back from the list lands on the hub's tab 0, whose single code row must now belong
        // to u2.
        assertEquals(0, ((TabHost) hub.findViewById(R.id.tabhost)).getCurrentTab());
        assertCodeOf("u2", "139****0002");
    }

    @Test
    public void aWrongPatternKeepsTheCurrentAccount() throws Exception {
        Activity check = tapRow(open(R.id.switch_mobile), "139****0002");
        // Draws u1's pattern on u2's check screen. The screen stays open and shows the key_0030
        // text formatted with 4.
        draw(check.findViewById(R.id.mGlvSet), 0, 1, 2, 5, 8);
        assertFalse(check.isFinishing());
        assertTrue(AppLauncher.visibleTexts(check.getWindow().getDecorView()).contains(String.format(app.getString(R.string.key_0030), 4)));
        assertEquals("u1", prefs.getNacAccount());
    }

    @Test
    public void anAccountWithoutTokenOrGestureVerifiesAgainFirst() throws Exception {
        // The first half expects an account in this state to open GestureUnableActivity of type
        // outAccount for u2. The second half also empties u2's fingerprints, which changes the
        // type to splashUnable; neither half switches the current account.
        Utils.updateToken("u2");
        Activity screen = tapRow(open(R.id.switch_mobile), "139****0002");
        assertTrue(screen instanceof GestureUnableActivity);
        assertEquals("outAccount", screen.getIntent().getStringExtra("type"));
        assertEquals("u2", screen.getIntent().getStringExtra("nacAccount"));
        assertTrue(AppLauncher.visibleTexts(screen.getWindow().getDecorView()).contains("139****0002"));

        Utils.updateFingerprints("u2", "");
        screen = tapRow(open(R.id.switch_mobile), "139****0002");
        assertEquals("splashUnable", screen.getIntent().getStringExtra("type"));
        assertEquals("u1", prefs.getNacAccount());
    }

    @Test
    public void scanFromTheListBindsAnotherAccountBehindANewGesture() throws Exception {
        Activity list = open(R.id.switch_mobile);
        // Queues the text returned by the next scan; the gw=US parameter leads to the account id
        // us-t7. The flow then asks for an e-mail code, whose value is read from the gateway's
        // log.
        ScanServiceImpl.offer("https://127.0.0.1/bind?token=T7&gw=US");
        list.findViewById(R.id.currency_scan).performClick();
        Activity email = awaitTop(EmailCodeActivity.class);
        ((TextView) email.findViewById(R.id.tv_ver)).setText(emailCode());
        Activity setGes = awaitTop(SetGesPwdActivity.class);
        assertEquals("us-t7", prefs.getNacAccount());
        // Drawn twice, presumably to set and confirm the gesture; the stored fingerprints later
        // equal these points, 04852.
        draw(setGes.findViewById(R.id.mGlvSet), 0, 4, 8, 5, 2);
        draw(setGes.findViewById(R.id.mGlvSet), 0, 4, 8, 5, 2);
        assertEquals(list, launcher.settle());
        shadowOf(list).receiveResult(setGes.getIntent(), 1000, null);
        assertEquals(hub, launcher.settle());
        assertEquals("04852", Utils.getUserInfo(OrmManager.getInstance().helper, "us-t7").getFingerprints());
        assertCodeOf("us-t7", "u***@example.com");
    }

    @Test
    public void deleteRemovesTheCurrentAccountAndTheOtherOpensBehindItsGesture() throws Exception {
        Activity settings = open(R.id.currency_othersetting);
        settings.findViewById(R.id.currency_deletemobile).performClick();
        // Confirms the sheet's first item is key_0035 and taps it. The app then deletes u1's row,
        // makes u2 current and asks for u2's gesture.
        pick(app.getString(R.string.key_0035));
        Activity check = launcher.settle();
        assertTrue(check instanceof CheckGesPwdActivity);
        assertNull(Utils.getUserInfo(OrmManager.getInstance().helper, "u1"));
        assertEquals("u2", prefs.getNacAccount());
        draw(check.findViewById(R.id.mGlvSet), 0, 3, 6, 7, 8);
        assertEquals(hub, launcher.settle());
        assertCodeOf("u2", "139****0002");
        assertEquals(List.of("Mainland China", "139****0002"), rows(open(R.id.switch_mobile)));
    }

    @Test
    public void deletingTheLastAccountEmptiesTheHub() throws Exception {
        // Leaves u1 as the only account, so deleting it empties the current account and the code
        // list, and shows the scan tip and the no-login views.
        Utils.deleteNacAcount("u2");
        open(R.id.currency_othersetting).findViewById(R.id.currency_deletemobile).performClick();
        pick(app.getString(R.string.key_0035));
        assertEquals(hub, launcher.settle());
        assertEquals("", prefs.getNacAccount());
        assertEquals(0, ((ListView) hub.findViewById(R.id.listView)).getCount());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.fl_scan_tip).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.lin_nologged).getVisibility());
    }

    @Test
    public void signOutRevokesTheTokenClosesTheHubAndAsksToVerifyAgain() throws Exception {
        String token = Utils.getUserInfo(OrmManager.getInstance().helper, "u1").getNacToken();
        assertTrue(Gateway.getInstance().isNacTokenValid("u1", token));
        open(R.id.currency_othersetting).findViewById(R.id.currency_out).performClick();
        pick(app.getString(R.string.key_0038));
        Activity screen = launcher.settle();
        assertTrue(screen instanceof GestureUnableActivity);
        assertEquals("outAccount", screen.getIntent().getStringExtra("type"));
        assertTrue(hub.isDestroyed());
        assertTrue(AppLauncher.visibleTexts(screen.getWindow().getDecorView()).contains("138****0001"));
        assertEquals("", Utils.getUserInfo(OrmManager.getInstance().helper, "u1").getNacToken());
        // The local token is cleared at once, but removal on the gateway side is polled for, since
        // it can complete after the screens settle; u2's token must stay valid.
        AppLauncher.await("token revoked", () -> !Gateway.getInstance().account("u1").containsKey("nacToken"));
        assertTrue(Gateway.getInstance().isNacTokenValid("u2", Utils.getUserInfo(OrmManager.getInstance().helper, "u2").getNacToken()));
    }

    @Test
    public void thePhoneScreenShowsTheMaskedNumber() throws Exception {
        Activity phone = open(R.id.lin_mobile);
        assertTrue(phone instanceof MobileActivity);
        assertEquals("138****0001", ((TextView) phone.findViewById(R.id.usermobile)).getText().toString());
    }

    /** Taps a view of "Mine" (tab 2) and returns the screen it opens. */
    private Activity open(int id) throws Exception {
        ((TabHost) hub.findViewById(R.id.tabhost)).setCurrentTab(2);
        // Switches to tab 2 first so that the "Mine" views are the ones tapped.
        hub.findViewById(id).performClick();
        return launcher.settle();
    }

    private static List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.id_myList);
        // populateItems lays out the adapter's rows so that child views exist. The first row read
        // is the region header, followed by the accounts.
        shadowOf(view).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(((TextView) view.getChildAt(i).findViewById(R.id.id_mobile)).getText().toString());
        }
        return rows;
    }

    private Activity tapRow(Activity list, String phone) throws Exception {
        // Finds the row position by its masked number among the same rows that rows() returns,
        // header included.
        shadowOf((ListView) list.findViewById(R.id.id_myList)).performItemClick(rows(list).indexOf(phone));
        return launcher.settle();
    }

    /** Picks a row of the popup sheet. */
    private void pick(String item) {
        View sheet = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView items = sheet.findViewById(R.id.listview);
        shadowOf(items).populateItems();
        // Only row 0 is ever tapped, so this check makes a sheet with a different first item fail
        // instead of tapping the wrong action.
        assertEquals(item, ((TextView) items.getChildAt(0)).getText().toString());
        shadowOf(items).performItemClick(0);
    }

    /** Tab 0 lists the account's one code under its name, at this 30-second step or a neighbour. */
    private void assertCodeOf(String nacAccount, String name) throws Exception {
        ListView codes = hub.findViewById(R.id.listView);
        shadowOf(codes).populateItems();
        // Exactly one code row is expected: the current account's.
        assertEquals(1, codes.getCount());
        assertEquals(name, ((TextView) codes.getChildAt(0).findViewById(R.id.textView3)).getText().toString());
        String shown = ((TextView) codes.getChildAt(0).findViewById(R.id.textView4)).getText().toString();
        String seed = Gateway.getInstance().account(nacAccount).getString("seed");
        // Uses the app's stored clock offset; parseLong throws if it is unset or empty. For
        // example, now plus offset = 90,015,000 ms gives step 3000, so codes for steps 2999 to
        // 3001 are accepted, tolerating a step boundary crossed between rendering and this check.
        long step = (System.currentTimeMillis() + Long.parseLong(prefs.getTimeStampDiff())) / 30000;
        List<String> near = new ArrayList<>();
        for (long c = step - 1; c <= step + 1; c++) {
            // Six-digit code from the seed with an empty second argument, formatted the way
            // OtpFragment shows it.
            near.add(OtpFragment.formateOtp(new SHA1HOTP().generateOTP(seed, "", c, 6)));
        }
        assertTrue(shown + " not in " + near, near.contains(shown));
    }

    private Activity awaitTop(Class<? extends Activity> screen) throws Exception {
        // settle throws checked exceptions, which a BooleanSupplier cannot, so they are rethrown
        // as AssertionError. AppLauncher.await fails after about 10 s.
        AppLauncher.await(screen.getSimpleName(), () -> {
            try {
                return screen.isInstance(launcher.settle());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return launcher.top();
    }

    private static String emailCode() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] code = new String[1];
        AppLauncher.await("e-mail code", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Gateway.TAG)) {
                // Scans every log line under the gateway tag and keeps the six digits of the last
                // matching e-mail line.
                Matcher m = Pattern.compile("^e-mail to .*: code (\\d{6})$").matcher(item.msg);
                code[0] = m.find() ? m.group(1) : code[0];
            }
            return code[0] != null;
        });
        return code[0];
    }
}
