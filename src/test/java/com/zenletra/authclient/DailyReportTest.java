/*
 * Robolectric tests that start the hub against the in-process gateway and check what its
 * start-of-session report brings back: the notice and the H5 menu, a revoked seed, a forced
 * sign-out for a token the gateway rejects or that has expired, and the upload of a logged report
 * failure. setUp gives every test a fresh install holding the single account "u1" with the
 * agreement accepted, and tearDown closes the launcher and wipes again. Each test changes gateway
 * state before launching, waits with AppLauncher.await for the background work, then checks views,
 * preferences, the user table and gateway records; the two token tests share assertForcedOut.
 */
package com.zenletra.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.pushsdk.rpc.BIND;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.setting.GestureUnableActivity;
import com.zenletra.authclient.util.FileUtilsSaveLog;
import com.zenletra.authclient.util.ProfileLog;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import gateway.DailyReport;
import gateway.Gateway;
import gateway.H5Registration;
import gateway.IdentityCloudDispatch;

@RunWith(RobolectricTestRunner.class)
public class DailyReportTest {
    private final AppLauncher launcher = new AppLauncher();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp; the log-upload test also writes the session cookie through it and reads the
     * profile log back from it.
     */
    private SharedPreferencesHelper prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before anything is written, so the agreement flag and the account below land on a
        // wiped install.
        AppLauncher.freshInstall();
        prefs = SharedPreferencesHelper.getSingleton(app);
        prefs.setAgreement("1");
        // Points ProfileLog's static helper at this same instance, so whatever ProfileLog records
        // can be read back through prefs.getprofileLog().
        ReflectionHelpers.setStaticField(ProfileLog.class, "preferencesHelper", prefs);
        AppLauncher.addAccount("u1", "138****0001");
    }

    @After
    public void tearDown() throws Exception {
        // The launcher is closed before the wipe, so no screen of this test is still running when
        // its data goes.
        launcher.close();
        AppLauncher.freshInstall();
    }

    @Test
    public void reportShowsTheMenuAndTheNoticeAndBindsPush() throws Exception {
        // Menu items and the notice are published before launch, so the hub's first fetch already
        // finds them.
        H5Registration.publishMenuItem("Badge", "my badge", "http://127.0.0.1:8080/badge.htm", "");
        H5Registration.publishMenuItem("Leave", "requests", "http://127.0.0.1:8080/leave.htm", "");
        DailyReport.publishNotice("u1", "Maintenance tonight", "http://127.0.0.1:8080/notice.htm", null);
        Activity hub = launcher.launch();
        TextView notice = hub.findViewById(R.id.tvnotice);
        // The notice arrives from a background request, so the test polls until the view turns
        // visible instead of reading it at once.
        AppLauncher.await("notice", () -> notice.getVisibility() == View.VISIBLE);
        assertEquals("Maintenance tonight", notice.getText().toString());
        assertEquals(View.GONE, hub.findViewById(R.id.imgNotice).getVisibility());
        // The gateway stamps the account with reportedAt when the report reaches it.
        assertNotNull(Gateway.getInstance().account("u1").get("reportedAt"));
        assertTrue(BIND.isBound("u1"));

        ((TabHost) hub.findViewById(R.id.tabhost)).setCurrentTab(2);
        ListView menu = hub.findViewById(R.id.listviewitem);
        // The ListView has had no layout pass, so populateItems builds its child views; without it
        // getChildAt would return null.
        shadowOf(menu).populateItems();
        // Two items in publish order, so index 1 is "Leave".
        assertEquals(2, menu.getCount());
        TextView leave = menu.getChildAt(1).findViewById(R.id.inem_id);
        assertEquals("Leave", leave.getText().toString());
        leave.performClick();
        // settle returns the screen opened by the click; its "url" extra must be the link
        // published for that item.
        assertEquals("http://127.0.0.1:8080/leave.htm", launcher.settle().getIntent().getStringExtra("url"));
    }

    @Test
    public void aSeedTheGatewayRevokedLeavesTabZeroWithTheToast() throws Exception {
        // Every seed issued so far is marked revoked before the app starts, so its first check
        // finds them all revoked.
        for (JSONObject seed : Gateway.getInstance().issued("seed").values()) {
            seed.put("revoked", true);
        }
        Activity hub = launcher.launch();
        ListView codes = hub.findViewById(R.id.listView);
        // The code list empties asynchronously; count 0 means the revoked seed has left the list.
        AppLauncher.await("seed removed", () -> codes.getCount() == 0);
        assertEquals(app.getString(R.string.otpInvalid), ShadowToast.getTextOfLatestToast());
        // The stored list becomes the empty JSON array "[]" rather than an empty string.
        assertEquals("[]", Utils.getUserInfo(OrmManager.getInstance().helper, "u1").getUninfyString());
    }

    @Test
    public void aTokenTheGatewayNoLongerKnowsBringsTheDialogAndTheReverifyScreen() throws Exception {
        // Only the gateway is touched here; the message compared is a literal string, unlike the
        // expiry case, which uses a resource.
        Gateway.getInstance().issueNacToken("u1");
        assertForcedOut("This sign-in is no longer valid. Please verify again.");
    }

    @Test
    public void anExpiredTokenBringsTheDialogAndTheReverifyScreen() throws Exception {
        // Expiry set to the current time, so any check made after launch finds the token already
        // expired.
        Gateway.getInstance().account("u1").put("nacTokenExpires", System.currentTimeMillis());
        assertForcedOut(app.getString(R.string.login_invalid));
    }

    @Test
    public void aFailedReportIsLoggedThenUploadedAndCleared() throws Exception {
        IdentityCloudDispatch dispatch = new IdentityCloudDispatch();
        // Wraps the standard dispatch: a request whose action is "0x0005" throws, and any other
        // request goes to the real handler, so only that one call fails.
        Gateway.getInstance().register(IdentityCloudDispatch.OPERATION_TYPE, (gateway, request) -> {
            if ("0x0005".equals(request.getString("action"))) {
                throw new IllegalStateException("gateway busy");
            }
            return dispatch.handle(gateway, request);
        });
        // a session cookie of several pairs, as the sign-in pages store it
        prefs.setSessionCookie("sid=1; lang=en");
        launcher.launch();
        // A one-element array, because the lambda below may only capture effectively-final locals,
        // yet it must hand a value back.
        JSONObject[] upload = new JSONObject[1];
        AppLauncher.await("log uploaded", () -> {
            for (JSONObject u : Gateway.getInstance().issued("log").values()) {
                // Keeps the last issued log whose nacAccount is "u1" and ignores logs of other
                // accounts.
                upload[0] = "u1".equals(u.getString("nacAccount")) ? u : upload[0];
            }
            // Both must hold: the upload reached the gateway and the local profile log was emptied
            // afterwards.
            return upload[0] != null && "".equals(prefs.getprofileLog());
        });
        JSONArray events = upload[0].getJSONArray("events");
        // Exactly one event, the failed report, carrying the session cookie exactly as stored, ";
        // " separator included.
        assertEquals(1, events.size());
        assertEquals("1091200", events.getJSONObject(0).getString("action"));
        assertEquals("command_report_active_fail", events.getJSONObject(0).getString("subtype"));
        assertEquals("sid=1; lang=en", events.getJSONObject(0).getString("sessioncookies"));
        // The log file on disk is emptied as well as the preference.
        assertEquals("", FileUtilsSaveLog.loadDataFromFile(app, "profilelog.txt"));
    }

    /**
     * Launches the hub, waits for the dialog, checks its text and that the stored token is already
     * empty, then advances the main looper two seconds so posts delayed up to then run; the hub
     * must end destroyed, with the reverify screen on top opened with type "push".
     */
    private void assertForcedOut(String message) throws Exception {
        Activity hub = launcher.launch();
        AppLauncher.await("dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(message, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("", Utils.getUserInfo(OrmManager.getInstance().helper, "u1").getNacToken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity screen = launcher.settle();
        assertTrue(screen instanceof GestureUnableActivity);
        assertEquals("push", screen.getIntent().getStringExtra("type"));
        assertTrue(hub.isDestroyed());
    }
}
