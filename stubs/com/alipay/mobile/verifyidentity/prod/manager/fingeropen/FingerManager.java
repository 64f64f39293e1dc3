// Stand-in for the verify-identity SDK's fingerprint (BIC) product manager, the verify app that startApp opens: it asks
// the gateway for the user's fingerprint product page and opens the headless settings screen on it.
package com.alipay.mobile.verifyidentity.prod.manager.fingeropen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.identityinternational.api.IdentitySettings;
import com.alipay.iap.android.common.errorcode.IAPError;
import com.alipay.iap.android.common.task.async.IAPAsyncTask;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.verifyidentity.RpcSettings;
import com.alipay.mobile.verifyidentity.base.message.Message;
import com.alipay.mobile.verifyidentity.business.finger.R;
import com.alipay.mobile.verifyidentity.business.finger.activity.TransparentFingerSettingActivity;
import com.alipay.mobile.verifyidentity.framework.engine.VIEngine;
import com.alipay.mobile.verifyidentity.uitools.CustomUi;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcRequest;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcResponse;

import java.util.HashMap;
import java.util.Map;

public class FingerManager implements MicroApplicationContext.AppLauncher {
    public static final String APP_ID = "20000067";
    public static final String MODULE = "bic";

    /** params: tntInstId, bizId, sceneId (the menu url's query and the caller's); the user is IdentitySettings'. */
    @Override
    public void launch(final Bundle params) {
        final MicroApplicationContext framework = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
        final Context context = framework.getApplicationContext();
        final String userId = IdentitySettings.getUserId();
        final String tntInstId = params.getString("tntInstId");
        IAPAsyncTask.asyncTask(new IAPAsyncTask.Runner<MICRpcResponse>() {
            @Override
            public MICRpcResponse execute() throws Exception {
                Map<String, String> user = new HashMap<String, String>();
                user.put("userId", userId);
                user.put("tntInstId", tntInstId);
                JSONObject data = new JSONObject();
                data.putAll(user);
                data.put("secData", JSON.parseObject(IdentitySettings.getEnvDataWithOption(context, 1, user)).getString("secData"));
                MICRpcRequest request = new MICRpcRequest();
                request.module = MODULE;
                request.action = "PAGE";
                request.envData = JSON.toJSONString(VIEngine.getEnvData(context));
                request.data = data.toJSONString();
                return RpcSettings.retrieveRpcService().dispatch(request);
            }

            @Override
            public void onSuccess(MICRpcResponse result) {
                Activity top = framework.getTopActivity().get();
                if (result == null || !result.success) {
                    onFailure(new IAPError(null, result == null ? null : result.sysErrMsg));
                    return;
                }
                Message message = result.convertToMessage();
                message.setUserId(userId);
                message.setTntInstId(tntInstId);
                message.setAppSource(APP_ID);
                message.setBizId(params.getString("bizId"));
                message.setSceneId(params.getString("sceneId"));
                Intent intent = new Intent(top != null ? top : context, TransparentFingerSettingActivity.class);
                intent.putExtra("message", message);
                if (top == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                (top != null ? top : context).startActivity(intent);
            }

            @Override
            public void onFailure(IAPError error) {
                Activity top = framework.getTopActivity().get();
                String text = error.errorMessage != null ? error.errorMessage
                        : context.getString(R.string.inter_finger_system_busy_error);
                CustomUi.getCustomUiInterface().showCenterToast(top != null ? top : context, text);
            }
        });
    }
}
