// Stand-in for the verify-identity SDK's app info: device type, SDK version and the device token the app stored.
package com.alipay.mobile.verifyidentity.info;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.zenletra.authclient.util.SharedPreferencesHelper;

public class AppInfo {
    private static final AppInfo INSTANCE = new AppInfo();

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public String getDeviceType() {
        return "android";
    }

    public String getViSdkVersion() {
        return "1.0.0";
    }

    public String getApdidToken() {
        return SharedPreferencesHelper.getSingleton(LauncherApplicationAgent.getInstance().getApplicationContext()).getApdidToken();
    }
}
