package com.zenletra.authclient.util;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

/**
 * Transport encryption of request bodies and server-issued tokens through the SecurityGuard
 * static-data component. It uses the same mode (16) and key name ("green") as the OTP seed
 * decryption in Utils.getotp, so the gateway holds one key for both.
 */
public class WirelessEncrptUtil {
    private static final int MODE = 16;
    private static final String KEY = "green";

    /**
     * null and "" are returned unchanged.
     */
    public static String encData(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        return getComp(context).staticSafeEncrypt(MODE, KEY, data);
    }

    /**
     * Inverse of encData; null and "" are returned unchanged.
     */
    public static String dencData(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        return getComp(context).staticSafeDecrypt(MODE, KEY, data);
    }

    private static IStaticDataEncryptComponent getComp(Context context) {
        return SecurityGuardManager.getInstance(context).getStaticDataEncryptComp();
    }
}
