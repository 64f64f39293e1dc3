// Stand-in for the H5 container's page: a WebView whose JS calls AlipayJSBridge.call(action, params, callback) reach the plugins on the main thread.
package com.alipay.mobile.h5container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Bundle;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5PluginManager;
import com.alipay.mobile.nebula.webview.APWebView;

public class H5PageImpl implements H5Page {

    /** The name the page sees the native side under; tests reach the same object through getBridge(). */
    public static final String JS_INTERFACE = "AlipayJSBridgeNative";

    private static final String JS_SHIM = "(function(){if(window.AlipayJSBridge)return;var cbs={},n=0;"
            + "window.AlipayJSBridge={call:function(a,p,cb){if(typeof p==='function'){cb=p;p={};}"
            + "var id='';if(cb){id='cb'+(++n);cbs[id]=cb;}"
            + JS_INTERFACE + ".call(a,JSON.stringify(p||{}),id);},"
            + "_invokeJS:function(id,r){var cb=cbs[id];if(cb){delete cbs[id];cb(r);}}};"
            + "var e=document.createEvent('Events');e.initEvent('AlipayJSBridgeReady',false,false);"
            + "document.dispatchEvent(e);})();";

    private final APWebView webView;
    private final H5PluginManager pluginManager;
    private final Bridge bridge = new Bridge();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public H5PageImpl(Context context, H5Bundle bundle, H5PluginManager pluginManager) {
        this.pluginManager = pluginManager;
        webView = new APWebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(bridge, JS_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(JS_SHIM, null);
                JSONObject param = new JSONObject();
                param.put("url", url);
                dispatch("h5PageFinished", param, null);
            }
        });
        String url = bundle.getParams().getString("url");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public APWebView getWebView() {
        return webView;
    }

    @Override
    public View getContentView() {
        return webView;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public class Bridge {
        /** What AlipayJSBridge.call does: params is JSON text, callbackId is "" when the page wants no answer. */
        @JavascriptInterface
        public void call(final String action, final String params, final String callbackId) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    dispatch(action, parse(params), callbackId);
                }
            });
        }
    }

    private static JSONObject parse(String params) {
        try {
            JSONObject param = JSON.parseObject(params);
            return param == null ? new JSONObject() : param;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void dispatch(String action, JSONObject param, final String callbackId) {
        pluginManager.dispatch(new H5Event(action, param, this), new H5BridgeContext() {
            @Override
            public void sendBridgeResult(JSONObject result) {
                if (TextUtils.isEmpty(callbackId)) {
                    return;
                }
                final String js = "AlipayJSBridge._invokeJS(" + JSON.toJSONString(callbackId) + ","
                        + (result == null ? "{}" : result.toJSONString()) + ")";
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(js, null);
                    }
                });
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
