// Stand-in for the H5 container's page: its WebView and the view to embed.
package com.alipay.mobile.h5container.api;

import android.view.View;

import com.alipay.mobile.nebula.webview.APWebView;

public interface H5Page {
    APWebView getWebView();

    View getContentView();
}
