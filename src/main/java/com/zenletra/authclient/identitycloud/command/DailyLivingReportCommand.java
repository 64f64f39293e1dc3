/*
 * Sends the ACTION_DAILY_LIVING RPC for the stored user and applies its outcome to push binding,
 * OTP state, the menu, banner text and the long-link session. process moves the work to a
 * background executor, and processInBackground sends the request with the given refer code. Code
 * "1" with a stored user token triggers the refresh path. Codes 1002 and 1005 for the same account
 * lead to a token update, a stored message and, two seconds later, a switch to
 * GestureUnableActivity. UI work is posted through activity.runOnUiThread, and anything thrown in
 * the background part is only printed.
 */
package com.zenletra.authclient.identitycloud.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.pushsdk.rpc.BIND;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.PushMessage;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.moudle.SetItemBean;
import com.zenletra.authclient.moudle.UnifyIDBean;
import com.zenletra.authclient.otp.otpmanager.OtpCheckManager;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.setting.GestureUnableActivity;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.MainHandler;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DailyLivingReportCommand {

    /**
     * One OtpCheckManager per command instance, shared by every updateCheckOtp call in the seed
     * loop below.
     */
    private OtpCheckManager otpCheckManager = new OtpCheckManager();

    public void process(final String referCode, final Context context, final Activity activity) {
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Anything thrown in the background work, such as a null parse result that is
                    // dereferenced below, ends the task and is only printed.
                    processInBackground(referCode, context, activity);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, "DailyLivingReportCommand");
    }

    /**
     * Unbinds and then rebinds the stored account and ad token through BIND. Any Exception is
     * logged under bind-error and swallowed, so the rest of the refresh continues.
     */
    private void bindUser(Context context)
    {
        try{
            BIND bind = new BIND();
            bind.unBind(context, SharedPreferencesHelper.getSingleton(context).getNacAccount(), SharedPreferencesHelper.getSingleton(context).getAdtoken());
            bind.bind(context,SharedPreferencesHelper.getSingleton(context).getNacAccount(), SharedPreferencesHelper.getSingleton(context).getAdtoken());
        }catch (Exception e)
        {
            Log.e("bind-error",e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * context supplies preferences and the RPC, while activity is used for every UI-thread post,
     * resource lookup and navigation.
     */
    private void processInBackground(final String referCode, final Context context, final Activity activity) {
        MainOrmLiteSqliteOpenHelper helper = OrmManager.getInstance().helper;
        // The user row comes from the account in shared preferences, and a null user skips every
        // branch below without any message.
        final UserInfo userInfo = Utils.getUserInfo(helper, SharedPreferencesHelper.getSingleton(context).getNacAccount() );
        // The refer code given to process is sent as the third argument, and no extra params are
        // added.
        final RpcResultData rpcResultData = RpcProcessor.rpcSend(context,AppConfig.ACTION_DAILY_LIVING,referCode, userInfo,
                SharedPreferencesHelper.getSingleton(context).getAdtoken(), SharedPreferencesHelper.getSingleton(context).getSessionCookie(), "",null);

        if (rpcResultData != null && rpcResultData.getCode() != null && userInfo != null) {
            String code = rpcResultData.getCode();
            // Only the exact code "1" counts here, unlike the other commands, which also accept
            // SUCCESS. The stored user token must also be non-null and non-empty.
            if ("1".equals(code)  && !"".equals(userInfo.getNacToken()) && userInfo.getNacToken() != null) {//token有效

                String pushlogConnect = rpcResultData.getPullLogConnectSwitch();
                // Rebinding happens only for the exact string "true", so "TRUE" or null skips it.
                if("true".equals(pushlogConnect))
                {
                    bindUser(context);
                }

                String jsonuninfy = userInfo.getUninfyString();
                // The user's stored uninfy string must hold a JSON array, and a null parse result
                // would throw at size() and end the task.
                JSONArray jsonArrayUninfy = JSON.parseArray(jsonuninfy);
                List<UnifyIDBean> unifyIDBeanList = new ArrayList<UnifyIDBean>();
                for (int i = 0; i < jsonArrayUninfy.size(); i++) {
                    JSONObject jsonObject = jsonArrayUninfy.getJSONObject(i);
                    UnifyIDBean unifyIDBean = new UnifyIDBean();
                    unifyIDBean.setUnify_id(jsonObject.getString("unify_id"));
                    unifyIDBean.setOtp_seed(jsonObject.getString("otp_seed"));
                    unifyIDBean.setOtp_token(jsonObject.getString("otp_token"));
                    unifyIDBean.setMobile(jsonObject.getString("mobile"));
                    unifyIDBean.setAccount_image_url(jsonObject.getString("account_image_url"));
                    // Every bean takes its account from userInfo, not from the array element.
                    unifyIDBean.setNacAccount(userInfo.nacAccount);
                    unifyIDBeanList.add(unifyIDBean);
                }
                //同步并且找到当前的otp_seed
                for (int i = 0; i < unifyIDBeanList.size(); i++) {

                    String checkToken = rpcResultData.getOTP_CHECK_TOKEN();
                    if (!"".equals(unifyIDBeanList.get(i).getOtp_seed())) {
                        UnifyIDBean unifyIDBean = new UnifyIDBean();
                        unifyIDBean.setUnify_id(unifyIDBeanList.get(i).getUnify_id());
                        unifyIDBean.setOtp_seed(unifyIDBeanList.get(i).getOtp_seed());
                        unifyIDBean.setOtp_token(unifyIDBeanList.get(i).getOtp_token());
                        unifyIDBean.setMobile(unifyIDBeanList.get(i).getMobile());
                        unifyIDBean.setAccount_image_url(unifyIDBeanList.get(i).getAccount_image_url());
                        unifyIDBean.setNacAccount(unifyIDBeanList.get(i).getNacAccount());
                            // The copy, the whole list and the index i go to updateCheckOtp
                            // together with the same OTP_CHECK_TOKEN, which is read again on each
                            // pass.
                            otpCheckManager.updateCheckOtp(checkToken, unifyIDBean, context, activity, unifyIDBeanList, i);
                    }
                }
                // topShowMsg and myMenuConfig are read once, and each is handled only when
                // non-null, independently of the other.
                String topShowMsg = rpcResultData.getTopShowMsg();
                String myMenuConfig = rpcResultData.getMyMenuConfig();
                // Any non-null menu config triggers the broadcast, so for example "" yields an
                // empty list that is still sent.
                if (myMenuConfig != null) {
                    final List<SetItemBean> setItemBeanList = new ArrayList<>();
                    if((!"".equals(myMenuConfig)) && (myMenuConfig != null)) {
                        JSONArray jsonArray = JSON.parseArray(myMenuConfig);
                        for (int i = 0; i < jsonArray.size(); i++) {
                            SetItemBean setItemBean = new SetItemBean();
                            JSONObject itemJson = jsonArray.getJSONObject(i);
                            setItemBean.setImageUrl(itemJson.getString("imageUrl"));
                            setItemBean.setOrder(itemJson.getString("order"));
                            setItemBean.setRendUrl(itemJson.getString("rendUrl"));
                            setItemBean.setSubTile(itemJson.getString("subTile"));
                            setItemBean.setTitle(itemJson.getString("title"));
                            setItemBeanList.add(setItemBean);
                        }
                    }


                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
                            Intent intent = new Intent("action_show_my_menu");
                            // ArrayList is Serializable, so the whole list travels in the intent
                            // as one extra under setItemBeanList.
                            intent.putExtra("setItemBeanList", (Serializable) setItemBeanList);
                            lbm.sendBroadcast(intent);
                        }
                    });


                }
                if (topShowMsg != null) {
                    // The four banner fields are copied into final locals so the UI runnable can
                    // read them, and a missing key gives a null extra.
                    JSONObject jsonObject = JSON.parseObject(topShowMsg);
                    final String linkUrl = jsonObject.getString("linkUrl");
                    final String showMsg = jsonObject.getString("showMsg");
                    final String noticelinkUrl = jsonObject.getString("noticelinkUrl");
                    final String showNotice = jsonObject.getString("showNotice");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
                            Intent intent = new Intent("action_push_msg");
                            intent.putExtra("linkUrl", linkUrl);
                            intent.putExtra("showMsg", showMsg);
                            intent.putExtra("noticelinkUrl", noticelinkUrl);
                            intent.putExtra("showNotice", showNotice);
                            lbm.sendBroadcast(intent);

                        }
                    });

                }
                // Posted last on this path, so the long-link session gets the current account and
                // token after the menu and banner broadcasts are queued.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LongLinkManager.getInstance().updateUserInfo(userInfo.nacAccount,userInfo.getNacToken());
                    }
                });
            } else//token失效或者超时
            {
                if ("1002".equals(code)) {//失效
                    final String resultAcc = rpcResultData.getNacAccount();
                    final String currentAcc = SharedPreferencesHelper.getSingleton(context).getNacAccount();
                    // When the response names a non-empty account that differs from the non-empty
                    // stored one, nothing happens. The comparison ignores case, so ABC and abc
                    // count as the same account.
                    if ((!TextUtils.isEmpty(resultAcc)) && (!TextUtils.isEmpty(currentAcc)) &&
                            (!resultAcc.equalsIgnoreCase(currentAcc))) {

                    }else if((!"".equals(userInfo.getNacToken())) && (userInfo.getNacToken() != null))
                        {
                        // On the UI thread the token is updated, and a PushMessage with empty code
                        // and timestamp is saved as JSON in preferences and shown if the activity
                        // is an AuthMainActivity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.updateToken(SharedPreferencesHelper.getSingleton(context).getNacAccount());
                                PushMessage pushMessage = new PushMessage();
                                pushMessage.setCode("");
                                pushMessage.setTimeStamp("");
                                String defaultMsg = rpcResultData.getMsg();
                                // The server message is the default, and a nowLoginEnv that parses
                                // to an object replaces it with the login_failed text formatted
                                // from noMask, logontime and device, in that order.
                                if (!TextUtils.isEmpty(rpcResultData.getNowLoginEnv()))
                                {
                                    JSONObject jsonObject = JSONObject.parseObject(rpcResultData.getNowLoginEnv());
                                    if (jsonObject != null)
                                    {
                                        String noMask = jsonObject.getString("noMask");
                                        String logontime = jsonObject.getString("logontime");
                                        String device = jsonObject.getString("device");
                                        defaultMsg = activity.getResources().getString(R.string.login_failed, noMask,logontime,device);
                                    }
                                }
                                pushMessage.setMsg(defaultMsg);
                                // The message is stored before it is shown, so it stays in
                                // preferences even when the activity is not an AuthMainActivity.
                                SharedPreferencesHelper.getSingleton(context).setPushMsg(JSON.toJSONString(pushMessage));

                                if (activity instanceof AuthMainActivity)
                                {
                                    ((AuthMainActivity) activity).showPushMsg(pushMessage.getMsg());
                                }

                                // The switch to GestureUnableActivity with type push runs 2000 ms
                                // after the message step and then finishes the current activity.
                                MainHandler.getInstance().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(activity, GestureUnableActivity.class);
                                        intent.putExtra("type","push");
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                },2000);

                            }
                        });
                            // Queued after the runnable above on the same UI thread, so the
                            // long-link session is cleared after the message step and before the
                            // delayed switch runs.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LongLinkManager.getInstance().updateUserInfo("","");
                                }
                            });
                    }



                } else if ("1005".equals(code)) {//超时
                    // Same account check as in the 1002 branch.
                    final String resultAcc = rpcResultData.getNacAccount();
                    final String currentAcc = SharedPreferencesHelper.getSingleton(context).getNacAccount();
                    if ((!TextUtils.isEmpty(resultAcc)) && (!TextUtils.isEmpty(currentAcc)) &&
                            (!resultAcc.equalsIgnoreCase(currentAcc))) {
                    }else if((!"".equals(userInfo.getNacToken())) && (userInfo.getNacToken() != null))
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // updateToken uses the account in preferences, which the check
                                // above found either empty or equal, ignoring case, to the
                                // response account.
                                Utils.updateToken(SharedPreferencesHelper.getSingleton(context).getNacAccount());
                                PushMessage pushMessage = new PushMessage();
                                pushMessage.setCode("");
                                pushMessage.setTimeStamp("");
                                // Unlike the 1002 branch, the shown text is always the fixed
                                // login_invalid string, and the server message is not used.
                                String defaultMsg = activity.getResources().getString(R.string.login_invalid);
                                pushMessage.setMsg(defaultMsg);
                                SharedPreferencesHelper.getSingleton(context).setPushMsg(JSON.toJSONString(pushMessage));

                                if (activity instanceof AuthMainActivity)
                                {
                                    ((AuthMainActivity) activity).showPushMsg(pushMessage.getMsg());
                                }

                                MainHandler.getInstance().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(activity, GestureUnableActivity.class);
                                        intent.putExtra("type","push");
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                },2000);

                            }
                        });
                        // Clears the long-link session after the message runnable, as in the 1002
                        // branch.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LongLinkManager.getInstance().updateUserInfo("","");
                            }
                        });
                    }
                }
            }
        }
    }
}
