/*
 * Loads the bio menu entry for the stored user and publishes it to the rest of the app. process
 * runs processInBackground on a background executor, which sends a bio-menu RPC. On a success code
 * with a stored user token, it replaces the contents of the shared BioInfoManager list with one
 * BioInfo built from the response. It then sends the local broadcast action_update_bio from the UI
 * thread so receivers can reread that list.
 */
package com.zenletra.authclient.identitycloud.command;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.BioInfo;
import com.zenletra.authclient.moudle.BioInfoManager;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

public class BioCommand {

    public void process(final Activity activity) {
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A Throwable raised while parsing, such as from a missing key or an empty
                    // array, is printed here and ends the task.
                    processInBackground(activity);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, "BioCommand");
    }

    private void processInBackground(final Activity activity) {
        if (activity == null) {
            return;
        }
        MainOrmLiteSqliteOpenHelper helper = OrmManager.getInstance().helper;
        UserInfo userInfo = Utils.getUserInfo(helper, SharedPreferencesHelper.getSingleton(activity).getNacAccount() );
        // No extra params are sent, and the third and seventh arguments stay empty strings.
        RpcResultData resultData = RpcProcessor.rpcSend(activity,AppConfig.ACTION_BIO_MENU,"", userInfo,
                SharedPreferencesHelper.getSingleton(activity).getAdtoken(), SharedPreferencesHelper.getSingleton(activity).getSessionCookie(), "",null);

        if (resultData != null && resultData.getCode() != null && userInfo != null) {
            String code = resultData.getCode();
            // Accepts code "1" or "SUCCESS" in any case, together with a non-null, non-empty
            // stored user token.
            if (("1".equals(code) || "SUCCESS".equalsIgnoreCase(code)) && !"".equals(userInfo.getNacToken()) && userInfo.getNacToken() != null) {//token有效
                // The list is cleared before parsing, so if parsing then throws, the list stays
                // empty and no broadcast is sent.
                BioInfoManager.getInstance().clearBioInfoList();
                String menuDataStr = resultData.getMenuData();
                // Only the first item of the first menu group is read, so for example two groups
                // of three items each still yield a single BioInfo.
                JSONArray menuGroups = JSONObject.parseObject(menuDataStr).getJSONArray("menuGroups");
                JSONObject menuGroupsObj = menuGroups.getJSONObject(0);
                JSONArray menuItems = menuGroupsObj.getJSONArray("menuItems");
                JSONObject menuItem = menuItems.getJSONObject(0);
                BioInfo bioInfo = new BioInfo();
                bioInfo.title = menuItem.getString("title");
                bioInfo.desc = menuItem.getString("desc");
                bioInfo.url = menuItem.getString("url");
                bioInfo.dialogOpenTip = menuItem.getString("dialogOpenTip");
                bioInfo.dialogCloseTip = menuItem.getString("dialogCloseTip");
                JSONObject extInfo = menuItem.getJSONObject("extInfo");
                // registered is true only for status REGISTERED in any case, and any other value,
                // including a missing status, gives false.
                if ("REGISTERED".equalsIgnoreCase(extInfo.getString("status"))) {
                    bioInfo.registered = true;
                } else {
                    bioInfo.registered = false;
                }
                // Dialog tips given on the menu item win, and an empty or null item tip falls back
                // to the same key in extInfo.
                if (TextUtils.isEmpty(bioInfo.dialogOpenTip)) {
                    bioInfo.dialogOpenTip = extInfo.getString("dialogOpenTip");
                }
                if (TextUtils.isEmpty(bioInfo.dialogCloseTip)) {
                    bioInfo.dialogCloseTip = extInfo.getString("dialogCloseTip");
                }

                BioInfoManager.getInstance().getBioInfoList().add(bioInfo);
                // The broadcast is posted to the UI thread only after the list holds the new
                // entry, so a receiver that rereads the list finds it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("action_update_bio");
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                });
            }else//token失效或者超时
            {
                if ("1002".equals(code)) {//失效
                } else if ("1005".equals(code)) {//超时
                }
            }
        }
    }
}
