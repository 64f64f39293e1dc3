package com.zenletra.authclient.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.zenletra.authclient.MyApplication;
import com.zenletra.authclient.moudle.BioInfoManager;
import com.zenletra.sdk.api.AuthenticatorManager;

import java.util.Locale;

/**
 * Environment values handed to H5 pages and used to pick the language of help pages.
 */
public class EnvInfoUtil {

    /**
     * True when the app's current UI language is Chinese.
     */
    public static boolean isZh() {
        Locale locale = null;
        Context context = MyApplication.getInstance();
        if (context != null) {
            locale = context.getResources().getConfiguration().locale;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return "zh".equalsIgnoreCase(locale.getLanguage());
    }

    /**
     * The biometric menu entries the app holds (BioInfoManager, filled by BioCommand) as a JSON
     * array; "[]" when none.
     */
    public static String getBioInfo() {
        return JSON.toJSONString(BioInfoManager.getInstance().getBioInfoList());
    }

    /**
     * The fingerprint authenticator's data (AuthenticatorManager.getPayData); "" when there is no
     * context or the device cannot provide it.
     */
    public static String getBioMetaInfo() {
        Context context = MyApplication.getInstance();
        if (context == null) {
            return "";
        }
        try {
            String data = AuthenticatorManager.getInstance(context).getPayData();
            return data == null ? "" : data;
        } catch (Throwable e) {
            Log.e("EnvInfoUtil", "getBioMetaInfo " + e);
            return "";
        }
    }
}
