/*
 * Returns the platform light dialog theme: the Material one on Lollipop (API 21) and later, and
 * the Holo one on older versions.
 */
package com.zenletra.authclient.util;

import android.os.Build;

public class ThemeUtils {

    public static int themeSdk() {
        int theme = android.R.style.Theme_Holo_Light_Dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Material_Light_Dialog;
        }
        return theme;
    }

}
