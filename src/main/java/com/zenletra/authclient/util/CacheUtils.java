package com.zenletra.authclient.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper over the private "cache" preferences file, which holds the gesture lock state
 * (MyConst.GESTRUE_PWD_KEY, GESTRUE_IS_LIVE, GESTRUE_HAS_INPUT_PWD). Unset booleans read false.
 */
public class CacheUtils {
    private static final String FILENAME = "cache";

    private static SharedPreferences getSp(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return getSp(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).commit();
    }
}
