/*
 * Tests the JavaScript bridge plugin of the hub and of the pages it opens in the H5 container:
 * agreement and help pages, registration binding, account queries, pickers, licence scanning and
 * identity checks. Each setUp resets gateway and launcher state, drops the prefs singleton by
 * reflection, empties the UserInfo table, builds a hub and waits for its apdid token. Calls go
 * through a page's bridge with a fresh callback id. Answers are read back from the last script the
 * WebView evaluated, in the form AlipayJSBridge._invokeJS("id",{…}), so a check must read an
 * answer before a later one replaces it.
 */
package com.zenletra.authclient.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.scancode.export.ScanServiceImpl;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.H5ContainerActivity;
import com.alipay.mobile.h5container.H5PageImpl;
import com.alipay.mobile.verifyidentity.engine.VerifyFlow;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.j256.ormlite.table.TableUtils;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.PhotoActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import gateway.Gateway;
import gateway.H5Registration;

@RunWith(RobolectricTestRunner.class)
public class H5PluginTest {

    private Application app;
    private ActivityController<AuthMainActivity> hubController;
    private AuthMainActivity hub;
    private SharedPreferencesHelper prefs;
    /**
     * Counts bridge calls within one test so each gets a distinct id: cb1, cb2 and so on.
     */
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        Gateway.reset();
        LauncherApplicationAgent.reset();
        // Nulls the static field behind getSingleton, so the call below builds a new helper and no
        // prefs carry over from an earlier test.
        Field single = SharedPreferencesHelper.class.getDeclaredField("sharedPreferencesHelper");
        single.setAccessible(true);
        single.set(null, null);
        // Emptied so queries for bound accounts see only this test's rows.
        TableUtils.clearTable(OrmManager.getInstance().helper.getConnectionSource(), UserInfo.class);
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesHelper.getSingleton(app);
        hubController = Robolectric.buildActivity(AuthMainActivity.class).setup();
        hub = hubController.get();
        // Several tests compare answers with the apdid token, so setup waits until the hub has
        // stored one.
        waitFor(() -> !prefs.getApdidToken().isEmpty());
    }

    @After
    public void tearDown() {
        Gateway.reset();
        LauncherApplicationAgent.reset();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of looper idle plus a 10 ms sleep; one more idle runs anything posted
        // by the last round before the assert.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The next activity the app started of that class, others skipped. */
    private Intent started(Class<? extends Activity> cls) {
        Intent intent;
        do {
            // Reads the application's queue, not a single activity's, so starts from the hub,
            // pages and pickers all show up; non-matching intents are consumed, and an empty queue
            // fails the assert.
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(cls.getSimpleName() + " not started", intent);
        return intent;
    }

    private H5PageImpl open(String url) {
        // Opens the URL with the hub's plugin, then builds the container from the intent that was
        // started.
        Utils.startH5page(url, hub, "page", hub.h5Plugin);
        return pageOf(started(H5ContainerActivity.class));
    }

    private static H5PageImpl pageOf(Intent intent) {
        return (H5PageImpl) Robolectric.buildActivity(H5ContainerActivity.class, intent).setup().get().getH5Page();
    }

    /** Calls the bridge as AlipayJSBridge.call does; returns the callback id. */
    private String call(H5PageImpl page, String action, Object params) {
        String id = "cb" + (++callbacks);
        // params is serialised with fastjson, and the looper is idled so work the call posted has
        // run before the id is returned.
        page.getBridge().call(action, JSON.toJSONString(params), id);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private static JSONObject answer(H5PageImpl page, String id) {
        // Only the latest script counts: if it was for another id, or nothing has answered yet,
        // this returns null.
        String js = shadowOf(page.getWebView()).getLastEvaluatedJavascript();
        String head = "AlipayJSBridge._invokeJS(\"" + id + "\",";
        // Strips the head and the final character, the closing parenthesis, so
        // `AlipayJSBridge._invokeJS("cb1",{"data":"a-1"})` yields {"data":"a-1"}.
        return js != null && js.startsWith(head) ? JSON.parseObject(js.substring(head.length(), js.length() - 1)) : null;
    }

    /** Runs main-thread tasks one at a time until the page's callback id is answered (a later answer would hide it). */
    private static JSONObject stepUntil(H5PageImpl page, String id) throws InterruptedException {
        // Checks after each single task, because idling the whole queue could run a later answer
        // over the one wanted; when the queue is empty it sleeps so background work can post.
        for (int i = 0; i < 500 && answer(page, id) == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return answer(page, id);
    }

    private static JSONObject params(String... kv) {
        JSONObject p = new JSONObject();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    public void agreementPageShowsForNewUserAndItsButtonStoresTheAgreement() {
        // setUp stores no agreement, so the hub started the agreement page; it loads the bundled
        // asset, and its button stores "1" and finishes.
        H5Activity page = Robolectric.buildActivity(H5Activity.class, started(H5Activity.class)).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webview_container)).getChildAt(0);
        assertEquals("file:///android_asset/green_en.htm", shadowOf(web).getLastLoadedUrl());
        View button = page.findViewById(R.id.agreementBut);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals("1", prefs.getAgreement());
        assertTrue(page.isFinishing());
    }

    @Test
    public void scannedTextWithoutTokenOpensAsPageThatIsMarkedWhenLoaded() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Scanned text with no token is opened as a page instead of being bound.
        ScanServiceImpl.offer("http://127.0.0.1:8080/notice.htm");
        hub.findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        H5PageImpl page = pageOf(started(H5ContainerActivity.class));
        WebView web = page.getWebView();
        assertEquals("http://127.0.0.1:8080/notice.htm", shadowOf(web).getLastLoadedUrl());
        // Finishing the load injects window.alipayauth={} into the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8080/notice.htm");
        assertEquals("window.alipayauth={}", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void mineHelpAndRecordOpenTheirPages() {
        // Help opens the container at a URL ending in /help with the aboutdesc title; the record
        // item opens H5Activity titled key_0019.
        hub.findViewById(R.id.currency_help).performClick();
        Intent help = started(H5ContainerActivity.class);
        assertTrue(help.getStringExtra("url").endsWith("/help"));
        assertEquals(hub.getString(R.string.aboutdesc), help.getStringExtra("dt"));
        hub.findViewById(R.id.currency_record).performClick();
        assertEquals(hub.getString(R.string.key_0019), started(H5Activity.class).getStringExtra("title"));
    }

    @Test
    public void helpActivityPageReachesThePlugin() throws Exception {
        HelpH5Activity help = Robolectric.buildActivity(HelpH5Activity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(R.id.fl_container)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/mic/ga/gaHelp.htm"));
        ((H5PageImpl.Bridge) shadowOf(web).getJavascriptInterface(H5PageImpl.JS_INTERFACE)).call("checkAppNac", "{}", "c1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(prefs.getApdidToken()));
    }

    @Test
    public void regLisaAccountBindsTheIssuedAccountThenHubAsksForGesture() throws Exception {
        // A published menu item and an install token for nac-77 are set up before the registration
        // page is opened.
        H5Registration.publishMenuItem("Badge", "office", "http://127.0.0.1:8080/badge.htm", "");
        String token = H5Registration.issueInstallToken("nac-77", "13800001234");
        H5PageImpl page = open("http://127.0.0.1:8080/register.htm");
        // The hub is paused while the binding runs and resumed once the row exists; the gesture
        // screen is looked for only after the resume.
        hubController.pause();
        call(page, "regLisaAccount", params("scheme_url", "http://127.0.0.1:8080/done?token=" + token));
        waitFor(() -> Utils.getUserInfo(OrmManager.getInstance().helper, "nac-77") != null);
        hubController.resume();
        Intent gesture = started(SetGesPwdActivity.class);
        // The gesture screen gets the phone number masked, "138****1234", and "main" as entry
        // type.
        assertEquals("138****1234", gesture.getStringExtra("account"));
        assertEquals("main", gesture.getStringExtra("entryType"));

        // After binding, the page reads the current account with the prefs apdid, and a NAC token
        // the gateway accepts for nac-77.
        JSONObject account = answer(page, call(page, "getCurrentAccount", new JSONObject()));
        assertEquals("nac-77", account.getString("nacAccount"));
        assertEquals(prefs.getApdid(), account.getString("apdid"));
        JSONObject env = answer(page, call(page, "userEnv", new JSONObject()));
        assertTrue(Gateway.getInstance().isNacTokenValid("nac-77", env.getString("nacToken")));

        ListView menu = hub.findViewById(R.id.listviewitem);
        // The hub's menu fills in the published item; clicking it opens that item's URL.
        waitFor(() -> menu.getAdapter().getCount() == 1);
        menu.getAdapter().getView(0, null, menu).findViewById(R.id.inem_id).performClick();
        assertEquals("http://127.0.0.1:8080/badge.htm", started(H5ContainerActivity.class).getStringExtra("url"));
    }

    @Test
    public void installTokenTheGatewayNeverIssuedBindsNothing() throws Exception {
        // The log is cleared so the 1004 line the wait looks for comes from this call.
        ShadowLog.clear();
        call(open("http://127.0.0.1:8080/register.htm"), "regLisaAccount", params("scheme_url", "x://y?token=forged"));
        waitFor(() -> ShadowLog.getLogsForTag(Gateway.TAG).stream().anyMatch(l -> l.msg.contains("1004")));
        // A token the gateway never issued leaves the UserInfo table empty.
        assertTrue(OrmManager.getInstance().helper.getDao(UserInfo.class).queryForAll().isEmpty());
    }

    @Test
    public void selectAlertWithTwoItemsAnswersTheChosenValue() {
        H5PageImpl page = open("http://127.0.0.1:8080/pick.htm");
        String id = call(page, "selectAlert", params("type", "select", "title", "who",
                "data", "[{\"name\":\"Ann\",\"value\":\"a-1\"},{\"name\":\"Bob\",\"value\":\"b-2\"}]"));
        // With two items no answer comes at once; a picker screen lists them instead.
        assertNull(answer(page, id));
        SelectPicPopupWindowActivity list = Robolectric.buildActivity(SelectPicPopupWindowActivity.class,
                started(SelectPicPopupWindowActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(2, rows.getAdapter().getCount());
        // Picking the second row answers the value of that row, "b-2", with the apdid token, and
        // the picker finishes.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        JSONObject chosen = answer(page, id);
        assertEquals("b-2", chosen.getString("data"));
        assertEquals(prefs.getApdidToken(), chosen.getString("apdid"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void selectAlertWithOneItemAnswersAtOnceAndToastShowsMessage() {
        H5PageImpl page = open("http://127.0.0.1:8080/pick.htm");
        // With a single item the answer comes at once with its value, and no picker is started.
        JSONObject one = answer(page, call(page, "selectAlert",
                params("type", "select", "data", "[{\"name\":\"Ann\",\"value\":\"a-1\"}]")));
        assertEquals("a-1", one.getString("data"));
        // Type "toast" shows the message as a toast.
        call(page, "selectAlert", params("type", "toast", "message", "saved"));
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreeAppIntroStoresAgreementAndAppInfoAnswers() {
        H5PageImpl page = open("http://127.0.0.1:8080/intro.htm");
        // agreeAppIntro gives no answer but stores the agreement; the next two calls answer YES
        // and the apdid token.
        assertNull(answer(page, call(page, "agreeAppIntro", new JSONObject())));
        assertEquals("1", prefs.getAgreement());
        assertEquals("YES", answer(page, call(page, "AlipayAuthClientAppInfo", new JSONObject())).getString("alipayauth"));
        assertEquals(prefs.getApdidToken(), answer(page, call(page, "checkAppNac", new JSONObject())).getString("apdidToken"));
    }

    @Test
    public void regAccountFinishAndUnregAccountGoBackToTheHub() {
        H5PageImpl page = open("http://127.0.0.1:8080/register.htm");
        // regAccountFinish restarts the hub with jump "mine" and switch "true"; unregAccount
        // restarts it with jump "home".
        call(page, "regAccountFinish", params("scheme_url", "nacidentity://op_jump/regAccountFinish?path=mine"));
        Intent hubAgain = started(AuthMainActivity.class);
        assertEquals("mine", hubAgain.getStringExtra("jump"));
        assertEquals("true", hubAgain.getStringExtra("switch"));
        call(page, "unregAccount", params("scheme_url", "nacidentity://op_jump/unregAccount"));
        assertEquals("home", started(AuthMainActivity.class).getStringExtra("jump"));
    }

    @Test
    public void getBizLicenceAnswersThePickedImageAndItsQrText() throws Exception {
        // Builds a 240×240 QR image of "LICENCE-913100" pixel by pixel, black for set modules and
        // white otherwise, and saves it as a PNG in the cache dir.
        BitMatrix code = new QRCodeWriter().encode("LICENCE-913100", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = new File(app.getCacheDir(), "licence.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        H5PageImpl page = open("http://127.0.0.1:8080/licence.htm");
        String id = call(page, "GetBizLicence", params("isScanQr", "YES"));
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started(PhotoActivity.class)).setup().get();
        // PhotoActivity starts a picker for result; handing back the file's Uri makes the plugin
        // answer the decoded text, "success", a non-empty base64 image and the Uri as path.
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JSONObject picked = answer(page, id);
        assertEquals("LICENCE-913100", picked.getString("info"));
        assertEquals("success", picked.getString("message"));
        assertFalse(picked.getString("base64Image").isEmpty());
        assertEquals(Uri.fromFile(file).toString(), picked.getString("path"));
    }

    @Test
    public void verifyIdentityRunsTheFlowOnTheAccountGatewayAndAnswersItsEndCode() throws Exception {
        // The current account and its gateway URL are set in prefs, and the check is expected to
        // run against that URL.
        prefs.setNacAccount("nac-5");
        prefs.setGwUrl("nac-5", "http://127.0.0.1:8080/us/mgw.htm");
        H5PageImpl page = open("http://127.0.0.1:8080/verify.htm");
        ShadowLog.clear();
        // The check is left running; the later getCurrentAccount, v3, is answered first.
        page.getBridge().call("verifyIdentity", "{\"verifyId\":\"vid-1\"}", "v1");
        // a later call of the page while the check runs gets its own answer, not the check's
        page.getBridge().call("getCurrentAccount", "{}", "v3");
        assertEquals("nac-5", stepUntil(page, "v3").getString("nacAccount"));
        assertEquals("http://127.0.0.1:8080/us/mgw.htm", VerifyFlow.gwUrl());
        // secVIVerify, v2, is what ends the check: v1 then answers 1003, the flow logs its end,
        // and v2 answers result 2002.
        page.getBridge().call("secVIVerify", "{}", "v2");
        assertEquals("1003", stepUntil(page, "v1").getString("code"));
        assertTrue(ShadowLog.getLogsForTag("VerifyFlow").stream().anyMatch(l -> l.msg.equals("end vid-1 1003")));
        assertEquals(2002, stepUntil(page, "v2").getIntValue("result"));
    }

    @Test
    public void identityPluginAnswersSecVIVerifyWithTheFlowResult() throws Exception {
        H5PageImpl page = open("http://127.0.0.1:8080/verify.htm");
        // In the reverse order secVIVerify, v1, gets the flow's result as a number, 1003, and
        // verifyIdentity, v2, answers code "2002" as text.
        page.getBridge().call("secVIVerify", "{\"verifyId\":\"vid-9\",\"verifyType\":\"1\"}", "v1");
        page.getBridge().call("verifyIdentity", "{}", "v2");
        assertEquals(1003, stepUntil(page, "v1").getIntValue("result"));
        assertEquals("2002", stepUntil(page, "v2").getString("code"));
    }
}
