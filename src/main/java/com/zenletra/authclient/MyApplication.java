/*
 * Sets up process-wide state when the app starts, in a fixed order: the static context and debug
 * flag, ApplicationRef, the saved online/offline choice, the long-link manager, the fingerprint
 * app registration, a connectivity relay, and last the crash handler.
 */
package com.zenletra.authclient;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.verifyidentity.prod.manager.fingeropen.FingerManager;
import com.zenletra.authclient.Crash.CrashHandler;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.SharedPreferencesHelper;

public class MyApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before that runs.
     */
    private static Context mContext;
    public static boolean isDebug=false;
    public static boolean isRunning=false;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // True when the manifest marks the build debuggable, independent of BuildConfig.DEBUG.
        isDebug = (mContext.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ApplicationRef.getInstance().init(this, mContext);
        // The environment chosen in EnvSwitchActivity, before any gateway URL is read.
        AppConfig.isOnline = SharedPreferencesHelper.getSingleton(mContext).getOnline();
        LongLinkManager.getInstance().initialize(this);
        // Registers FingerManager under its APP_ID with the launcher's micro-application context,
        // so it can be found by that id.
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().registerApp(FingerManager.APP_ID, new FingerManager());
        registerNetReceiver();

        // 统一崩溃捕获
        attachCrashHandler();
    }

    /**
     * 获得整个应用程序的上下文
     */
    public static Context getInstance(){
        return mContext;
    }

    /**
     * Tells the hub of connectivity changes: action_net_changed with netWorkState -1/0/1.
     */
    private void registerNetReceiver() {
        // Registered on the Application, so it stays registered for the life of the process; each
        // system connectivity change is sent again as a local broadcast.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent netChanged = new Intent("action_net_changed");
                netChanged.putExtra("netWorkState", NetUtil.getNetWorkState(context));
                LocalBroadcastManager.getInstance(context).sendBroadcast(netChanged);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void attachCrashHandler() {
        CrashHandler.getInstance().init(mContext);
    }

}
