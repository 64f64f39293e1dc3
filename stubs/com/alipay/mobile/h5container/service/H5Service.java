// Stand-in for the H5 container service: opens pages in a WebView activity or builds embeddable pages; plugins answer their JS calls.
package com.alipay.mobile.h5container.service;

import android.app.Activity;

import com.alipay.mobile.framework.app.MicroApplication;
import com.alipay.mobile.h5container.api.H5Bundle;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5PluginManager;
import com.alipay.mobile.nebula.config.H5PluginConfig;

public interface H5Service {
    void startPage(MicroApplication app, H5Bundle bundle);

    H5Page createPage(Activity activity, H5Bundle bundle);

    H5PluginManager getPluginManager();

    void addPluginConfig(H5PluginConfig config);
}
