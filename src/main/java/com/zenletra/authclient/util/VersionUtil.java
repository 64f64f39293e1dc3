/*
 * Returns the app version string by passing the context to Utils.getAppVersion.
 */
package com.zenletra.authclient.util;

import android.content.Context;

public class VersionUtil {

    public static String getVersion(Context context) {
        return Utils.getAppVersion(context);
    }
}
