// Stand-in for the international identity SDK's settings: gateway URL, user id, and the device env/sec data.
package com.alipay.identityinternational.api;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.verifyidentity.info.AppInfo;
import com.alipay.mobile.verifyidentity.info.DeviceInfo;
import com.zenletra.sdk.api.AuthenticatorManager;

import java.util.HashMap;
import java.util.Map;

public class IdentitySettings {
    private static volatile String gwUrl;
    private static volatile String userId;

    public static void setGwUrl(String url) {
        gwUrl = url;
    }

    public static String getGwUrl() {
        return gwUrl;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static Map<String, String> getEnvData(Context context) {
        Map<String, String> env = new HashMap<String, String>();
        env.put("sdkVersion", AppInfo.getInstance().getViSdkVersion());
        env.put("deviceType", AppInfo.getInstance().getDeviceType());
        env.put("manufacturer", DeviceInfo.getInstance().getMobileManufacturer());
        env.put("osVersion", Build.VERSION.RELEASE);
        return env;
    }

    /** Option 1: the fingerprint (BIC) data of userId (extraInfo's, else setUserId's) at tntInstId, as {"secData": ...}. */
    public static String getEnvDataWithOption(Context context, int option, Map<String, String> extraInfo) {
        JSONObject result = new JSONObject();
        if ((option & 1) != 0) {
            String user = extraInfo != null && extraInfo.get("userId") != null ? extraInfo.get("userId") : userId;
            String tntInstId = extraInfo == null ? null : extraInfo.get("tntInstId");
            result.put("secData", AuthenticatorManager.getInstance(context).getRegData(user + "_" + tntInstId + "_1"));
        }
        return result.toJSONString();
    }
}
