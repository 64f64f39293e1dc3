/*
 * Displays the help page in an H5 container page. onCreate builds the page for a fixed help
 * address and defines window.alipayauth in it. It then registers a new H5Plugin and the VI plugin
 * with the container and adds the page's content view to the layout; tapping the back text closes
 * the screen.
 */
package com.zenletra.authclient.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.identityinternational.utils.VIH5PluginRegisterHelper;
import com.alipay.mobile.h5container.api.H5Bundle;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebula.webview.APWebView;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.config.AppConfig;

public class HelpH5Activity extends BaseFragmentActivity {
    private TextView tback;
    private TextView title;

    private ImageView img_back;
    private String strtitle;
    private LinearLayout llContainer;
    private View view;
    private H5Service h5Service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h5_activity_createpage);
        tback = findViewById(R.id.tback);
        img_back = findViewById(R.id.img_back);
        Intent intent = getIntent();
        strtitle = intent.getStringExtra("title");
        title = findViewById(R.id.title);
        title.setText(strtitle);
        // The service comes from H5Utils and is used below without a null check, so onCreate
        // relies on the container providing it.
        h5Service = (H5Service) H5Utils.findServiceByInterface(H5Service.class.getName());
        llContainer = findViewById(R.id.fl_container);

        Bundle param = new Bundle();
        // The address is AppConfig.H5_GA_HELP_URL followed by a fixed path; only the title extra
        // is read from the intent.
        String url = AppConfig.H5_GA_HELP_URL +"/mic/ga/gaHelp.htm";
        param.putString("url", url);
        H5Bundle bundle = new H5Bundle();
        bundle.setParams(param);
        H5Page h5Page =  h5Service.createPage(this, bundle);


        if (h5Page != null) {
            APWebView webView = h5Page.getWebView();
            if (webView!=null){

                // Defines an empty window.alipayauth object in the page; the callback only logs
                // the evaluated value.
                webView.evaluateJavascript("window.alipayauth={}", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TTTT","alipayauth "+value);
                    }
                });

            }
        }


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // Each onCreate registers a fresh H5Plugin built from this activity, though the plugin
        // keeps only the application context.
        H5Plugin h5Plugin = new H5Plugin(this);
        h5Service.getPluginManager().register(h5Plugin);
        // The VI plugin is added under this screen's name.
        VIH5PluginRegisterHelper.addVIPlugin("HelpH5Activity");
        // When no page was created, the container stays empty, but the title and back text still
        // work.
        if (h5Page != null) {
            view = h5Page.getContentView();
            llContainer.addView(view, lp);
        }

        tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
