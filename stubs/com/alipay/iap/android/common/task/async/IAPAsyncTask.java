// Stand-in for the IAP async task helper: runs execute() on a worker, then onSuccess/onFailure on the main thread.
package com.alipay.iap.android.common.task.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.iap.android.common.errorcode.IAPError;
import com.alipay.mobile.verifyidentity.utils.task.AsyncTaskExecutor;

public class IAPAsyncTask {
    private static final String TAG = "IAPAsyncTask";

    public static abstract class Runner<T> {
        public abstract T execute() throws Exception;

        public abstract void onSuccess(T result);

        public void onFailure(IAPError error) {
        }
    }

    public static <T> void asyncTask(final Runner<T> runner) {
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = runner.execute();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            runner.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    Log.w(TAG, "task failed", e);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            runner.onFailure(new IAPError(e.getClass().getSimpleName(), e.getMessage()));
                        }
                    });
                }
            }
        }, "IAPAsyncTask");
    }

    private static void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    Log.e(TAG, "callback failed", e);
                }
            }
        });
    }
}
