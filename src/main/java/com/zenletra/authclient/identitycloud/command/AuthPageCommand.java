/*
 * Fetches an auth page for a token and hands it to the push handling path. process moves the work
 * to a background executor. processInBackground loads the stored user and sends an auth-page RPC
 * carrying the token. On a success code with a stored user token, it merges referCode, tntBizId
 * and verifyId from the result into the page JSON and passes the result to PushCenter.
 */
package com.zenletra.authclient.identitycloud.command;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.zenletra.authclient.R;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.push.PushCenter;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

public class AuthPageCommand {

    public void process(final Activity activity, final String token) {
        // Runs off the caller's thread under the task name AuthPageCommand, and any Throwable,
        // including JSON parse errors, is only printed and never reaches the caller.
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processInBackground(activity, token);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, "AuthPageCommand");
    }


    private void processInBackground(final Activity activity, final String token) {
        if (activity == null) {
            return;
        }

        MainOrmLiteSqliteOpenHelper helper = OrmManager.getInstance().helper;
        // The user is looked up by the account saved in shared preferences and may be null, which
        // leads to the busy message below.
        UserInfo userInfo = Utils.getUserInfo(helper, SharedPreferencesHelper.getSingleton(activity).getNacAccount() );

        JSONObject externParams = new JSONObject();
        externParams.put("token",token);
        // The token travels in the extra-params JSON under the key token, while the ad token and
        // session cookie come from the preferences singleton.
        RpcResultData resultData = RpcProcessor.rpcSend(activity,AppConfig.ACTION_AUTH_PAGE,"", userInfo,
                SharedPreferencesHelper.getSingleton(activity).getAdtoken(), SharedPreferencesHelper.getSingleton(activity).getSessionCookie(), "",externParams);

        if (resultData != null && resultData.getCode() != null && userInfo != null) {
            String code = resultData.getCode();
            // Success means code "1" or "SUCCESS" in any case, and the stored user token must be
            // both non-null and non-empty.
            if (("1".equals(code) || "SUCCESS".equalsIgnoreCase(code)) && !"".equals(userInfo.getNacToken()) && userInfo.getNacToken() != null) {//token有效
                String referCode = resultData.getResultreferCode();
                String tntBizId = resultData.getTntBizId();
                String verifyId = resultData.getVerifyid();
                String authPage = resultData.getAuthPage();
                JSONObject authPageJson = JSONObject.parseObject(authPage);
                // A null parse result is skipped silently, with no busy message.
                if (authPageJson != null)
                {
                    authPageJson.put("referCode", referCode);
                    authPageJson.put("tntBizId", tntBizId);
                    authPageJson.put("verifyId", verifyId);
                    PushCenter.getInstance().parsePushContent(authPageJson.toJSONString());
                }
            }else//token失效或者超时
            {
                if ("1002".equals(code)) {//失效
                } else if ("1005".equals(code)) {//超时
                }
            }
        }else
        {
            // No page to show: a failed request or no stored user gets the busy message.
            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.system_busy_error));
        }
    }
}
