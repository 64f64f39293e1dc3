// Stand-in for the mPaaS framework's MicroApplicationContext: a service registry by interface name, the top activity, and app launchers by app id.
package com.alipay.mobile.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alipay.android.phone.mobilecommon.multimedia.api.MultimediaImageService;
import com.alipay.android.phone.scancode.export.ScanService;
import com.alipay.android.phone.scancode.export.ScanServiceImpl;
import com.alipay.mobile.framework.app.MicroApplication;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.h5container.service.H5ServiceImpl;
import com.alipay.mobile.rome.longlinkservice.LongLinkSyncService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MicroApplicationContext {

    private static final String TAG = "MicroApplicationContext";

    /** Starts an app registered under an app id with the caller's parameters. */
    public interface AppLauncher {
        void launch(Bundle params);
    }

    private final LauncherApplicationAgent agent;
    private final Map<String, Object> services = new HashMap<>();
    private final Map<String, AppLauncher> apps = new ConcurrentHashMap<>();
    private final MicroApplication hostApp = new MicroApplication();
    private volatile WeakReference<Activity> topActivity = new WeakReference<>(null);

    MicroApplicationContext(LauncherApplicationAgent agent) {
        this.agent = agent;
    }

    public Context getApplicationContext() {
        return agent.getApplicationContext();
    }

    public synchronized Object findServiceByInterface(String interfaceName) {
        Object service = services.get(interfaceName);
        if (service == null) {
            service = createDefaultService(interfaceName);
            if (service != null) {
                services.put(interfaceName, service);
            }
        }
        return service;
    }

    public Object getExtServiceByInterface(String interfaceName) {
        return findServiceByInterface(interfaceName);
    }

    private Object createDefaultService(String interfaceName) {
        if (RpcService.class.getName().equals(interfaceName)) {
            return new RpcService();
        } else if (H5Service.class.getName().equals(interfaceName)) {
            return new H5ServiceImpl();
        } else if (ScanService.class.getName().equals(interfaceName)) {
            return new ScanServiceImpl();
        } else if (LongLinkSyncService.class.getName().equals(interfaceName)) {
            return LongLinkSyncService.getInstance();
        } else if (MultimediaImageService.class.getName().equals(interfaceName)) {
            return new MultimediaImageService();
        }
        return null;
    }

    /**
     * This stub gives back the same empty MicroApplication on every call. In mPaaS the answer is
     * whichever micro application is running on top.
     */
    public MicroApplication findTopRunningApp() {
        return hostApp;
    }

    /** Never null; its referent is null when no activity is alive. */
    public WeakReference<Activity> getTopActivity() {
        return topActivity;
    }

    public void updateActivity(Activity activity) {
        topActivity = new WeakReference<>(activity);
    }

    public void clearActivity(Activity activity) {
        if (topActivity.get() == activity) {
            topActivity = new WeakReference<>(null);
        }
    }

    public void registerApp(String appId, AppLauncher launcher) {
        apps.put(appId, launcher);
    }

    public void startApp(String sourceAppId, String targetAppId, Bundle params) {
        AppLauncher launcher = targetAppId == null ? null : apps.get(targetAppId);
        if (launcher == null) {
            Log.w(TAG, "startApp: no app registered for " + targetAppId + " (from " + sourceAppId + ")");
            return;
        }
        launcher.launch(params);
    }
}
