/*
 * Gives every subclass activity shared setup in onCreate: it initializes ApplicationRef and gets a
 * weak handler, preferences helper, local broadcast manager, H5Plugin and database helper ready.
 * Messages posted to the weak handler reach whichever HandlerCallback was last registered, and
 * onDestroy drops any still queued. onResume and onPause keep onResumed current, and each resume
 * reports the app as foreground to LongLinkManager. The broadcast helpers and the handler only
 * work after onCreate has run.
 */
package com.zenletra.authclient.base.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.identitycloud.command.AuthPageCommand;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.setting.H5Plugin;
import com.zenletra.authclient.util.SharedPreferencesHelper;

import java.lang.ref.WeakReference;

/**
 * Activity基类
 *
 */

public class BaseFragmentActivity extends com.alipay.mobile.framework.app.ui.BaseFragmentActivity {
    private     LocalBroadcastManager localBroadcastManager;//当前的广播
    protected    WeakHandler weakHandler;//弱引用的handler
    protected HandlerCallback handlerCallback;//handler的处理回调
    protected SharedPreferencesHelper sharedPreferencesHelper;//缓存的信息
    protected  MainOrmLiteSqliteOpenHelper helper;//数据库


    public  H5Plugin h5Plugin;//h5的
    protected boolean onResumed = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationRef.getInstance().init(getApplication(), getApplicationContext());
        weakHandler = new WeakHandler<>(this);

        sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(this);
        //广播
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        h5Plugin = new H5Plugin(this);
        // The helper field is read from the OrmManager singleton once, at creation time.
        helper = OrmManager.getInstance().helper;


    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumed = true;
        LongLinkManager.getInstance().appToForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onResumed = false;
    }

    /**
     * These delegate to the LocalBroadcastManager set in onCreate, so broadcasts stay inside this
     * app process; calling them before onCreate fails because the manager is still null.
     */
    protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    protected void unregisterLocalReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    protected void sendLocalBroadcast(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }

    public WeakHandler getWeakHandler() {
        return weakHandler;
    }
    /**
     * Only one callback is kept; registering another replaces the earlier one.
     */
    public void registerHandlerCallback(HandlerCallback handerCallback) {
        this.handlerCallback = handerCallback;
    }


    protected String retrieveCommandFromToken(String token){
        String action = "";
        return action;
    }

    protected void dealWithCommandWithToken(String action, String token) {
        // Nothing happens if either value is empty; the action is compared ignoring case, and only
        // the auth-page action is handled.
        if(TextUtils.isEmpty(action) || TextUtils.isEmpty(token)) return;
        if (AppConfig.ACTION_AUTH_PAGE.equalsIgnoreCase(action)) {
            AuthPageCommand authPageCommand = new AuthPageCommand();
            authPageCommand.process(this,token);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so nothing queued reaches a
        // destroyed activity.
        weakHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds the activity weakly so queued messages do not keep it reachable; a message is dropped
     * if the activity was collected or has no callback registered. The no-argument super
     * constructor binds to the looper of the thread that creates it, here the one running
     * onCreate.
     */
    public static class WeakHandler<T extends BaseFragmentActivity> extends Handler {
        WeakReference<T> mActivityReference;
        WeakHandler(final T Activity) {
            super();
            mActivityReference = new WeakReference<>(Activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != mActivityReference && null !=mActivityReference.get()) {
                if(null != mActivityReference.get().handlerCallback){
                    mActivityReference.get().handlerCallback.handleMessage(msg);
                }
            }
        }
    }
}
