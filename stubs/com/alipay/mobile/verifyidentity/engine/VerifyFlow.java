// Stand-in for the verify-identity SDK's flow engine: one verifyId flow at a time. It asks the gateway which module
// the verifyId needs (action START), runs that module's screen, follows the gateway's next steps, and reports the
// end code exactly once, on the main thread.
package com.alipay.mobile.verifyidentity.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.identityinternational.api.IdentitySettings;
import com.alipay.mobile.verifyidentity.base.message.Message;
import com.alipay.mobile.verifyidentity.base.message.VIRespone;
import com.alipay.mobile.verifyidentity.base.product.IProduct;
import com.alipay.mobile.verifyidentity.business.finger.product.BicProduct;
import com.alipay.mobile.verifyidentity.data.DefaultModuleResult;
import com.alipay.mobile.verifyidentity.data.ModuleExecuteResult;
import com.alipay.mobile.verifyidentity.log.VerifyLogCat;
import com.alipay.mobile.verifyidentity.module.sms.ui.SmsActivity;
import com.alipay.mobile.verifyidentity.rpc.biz.MICRpcServiceBiz;
import com.alipay.mobile.verifyidentity.utils.task.AsyncTaskExecutor;
import com.alipay.mobileic.core.model.rpc.MICRpcRequest;
import com.alipay.mobileic.core.model.rpc.MICRpcResponse;

import java.util.HashMap;
import java.util.Map;

public final class VerifyFlow {
    public static final String MODULE_SMS = "sms";
    public static final String MODULE_BIC = "bic";
    public static final String ACTION_START = "START";
    private static final String TAG = "VerifyFlow";

    /** Gets the end of a flow: "1000" passed, "1003" cancelled, any other code failed (message may be null). */
    public interface Listener {
        void onEnd(String code, String message, String token);
    }

    private static VerifyFlow current;

    final String verifyId;
    private final Context context;
    private final Map<String, String> params;
    private final Listener listener;
    private String token;
    private boolean ended;

    private VerifyFlow(Context context, String verifyId, String token, Map<String, String> params, Listener listener) {
        this.context = context;
        this.verifyId = verifyId;
        this.token = token;
        this.params = params;
        this.listener = listener;
    }

    /**
     * Starts a flow from any thread. params: gwUrl (else IdentitySettings'), userId and tntInstId (else
     * IdentitySettings' user id), autoSecData "true" to send the device's fingerprint data; all are sent as START data.
     * A flow still running ends with "1003".
     */
    public static void start(Context context, String verifyId, String token, Map<String, String> params, Listener listener) {
        VerifyFlow flow = new VerifyFlow(context, verifyId, token, new HashMap<String, String>(params), listener);
        VerifyFlow old;
        synchronized (VerifyFlow.class) {
            old = current;
            current = flow;
        }
        if (old != null) {
            old.end("1003", null);
        }
        if (TextUtils.isEmpty(verifyId)) {
            flow.end("2002", null);
            return;
        }
        flow.requestStart();
    }

    /** The gateway URL of the running flow, or IdentitySettings' when none is running or it gave none. */
    public static synchronized String gwUrl() {
        String gwUrl = current == null ? null : current.params.get("gwUrl");
        return TextUtils.isEmpty(gwUrl) ? IdentitySettings.getGwUrl() : gwUrl;
    }

    private void requestStart() {
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MICRpcResponse response = null;
                try {
                    JSONObject data = new JSONObject();
                    data.putAll(params);
                    data.put("userId", userId());
                    if ("true".equals(params.get("autoSecData"))) {
                        data.put("secData", JSON.parseObject(IdentitySettings.getEnvDataWithOption(context, 1, params)).getString("secData"));
                    }
                    MICRpcRequest request = new MICRpcRequest();
                    request.verifyId = verifyId;
                    request.token = token;
                    request.action = ACTION_START;
                    request.data = data.toJSONString();
                    request.envData = JSON.toJSONString(IdentitySettings.getEnvData(context));
                    response = new MICRpcServiceBiz().dispatch(request);
                } catch (Throwable e) {
                    VerifyLogCat.w(TAG, "start failed", e);
                }
                onResponse(response, false);
            }
        }, TAG);
    }

    void onModuleResult(final ModuleExecuteResult result) {
        MicroModuleContext.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (result instanceof DefaultModuleResult) {
                    end(((DefaultModuleResult) result).getCode(), null);
                } else {
                    onResponse(result.getMICRpcResponse(), true);
                }
            }
        });
    }

    private void onResponse(final MICRpcResponse response, final boolean fromModule) {
        MicroModuleContext.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (response == null) {
                    end("2003", null);
                } else if (!response.success) {
                    end(or(response.finishCode, "2002"), or(response.sysErrMsg, response.finishMessage));
                } else if (fromModule && !response.verifySuccess) {
                    end(or(response.finishCode, "1001"), or(response.verifyMessage, response.finishMessage));
                } else if (response.finish) {
                    end(or(response.finishCode, response.verifySuccess ? "1000" : "1001"), response.finishMessage);
                } else {
                    try {
                        startModule(response.nextStep, or(response.token, token), response.data);
                    } catch (RuntimeException e) {
                        VerifyLogCat.w(TAG, "module " + response.nextStep + " failed", e);
                        end("2002", null);
                    }
                }
            }
        });
    }

    private void startModule(String name, String moduleToken, String data) {
        synchronized (this) {
            if (ended) {
                return;
            }
            token = moduleToken;
        }
        VerifyLogCat.d(TAG, "module " + name + " for " + verifyId);
        if (MODULE_SMS.equals(name)) {
            Intent intent = new Intent(context, SmsActivity.class);
            JSONObject extras = TextUtils.isEmpty(data) ? new JSONObject() : JSON.parseObject(data);
            for (Map.Entry<String, Object> extra : extras.entrySet()) {
                Object value = extra.getValue();
                if (value instanceof Boolean) {
                    intent.putExtra(extra.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(extra.getKey(), (Integer) value);
                } else if (value instanceof JSONArray) {
                    intent.putExtra(extra.getKey(), ((JSONArray) value).toArray(new String[0]));
                } else if (value != null) {
                    intent.putExtra(extra.getKey(), value instanceof String ? (String) value : JSON.toJSONString(value));
                }
            }
            intent.putExtra("moduleId", MicroModuleContext.getInstance().register(this, moduleToken, name).id);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if (MODULE_BIC.equals(name)) {
            Message message = new Message();
            message.setNextStep(name);
            message.setVerifyId(verifyId);
            message.setToken(moduleToken);
            message.setData(data);
            message.setUserId(userId());
            message.setTntInstId(params.get("tntInstId"));
            new BicProduct().start(context, message, new IProduct.ICallback() {
                @Override
                public void onResult(IProduct product, VIRespone response) {
                    onProductResult(response);
                }
            });
        } else {
            end("2002", null);
        }
    }

    private void onProductResult(final VIRespone response) {
        MicroModuleContext.runOnMain(new Runnable() {
            @Override
            public void run() {
                Message next = response.getResponseMessage();
                if (response.getCode() != 1000) {
                    end(String.valueOf(response.getCode()), null);
                } else if (next != null && !next.isFinish() && !TextUtils.isEmpty(next.getNextStep())) {
                    startModule(next.getNextStep(), or(next.getToken(), token), next.getData());
                } else {
                    end(next == null ? "1000" : or(next.getFinishCode(), "1000"), next == null ? null : next.getFinishMessage());
                }
            }
        });
    }

    private void end(final String code, final String message) {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
        }
        synchronized (VerifyFlow.class) {
            if (current == this) {
                current = null;
            }
        }
        VerifyLogCat.d(TAG, "end " + verifyId + " " + code);
        MicroModuleContext.getInstance().finishModules(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEnd(code, message, token);
            }
        });
    }

    /** An end code as the number the VIEngines report; 1001 when it is not a number. */
    public static int toResult(String code) {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return 1001;
        }
    }

    private String userId() {
        return or(params.get("userId"), IdentitySettings.getUserId());
    }

    private static String or(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
