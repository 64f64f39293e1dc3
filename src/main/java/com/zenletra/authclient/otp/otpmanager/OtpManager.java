/*
 * Runs a server-driven OTP binding flow. getNextStep sends a prodmng RPC carrying device
 * environment entries on a background task while a progress dialog is shown, then passes the
 * response to handleNextStep. handleNextStep copies the response entry lists into maps and, when a
 * verifyId is returned, starts identity verification; a result code of "1000" leads to confirmOTP,
 * which sends a second RPC with module "OTP" and action "REGISTER_BIND_OTP" on another background
 * task. confirmOTP merges both responses and hands them to insert, which creates or updates the
 * local UserInfo row, writes preferences and broadcasts "action_update_user". Every member is
 * static; the only shared state is the SharedPreferencesHelper singleton, the OrmManager helper
 * and the MicroModuleContext progress dialog.
 */
package com.zenletra.authclient.otp.otpmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.antui.dialog.AUProgressDialog;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.app.ui.BaseFragmentActivity;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.verifyidentity.callback.VIListenerByVerifyId;
import com.alipay.mobile.verifyidentity.data.VerifyIdentityResult;
import com.alipay.mobile.verifyidentity.engine.MicroModuleContext;
import com.alipay.mobile.verifyidentity.engine.VerifyIdentityEngine;
import com.alipay.mobile.verifyidentity.info.AppInfo;
import com.alipay.mobile.verifyidentity.info.DeviceInfo;
import com.zenletra.authclient.R;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.mobileic.biz.service.rpc.MICRpcService;
import com.zenletra.authclient.mobileic.core.model.rpc.EntryStringString;
import com.zenletra.authclient.mobileic.core.model.rpc.MICProdmngRequestPB;
import com.zenletra.authclient.mobileic.core.model.rpc.MICProdmngResponsePB;
import com.zenletra.authclient.mobileic.core.model.rpc.MapStringString;
import com.zenletra.authclient.moudle.UnifyIDBean;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.StringUtil;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.WirelessEncrptUtil;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程流转类 处理服务端返回的字段
 */
public class OtpManager {
    /**
     * Log tag used by every Log.e call in this class.
     */
    private static final String TAG = OtpManager.class.getSimpleName();


    /**
     * Entry point of the flow. It shows the dialog on the calling thread, then runs the request,
     * handleNextStep and everything that handleNextStep triggers synchronously on the
     * AsyncTaskExecutor task. Only RpcException gets a user message; in every exit path the
     * finally block removes the dialog.
     */
    public static void getNextStep(final String token, final String module, final String action, final Bundle extParams, final BaseFragmentActivity activity) {
        // Created outside the task so that the task's finally block can reach it through
        // dismissSvp.
        final AUProgressDialog dialog = new AUProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.key_0020));
        dialog.show();

        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The stored apdid token or apdid is read from this preferences singleton for
                    // the environment entry below.
                    SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(activity);

                    MICProdmngRequestPB mICNextStepRequest = new MICProdmngRequestPB();
                    mICNextStepRequest.token = token;
                    mICNextStepRequest.module = module;
                    mICNextStepRequest.action = action;

                    MapStringString mapStringString = new MapStringString();
                    // The key and value are chosen by AppConfig.isOnline. When online it sends
                    // "apdidToken" with the stored token; otherwise both are overwritten with
                    // "apdid" and the stored apdid. Either way it is one entry, so the list always
                    // holds four.
                    EntryStringString apdidEntry = new EntryStringString();
                    apdidEntry.key = "apdidToken";
                    apdidEntry.value = sharedPreferencesHelper.getApdidToken();
                    if (!AppConfig.isOnline)
                    {
                        apdidEntry.key = "apdid";
                        apdidEntry.value = sharedPreferencesHelper.getApdid();
                    }
                    EntryStringString manufacturerEntry = new EntryStringString();
                    manufacturerEntry.key = "manufacturer";
                    manufacturerEntry.value = DeviceInfo.getInstance().getMobileManufacturer();

                    EntryStringString viSdkVersionEntry = new EntryStringString();
                    viSdkVersionEntry.key = "viSdkVersion";
                    viSdkVersionEntry.value = AppInfo.getInstance().getViSdkVersion();

                    EntryStringString identityEntry = new EntryStringString();
                    identityEntry.key = "identity";
                    identityEntry.value = "nac";

                    // The order sent is apdid entry, manufacturer, viSdkVersion, then identity.
                    List<EntryStringString> list = new ArrayList();
                    list.add(apdidEntry);
                    list.add(manufacturerEntry);
                    list.add(viSdkVersionEntry);
                    list.add(identityEntry);

                    mapStringString.setEntries(list);
                    // The same MapStringString instance is assigned to both envData and params, so
                    // both fields carry the same four entries.
                    mICNextStepRequest.envData = mapStringString;
                    mICNextStepRequest.params = mapStringString;
                    // Logs the whole request, including the apdid value, at error level.
                    Log.e(TAG, "getNextStep e " + mICNextStepRequest);

                    //get RPC Proxy
                    MicroApplicationContext microApplicationContext =
                            LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                    // The RpcService is looked up by interface name from the framework's
                    // application context, and the typed proxy is obtained from it.
                    RpcService rpcService =
                            (RpcService) microApplicationContext.findServiceByInterface(
                                    RpcService.class.getName());
                    MICRpcService mICRpcService = rpcService.getRpcProxy(MICRpcService.class);

                    //get RPC InvokeContext
                    RpcInvokeContext rpcInvokeContext =
                            rpcService.getRpcInvokeContext(mICRpcService);
                    // The gateway URL is overridden only when an invoke context exists and
                    // AppConfig.GWURL() is non-empty; otherwise the proxy keeps its default
                    // gateway.
                    if (rpcInvokeContext != null && !TextUtils.isEmpty(AppConfig.GWURL())) {
                        rpcInvokeContext.setGwUrl(AppConfig.GWURL());
                    }

                    //get ICRPCResponse
                    MICProdmngResponsePB nextStepResponse = mICRpcService.prodmng(mICNextStepRequest);
                    // prodmng blocks this worker thread. handleNextStep therefore also runs here,
                    // with the activity passed as its Context.
                    handleNextStep(nextStepResponse, token, activity, extParams);
                } catch (RpcException e) {
                    // On an RPC failure a system-busy message is shown; the return still runs the
                    // finally block below.
                    if (activity != null) {
                        Utils.showSvpProgress(activity, activity.getResources().getString(R.string.system_busy_error));
                    }
                    LoggerFactory.getTraceLogger().error("otp_next_step" + " error, token = " + token, e);
                    return;
                } finally {
                    // This runs after handleNextStep returns, so the dialog closes once the first
                    // response is handled. The later verification and confirmOTP steps use the
                    // MicroModuleContext dialog instead.
                    if (activity != null) {
                        dismissSvp(activity, dialog);
                    }
                }
            }

        }, "getNextStep");
    }

    /**
     * The caller is the worker thread, so the dismissal is posted to the activity's UI thread; the
     * null checks make a missing activity or dialog a no-op.
     */
    private static void dismissSvp(Activity activity, final AUProgressDialog dialog){
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Chooses the user message or next action from the response. If success is true, it needs
     * nacAccount in data and then a non-empty nextStep. If success is false, only finishCode
     * "1002" produces a message. A null response shows the network error. Any exception is logged
     * and the MicroModuleContext dialog is dismissed, with no message.
     */
    private static void handleNextStep(MICProdmngResponsePB mICNextStepResponse, final String token, final Context context, final Bundle extParams) {
        if (context != null) {
            try {
                // Logs true, false, or null when no response came back.
                Log.e(TAG, "handleNextStep response success is " + (mICNextStepResponse != null ? mICNextStepResponse.success : null));
                if (mICNextStepResponse != null && mICNextStepResponse.success) {
                    MapStringString dataNextStep = mICNextStepResponse.nextStep;
                    MapStringString mapData = mICNextStepResponse.data;

                    final Map<String, String> nextStep = new HashMap<String, String>();
                    final Map<String, String> mapdata = new HashMap<String, String>();


                    // getEntries is called on a fresh MapStringString to read the entries of the
                    // map passed in. If a key repeats, the later entry overwrites the earlier one
                    // in the HashMap.
                    MapStringString mapStringString = new MapStringString();
                    List<EntryStringString> list_nextStep = mapStringString.getEntries(dataNextStep);
                    for (int i = 0; i < list_nextStep.size(); i++) {
                        String key = list_nextStep.get(i).key;
                        String value = list_nextStep.get(i).value;
                        nextStep.put(key, value);
                    }

                    MapStringString mapStringData = new MapStringString();
                    List<EntryStringString> list_data = mapStringData.getEntries(mapData);
                    for (int i = 0; i < list_data.size(); i++) {
                        String key = list_data.get(i).key;
                        String value = list_data.get(i).value;
                        mapdata.put(key, value);
                    }

                        // nacAccount is checked before nextStep. A missing key or a null value
                        // both give the busy message, even when a verifyId is present.
                        if (mapdata.get("nacAccount") == null) {
                            Utils.showSvpProgress(context, context.getResources().getString(R.string.system_busy_error));
                        }else if (!nextStep.isEmpty()) {
                            // These values are captured as finals because the verification
                            // callback reads them after this method has returned.
                            final String verifyId = nextStep.get("verifyId");
                            String otp_token = mapdata.get("otp_token");
                            final String otp_seed = mapdata.get("otp_seed");
                            final String account = mapdata.get("account");
                            final String unify_id = mapdata.get("unify_id");
                            final String mobileNoMask =  mapdata.get("mobileNoMask");
                            final String account_image_url =  mapdata.get("account_image_url");
                            // A missing or empty verifyId ends the flow here with no message.
                            if (!TextUtils.isEmpty(verifyId)) {
                                // Verification runs with empty strings for the second and third
                                // arguments and the caller's extParams. The listener fires once
                                // verification finishes.
                                VerifyIdentityEngine.getInstance(context).unifiedStartByVerifyId(verifyId, "", "", extParams, new VIListenerByVerifyId() {
                                    @Override
                                    public void onVerifyResult(String vid, String verifyToken, String bizName, VerifyIdentityResult verifyIdentityResult) {
                                        Log.e(TAG, "VerifyIdentityResult result " + verifyIdentityResult.getCode());
                                        // Only the code "1000", compared ignoring case, continues
                                        // to binding. The caller's "from" extra is forwarded so
                                        // that insert can store it and broadcast it. For any other
                                        // code the result message is shown if it is non-null;
                                        // otherwise nothing happens.
                                        if ("1000".equalsIgnoreCase(verifyIdentityResult.getCode())) {
                                            confirmOTP(token, verifyId, mapdata.get("otp_token"), verifyIdentityResult, unify_id, otp_seed, account, mobileNoMask, account_image_url, context, extParams.getString("from"));
                                        } else if (verifyIdentityResult.getMessage() != null) {
                                            if (context != null) {
                                                Utils.showSvpProgress(context, verifyIdentityResult.getMessage());
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            Utils.showSvpProgress(context, context.getResources().getString(R.string.key_0021));
                        }
                }else if (mICNextStepResponse != null){
                    // The stored apdid token is read before the finish code is checked. It decides
                    // which of the two "1002" messages is shown.
                    String apdidToken =  SharedPreferencesHelper.getSingleton(context).getApdidToken();
                    // For finishCode "1002", a non-blank token shows key_0022. Without one,
                    // key_0024 is shown and Utils.getApdidToken is called to obtain a token. Other
                    // finish codes show nothing.
                    if (mICNextStepResponse.finishCode.equals("1002") && context != null){
                        if (StringUtil.isNotBlank(apdidToken)){
                            Utils.showSvpProgress(context, context.getResources().getString(R.string.key_0022));
                        }else {
                            Utils.showSvpProgress(context, context.getResources().getString(R.string.key_0024));
                            Utils.getApdidToken(context);
                        }
                    }
                } else if(context != null){
                    Utils.showSvpProgress(context, context.getResources().getString(R.string.net_error));
                }
            } catch (Exception e) {
                // The log tag is shared with confirmOTP and insert. The dialog dismissed here is
                // the MicroModuleContext one, not the AUProgressDialog from getNextStep.
                LoggerFactory.getTraceLogger().error("updateFingerprints_error", e);
                MicroModuleContext.getInstance().dismissProgressDialog();
                e.printStackTrace();

            }
        }
    }

    /**
     * Sends the binding RPC on a new background task, using the verifyId from verification and the
     * otp_token from the first response. Values from the first step are merged into the response
     * data before insert. The framework progress dialog is shown at the start and dismissed on
     * both the normal and the exception path.
     */
    private static void confirmOTP(final String token, final String verifyId, final String otp_token, VerifyIdentityResult verifyIdentityResult, final String unify_id, final String otp_seed, final String account, final String mobileNoMask, final String account_image_url, final Context context, final String from) {
        if (context != null) {
            AsyncTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // insert shows and dismisses this same MicroModuleContext dialog again
                        // while it runs inside this task.
                        MicroModuleContext.getInstance().showProgressDialog("");


                        MICProdmngRequestPB mICRegisterRequest = new MICProdmngRequestPB();
                        mICRegisterRequest.token = token;
                        mICRegisterRequest.module = "OTP";
                        mICRegisterRequest.action = "REGISTER_BIND_OTP";
                        MapStringString mapStringString = new MapStringString();
                        EntryStringString verifyIdEntry = new EntryStringString();
                        verifyIdEntry.key = "verifyId";
                        verifyIdEntry.value = verifyId;
                        EntryStringString otpTokenEntry = new EntryStringString();
                        otpTokenEntry.key = "otp_token";
                        otpTokenEntry.value = otp_token;

                        // params and envData share this two-entry map. Unlike the first request,
                        // no device entries are sent.
                        List<EntryStringString> list = new ArrayList<EntryStringString>();
                        list.add(verifyIdEntry);
                        list.add(otpTokenEntry);

                        mapStringString.setEntries(list);
                        // As in getNextStep, one map instance fills both request fields.
                        mICRegisterRequest.params = mapStringString;
                        mICRegisterRequest.envData = mapStringString;
                        Log.e(TAG, "confirmOTP e" + mICRegisterRequest);

                        //get RPC Proxy
                        MicroApplicationContext microApplicationContext =
                                LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                        RpcService rpcService =
                                (RpcService) microApplicationContext.findServiceByInterface(
                                        RpcService.class.getName());
                        MICRpcService mICRpcService = rpcService.getRpcProxy(MICRpcService.class);

                        //get RPC InvokeContext
                        RpcInvokeContext rpcInvokeContext =
                                rpcService.getRpcInvokeContext(mICRpcService);
                        // The gateway URL is overridden under the same rule as in getNextStep.
                        if (rpcInvokeContext != null && !TextUtils.isEmpty(AppConfig.GWURL())) {
                            rpcInvokeContext.setGwUrl(AppConfig.GWURL());
                        }

                        //get ICRPCResponse
                        MICProdmngResponsePB registerResponse = mICRpcService.prodmng(mICRegisterRequest);
                        Log.e(TAG, "confirmOTP mICRpcResponse1 success " + (registerResponse != null && registerResponse.success));
                        // Only the presence of data decides whether the binding is stored; without
                        // it the binding failed. The success flag is logged but not checked.
                        if (registerResponse.data != null) {

                            final Bundle extParams = new Bundle();
                            extParams.putString("verifyId", verifyId);
                            extParams.putBoolean("verifySuccess", true);

                            MapStringString dataNextStep = registerResponse.nextStep;
                            MapStringString mapData = registerResponse.data;

                            final Map<String, String> nextStep = new HashMap<String, String>();
                            final Map<String, String> mapdata = new HashMap<String, String>();


                            // The entry lists are converted to maps the same way as in
                            // handleNextStep.
                            MapStringString mapStringString1 = new MapStringString();
                            List<EntryStringString> list_nextStep = mapStringString1.getEntries(dataNextStep);
                            for (int i = 0; i < list_nextStep.size(); i++) {
                                String key = list_nextStep.get(i).key;
                                String value = list_nextStep.get(i).value;
                                nextStep.put(key, value);
                            }

                            MapStringString mapStringData = new MapStringString();
                            List<EntryStringString> list_data = mapStringData.getEntries(mapData);
                            for (int i = 0; i < list_data.size(); i++) {
                                String key = list_data.get(i).key;
                                String value = list_data.get(i).value;
                                mapdata.put(key, value);
                            }

                            // The first-step values overwrite any same-named keys from the
                            // register response. For example, if the response data holds otp_seed
                            // "A" and the first step returned "B", insert stores "B". The "from"
                            // key is added only for the broadcast.
                            mapdata.put("otp_token", otp_token);
                            mapdata.put("otp_seed", otp_seed);
                            mapdata.put("account", account);
                            mapdata.put("unify_id", unify_id);
                            mapdata.put("mobileNoMask", mobileNoMask);
                            mapdata.put("account_image_url", account_image_url);
                            mapdata.put("from", from);

                            // apdid and nacAccount come from the register response data; insert
                            // writes the same two values to preferences again.
                            SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(context);
                            sharedPreferencesHelper.setApdid(mapdata.get("apdid"));
                            sharedPreferencesHelper.setNacAccount(mapdata.get("nacAccount"));

                            // context was already checked on entry, so this always holds; insert
                            // runs synchronously on this worker thread.
                            if (context != null) {
                                insert(mapdata, context);
                            }
                        } else {
                            // Reached when the response has no data map; the message is key_0021.
                            Utils.showSvpProgress(context, context.getResources().getString(R.string.key_0021));
                        }
                        // Dismissal happens after either branch, after insert has returned.
                        MicroModuleContext.getInstance().dismissProgressDialog();

                    } catch (Exception e) {
                        LoggerFactory.getTraceLogger().error("updateFingerprints_error", e);
                        MicroModuleContext.getInstance().dismissProgressDialog();
                    }
                }
            }, "getconfirmOTP");


        }
    }

    /**
     * Stores one bound OTP identity under the nacAccount in mapdata. A new list is started with
     * the incoming unify_id entry. With no stored user, a full UserInfo row is created and type is
     * "1". Otherwise the older entries are merged in, several fields are updated through Utils
     * helpers, and type is "2". A successful write ends with a local broadcast.
     */
    public static void insert(Map<String, String> mapdata, Context context) {
        if (context != null) {
            try {
                // Only the key names are logged, not the values.
                Log.e(TAG, "insert mapdata keys " + mapdata.keySet());

                MicroModuleContext.getInstance().showProgressDialog("");
                UserInfo userinfo = new UserInfo();
                List<UnifyIDBean> unifyIDBeanList = new ArrayList<>();
                UnifyIDBean unifyIDBean = new UnifyIDBean();

                unifyIDBean.setUnify_id(mapdata.get("unify_id"));
                unifyIDBean.setOtp_seed(mapdata.get("otp_seed"));
                unifyIDBean.setOtp_token(mapdata.get("otp_token"));
                unifyIDBean.setMobile(mapdata.get("account"));
                unifyIDBean.setAccount_image_url(mapdata.get("account_image_url"));

                unifyIDBeanList.add(unifyIDBean);
                // A one-element JSON array. It is used as-is for a new row and extended in the
                // merge branch for an existing one.
                String uninfy = JSON.toJSONString(unifyIDBeanList);


                userinfo.setApdid(mapdata.get("apdid"));
                // A new row gets these fixed literals for apdidToken, fingerprints and gesture
                // rather than values from mapdata.
                userinfo.setApdidToken("123");
                userinfo.setFingerprints("");
                userinfo.setGesture("false");
                userinfo.setNacAccount(mapdata.get("nacAccount"));
                // nacToken is passed through WirelessEncrptUtil.dencData before storage; the
                // update path does the same at the updateNacToken call.
                userinfo.setNacToken(WirelessEncrptUtil.dencData(context, mapdata.get("nacToken")));
                userinfo.setTntInstId(mapdata.get("tntInstId"));
                userinfo.setMobileNoMask(mapdata.get("mobileNoMask"));
                userinfo.setUninfyString(uninfy);
                SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(context);
                sharedPreferencesHelper.setApdid(mapdata.get("apdid"));
                sharedPreferencesHelper.setNacAccount(mapdata.get("nacAccount"));

                try {
                    MainOrmLiteSqliteOpenHelper helper = OrmManager.getInstance().helper;
                    // The lookup by nacAccount decides whether to create or update. The userinfo
                    // object built above is used only in the create branch.
                    UserInfo user = Utils.getUserInfo(helper, mapdata.get("nacAccount"));
                    String type;
                    if (user == null) {
                        type = "1";
                        helper.getDao(UserInfo.class).create(userinfo);
                    } else {
                        String jsonuninfy = user.getUninfyString();
                        JSONArray jsonArray = JSON.parseArray(jsonuninfy);
                        // Merge rule: the new entry stays first, and each stored entry with a
                        // different unify_id is appended after it. A stored entry with the same
                        // unify_id is dropped, so the new one replaces it. For example, stored
                        // [u1, u2] plus a new u2 gives [u2(new), u1].
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            // This relies on mapdata holding a unify_id, because equals is called
                            // on it for each stored entry.
                            if (!mapdata.get("unify_id").equals(json.getString("unify_id"))) {
                                UnifyIDBean unifyIDBeanOld = new UnifyIDBean();

                                unifyIDBeanOld.setUnify_id(json.getString("unify_id"));
                                unifyIDBeanOld.setOtp_seed(json.getString("otp_seed"));
                                unifyIDBeanOld.setOtp_token(json.getString("otp_token"));
                                unifyIDBeanOld.setMobile(json.getString("mobile"));
                                unifyIDBeanOld.setAccount_image_url(json.getString("account_image_url"));

                                unifyIDBeanList.add(unifyIDBeanOld);

                            }

                        }
                        String uninfyUpdated = JSON.toJSONString(unifyIDBeanList);

                        // Only apdid is changed through the DAO. The merged list, nacToken and
                        // gesture are written by the Utils helpers, keyed by nacAccount. Other
                        // fields of an existing row, such as mobileNoMask and tntInstId, keep
                        // their stored values.
                        user.setApdid(mapdata.get("apdid"));
                        helper.getDao(UserInfo.class).update(user);
                        Utils.updateUninfyInfo(uninfyUpdated, mapdata.get("nacAccount"));
                        Utils.updateNacToken(context, mapdata.get("nacAccount"), WirelessEncrptUtil.dencData(context, mapdata.get("nacToken")));
                        Utils.updateGes(mapdata.get("nacAccount"));
                        type = "2";
                    }
                    // The dialog is dismissed before the broadcast, so receivers act after it is
                    // gone.
                    MicroModuleContext.getInstance().dismissProgressDialog();

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    // The broadcast carries every mapdata entry as a string extra, plus "type"
                    // ("1" created, "2" updated). "from" is already in mapdata, so the extra below
                    // puts the same value again.
                    Intent intent = new Intent("action_update_user");
                    for (Map.Entry<String, String> entry : mapdata.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                    intent.putExtra("type",type);
                    intent.putExtra("from",mapdata.get("from"));
                    localBroadcastManager.sendBroadcast(intent);

                } catch (SQLException e) {
                    MicroModuleContext.getInstance().dismissProgressDialog();
                    LoggerFactory.getTraceLogger().error("updateFingerprints_error", e);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Other exceptions, such as a JSON parse failure of the stored list, end the same
                // way: logged, dialog dismissed, no broadcast.
                LoggerFactory.getTraceLogger().error("updateFingerprints_error", e);
                MicroModuleContext.getInstance().dismissProgressDialog();
            }
        }
    }
}
