package com.zenletra.authclient;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zenletra.authclient.Crash.CrashHandler;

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
