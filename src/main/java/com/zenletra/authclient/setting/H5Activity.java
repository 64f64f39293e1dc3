/*
 * Shows a web page inside an H5 container page embedded in this screen, and also acts as a
 * one-time agreement gate. onCreate reads the url, title and isAgreement extras and swaps in a
 * bundled agreement page when asked. It then hands the url to startWebView, which builds the page
 * and places its content view in the container. The stored agreement flag is shared with onKeyDown
 * and the agree button: while it is not "1", back presses only step back through web history, and
 * only the agree button writes "1" and closes the screen.
 */
package com.zenletra.authclient.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Bundle;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.nebula.webview.APWebView;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.util.EnvInfoUtil;
import com.zenletra.authclient.util.SharedPreferencesHelper;

public class H5Activity extends BaseFragmentActivity implements View.OnClickListener{
    private TextView tback;
    private TextView title;
    private Button agreementBut;
    private ImageView img_back;
    private String strtitle;
    boolean isFirst= false;
    private ProgressBar progressBar;

    private FrameLayout webViewContainer;
    H5Page h5Page;
    private SharedPreferencesHelper preferencesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement);
        tback = findViewById(R.id.tback);
        webViewContainer = findViewById(R.id.webview_container);
        img_back = findViewById(R.id.img_back);
        agreementBut = findViewById(R.id.agreementBut);

        progressBar = findViewById(R.id.progressBar2);
        progressBar.setMax(100);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        strtitle = intent.getStringExtra("title");
        title = findViewById(R.id.title);
        title.setText(strtitle);
        boolean isAgreement = intent.getBooleanExtra("isAgreement", false);
        preferencesHelper = SharedPreferencesHelper.getSingleton(this);
        // With isAgreement set, any url passed in the intent is discarded in favour of a bundled
        // asset page; the English copy is chosen whenever EnvInfoUtil.isZh() returns false.
        if (isAgreement){
            url = "file:///android_asset/green.htm";

            if (!EnvInfoUtil.isZh()) {
                url = "file:///android_asset/green_en.htm";
            }
            // A missing flag or any value other than exactly "1" counts as not agreed; the back
            // controls are then hidden and the agree button shown, so that button is the only
            // visible way out.
            if(!"1".equals(preferencesHelper.getAgreement())){
                isFirst = true;
                img_back.setVisibility(View.GONE);
                tback.setVisibility(View.GONE);
                agreementBut.setVisibility(View.VISIBLE);
            }
        }

        startWebView(url);

        tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        agreementBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persists the same "1" that onKeyDown and the H5 page's agreeAppIntro action use,
                // so later visits skip the gate.
                preferencesHelper.setAgreement("1");
                finish();
            }
        });
    }

    /**
     * Builds and attaches the page. An empty or null url, a missing H5Service, a null page or a
     * null content view each ends the method quietly, leaving the container empty.
     */
    private void startWebView(String url) {
        if (!TextUtils.isEmpty(url)) {
            H5Service h5Service = (H5Service) LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                    .findServiceByInterface(H5Service.class.getName());
            // The container reads the page address from the "url" key of the bundle params.
            H5Bundle bundle = new H5Bundle();
            Bundle param = new Bundle();
            param.putString("url",url);
            bundle.setParams(param);
            if (h5Service != null) {
                h5Page =  h5Service.createPage(H5Activity.this, bundle);
                if (h5Page != null) {
                    APWebView webView = h5Page.getWebView();
                    if (webView!=null){

                        // Defines an empty window.alipayauth object in the page's JavaScript
                        // context; the callback only logs what the script evaluated to.
                        webView.evaluateJavascript("window.alipayauth={}", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                Log.e("TTTT","alipayauth "+ value);
                            }
                        });

                    }


                    View v = h5Page.getContentView();
                    if (v != null&&webViewContainer!=null) {
                        // The page's content view fills the whole container.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        webViewContainer.addView(v, lp);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }

    /**
     * Back handling depends on the stored flag, not on isAgreement, so it applies to any page
     * shown here. Example: the flag is unset and the web view is at its first page, so canGoBack
     * is false; nothing moves, and true is returned, which consumes the key so the screen stays
     * open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(!"1".equals(preferencesHelper.getAgreement())){
                if (h5Page!=null) {
                    APWebView h5WebView = h5Page.getWebView();
                    if(null != h5WebView){
                        if(h5WebView.canGoBack()){
                            h5WebView.goBack();
                        }
                    }
                }
            }else {
                // Once the user has agreed, back closes the screen directly, and false is returned
                // after finish.
                finish();
                res = false;
            }
        } else {
            // Keys other than back keep their default handling.
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
}
