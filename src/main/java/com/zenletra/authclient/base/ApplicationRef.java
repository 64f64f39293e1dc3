/*
 * Holds the Application and its context for the whole process, created lazily through a nested
 * holder class. Both getters return null until init runs, which BaseFragmentActivity.onCreate does
 * for each created activity, overwriting the earlier values.
 */
package com.zenletra.authclient.base;

import android.app.Application;
import android.content.Context;

public class ApplicationRef {
    //应用上下文
    private Application application;

    private Context applicationContext;

    private ApplicationRef() {
    }

    public void init(Application application, Context applicationContext){
        this.application = application;
        this.applicationContext = applicationContext;
    }

    public static ApplicationRef getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 获取当前的application
     *
     * @return application实例
     */
    public Application getApplication() {
        return application;
    }

    public Context getAppContext() {
        return applicationContext;
    }

    /**
     * 单例模式，创建当前实例
     */
    private static class SingletonHolder {
        /**
         * This is built on the first getInstance call, and class initialization runs it only once,
         * even with concurrent callers.
         */
        private static final ApplicationRef instance = new ApplicationRef();
    }
}
