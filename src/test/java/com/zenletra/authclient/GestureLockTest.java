package com.zenletra.authclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.setting.MobileListActivity;
import com.zenletra.authclient.setting.SafetyActivity;
import com.zenletra.authclient.setting.SetGesPwdActivity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {
    private static final int[] PATTERN = {0, 1, 2, 5, 8};
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppLauncher launcher = new AppLauncher();

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        SharedPreferencesHelper.getSingleton(app).setAgreement("1");
        AppLauncher.addAccount("u1", "13800000001");
        CacheUtils.setString(app, MyConst.GESTRUE_PWD_KEY, "01258");
        CacheUtils.setBoolean(app, MyConst.GESTRUE_IS_LIVE, true);
        Utils.updateFingerprints("u1", "01258");
    }

    @After
    public void tearDown() throws Exception {
        launcher.close();
        inForeground(true);
        AppLauncher.freshInstall();
    }

    @Test
    public void backAfterThreeMinutesTheLockAsksForThePatternAndTheRightOneGoesOn() throws Exception {
        ActivityController<AuthMainActivity> hub = Robolectric.buildActivity(AuthMainActivity.class).setup();
        assertEquals(null, awayFor(hub, 60));
        Activity check = awayFor(hub, 181);
        assertTrue(check instanceof CheckGesPwdActivity);
        assertEquals("hottime", check.getIntent().getStringExtra("type"));
        draw(check.findViewById(R.id.mGlvSet), PATTERN);
        answer(hub.get(), check);
        assertFalse(hub.get().isFinishing());
        assertFalse(SharedPreferencesHelper.getSingleton(app).justiceHottimeNeedGes(180));
        hub.pause().stop().destroy();
    }

    @Test
    public void backOnTheLockLeavesTheApp() throws Exception {
        ActivityController<AuthMainActivity> hub = Robolectric.buildActivity(AuthMainActivity.class).setup();
        Activity check = awayFor(hub, 181);
        check.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(hub.get(), check);
        assertTrue(hub.get().isFinishing());
        hub.pause().stop().destroy();
    }

    @Test
    public void wrongPatternsCountDownAndTheFifthClearsTheGestureAndOffersResetOrSwitch() throws Exception {
        Activity check = launcher.launch();
        TextView tip = check.findViewById(R.id.mTvTip);
        draw(check.findViewById(R.id.mGlvSet), 0, 1, 2);
        assertEquals(app.getString(R.string.key_0029), tip.getText().toString());
        for (int left = 4; left > 0; left--) {
            draw(check.findViewById(R.id.mGlvSet), 0, 3, 6, 7);
            assertEquals(app.getString(R.string.key_0030, left), tip.getText().toString());
        }
        draw(check.findViewById(R.id.mGlvSet), 0, 3, 6, 7);
        UserInfo user = Utils.getUserInfo(OrmManager.getInstance().helper, "u1");
        assertEquals("", user.getFingerprints());
        assertEquals("", user.getNacToken());
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unlocErrormsg), shadowOf(choice).getTitle().toString());
        assertArrayEquals(new CharSequence[]{app.getString(R.string.key_0031), app.getString(R.string.key_0003),
                app.getString(R.string.cancel)}, shadowOf(choice).getItems());

        shadowOf(choice).clickOnItem(1);
        Activity list = launcher.settle();
        assertTrue(list instanceof MobileListActivity);
        assertEquals("switch", list.getIntent().getStringExtra("type"));
    }

    @Test
    public void modifyThroughSafetyChecksTheOldPatternAndSetsTheNew() throws Exception {
        draw(launcher.launch().findViewById(R.id.mGlvSet), PATTERN);
        Activity hub = await(AuthMainActivity.class);
        ((TabHost) hub.findViewById(R.id.tabhost)).setCurrentTab(2);
        hub.findViewById(R.id.currency_unlock).performClick();
        Activity safety = await(SafetyActivity.class);
        safety.findViewById(R.id.modify_gesture).performClick();
        Activity check = await(CheckGesPwdActivity.class);
        assertEquals("modify", check.getIntent().getStringExtra("type"));
        draw(check.findViewById(R.id.mGlvSet), PATTERN);
        answer(safety, check);

        Activity set = await(SetGesPwdActivity.class);
        draw(set.findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        draw(set.findViewById(R.id.mGlvSet), 6, 4, 2, 5);
        answer(safety, set);
        assertEquals("6425", CacheUtils.getString(app, MyConst.GESTRUE_PWD_KEY, "no"));
        assertEquals("6425", Utils.getUserInfo(OrmManager.getInstance().helper, "u1").getFingerprints());
        assertTrue(await(SafetyActivity.class) == safety);
    }

    /** Home, back after the given seconds: the screen the hub starts on its return (null when none). */
    private Activity awayFor(ActivityController<AuthMainActivity> hub, int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        inForeground(false);
        hub.pause().stop();
        // the app's clock is the real one: the time away is taken off the time it noted on leaving
        String left = app.getSharedPreferences("config", 0).getString("hottime", "");
        SharedPreferencesHelper.getSingleton(app).setHottime(String.valueOf(Long.parseLong(left) - seconds));
        inForeground(true);
        hub.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return launcher.settle();
    }

    private void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void answer(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private Activity await(Class<? extends Activity> screen) throws Exception {
        until(() -> screen.isInstance(launcher.settle()));
        return launcher.top();
    }

    private void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            launcher.settle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    // a copy of SignInPushTest's; AppLauncher is getting a shared one
    private static void draw(View lock, int... points) {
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
}
