// Stand-in for the verify-identity SDK's device info.
package com.alipay.mobile.verifyidentity.info;

import android.os.Build;

public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public String getMobileManufacturer() {
        return Build.MANUFACTURER;
    }
}
