// Stand-in for the H5 container's page activity: shows the page of the "url" extra, titled by the "dt" extra.
package com.alipay.mobile.h5container;

import android.os.Bundle;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.app.ui.BaseFragmentActivity;
import com.alipay.mobile.h5container.api.H5Bundle;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.service.H5Service;

public class H5ContainerActivity extends BaseFragmentActivity {

    private H5Page h5Page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        H5Bundle bundle = new H5Bundle();
        bundle.setParams(getIntent().getExtras());
        String title = bundle.getParams().getString("dt");
        if (title != null) {
            setTitle(title);
        }
        H5Service h5Service = (H5Service) LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .findServiceByInterface(H5Service.class.getName());
        h5Page = h5Service.createPage(this, bundle);
        setContentView(h5Page.getContentView());
    }

    public H5Page getH5Page() {
        return h5Page;
    }

    @Override
    public void onBackPressed() {
        if (h5Page.getWebView().canGoBack()) {
            h5Page.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        h5Page.getWebView().destroy();
        super.onDestroy();
    }
}
