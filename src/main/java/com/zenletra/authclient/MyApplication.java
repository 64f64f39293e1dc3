package com.zenletra.authclient;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zenletra.authclient.Crash.CrashHandler;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.util.SharedPreferencesHelper;

public class MyApplication extends Application {

    /**
     * Set once in onCreate, so getInstance returns null before that.
     */
    private static Context mContext;
    public static boolean isDebug=false;
    public static boolean isRunning=false;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Read from the installed package's debuggable flag, not from BuildConfig.
        isDebug = (mContext.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ApplicationRef.getInstance().init(this, mContext);
        // The environment chosen in EnvSwitchActivity, before any gateway URL is read.
        AppConfig.isOnline = SharedPreferencesHelper.getSingleton(mContext).getOnline();
        LongLinkManager.getInstance().initialize(this);

        // 统一崩溃捕获
        attachCrashHandler();
    }

    /**
     * 获得整个应用程序的上下文
     */
    public static Context getInstance(){
        return mContext;
    }

    private void attachCrashHandler() {
        // Runs after mContext is assigned because it is passed in.
        CrashHandler.getInstance().init(mContext);
    }

}
