// Stand-in for the verify-identity SDK's link handler for agreement URLs.
package com.alipay.mobile.verifyidentity.base;

import android.content.Context;

public interface OnClickUrl {
    void onClickHttpUrl(Context context, String url);
}
