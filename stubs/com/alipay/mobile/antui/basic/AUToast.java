// Stand-in for the UI kit's AUToast: platform Toasts (the icon argument is not drawn).
package com.alipay.mobile.antui.basic;

import android.content.Context;
import android.widget.Toast;

public class AUToast {

    public static void showToastWithSuper(Context context, int iconType, CharSequence msg, int duration) {
        makeToast(context, 0, msg, duration).show();
    }

    public static Toast makeToast(Context context, int drawableRes, CharSequence msg, int duration) {
        return Toast.makeText(context, msg, duration);
    }
}
