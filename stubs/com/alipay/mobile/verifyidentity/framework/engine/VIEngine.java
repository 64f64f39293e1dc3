// Stand-in for the verify-identity framework engine: env data, the agreement link handler, and startVerify on VerifyFlow.
package com.alipay.mobile.verifyidentity.framework.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alipay.identityinternational.api.IdentitySettings;
import com.alipay.mobile.verifyidentity.base.OnClickUrl;
import com.alipay.mobile.verifyidentity.engine.VerifyFlow;

import java.util.Map;

public class VIEngine {
    public interface VIListener {
        void onVerifyResult(VIResult result);

        void onVerifyAction(VIAction action);
    }

    private static final OnClickUrl OPEN_URL = new OnClickUrl() {
        @Override
        public void onClickHttpUrl(Context context, String url) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    };

    public static Map<String, String> getEnvData(Context context) {
        return IdentitySettings.getEnvData(context);
    }

    public static OnClickUrl getOnClickUrl() {
        return OPEN_URL;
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
