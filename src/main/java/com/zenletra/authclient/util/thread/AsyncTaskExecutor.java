package com.zenletra.authclient.util.thread;

import com.zenletra.authclient.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small fixed pool for background work. Tasks often wait on a 15 s RPC, so there are several
 * threads. A task that throws is logged and the pool keeps running.
 */
public class AsyncTaskExecutor {
    private static final String TAG = "AsyncTaskExecutor";
    private static final int POOL_SIZE = 4;

    private final ExecutorService executor;

    private AsyncTaskExecutor() {
        executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AsyncTaskExecutor-" + count.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static AsyncTaskExecutor getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final AsyncTaskExecutor instance = new AsyncTaskExecutor();
    }

    /**
     * Runs the task on a pool thread that carries the given name while the task runs.
     */
    public void execute(final Runnable task, final String name) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread current = Thread.currentThread();
                String poolName = current.getName();
                if (name != null) {
                    current.setName(name);
                }
                try {
                    task.run();
                } catch (Throwable e) {
                    Log.e(TAG, "task " + name + " failed: " + android.util.Log.getStackTraceString(e));
                } finally {
                    current.setName(poolName);
                }
            }
        });
    }
}
