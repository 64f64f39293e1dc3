/*
 * Runs the quick-confirm RPC off the UI thread. process posts the work to the shared executor.
 * processInBackground then loads the stored account's UserInfo, packs the extra parameters as
 * JSON, sends them through RpcProcessor.rpcSend and broadcasts the outcome locally. Callers learn
 * the result only through that broadcast, never from a return value.
 */
package com.zenletra.authclient.identitycloud.command;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

/**
 * Sends the user's answer to a sign-in request (quick confirm, 0x4002) and reports the server's
 * answer with an action_quick_command broadcast carrying code, referCode and verifyId. A failed
 * call broadcasts a null code.
 */
public class QuickConfirmCommand {

    /**
     * The work runs on the executor. Any Throwable is only printed.
     */
    public void process(final Activity activity, final String tntBizId, final String verifyId, final String referCode,
                        final String sessionCookie, final String reqType, final boolean localVerify, final String rpcType) {
        // Returns at once; all work, including the network call, happens on the executor thread.
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processInBackground(activity, tntBizId, verifyId, referCode, sessionCookie, reqType, localVerify, rpcType);
                } catch (Throwable e) {
                    // An exception thrown before sendBroadcast means no broadcast is sent at all.
                    e.printStackTrace();
                }
            }
        }, "QuickConfirmCommand");
    }

    private void processInBackground(final Activity activity, String tntBizId, String verifyId, String referCode,
                                     String sessionCookie, String reqType, boolean localVerify, String rpcType) {
        // With no activity there is nothing to send, and no broadcast either.
        if (activity == null) {
            return;
        }
        MainOrmLiteSqliteOpenHelper helper = OrmManager.getInstance().helper;
        // The user is the account stored in shared preferences, not one passed by the caller.
        UserInfo userInfo = Utils.getUserInfo(helper, SharedPreferencesHelper.getSingleton(activity).getNacAccount() );

        JSONObject externParams = new JSONObject();
        externParams.put("tntBizId", tntBizId);
        externParams.put("reqType", reqType);
        // The flag travels as the string "true" or "false".
        externParams.put("localVerify", String.valueOf(localVerify));
        externParams.put("rpcType", rpcType);
        RpcResultData resultData = RpcProcessor.rpcSend(activity, AppConfig.ACTION_QUICK_CONFIRM, referCode, userInfo,
                SharedPreferencesHelper.getSingleton(activity).getAdtoken(), sessionCookie, verifyId, externParams);

        Intent intent = new Intent(MyConst.ACTION_QUICK_COMMAND);
        // AuthPage sends the next answer with this referCode: a reply without one (code 3, a failure) keeps the request's.
        intent.putExtra("referCode", resultData == null || TextUtils.isEmpty(resultData.getResultreferCode())
                ? referCode : resultData.getResultreferCode());
        // verifyId, like code, is present only when the RPC returned a result.
        if (resultData != null) {
            intent.putExtra("code", resultData.getCode());
            intent.putExtra("verifyId", resultData.getVerifyid());
        }
        // A local broadcast reaches only receivers in this process registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
