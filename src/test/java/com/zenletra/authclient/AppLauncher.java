package com.zenletra.authclient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TabHost;
import android.widget.TextView;

import com.alipay.android.phone.scancode.export.ScanServiceImpl;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.verifyidentity.module.sms.ui.SmsActivity;
import com.j256.ormlite.table.TableUtils;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.otp.otpmanager.OtpManager;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.setting.SetGesPwdActivity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SharedPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import gateway.Gateway;

/**
 * Runs the app as Android would: the manifest's launcher activity first, then every activity a screen
 * starts, on one task stack (singleTask brings its instance back with onNewIntent), finished screens
 * destroyed and the one below resumed.
 */
public final class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Taps the launcher icon. */
    public Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the activity of this package that the manifest resolves the intent to. */
    public Activity launch(Intent intent) throws Exception {
        ResolveInfo target = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shadowOf(app).clearNextStartedActivities();
        start(intent);
        return settle();
    }

    /** The top screen once the main looper is idle and no screen is starting or finishing. */
    public Activity settle() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // another app's screen (the permission dialog, settings, a browser) is not run here
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    start(next);
                }
                continue;
            }
            int finishing = -1;
            for (int i = stack.size() - 1; i >= 0 && finishing < 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finishing = i;
                }
            }
            if (finishing < 0) {
                return top();
            }
            boolean wasTop = finishing == stack.size() - 1;
            stack.remove(finishing).pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
        }
    }

    /** The top screen once it is of this kind, waiting for background work (RPC threads, long link) meanwhile. */
    public Activity await(Class<? extends Activity> screen) throws Exception {
        until(() -> screen.isInstance(settle()));
        return top();
    }

    /** Settles the app until done holds, failing after about 5 s. */
    public void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            settle();
            Thread.sleep(10);
        }
        if (!done.call()) {
            throw new AssertionError("timed out; top is " + top());
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass().getName().equals(info.name)) {
                    boolean covered = stack.size() > i + 1;
                    while (stack.size() > i + 1) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    stack.get(i).newIntent(intent);
                    if (covered) {
                        stack.get(i).restart().resume();
                    }
                    return;
                }
            }
        }
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    public void close() {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
    }

    /** A new install: no account rows, fresh preferences, a fresh gateway and framework. */
    public static void freshInstall() throws Exception {
        Gateway.reset();
        LauncherApplicationAgent.reset();
        ReflectionHelpers.setStaticField(SharedPreferencesHelper.class, "sharedPreferencesHelper", null);
        // a new process: no receivers left from screens an earlier test did not destroy
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        TableUtils.clearTable(OrmManager.getInstance().helper.getConnectionSource(), UserInfo.class);
        MyApplication.isRunning = false;
    }

    /** Binds an account as the binding does (OtpManager.insert, seed and token encrypted; the gateway records the seed by unify_id); returns its hex seed. */
    public static String addAccount(String nacAccount, String mobile) {
        Application app = RuntimeEnvironment.getApplication();
        Gateway gateway = Gateway.getInstance();
        String seed = gateway.openAccount(nacAccount, mobile).getString("seed");
        IStaticDataEncryptComponent cipher = SecurityGuardManager.getInstance(app).getStaticDataEncryptComp();
        Map<String, String> row = new HashMap<>();
        row.put("nacAccount", nacAccount);
        row.put("nacToken", cipher.staticSafeEncrypt(16, "green", gateway.issueNacToken(nacAccount)));
        row.put("otp_seed", cipher.staticSafeEncrypt(16, "green", seed));
        row.put("unify_id", gateway.newId(8));
        row.put("otp_token", gateway.newId(8));
        gateway.recordSeed(row.get("unify_id"), nacAccount, row.get("otp_seed"), row.get("otp_token"));
        row.put("account", mobile);
        row.put("mobileNoMask", mobile);
        row.put("tntInstId", "ANTCLOUDLISA");
        OtpManager.insert(row, app);
        return seed;
    }

    /**
     * Binds an account through the real mainland flow on a launcher of its own, before a test launches its own: starts
     * the app (drawing the stored gesture when it asks), then scanAndBind. Returns the nacAccount; the app is closed.
     */
    public static String bindByScan(String token, String gestureKey) throws Exception {
        SharedPreferencesHelper.getSingleton(RuntimeEnvironment.getApplication()).setAgreement("1");
        AppLauncher launcher = new AppLauncher();
        try {
            Activity top = launcher.launch();
            if (top instanceof CheckGesPwdActivity) {
                draw(top.findViewById(R.id.mGlvSet), points(CacheUtils.getString(top, MyConst.GESTRUE_PWD_KEY, "")));
            }
            launcher.await(AuthMainActivity.class);
            return launcher.scanAndBind(token, gestureKey);
        } finally {
            launcher.close();
        }
    }

    /**
     * On the hub: scans the QR text "?token=" + token (a token from gateway.Registration.issueToken), enters the SMS
     * code the gateway texted and, when the app asks for a gesture, draws gestureKey (point indices, e.g. "01258")
     * twice and hands the gesture screen's result to the hub. Returns the bound nacAccount.
     */
    public String scanAndBind(String token, String gestureKey) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        boolean[] stored = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stored[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(MyConst.ACTION_UPDATE_USER));
        try {
            ScanServiceImpl.offer("https://127.0.0.1/bind?token=" + token);
            top().findViewById(R.id.imageButton).performClick();
            typeSmsCode(await(SmsActivity.class), smsCode());
            until(() -> stored[0]);
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (settle() instanceof SetGesPwdActivity) {
            Activity setGes = top();
            draw(setGes.findViewById(R.id.mGlvSet), points(gestureKey));
            draw(setGes.findViewById(R.id.mGlvSet), points(gestureKey));
            shadowOf(stack.get(stack.size() - 2).get()).receiveResult(setGes.getIntent(),
                    shadowOf(setGes).getResultCode(), shadowOf(setGes).getResultIntent());
            settle();
        }
        return Gateway.getInstance().issued("bindToken").get(token).getString("nacAccount");
    }

    private static int[] points(String key) {
        return key.chars().map(c -> c - '0').toArray();
    }

    /** Runs the main looper until done holds (background work included), failing after 10 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError(what);
        }
    }

    /** Draws a pattern through the points (0-8, row by row) on a 3x3 lock view, finger down to up. */
    public static void draw(View lock, int... points) {
        float side = Math.min(lock.getWidth(), lock.getHeight());
        float cell = side / 3f;
        float left = (lock.getWidth() - side) / 2f;
        float top = (lock.getHeight() - side) / 2f;
        long t = SystemClock.uptimeMillis();
        for (int n = 0; n <= points.length; n++) {
            int p = points[Math.min(n, points.length - 1)];
            int action = n == 0 ? MotionEvent.ACTION_DOWN : n == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t, action, left + cell * (p % 3 + 0.5f), top + cell * (p / 3 + 0.5f), 0));
        }
    }

    /** The last code the gateway texted ("SMS to <phone>: code <code>" under its log tag). */
    public static String smsCode() {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Gateway.TAG)) {
            if (item.msg.startsWith("SMS to ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** Types the code into the SMS screen's box and taps its submit button. */
    public static void typeSmsCode(Activity sms, String code) {
        ViewGroup box = sms.findViewById(com.alipay.android.phone.mobilecommon.verifyidentity.R.id.sms_input);
        ((TextView) box.getChildAt(0)).setText(code);
        sms.findViewById(com.alipay.android.phone.mobilecommon.verifyidentity.R.id.sms_submit).performClick();
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view.getId() == android.R.id.tabcontent) {
            // Robolectric's TabHost keeps every tab's content visible: follow only the current one.
            ViewParent tabs = view.getParent();
            while (!(tabs instanceof TabHost)) {
                tabs = tabs.getParent();
            }
            collect(((ViewGroup) view).getChildAt(((TabHost) tabs).getCurrentTab()), texts);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
