// Stand-in for the verify-identity SDK's replaceable UI hooks: toasts on android.widget.Toast.
package com.alipay.mobile.verifyidentity.uitools;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class CustomUi {
    private static final CustomUi INSTANCE = new CustomUi();

    public static CustomUi getCustomUiInterface() {
        return INSTANCE;
    }

    public void showCenterToast(Context context, String text) {
        showCenterToast(context, text, Toast.LENGTH_SHORT);
    }

    /** duration: 0 short, 1 long. */
    public void showCenterToast(Context context, String text, int duration) {
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /** type 0 is success; every type shows the text. */
    public void showTipToast(Context context, int type, String text) {
        showCenterToast(context, text, Toast.LENGTH_SHORT);
    }
}
