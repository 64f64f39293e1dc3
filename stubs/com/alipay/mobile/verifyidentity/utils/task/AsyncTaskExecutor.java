// Stand-in for the verify-identity SDK's task executor: runs on the app's executor and logs anything a task throws.
package com.alipay.mobile.verifyidentity.utils.task;

import android.util.Log;

public class AsyncTaskExecutor {
    private static final AsyncTaskExecutor INSTANCE = new AsyncTaskExecutor();

    public static AsyncTaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(final Runnable runnable, final String threadName) {
        com.zenletra.authclient.util.thread.AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    Log.e("AsyncTaskExecutor", threadName + " task failed", e);
                }
            }
        }, threadName);
    }
}
