// Stand-in for the international identity SDK's engine: startVerify on VerifyFlow.
package com.alipay.identityinternational.api;

import android.app.Activity;

import com.alipay.mobile.verifyidentity.engine.VerifyFlow;

import java.util.Map;

public class VIEngine {
    public interface VIListener {
        void onVerifyResult(VIResult result);
    }

    public static void startVerify(Activity activity, Map<String, String> params, final VIListener listener) {
        VerifyFlow.start(activity, params.get("verifyId"), null, params, new VerifyFlow.Listener() {
            @Override
            public void onEnd(String code, String message, String token) {
                listener.onVerifyResult(new VIResult(VerifyFlow.toResult(code)));
            }
        });
    }
}
