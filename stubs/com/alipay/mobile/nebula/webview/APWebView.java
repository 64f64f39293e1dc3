// Stand-in for the H5 container's web view: a platform WebView.
package com.alipay.mobile.nebula.webview;

import android.content.Context;
import android.webkit.WebView;

public class APWebView extends WebView {

    public APWebView(Context context) {
        super(context);
    }
}
