/*
 * Robolectric tests that follow an update end to end: a release published to ReleaseDesk is found
 * by the version check, downloaded by DownloadService into external storage, checked against its
 * md5, and offered for install through a FileProvider URI. setUp resets Gateway,
 * LauncherApplicationAgent and the in-memory check and download state, so no test depends on
 * another. checkFromAbout and accept drive the screens. runStartedDownload runs the service the
 * app only asked to start, and nextInstall picks the package-install intent out of the started
 * activities. waitFor polls while idling the main looper, so work on other threads and posts to
 * the main thread both get to run.
 */
package com.zenletra.authclient.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.zenletra.authclient.AppLauncher;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.download.DownloadService;
import com.zenletra.authclient.setting.AboutActivity;
import com.zenletra.authclient.util.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import gateway.Gateway;
import gateway.ReleaseDesk;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    /**
     * A new folder for each test; it holds the release.apk that ReleaseDesk serves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The published release; its text is what the downloaded file must match byte for byte.
     */
    private File apk;

    @Before
    public void setUp() throws Exception {
        // These static fakes are reset here and in tearDown, so a release published or a launcher
        // state left by one test does not leak into the next.
        Gateway.reset();
        LauncherApplicationAgent.reset();
        forgetTheVersionCheck();
        app = RuntimeEnvironment.getApplication();
        // Makes the shadow package manager report that this app may request package installs; the
        // install intents asserted below come after that check.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // FileProvider keeps its roots per process; each test here has its own external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so reflection and setAccessible are needed, and
        // get(null) reads the static field.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        apk = tmp.newFile("release.apk");
        // The content is arbitrary text; the first test compares the downloaded file against it as
        // a string.
        Files.write(apk.toPath(), "release 2 of the app".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        Gateway.reset();
        LauncherApplicationAgent.reset();
    }

    /** What a new process starts with: the version check's answer and the download state live in memory only. */
    private static void forgetTheVersionCheck() {
        VersionCheckInfo info = VersionCheckInfo.getInstance();
        info.needUpdate = false;
        info.updateVersion = info.updateMd5 = info.updateUrl = info.forceDownload = null;
        // Called in setUp and again between the two launches of one test; DS_NULL puts the
        // download status back to before any download.
        DownloadService.downloadStatus = DownloadService.DownloadStatus.DS_NULL;
    }

    /**
     * Checks the condition first, so a condition that already holds returns without idling.
     * Otherwise it tries up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper
     * after each sleep. The final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Mine -> About: the first tap checks the version, the badge shows the update; returns the row. */
    private View checkFromAbout() throws InterruptedException {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The installed version shown ends in 1.0, below the "2" that every test publishes.
        assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().endsWith("1.0"));
        View badge = about.findViewById(R.id.imageView5);
        View row = about.findViewById(R.id.newversionlayout);
        // The first tap runs the version check. The tests tap the same row a second time to get
        // the update dialog.
        row.performClick();
        // The badge becomes visible only once the check has answered, so updateVersion is set by
        // the time this returns.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        return row;
    }

    private static void accept(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the click, such as starting the download service, run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the DownloadService that the app asked for. */
    private void runStartedDownload() {
        // getNextStartedService removes the intent from the queue. Robolectric does not run a
        // started service itself, so it is built here from that same intent, which keeps its
        // extras, and then given start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    private Intent nextInstall() {
        // Removes every started activity up to and including the match, so those that don't match
        // are lost to later calls. Returns null when nothing matches.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) && "application/vnd.android.package-archive".equals(i.getType())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void aboutDownloadsPublishedReleaseAndInstallsIt() throws Exception {
        ReleaseDesk.publish("2", apk);
        View row = checkFromAbout();
        assertEquals("2", VersionCheckInfo.getInstance().updateVersion);

        row.performClick();
        accept(ShadowAlertDialog.getLatestAlertDialog());
        runStartedDownload();
        // peek does not remove the intent, so nextInstall below still finds it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = nextInstall();
        assertNotNull(install);
        // The URI comes from the FileProvider with this authority. The file is named after the
        // version: release "2" gives authclient_2.apk under download/ in external storage.
        assertEquals("com.pelrilia.nacAndroidClient.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/authclient_2.apk"));
        assertEquals(Files.readString(apk.toPath()), new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "download/authclient_2.apk").toPath())));
    }

    @Test
    public void wrongMd5IsReportedAndNothingInstalls() throws Exception {
        ReleaseDesk.publish("2", apk);
        // The file is rewritten after publish was called. The test expects the downloaded bytes to
        // fail the md5 check and no install to follow.
        Files.write(apk.toPath(), "tampered on the way".getBytes(StandardCharsets.UTF_8));
        View row = checkFromAbout();

        row.performClick();
        accept(ShadowAlertDialog.getLatestAlertDialog());
        runStartedDownload();
        // The md5 failure shows first in DownloadService's log, then as a Gateway request with
        // that action, and then in the ExceptionUpload log checked below.
        waitFor(() -> ShadowLog.getLogsForTag(DownloadService.TAG).stream()
                .anyMatch(l -> l.msg.contains("md5 is not match")));
        waitFor(() -> ShadowLog.getLogsForTag(Gateway.TAG).stream()
                .anyMatch(l -> l.msg.contains("\"action\":\"0x0101\"")));

        assertTrue(ShadowLog.getLogsForTag("ExceptionUpload").stream()
                .anyMatch(l -> l.msg.startsWith("APK_UpdateCheckMd5Fail")));
        assertNull(nextInstall());
    }

    @Test
    public void startDownloadsTheUpdateSilentlyAndTheNextStartOffersTheInstall() throws Exception {
        AppLauncher.freshInstall();
        ReleaseDesk.publish("2", apk);
        SharedPreferencesHelper.getSingleton(app).setAgreement("1");
        AppLauncher launcher = new AppLauncher();
        launcher.launch();
        launcher.await(AuthMainActivity.class);
        // The launch alone must start the download service; after 2 s on the looper clock there is
        // still no dialog, so the download starts without asking.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        runStartedDownload();
        waitFor(() -> DownloadService.downloadStatus == DownloadService.DownloadStatus.DS_DOWNLOADED);
        // After the download finishes the launcher closes. With the check and the download state
        // cleared, the relaunch goes through a process start again.
        launcher.close();

        forgetTheVersionCheck();
        launcher.launch();
        waitFor(() -> VersionCheckInfo.getInstance().needUpdate);
        // idleFor moves the main looper's clock forward, so the install offer, posted with a
        // delay, gets shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.checkinstall), shadowOf(offer).getMessage().toString());
        accept(offer);
        assertTrue(nextInstall().getData().getPath().endsWith("/authclient_2.apk"));
        launcher.close();
    }

    @Test
    public void hubOffersDownloadedUpdateOncePerDay() throws Exception {
        ReleaseDesk.publish("2", apk);
        checkFromAbout();
        // The About check has already set updateVersion, so update(false, false) starts the
        // download straight away. The assert below shows that a finished download by itself starts
        // no install.
        VersionUpdateManager.getInstance().update(false, false);
        runStartedDownload();
        waitFor(() -> DownloadService.downloadStatus == DownloadService.DownloadStatus.DS_DOWNLOADED);
        assertNull(nextInstall());

        Robolectric.buildActivity(AuthMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.checkinstall), shadowOf(offer).getMessage().toString());
        accept(offer);
        assertNotNull(nextInstall());

        // Clears the last dialog, so the null check below sees only what the second hub would
        // show.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(AuthMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second hub opens only seconds later on the looper clock and gets no offer, so the
        // offer is not repeated the same day.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
