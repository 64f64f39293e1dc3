// Stand-in for the long-link sync service (the push channel): deliver() plays the push server, handing a message for a bound user to the callback registered for its business on a background thread.
package com.alipay.mobile.rome.longlinkservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.mobile.rome.longlinkservice.syncmodel.SyncMessage;
import com.alipay.pushsdk.rpc.BIND;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class LongLinkSyncService {

    private static final String TAG = "LongLinkSyncService";
    private static final LongLinkSyncService INSTANCE = new LongLinkSyncService();

    private final Map<String, ISyncCallback> callbacks = new ConcurrentHashMap<>();
    private final Set<String> reported = ConcurrentHashMap.newKeySet();
    private final AtomicLong lastId = new AtomicLong();
    private final ExecutorService link = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "LongLink");
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile String userId;
    private volatile String token;

    public static LongLinkSyncService getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Log.d(TAG, "initialize");
    }

    public void appToForeground() {
        Log.d(TAG, "appToForeground");
    }

    public void updateUserInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public void registerBiz(String biz, ISyncCallback callback) {
        callbacks.put(biz, callback);
    }

    public void unregisterBiz(String biz) {
        callbacks.remove(biz);
    }

    public void reportMsgReceived(SyncMessage message) {
        reported.add(message.id);
    }

    /** Whether the app acknowledged the message with this id (the id deliver() gave it). */
    public boolean isReported(String id) {
        return reported.contains(id);
    }

    /**
     * Pushes msgData to userId under biz. Returns null when no callback is registered for biz or
     * the user is neither the signed-in long-link user nor bound through BIND; otherwise a Future
     * that completes when the callback has returned. The message id is userId + "-" + a counter.
     */
    public Future<?> deliver(String biz, String userId, String msgData) {
        final ISyncCallback callback = callbacks.get(biz);
        boolean online = !TextUtils.isEmpty(userId) && userId.equals(this.userId) && !TextUtils.isEmpty(token);
        if (callback == null || !(online || BIND.isBound(userId))) {
            Log.w(TAG, "nobody to deliver " + biz + " for " + userId);
            return null;
        }
        final SyncMessage message = new SyncMessage();
        message.id = userId + "-" + lastId.incrementAndGet();
        message.biz = biz;
        message.userId = userId;
        message.msgData = msgData;
        return link.submit(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveMessage(message);
            }
        });
    }
}
