// Stand-in for the verify-identity SDK's logger, on android.util.Log.
package com.alipay.mobile.verifyidentity.log;

import android.util.Log;

public class VerifyLogCat {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
