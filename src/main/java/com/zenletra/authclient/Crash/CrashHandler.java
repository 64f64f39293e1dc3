package com.zenletra.authclient.Crash;

import android.content.Context;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.zenletra.authclient.upload.ExceptionUpload;

/**
 * 统一崩溃捕获: logs and reports an uncaught exception, then hands it on to the handler that was
 * installed before (which normally ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final String CRASH_CODE = "APP_Crash";

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final CrashHandler instance = new CrashHandler();
    }

    /**
     * Installs this handler once; a second call keeps the first previous handler.
     */
    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            LoggerFactory.getTraceLogger().error(TAG, ex);
            ExceptionUpload.uploadError(mContext, CRASH_CODE, thread.getName() + "\n" + android.util.Log.getStackTraceString(ex));
        } catch (Throwable ignored) {
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
