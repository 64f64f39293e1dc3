/*
 * Builds an H5 plugin config that binds the secVIVerify event to a page-scoped plugin class in a
 * named bundle. It then passes that config to the H5 service looked up from the launcher's
 * micro-application context.
 */
package com.alipay.identityinternational.utils;

import android.text.TextUtils;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.nebula.config.H5PluginConfig;

public class VIH5PluginRegisterHelper {
    public static void addVIPlugin(String TAG) {
        if (TextUtils.isEmpty(TAG)) {
            VIH5PluginRegisterHelper.class.getSimpleName();
        }
        H5PluginConfig h5PluginConfig = new H5PluginConfig();
        h5PluginConfig.bundleName = "android-phone-securityinter-identityinternational";
        h5PluginConfig.className = "com.alipay.identityinternational.IdentityPlugin";
        // The page scope ties the plugin to a single page rather than to the whole app.
        h5PluginConfig.scope = "page";
        h5PluginConfig.setEvents("secVIVerify");
        H5Service h5Service = (H5Service)LauncherApplicationAgent.getInstance().getMicroApplicationContext().getExtServiceByInterface(H5Service.class.getName());
        // When no H5 service is found, registration is skipped without any error, and the event
        // stays unbound.
        if(h5Service != null) {
            h5Service.addPluginConfig(h5PluginConfig);
        }
    }
}
