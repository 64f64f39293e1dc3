/*
 * Runs a two-stage binding flow that ends in a locally stored OTP account record. getInterNextStep
 * sends a first dispatch to the caller's gateway. handleInterNextStep then queries the returned
 * path, caches OTP and account values in static fields, and opens EmailCodeActivity.
 * verifyEmailNextStep and getEmailNextStep dispatch email-code checks and report to a WeakHandler,
 * while verifyEmailSuccess sends an install request using the cached token and gateway URL and
 * passes the merged result to insert, which writes the ORM database and shared preferences and
 * broadcasts "action_update_user". Each public method shows a progress dialog, runs its RPC on
 * AsyncTaskExecutor and closes the dialog through dismissSvp.
 */
package com.zenletra.authclient.otp.otpmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.ifcidentitycloudus.biz.service.rpc.ICRpcService;
import com.alipay.mobile.antui.dialog.AUProgressDialog;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.verifyidentity.engine.MicroModuleContext;
import com.alipay.mobile.verifyidentity.info.AppInfo;
import com.alipay.mobile.verifyidentity.info.DeviceInfo;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcRequest;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcResponse;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.BizRequestData;
import com.zenletra.authclient.moudle.UnifyIDBean;
import com.zenletra.authclient.setting.EmailCodeActivity;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.StringUtil;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.WirelessEncrptUtil;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;
import com.ut.device.UTDevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class USOtpManager {

    /**
     * Tag for the Log.e debug output written around every dispatch in this class.
     */
    private static final String TAG = USOtpManager.class.getSimpleName();
    /**
     * These static fields are shared by all callers and hold one binding flow at a time.
     * handleInterNextStep fills them and verifyEmailSuccess reads them, so a second flow started
     * before verifyEmailSuccess runs replaces the first flow's values.
     */
    private static String currentOtpToken;
    private static String currentOtpSeed;
    private static String currentAccount;
    private static String currentUnifyid;
    /**
     * Taken from the "path" of the first response; verifyEmailSuccess sends its install request to
     * it and saves it in preferences under the nacAccount.
     */
    private static String currentGwUrl;
    private static String currentOperatorType;
    /**
     * Assigned only when handleInterNextStep reaches its second dispatch. verifyEmailSuccess uses
     * it both as the request token and inside the bizData map.
     */
    private static String currentToken;
    private static String currentMobile;
    /**
     * verifyEmailSuccess stores this as mobileNoMask when non-empty, otherwise it falls back to
     * currentMobile (the "mobile_no" value).
     */
    private static String currentEmailNoMask;
    private static String currentTntInstId;
    /**
     * Written at the start of getInterNextStep, before the RPC, so the RpcException handler can
     * look up a fallback gateway; also saved to preferences by verifyEmailSuccess.
     */
    private static String currentGw;
    private static String currentAccountImageUrl;
    /**
     * Fallback table from a gw code to a locally configured gateway URL, used only when the first
     * dispatch throws. Its single entry maps "US" to AppConfig.IGWURL().
     */
    private static final Map<String, String> GW_GWURL = new HashMap<>();
    static {
        GW_GWURL.put("US", AppConfig.IGWURL());
    }

    /**
     * 创建rpc请求(MICRpcRequest)
     * @param context 共享上下文
     * @return MICRpcRequest请求对象
     */
    private static MICRpcRequest createMICRpcRequest(Context context) {
        // Base request shared by every dispatch here. Callers always overwrite token and action,
        // and some also replace module, data, envData or bizRequestData.
        MICRpcRequest mICRpcRequest = new MICRpcRequest();
        // Default of an empty JSON object, so requests that never set data still send parseable
        // JSON.
        mICRpcRequest.data = "{}";
        mICRpcRequest.module = "merchant_authentication_dispatch_mobileClient";
        Map<String, Object> tempEnvData = new HashMap<String, Object>();
        tempEnvData.put("apdidToken", SharedPreferencesHelper.getSingleton(context).getApdidToken());
        tempEnvData.put("manufacturer", DeviceInfo.getInstance().getMobileManufacturer());

        tempEnvData.put("viSdkVersion", AppInfo.getInstance().getViSdkVersion());
        tempEnvData.put("identity", "nac");
        tempEnvData.put("tid", UTDevice.getUtdid(context));

        // envData is the JSON of the five device and app keys above; verifyEmailNextStep and
        // getEmailNextStep rebuild the same map and overwrite this value.
        mICRpcRequest.envData = JSON.toJSONString(tempEnvData);
        return mICRpcRequest;
    }

    /**
     * 美区获取下一步操作
     * @param token 令牌
     * @param action 请求动作
     * @param extParams 扩展参数
     * @param activity activity
     */
    public static void getInterNextStep(final String token, final String action,
                                          final Bundle extParams, final Activity activity) {
        //显示蒙层
        final AUProgressDialog aupd = new AUProgressDialog(activity);
        // The dialog is shown before the task is queued. The finally block closes it through
        // dismissSvp whether dispatch returns or throws.
        aupd.setMessage(activity.getString(R.string.key_0020));
        aupd.show();
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MICRpcRequest mICRpcRequest = createMICRpcRequest(activity);
                    mICRpcRequest.token = token;
                    mICRpcRequest.action = action;
                    BizRequestData bizRequestData = new BizRequestData();
                    Map<String, Object> amerTempEnvData = new HashMap<String, Object>();
                    // The gw code is both sent in bizData and kept in currentGw. It is stored
                    // before dispatch so the catch block below can use it even if the call fails.
                    amerTempEnvData.put("gw",extParams.getString("gw"));
                    currentGw = extParams.getString("gw");

                    // bizData is the gw map's JSON passed through WirelessEncrptUtil.encData, then
                    // wrapped as {"bizData": ...} in bizRequestDataMap.
                    bizRequestData.setBizData(WirelessEncrptUtil.encData(activity, JSON.toJSONString(amerTempEnvData)));

                    Map<String, Object> bizRequestDataMap = new HashMap<String, Object>();
                    bizRequestDataMap.put("bizData", bizRequestData.getBizData());
                    mICRpcRequest.bizRequestData = JSON.toJSONString(bizRequestDataMap);

                    // The RPC proxy comes from the framework service registry, and its invoke
                    // context gets the gateway URL, so this dispatch goes to extParams "gwUrl".
                    // The same lookup pattern repeats in every method below.
                    MicroApplicationContext microAppCtx = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                    RpcService rpcService = (RpcService) microAppCtx.findServiceByInterface(RpcService.class.getName());
                    ICRpcService rpc = rpcService.getRpcProxy(ICRpcService.class);
                    RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(rpc);
                    rpcInvokeContext.setGwUrl(extParams.getString("gwUrl"));
                    Log.e(TAG,"MICRpcRequest "+mICRpcRequest);
                    // dispatch blocks this executor thread. handleInterNextStep then runs on the
                    // same thread and may make a second blocking dispatch before the finally block
                    // closes the dialog.
                    MICRpcResponse mICRpcResponse = rpc.dispatch(mICRpcRequest);
                    Log.e(TAG, "mICRpcResponse1 "+mICRpcResponse);
                    USOtpManager.handleInterNextStep(mICRpcResponse, token, activity, extParams);

                } catch (RpcException e) {
                    e.printStackTrace();
                    if (activity != null) {
                        boolean handled = false;
                        // Fallback path: when currentGw has a non-empty entry in GW_GWURL, a
                        // synthetic successful response is built with that URL as "path" and a
                        // fixed operatorType. handleInterNextStep then continues as if the first
                        // call had succeeded. For example, gw "US" leads straight to the query
                        // step on AppConfig.IGWURL(). Any other gw shows system_busy_error.
                        if (GW_GWURL.containsKey(currentGw)) {
                            String localGwUrl = GW_GWURL.get(currentGw);
                            if (!TextUtils.isEmpty(localGwUrl)) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("path", localGwUrl);
                                jsonObject.put("operatorType", "com.antcloud.ifcidentitycloud.dispatch");
                                MICRpcResponse micRpcResponse = new MICRpcResponse();
                                micRpcResponse.success = true;
                                micRpcResponse.data = jsonObject.toJSONString();
                                USOtpManager.handleInterNextStep(micRpcResponse, token, activity, extParams);
                                handled = true;
                            }
                        }
                        if (!handled) {
                            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.system_busy_error));
                        }
                    }
                    // Logged in both the fallback and the busy-message case, with the token for
                    // tracing.
                    LoggerFactory.getTraceLogger().error("otp_inter_next_step error,"+"token=" + token, e);
                } finally {
                    if (activity != null) {
                        dismissSvp(activity,aupd);
                    }
                }
            }
        }, "getInterNextStep");
    }

    /**
     * 校验邮箱验证结果
     * @param token 令牌
     * @param action 请求动作
     * @param extParams 扩展参数
     * @param activity activity
     * @param weakHandler 弱引用handler
     */
    public static void verifyEmailNextStep(final String token, final String action,
                                           final Bundle extParams, final Activity activity,
                                           final BaseFragmentActivity.WeakHandler weakHandler) {

        // A null activity skips everything: no dialog, no RPC and no handler message.
        if (activity != null) {
            //显示蒙层
            final AUProgressDialog aupd = new AUProgressDialog(activity);
            aupd.setMessage(activity.getString(R.string.key_0020));
            aupd.show();
            AsyncTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MICRpcRequest mICRpcRequest = createMICRpcRequest(activity);
                        //写入module
                        mICRpcRequest.module = "otpEmail";
                        mICRpcRequest.token = token;
                        //设置请求动作
                        mICRpcRequest.action = action;
                        //设置verifyId
                        mICRpcRequest.verifyId = extParams.getString("verifyId");
                        //设置验证码
                        Map<String, Object> tempData = new HashMap<String, Object>();
                        tempData.put("data", extParams.getString("ackCode"));
                        String verifyEmailData = JSON.toJSONString(tempData);
                        //写入data
                        mICRpcRequest.data = verifyEmailData;

                        // Same five keys as createMICRpcRequest; this map replaces the envData set
                        // there.
                        Map<String, Object> amerTempEnvData = new HashMap<String, Object>();
                        amerTempEnvData.put("apdidToken", SharedPreferencesHelper.getSingleton(activity).getApdidToken());
                        amerTempEnvData.put("manufacturer", DeviceInfo.getInstance().getMobileManufacturer());
                        amerTempEnvData.put("viSdkVersion", AppInfo.getInstance().getViSdkVersion());
                        amerTempEnvData.put("identity", "nac");
                        amerTempEnvData.put("tid", UTDevice.getUtdid(activity));

                        //写入envData
                        mICRpcRequest.envData = JSON.toJSONString(amerTempEnvData);

                        MicroApplicationContext microAppCtx = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                        RpcService rpcService = (RpcService) microAppCtx.findServiceByInterface(RpcService.class.getName());
                        ICRpcService rpc = rpcService.getRpcProxy(ICRpcService.class);
                        RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(rpc);
                        // The gateway comes from extParams "path", the key that
                        // handleInterNextStep puts in the EmailCodeActivity intent.
                        rpcInvokeContext.setGwUrl(extParams.getString("path"));
                        Log.e(TAG,"verifyEmailNextStep MICRpcRequest "+mICRpcRequest);
                        MICRpcResponse mICRpcResponse = rpc.dispatch(mICRpcRequest);
                        Log.e(TAG, "verifyEmailNextStep mICRpcResponse1 "+mICRpcResponse);
                        // Outcome mapping: success with verifySuccess gives
                        // MSG_EMAIL_VERIFY_SUCCESS. Success without it gives MSG_EMAIL_VERIFY_FAIL
                        // when finish is false (retry allowed) or
                        // MSG_EMAIL_VERIFY_FAIL_CAN_NOT_TRY when finish is true, both carrying
                        // verifyMessage. A response with success false only shows a message, and
                        // the handler gets nothing.
                        if (mICRpcResponse.success) {
                            if (mICRpcResponse.verifySuccess) {
                                //验证成功
                                // 向handler发送消息
                                Message message = weakHandler.obtainMessage();
                                message.what = MyConst.MSG_EMAIL_VERIFY_SUCCESS; //消息ID
                                weakHandler.sendMessage(message);
                            } else {
                                if (!mICRpcResponse.finish) {
                                    //可重试
                                    Message message = weakHandler.obtainMessage();
                                    Bundle data = new Bundle();
                                    data.putString("verifyMessage", mICRpcResponse.verifyMessage);
                                    message.setData(data);
                                    message.what = MyConst.MSG_EMAIL_VERIFY_FAIL; //消息ID
                                    weakHandler.sendMessage(message);
                                } else {
                                    //不可重试
                                    Log.e(TAG, "邮箱验证失败，不可重试");
                                    // 向handler发送消息
                                    Message message = weakHandler.obtainMessage();
                                    Bundle data = new Bundle();
                                    data.putString("verifyMessage", mICRpcResponse.verifyMessage);
                                    message.setData(data);
                                    message.what = MyConst.MSG_EMAIL_VERIFY_FAIL_CAN_NOT_TRY; //消息ID
                                    weakHandler.sendMessage(message);
                                }
                            }
                        } else {
                            //异常
                            if ("2001".equalsIgnoreCase(mICRpcResponse.sysErrCode)) {
                                Utils.showSvpProgress(activity, activity.getResources().getString(R.string.sys_error));
                            } else {
                                Utils.showSvpProgress(activity, activity.getResources().getString(R.string.net_error));
                            }
                        }
                    } catch (RpcException e) {
                        e.printStackTrace();
                        if (activity != null) {
                            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.system_busy_error));
                        }
                        LoggerFactory.getTraceLogger().error("otp_next_step error, token = " + token, e);
                    } finally {
                        if (activity != null) {
                            dismissSvp(activity, aupd);
                        }
                    }
                }
            }, "verifyEmailNextStep");
        }
    }

    /**
     * 绑定邮箱后，获取otp信息，写入到数据库
     * 美区绑定验证结果
     * @param extParams 扩展参数
     * @param activity activity
     */
    public static void verifyEmailSuccess(final Bundle extParams, final Activity activity) {

        //显示蒙层
        final AUProgressDialog aupd = new AUProgressDialog(activity);
        // The dialog is shown before the background task starts and closed in finally; insert also
        // opens and closes a separate MicroModuleContext dialog.
        aupd.setMessage(activity.getString(R.string.key_0020));
        aupd.show();
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MICRpcRequest mICRpcRequest = createMICRpcRequest(activity);
                    // The token comes from the static cache, not a parameter. If
                    // handleInterNextStep never reached its second dispatch in this process, the
                    // token is null here and in bizData.
                    mICRpcRequest.token = currentToken;

                    //设置请求动作
                    mICRpcRequest.action = "0x0010";

                    String referCode = extParams.getString("referCode");
                    Map<String, Object> bizdataMap = new HashMap<String, Object>();
                    // Seconds, not milliseconds: 1700000000123 ms / 1000 gives 1700000000 by
                    // integer division.
                    bizdataMap.put("timeStamp", System.currentTimeMillis() / 1000);
                    bizdataMap.put("token", currentToken);
                    bizdataMap.put("referCode", referCode);
                    bizdataMap.put("requestType", "install");
                    bizdataMap.put("verifyId", extParams.getString("verifyId"));

                    // Like the other bizData payloads, this JSON passes through
                    // WirelessEncrptUtil.encData before being wrapped as {"bizData": ...}.
                    String bizdataStr = WirelessEncrptUtil.encData(activity, JSON.toJSONString(bizdataMap));

                    Map<String, Object> bizRequestDataMap = new HashMap<String, Object>();
                    bizRequestDataMap.put("bizData", bizdataStr);
                    mICRpcRequest.bizRequestData = JSON.toJSONString(bizRequestDataMap);

                    MicroApplicationContext microAppCtx = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                    RpcService rpcService = (RpcService) microAppCtx.findServiceByInterface(RpcService.class.getName());
                    ICRpcService rpc = rpcService.getRpcProxy(ICRpcService.class);
                    RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(rpc);
                    // Sends to the path cached from the first response, not to any URL in
                    // extParams.
                    rpcInvokeContext.setGwUrl(currentGwUrl);
                    Log.e(TAG,"verifyEmailSuccess MICRpcRequest "+mICRpcRequest);
                    MICRpcResponse mICRpcResponse = rpc.dispatch(mICRpcRequest);
                    Log.e(TAG,"verifyEmailSuccess mICRpcResponse1 "+mICRpcResponse);
                    if (mICRpcResponse.success) {
                        // mapdata starts with the values cached during the query step. Every key
                        // in the response data is then copied over it, so a server key with the
                        // same name replaces the cached one. For example, an "account" in the
                        // response overrides currentAccount.
                        Map<String, String> mapdata = new HashMap<String, String>();
                        mapdata.put("otp_token", currentOtpToken);
                        mapdata.put("otp_seed", currentOtpSeed);
                        mapdata.put("account", currentAccount);
                        mapdata.put("unify_id", currentUnifyid);
                        //美区这里是邮箱的掩码  mobileNoMask
                        mapdata.put("mobileNoMask", TextUtils.isEmpty(currentEmailNoMask) ?
                                currentMobile : currentEmailNoMask);
                        mapdata.put("tntInstId", currentTntInstId);
                        mapdata.put("account_image_url", currentAccountImageUrl);
                        mapdata.put("from", extParams.getString("from"));

                        JSONObject jsonObjects = JSONObject.parseObject(mICRpcResponse.data);
                        Set<Map.Entry<String, Object>> entrySet = jsonObjects.entrySet();
                        if (entrySet != null) {
                            for (Map.Entry<String, Object> entry : entrySet) {
                                // Each value is stored as its toString() form, so nested fastjson
                                // objects or arrays become their JSON text.
                                mapdata.put(entry.getKey(), entry.getValue().toString());
                            }
                        }
                        Log.e(TAG,"mapdata "+ mapdata.keySet());
                        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(activity);
                        // apdid, nacAccount, gw and gwUrl come from the merged map and the static
                        // cache. gw and gwUrl are stored under the nacAccount taken from the
                        // response.
                        sharedPreferencesHelper.setApdid(mapdata.get("apdid"));
                        sharedPreferencesHelper.setNacAccount(mapdata.get("nacAccount"));
                        sharedPreferencesHelper.setGw(mapdata.get("nacAccount"), currentGw);
                        sharedPreferencesHelper.setGwUrl(mapdata.get("nacAccount"), currentGwUrl);

                        // insert writes apdid and nacAccount to preferences again, then updates
                        // the database and broadcasts the result.
                        if (activity != null) {
                            //写入数据库
                            USOtpManager.insert(mapdata, activity);
                        }
                        // Closes the MicroModuleContext dialog, which insert also closes on its
                        // own paths; aupd is closed separately in finally.
                        MicroModuleContext.getInstance().dismissProgressDialog();
                    } else {
                        //异常
                        if ("2001".equalsIgnoreCase(mICRpcResponse.sysErrCode)) {
                            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.sys_error));
                        } else {
                            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.net_error));
                        }
                    }
                } catch (RpcException e) {
                    // On RpcException the busy message is shown and the cached token is logged;
                    // nothing is written to preferences or the database.
                    e.printStackTrace();
                    if (activity != null) {
                        Utils.showSvpProgress(activity, activity.getResources().getString(R.string.system_busy_error));
                    }
                    LoggerFactory.getTraceLogger().error("otp_next_step error,"+"token=" + currentToken, e);
                } finally {
                    if (activity != null) {
                        dismissSvp(activity, aupd);
                    }
                }
            }
        }, "verifyEmailSuccess");
    }

    /**
     * 获取邮箱验证过程中的下一步操作
     * @param token 令牌
     * @param action 请求动作
     * @param extParams 扩展参数
     * @param activity activity
     * @param weakHandler 弱引用handler
     */
    public static void getEmailNextStep(final String token, final String action, final Bundle extParams, final Activity activity, final BaseFragmentActivity.WeakHandler weakHandler){
        //验证成功后 再去获取下一步
        //显示蒙层
        final AUProgressDialog aupd = new AUProgressDialog(activity);
        // Same dialog lifecycle as the other public methods: shown here and closed in finally
        // through dismissSvp.
        aupd.setMessage(activity.getString(R.string.key_0020));
        aupd.show();
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MICRpcRequest mICRpcRequest = createMICRpcRequest(activity);
                    //写入module
                    mICRpcRequest.module = "otpEmail";
                    mICRpcRequest.token = token;
                    //设置请求动作
                    mICRpcRequest.action = action;
                    //设置verifyId
                    mICRpcRequest.verifyId = extParams.getString("verifyId");
                    mICRpcRequest.data = "{}";
                    Map<String, Object> amerTempEnvData = new HashMap<String, Object>();
                    amerTempEnvData.put("apdidToken", SharedPreferencesHelper.getSingleton(activity).getApdidToken());
                    amerTempEnvData.put("manufacturer", DeviceInfo.getInstance().getMobileManufacturer());
                    amerTempEnvData.put("viSdkVersion", AppInfo.getInstance().getViSdkVersion());
                    amerTempEnvData.put("identity", "nac");
                    amerTempEnvData.put("tid", UTDevice.getUtdid(activity));
                    mICRpcRequest.envData = JSON.toJSONString(amerTempEnvData);

                    MicroApplicationContext microAppCtx = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                    RpcService rpcService = (RpcService) microAppCtx.findServiceByInterface(RpcService.class.getName());
                    ICRpcService rpc = rpcService.getRpcProxy(ICRpcService.class);
                    RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(rpc);
                    // Uses the same extParams "path" gateway as verifyEmailNextStep.
                    rpcInvokeContext.setGwUrl(extParams.getString("path"));
                    Log.e(TAG,"getEmailNextStep MICRpcRequest "+mICRpcRequest);
                    MICRpcResponse mICRpcResponse = rpc.dispatch(mICRpcRequest);
                    Log.e(TAG,"getEmailNextStep mICRpcResponse1 "+mICRpcResponse);
                    // When verifyCode is not "SUCCESS" (case-insensitive) and an activity exists,
                    // the method returns with no handler message and no user message; finally
                    // still closes the dialog.
                    if (!"SUCCESS".equalsIgnoreCase(mICRpcResponse.verifyCode) && activity != null) {
                        return;
                    }
                    //邮箱绑定之后 下一步
                    // 向handler发送消息
                    Message message = weakHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("verifyMessage", mICRpcResponse.verifyMessage);
                    message.setData(data);
                    message.what = MyConst.MSG_EMAIL_VERIFY_RESEND; //消息ID
                    weakHandler.sendMessage(message);
                } catch (RpcException e) {
                    // As in the other methods, a failed dispatch only shows the busy message and
                    // sends nothing to the handler.
                    e.printStackTrace();
                    if (activity != null) {
                        Utils.showSvpProgress(activity, activity.getResources().getString(R.string.system_busy_error));
                    }
                    LoggerFactory.getTraceLogger().error("otp_next_step error, token = " + token, e);
                } finally {
                    if (activity != null) {
                        dismissSvp(activity, aupd);
                    }
                }
            }
        }, "getEmailNextStep");

    }

    /**
     * 取消SVP蒙层
     * @param activity activity
     * @param aupd 加载对话框
     */
    private static void dismissSvp(final Activity activity, final AUProgressDialog aupd) {
        // Callers run on an executor thread, so the dismiss is posted to the activity's UI thread.
        // A null dialog is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (aupd != null) {
                    aupd.dismiss();
                }
            }
        });
    }

    /**
     * handleInterNextStep处理逻辑（缓存otp信息 打开邮箱绑定页面）
     * @param mICRpcResponse 云侧返回体
     * @param token 令牌
     * @param activity activity
     * @param extParams 扩展参数
     */
    private static void handleInterNextStep(MICRpcResponse mICRpcResponse, String token, Activity activity, Bundle extParams) {
        // Runs on the caller's executor thread, either with a real response or with the synthetic
        // one from the RpcException fallback.
        try {
            if (mICRpcResponse != null && mICRpcResponse.success) {
                String dataString = mICRpcResponse.data;
                JSONObject dataJson = JSON.parseObject(dataString);
                String path = dataJson.getString("path");
                String operatorType = dataJson.getString("operatorType");
                // path and operatorType are cached even when empty or null, overwriting values
                // from any earlier flow.
                currentGwUrl = path;
                currentOperatorType = operatorType;
                // Both values must be non-empty for the query step; otherwise only net_error is
                // shown.
                if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(operatorType)) {
                    //调用第2步响应

                    MICRpcRequest mICRpcRequest = createMICRpcRequest(activity);

                    mICRpcRequest.token = token;
                    // The only assignment of currentToken, so verifyEmailSuccess depends on this
                    // branch having run.
                    currentToken = token;
                    //设置请求动作
                    mICRpcRequest.action = "0x0010";

                    BizRequestData bizRequestData = new BizRequestData();
                    Map<String, Object> bizdataMap = new HashMap<String, Object>();
                    // Query payload: the same seconds-based timestamp and token as the later
                    // install request, with requestType "query".
                    bizdataMap.put("timeStamp", System.currentTimeMillis() / 1000);
                    bizdataMap.put("token", token);
                    bizdataMap.put("requestType", "query");

                    String bizdataStr = WirelessEncrptUtil.encData(activity, JSON.toJSONString(bizdataMap));

                    bizRequestData.setBizData(bizdataStr);

                    Map<String, Object> bizRequestDataMap = new HashMap<String, Object>();
                    bizRequestDataMap.put("bizData", bizRequestData.getBizData());
                    mICRpcRequest.bizRequestData = JSON.toJSONString(bizRequestDataMap);
                    Log.e(TAG, "handleInterNextStep MICRpcRequest "+mICRpcRequest);
                    MicroApplicationContext microAppCtx = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                    RpcService rpcService = (RpcService) microAppCtx.findServiceByInterface(RpcService.class.getName());
                    ICRpcService rpc = rpcService.getRpcProxy(ICRpcService.class);
                    RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(rpc);
                    // The second dispatch goes to the path returned by the first response, not to
                    // the gateway used for the first call.
                    rpcInvokeContext.setGwUrl(path);
                    MICRpcResponse micRpcResponse = rpc.dispatch(mICRpcRequest);
                    Log.e(TAG, "handleInterNextStep micRpcResponse "+micRpcResponse);
                    if (micRpcResponse.success) {
                        String queryData = micRpcResponse.data;
                        //开始美区的业务流程
                        JSONObject queryJson = JSONObject.parseObject(queryData);
                        String verifyId = queryJson.getString("verifyId");
                        String unify_id = queryJson.getString("unify_id");
                        String referCode = queryJson.getString("referCode");
                        // These two fields are cached before the verifyModeData checks, while the
                        // OTP fields below are cached only when both nested objects exist. A
                        // response without them leaves the earlier flow's OTP values in place.
                        currentEmailNoMask = queryJson.getString("emailNoMask");
                        currentAccountImageUrl = queryJson.getString("account_image_url");
                        JSONObject verifyModeData = queryJson.getJSONObject("verifyModeData");
                        if (verifyModeData != null) {
                            JSONObject modeData = verifyModeData.getJSONObject("data");
                            if (modeData != null) {
                                // The address shown and checked comes from the "mobile_no" key,
                                // the same value cached in currentMobile.
                                String emailAddress = modeData.getString("mobile_no");
                                String formTitle = modeData.getString("form_title");
                                String headTitle = modeData.getString("head_title");
                                String formInputTipLow = modeData.getString("form_input_tip_low");
                                currentMobile = modeData.getString("mobile_no");
                                currentTntInstId = queryJson.getString("tntInstId");
                                // 部分参数 缓存一下 等邮箱验证成功后 再写入数据库
                                currentOtpToken = queryJson.getString("otp_token");
                                currentOtpSeed = queryJson.getString("otp_seed");
                                currentAccount = queryJson.getString("account");
                                currentUnifyid = queryJson.getString("unify_id");
                                Log.e(TAG,"verifyId "+verifyId+", emailAddress "+emailAddress);
                                // Without a verifyId or address, net_error is shown and nothing
                                // opens, although the OTP values above are already cached.
                                if (TextUtils.isEmpty(verifyId) || TextUtils.isEmpty(emailAddress)) {
                                    if (activity != null) {
                                        Utils.showSvpProgress(activity, activity.getResources().getString(R.string.net_error));
                                    }
                                } else {
                                    //跳转到输入邮箱验证码的页面
                                    Intent intent = new Intent(activity, EmailCodeActivity.class);
                                    // The extras carry the keys that verifyEmailNextStep and
                                    // getEmailNextStep read from extParams ("verifyId", "path")
                                    // and that verifyEmailSuccess reads ("referCode", "from");
                                    // "resData" holds the whole query JSON.
                                    intent.putExtra("verifyId", verifyId);
                                    intent.putExtra("unify_id", unify_id);
                                    intent.putExtra("referCode", referCode);
                                    intent.putExtra("account", emailAddress);
                                    intent.putExtra("formTitle", formTitle);
                                    intent.putExtra("headTitle", headTitle);
                                    intent.putExtra("formInputTipLow", formInputTipLow);
                                    intent.putExtra("resData", queryData);
                                    intent.putExtra("path", path);
                                    intent.putExtra("from", extParams.getString("from"));
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    } else {
                        //异常
                        if ("2001".equalsIgnoreCase(micRpcResponse.sysErrCode)) {
                            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.sys_error));
                        } else {
                            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.net_error));
                        }
                    }
                } else {
                    //异常
                    Utils.showSvpProgress(activity, activity.getResources().getString(R.string.net_error));
                }
            } else {
                // Failure handling: a response whose finishCode is "1002" shows key_0022 if a
                // stored apdidToken is non-blank. Otherwise it shows key_0024 and calls
                // Utils.getApdidToken. Other finishCodes show nothing, and a null response shows
                // net_error.
                if (mICRpcResponse != null) {
                    String apdidtoken = SharedPreferencesHelper.getSingleton(activity).getApdidToken();
                    if (mICRpcResponse.finishCode.equals("1002")) {
                        if (StringUtil.isNotBlank(apdidtoken)) {
                            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.key_0022));
                        } else {
                            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.key_0024));
                            Utils.getApdidToken(activity);
                        }
                    }
                } else {
                    Utils.showSvpProgress(activity, activity.getResources().getString(R.string.net_error));
                }
            }
        } catch (Exception e) {
            // Any exception, including JSON parse failures of data, is logged, closes the module
            // dialog and shows net_error.
            LoggerFactory.getTraceLogger().error("handleInterNextStep_error", e);
            MicroModuleContext.getInstance().dismissProgressDialog();
            Utils.showSvpProgress(activity, activity.getResources().getString(R.string.net_error));
            e.printStackTrace();
        }
    }

    /**
     * 插入用户信息
     * @param mapdata 用户信息
     * @param context context
     */
    private static void insert(Map<String, String> mapdata, Context context) {

        // A null context does nothing, so no database write and no broadcast happen.
        if (context != null) {
            try {
                Log.e(TAG, "insert mapdata "+mapdata.keySet());
                // Opens the module dialog, which is closed after the database step or in either
                // catch block.
                MicroModuleContext.getInstance().showProgressDialog("");
                UserInfo userInfo = new UserInfo();
                List<UnifyIDBean> unifyIDBeanList = new ArrayList<UnifyIDBean>();
                // The new binding's bean is placed first in the list; on update, earlier entries
                // are appended after it.
                UnifyIDBean unifyIDBean = new UnifyIDBean();
                unifyIDBean.setUnify_id(mapdata.get("unify_id"));
                unifyIDBean.setOtp_seed(mapdata.get("otp_seed"));
                unifyIDBean.setOtp_token(mapdata.get("otp_token"));
                unifyIDBean.setMobile(mapdata.get("account"));
                unifyIDBean.setAccount_image_url(mapdata.get("account_image_url"));
                unifyIDBeanList.add(unifyIDBean);
                // Serialised one-element list, used as the unify string only when a new row is
                // created.
                String uninfy = JSON.toJSONString(unifyIDBeanList);
                userInfo.setApdid(mapdata.get("apdid"));
                userInfo.setApdidToken("123");
                userInfo.setFingerprints("");
                userInfo.setGesture("false");
                userInfo.setNacAccount(mapdata.get("nacAccount"));
                //在写入数据库之前，需要将nacToken解密
                userInfo.setNacToken(WirelessEncrptUtil.dencData(context, mapdata.get("nacToken")));
                userInfo.setTntInstId(mapdata.get("tntInstId"));
                userInfo.setMobileNoMask(mapdata.get("mobileNoMask"));
                userInfo.setUninfyString(uninfy);

                // Same apdid and nacAccount preference writes as verifyEmailSuccess, repeated so
                // this path also keeps preferences current.
                SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(context);
                sharedPreferencesHelper.setApdid(mapdata.get("apdid"));
                sharedPreferencesHelper.setNacAccount(mapdata.get("nacAccount"));

                String type;
                try {
                    MainOrmLiteSqliteOpenHelper helper = OrmManager.getInstance().helper;
                    // The row is looked up by nacAccount. type is "1" for a new row and "2" for an
                    // update, and it travels in the broadcast so receivers can tell the cases
                    // apart.
                    UserInfo storedUserInfo = Utils.getUserInfo(helper, mapdata.get("nacAccount"));
                    if (storedUserInfo == null) {
                        //如果数据库没有就 直接新插入一条
                        type = "1";
                        helper.getDao(UserInfo.class).create(userInfo);
                    } else {
                        //如果已有 更新操作
                        type = "2";
                        String uninfyString = storedUserInfo.getUninfyString();
                        JSONArray storedArray = JSON.parseArray(uninfyString);
                        // Merge rule: stored entries whose unify_id differs from the new one are
                        // appended, and an entry with the same unify_id is dropped. For example,
                        // stored [A, B] plus a new B gives [B(new), A].
                        for (int i = 0; i < storedArray.size(); i++) {
                            JSONObject jsonObject = storedArray.getJSONObject(i);
                            if (!mapdata.get("unify_id").equals(jsonObject.getString("unify_id"))) {
                                UnifyIDBean storedBean = new UnifyIDBean();
                                storedBean.setUnify_id(jsonObject.getString("unify_id"));
                                storedBean.setOtp_seed(jsonObject.getString("otp_seed"));
                                storedBean.setOtp_token(jsonObject.getString("otp_token"));
                                storedBean.setMobile(jsonObject.getString("mobile"));
                                storedBean.setAccount_image_url(jsonObject.getString("account_image_url"));
                                unifyIDBeanList.add(storedBean);
                            }
                        }
                        String uninfyUpdated = JSON.toJSONString(unifyIDBeanList);
                        //其它信息 更新到数据库中
                        storedUserInfo.setApdid(mapdata.get("apdid"));
                        helper.getDao(UserInfo.class).update(storedUserInfo);
                        //把unify_id、otp_seed、otp_token字段更新到数据库中自建unify字段中
                        Utils.updateUninfyInfo(uninfyUpdated, mapdata.get("nacAccount"));
                        //把nactoken更新进数据库中
                        Utils.updateNacToken(context, mapdata.get("nacAccount"), WirelessEncrptUtil.dencData(context, mapdata.get("nacToken")));

                        // 根据nacAccount更新数据库ges字段
                        Utils.updateGes(mapdata.get("nacAccount"));
                    }

                    MicroModuleContext.getInstance().dismissProgressDialog();
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    Intent intent = new Intent("action_update_user");

                    // Every merged entry becomes an intent extra, so receivers get the same keys
                    // the server returned plus the cached ones.
                    Set<Map.Entry<String, String>> entrySet = mapdata.entrySet();
                    for (Map.Entry<String, String> entry : entrySet) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                    //告知首页 更新或者添加
                    intent.putExtra("type", type);
                    //跳转到哪里去
                    intent.putExtra("from", mapdata.get("from"));
                    // Sent through LocalBroadcastManager, so only receivers inside this app see
                    // the update.
                    localBroadcastManager.sendBroadcast(intent);
                } catch (SQLException e) {
                    // A database failure closes the dialog and logs the error; no broadcast is
                    // sent.
                    MicroModuleContext.getInstance().dismissProgressDialog();
                    LoggerFactory.getTraceLogger().error("updateFingerprints_error", e);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Any other failure, such as a null map value during the merge, is logged the same
                // way, closes the dialog and sends no broadcast.
                LoggerFactory.getTraceLogger().error("updateFingerprints_error", e);
                MicroModuleContext.getInstance().dismissProgressDialog();
            }
        }
    }
}
