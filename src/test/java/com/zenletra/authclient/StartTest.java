/*
 * Checks how the app starts: the agreement screen on first start, the hub with its code list and
 * logged-in or logged-out block, the gesture check and a deep link to tab 2. It also covers hub
 * behaviour: the code list's ticker threads, the network-loss toast and DancingNumberView's
 * animation. The hub's shown code is compared with totp, computed here from the account's hex
 * seed, the launch time and a clock offset. Each test starts and ends with a fresh install, and
 * the launcher is closed before the wipe.
 */
package com.zenletra.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenletra.authclient.fragment.OtpFragment;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.setting.H5Activity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.view.DancingNumberView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppLauncher launcher = new AppLauncher();
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        prefs = SharedPreferencesHelper.getSingleton(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        launcher.close();
        AppLauncher.freshInstall();
    }

    @Test
    public void firstStartOpensTheAgreementThenTheHub() throws Exception {
        Activity screen = launcher.launch();
        assertTrue(screen instanceof H5Activity);
        // The button must store "1" as the agreement before the launcher settles on the hub.
        screen.findViewById(R.id.agreementBut).performClick();
        assertEquals("1", prefs.getAgreement());
        assertTrue(launcher.settle() instanceof AuthMainActivity);
    }

    @Test
    public void hubListsTheAccountCodeAndTheLoggedInBlock() throws Exception {
        prefs.setAgreement("1");
        // -95000 ms is the offset stored before launch; the report at start may replace it.
        prefs.setTimeStampDiff("-95000");
        String seed = AppLauncher.addAccount("u1", "138****0001");
        long before = System.currentTimeMillis();
        Activity hub = launcher.launch();
        long after = System.currentTimeMillis();

        ListView codes = hub.findViewById(R.id.listView);
        assertEquals(1, codes.getCount());
        String shown = ((TextView) codes.getChildAt(0).findViewById(R.id.textView4)).getText().toString();
        // the stored clock offset, or the gateway's once the start's report has answered
        List<String> expected = new ArrayList<>();
        // The step is (time + offset) / 30000. Taking the time both before and after launch covers
        // a step boundary crossed meanwhile, which gives four candidates in all. Example: at
        // 155000 ms with offset -95000 the step is 60000 / 30000 = 2.
        for (long diff : new long[] {-95000, Long.parseLong(prefs.getTimeStampDiff())}) {
            expected.add(totp(seed, (before + diff) / 30000));
            expected.add(totp(seed, (after + diff) / 30000));
        }
        assertTrue(shown, expected.contains(shown));
        // With an account bound, the scan tip is invisible.
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.fl_scan_tip).getVisibility());

        ((TabHost) hub.findViewById(R.id.tabhost)).setCurrentTab(2);
        // Tab 2 shows the logged-in block with the account's masked number.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.lin_logged).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.lin_nologged).getVisibility());
        assertEquals("138****0001", ((TextView) hub.findViewById(R.id.tvmobile)).getText().toString());
    }

    @Test
    public void theCodeListsTickersEndWithItsViewWhileTheFragmentStays() throws Exception {
        prefs.setAgreement("1");
        AppLauncher.addAccount("u1", "138****0001");
        // Ticker threads from earlier tests may still run in this JVM, so the count must reach
        // zero before the hub's own is taken.
        AppLauncher.await("earlier screens' tickers ended", () -> tickers() == 0);
        AuthMainActivity hub = (AuthMainActivity) launcher.launch();
        // One account gives one row and so one ticker.
        assertEquals(1, tickers());
        FragmentManager fragments = hub.getSupportFragmentManager();
        Fragment codes = fragments.getFragments().stream().filter(f -> f instanceof OtpFragment).findFirst().get();
        // Detaching destroys the fragment's view but keeps the fragment in the manager, and the
        // row's ticker has to end with the view.
        fragments.beginTransaction().detach(codes).commitNow();
        AppLauncher.await("the gone view's ticker ended", () -> tickers() == 0);
    }

    /** Live threads of the code list's rows, each ticking its row's progress bar. */
    private static long tickers() {
        // startsWith also matches the ViewHolder's nested and anonymous classes, whose names
        // extend it with '$'. Each thread counts once however many of its frames match.
        return Thread.getAllStackTraces().values().stream().filter(frames -> Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().startsWith(OtpFragment.ViewHolder.class.getName()))).count();
    }

    @Test
    public void hubWithoutAccountShowsTheScanTipAndTheLoggedOutBlock() throws Exception {
        prefs.setAgreement("1");
        Activity hub = launcher.launch();
        // Without an account the list is empty, the scan tip shows and tab 2 holds the logged-out
        // block.
        assertEquals(0, ((ListView) hub.findViewById(R.id.listView)).getCount());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.fl_scan_tip).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.lin_logged).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.lin_nologged).getVisibility());
    }

    @Test
    public void gestureLockSendsTheStartThroughTheGestureCheck() throws Exception {
        prefs.setAgreement("1");
        AppLauncher.addAccount("u1", "138****0001");
        // With the gesture lock live, the start goes to CheckGesPwdActivity with type "splash"
        // instead of the hub.
        CacheUtils.setBoolean(RuntimeEnvironment.getApplication(), MyConst.GESTRUE_IS_LIVE, true);
        Activity screen = launcher.launch();
        assertTrue(screen instanceof CheckGesPwdActivity);
        assertEquals("splash", screen.getIntent().getStringExtra("type"));
    }

    @Test
    public void linkToMineOpensTheHubOnTabTwo() throws Exception {
        prefs.setAgreement("1");
        // The op_jump link with path=mine must open the hub with tab 2 already selected.
        Activity hub = launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nacidentity://op_jump?path=mine")));
        assertTrue(hub instanceof AuthMainActivity);
        assertEquals(2, ((TabHost) hub.findViewById(R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void losingTheNetworkToastsOnTheHub() throws Exception {
        prefs.setAgreement("1");
        launcher.launch();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clears the active network and sends the connectivity broadcast. Idling the main looper
        // delivers it, so the toast is shown before it is checked.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The network is disconnected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeDancesToItsTextKeepingLeadingZeros() {
        DancingNumberView view = new DancingNumberView(RuntimeEnvironment.getApplication());
        view.setText("012 345");
        // 300 ms into the animation the text keeps its shape of three digits, a space and three
        // digits. A further second later it is back to "012 345", leading zero included.
        view.dance(Pattern.compile("\\d+(\\.\\d+)?"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(view.getText().toString(), view.getText().toString().matches("\\d{3} \\d{3}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("012 345", view.getText().toString());
    }

    /** RFC 6238 TOTP (HMAC-SHA1, six digits) at counter step, as the hub formats it. */
    private static String totp(String hexSeed, long step) throws Exception {
        // The seed is parsed from hex into the HMAC key, and the step is fed as eight big-endian
        // bytes, ByteBuffer's default order.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(hexSeed), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The offset is the low four bits of the last byte of the 20-byte hash, so 0 to 15, and
        // offset + 3 stays inside the hash.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the top bit with 0x7f keeps the 31-bit value positive before the remainder by
        // 1000000 is taken.
        int code = ((hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16 | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff)) % 1000000;
        // Zero-pads to six digits and splits them as the hub shows them: 42 becomes "000042" and
        // then "000 042".
        String digits = String.format("%06d", code);
        return digits.substring(0, 3) + " " + digits.substring(3);
    }
}
