// Stand-in for the verify-identity SDK's by-verifyId engine: hands the flow to VerifyFlow.
package com.alipay.mobile.verifyidentity.engine;

import android.content.Context;
import android.os.Bundle;

import com.alipay.mobile.verifyidentity.callback.VIListenerByVerifyId;
import com.alipay.mobile.verifyidentity.data.VerifyIdentityResult;

import java.util.HashMap;
import java.util.Map;

public class VerifyIdentityEngine {
    private final Context context;

    private VerifyIdentityEngine(Context context) {
        this.context = context;
    }

    public static VerifyIdentityEngine getInstance(Context context) {
        return new VerifyIdentityEngine(context);
    }

    public void unifiedStartByVerifyId(final String verifyId, String token, final String bizName, Bundle extParams,
                                       final VIListenerByVerifyId listener) {
        Map<String, String> params = new HashMap<String, String>();
        if (extParams != null) {
            for (String key : extParams.keySet()) {
                Object value = extParams.get(key);
                if (value != null) {
                    params.put(key, String.valueOf(value));
                }
            }
        }
        VerifyFlow.start(context, verifyId, token, params, new VerifyFlow.Listener() {
            @Override
            public void onEnd(String code, String message, String endToken) {
                listener.onVerifyResult(verifyId, endToken, bizName, new VerifyIdentityResult(code, message));
            }
        });
    }
}
