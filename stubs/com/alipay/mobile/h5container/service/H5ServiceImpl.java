// Stand-in for the H5 container service: startPage opens H5ContainerActivity, createPage builds an H5PageImpl; both share one plugin manager.
package com.alipay.mobile.h5container.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.app.MicroApplication;
import com.alipay.mobile.h5container.H5ContainerActivity;
import com.alipay.mobile.h5container.H5PageImpl;
import com.alipay.mobile.h5container.api.H5Bundle;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5PluginManager;
import com.alipay.mobile.nebula.config.H5PluginConfig;

public class H5ServiceImpl implements H5Service {

    private final H5PluginManager pluginManager = new H5PluginManager();

    @Override
    public void startPage(MicroApplication app, H5Bundle bundle) {
        MicroApplicationContext microContext = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
        Context context = microContext.getTopActivity().get();
        Intent intent = new Intent();
        if (context == null || ((Activity) context).isFinishing()) {
            context = microContext.getApplicationContext();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClass(context, H5ContainerActivity.class);
        intent.putExtras(bundle.getParams());
        context.startActivity(intent);
    }

    @Override
    public H5Page createPage(Activity activity, H5Bundle bundle) {
        return new H5PageImpl(activity, bundle, pluginManager);
    }

    @Override
    public H5PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void addPluginConfig(H5PluginConfig config) {
        pluginManager.addConfig(config);
    }
}
