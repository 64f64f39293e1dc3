// Stand-in for the international identity SDK's H5 plugin: a page's "secVIVerify" call runs VIEngine.startVerify with the call's params and answers the page {"result": <end code>}.
package com.alipay.identityinternational;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alipay.identityinternational.api.VIEngine;
import com.alipay.identityinternational.api.VIResult;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5SimplePlugin;

import java.util.HashMap;
import java.util.Map;

public class IdentityPlugin extends H5SimplePlugin {

    public static final String SEC_VI_VERIFY = "secVIVerify";

    @Override
    public void onPrepare(H5EventFilter filter) {
        filter.addAction(SEC_VI_VERIFY);
    }

    @Override
    public boolean handleEvent(H5Event event, final H5BridgeContext bridgeContext) {
        if (!SEC_VI_VERIFY.equals(event.getAction())) {
            return false;
        }
        Map<String, String> params = new HashMap<>();
        for (String key : event.getParam().keySet()) {
            params.put(key, event.getParam().getString(key));
        }
        VIEngine.startVerify(activityOf(event), params, new VIEngine.VIListener() {
            @Override
            public void onVerifyResult(VIResult result) {
                JSONObject answer = new JSONObject();
                answer.put("result", result.getResult());
                bridgeContext.sendBridgeResult(answer);
            }
        });
        return true;
    }

    private static Activity activityOf(H5Event event) {
        if (event.getTarget() instanceof H5Page) {
            Context context = ((H5Page) event.getTarget()).getContentView().getContext();
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return LauncherApplicationAgent.getInstance().getMicroApplicationContext().getTopActivity().get();
    }
}
