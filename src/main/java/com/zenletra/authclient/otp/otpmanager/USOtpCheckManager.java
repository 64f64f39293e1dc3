/*
 * Checks one stored OTP entry with the server and removes it from the local list when the server
 * rejects it. updateCheckOtp does all its work on a background executor. It starts from a request
 * built by createMICRpcRequest, packs the entry's hashed seed, token and id with a timestamp into
 * encrypted bizData, and dispatches it through an RPC proxy. For each returned otps entry whose
 * validate is not "true", it removes the bean at the given position from the caller's list, saves
 * the list and alerts the activity. The caller's list is therefore modified on that background
 * thread.
 */
package com.zenletra.authclient.otp.otpmanager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.ifcidentitycloudus.biz.service.rpc.ICRpcService;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.verifyidentity.info.AppInfo;
import com.alipay.mobile.verifyidentity.info.DeviceInfo;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcRequest;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcResponse;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.moudle.BizRequestData;
import com.zenletra.authclient.moudle.OtpCheckBean;
import com.zenletra.authclient.moudle.UnifyIDBean;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.WirelessEncrptUtil;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;
import com.ut.device.UTDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USOtpCheckManager {
    private static final String TAG = USOtpCheckManager.class.getSimpleName();

    /**
     * Builds the shared part of the request: an empty JSON object as data, a fixed module name,
     * and envData as a JSON object of device and app fields. The caller must still set token,
     * action and bizRequestData before dispatching.
     */
    private MICRpcRequest createMICRpcRequest(Context context) {
        MICRpcRequest micRpcRequest = new MICRpcRequest();
        micRpcRequest.data = "{}";
        micRpcRequest.module = "merchant_authentication_dispatch_mobileClient";
        Map<String, String> map = new HashMap<>();
        map.put("apdidToken", SharedPreferencesHelper.getSingleton(context).getApdidToken());
        map.put("manufacturer", DeviceInfo.getInstance().getMobileManufacturer());
        map.put("viSdkVersion", AppInfo.getInstance().getViSdkVersion());
        map.put("identity", "nac");
        map.put("tid", UTDevice.getUtdid(context));
        micRpcRequest.envData = JSON.toJSONString(map);

        return micRpcRequest;
    }

    /**
     * Returns at once and queues the work under the name "updateCheckOtp". position must be the
     * index of unifyIDBean in unifyIDBeanList, because any removal is done by index.
     */
    public void updateCheckOtp(final String token, final UnifyIDBean unifyIDBean, final Context context, final Activity activity, final List<UnifyIDBean> unifyIDBeanList, final int position) {
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MICRpcRequest micRpcRequest = createMICRpcRequest(activity);
                    micRpcRequest.token = token;
                    micRpcRequest.action = "0x0011";

                    List<OtpCheckBean> list = new ArrayList<>();

                    OtpCheckBean otpCheckBean = new OtpCheckBean();
                    // The seed field carries the result of Utils.shaEncrypt, not the stored seed
                    // itself; the token and unify id are sent as stored.
                    otpCheckBean.setOtp_seed(Utils.shaEncrypt(unifyIDBean.getOtp_seed()));
                    otpCheckBean.setOtp_token(unifyIDBean.getOtp_token());
                    otpCheckBean.setUnify_id(unifyIDBean.getUnify_id());
                    list.add(otpCheckBean);


                    // Turning the bean list into a JSONArray and back into a string makes otps a
                    // JSON array string of one object built from the bean's fields.
                    JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(list));

                    Map<String, String> mapBiz = new HashMap<>();
                    mapBiz.put("otps", JSONArray.toJSONString(jsonArray));
                    // The timestamp is in whole seconds; for example, 12,345 ms becomes "12".
                    mapBiz.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
                    mapBiz.put("apdid", SharedPreferencesHelper.getSingleton(activity).getApdid());

                    BizRequestData bizRequestData = new BizRequestData();
                    // The whole map is encrypted into one string, and only that string goes into
                    // bizRequestData, under the key bizData.
                    bizRequestData.setBizData(WirelessEncrptUtil.encData(context, JSON.toJSONString(mapBiz)));


                    Map<String, String> dataMap = new HashMap<>();
                    dataMap.put("bizData", bizRequestData.getBizData());
                    micRpcRequest.bizRequestData = JSON.toJSONString(dataMap);

                    // The proxy and its invoke context come from the same RpcService, so the
                    // settings below apply to calls made through icRpcService.
                    MicroApplicationContext microApplicationContext = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                    RpcService rpcService = (RpcService) microApplicationContext.findServiceByInterface(RpcService.class.getName());
                    ICRpcService icRpcService = rpcService.getRpcProxy(ICRpcService.class);
                    RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(icRpcService);

                    Map<String, String> headers = new HashMap<String, String>();
                    rpcInvokeContext.setRequestHeaders(headers);
                    // The timeout is given in milliseconds, so the call waits up to 15 seconds.
                    rpcInvokeContext.setTimeout(15000L);
                    rpcInvokeContext.setBgRpc(true);
                    rpcInvokeContext.setCompress(true);
                    // The configured gateway is the default. A non-empty gateway stored for this
                    // bean's account replaces it, so that value wins.
                    rpcInvokeContext.setGwUrl(AppConfig.GWURL());
                    SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(context);
                    String gwUrl = sharedPreferencesHelper.getGwUrl(unifyIDBean.getNacAccount());
                    if (!TextUtils.isEmpty(gwUrl)) {
                        rpcInvokeContext.setGwUrl(gwUrl);

                    }
                    rpcInvokeContext.setAllowRetry(true);
                    rpcInvokeContext.setAppKey("8EA2333231523_ANDROID");

                    // This is a blocking network call, which is why the work runs on the executor
                    // thread and not the caller's.
                    MICRpcResponse micRpcResponse = icRpcService.dispatch(micRpcRequest);
                    if (!TextUtils.isEmpty(micRpcResponse.data)) {
                        // 解析返回
                        JSONObject jsonObject = JSONObject.parseObject(micRpcResponse.data);
                        // If the response has no otps array, getJSONArray returns null, size()
                        // throws, and the catch below logs it without changing the list.
                        JSONArray jsonArrayValidates = jsonObject.getJSONArray("otps");
                        for (int i = 0; i < jsonArrayValidates.size(); i++) {
                            JSONObject object = jsonArrayValidates.getJSONObject(i);
                            String validate = object.getString("validate");
                            // Any value other than the exact string "true", including a missing
                            // one, counts as invalid.
                            if (!"true".equals(validate)) {
                                // Removes by position, so position must still index this bean in
                                // unifyIDBeanList.
                                unifyIDBeanList.remove(position);
                                // The shortened list is saved under the account read from
                                // preferences, not under the bean's own account.
                                Utils.updateUninfyInfo(JSON.toJSONString(unifyIDBeanList), SharedPreferencesHelper.getSingleton(context).getNacAccount());
                                if (null != activity) {
                                    Utils.showSvpProgress(context, activity.getResources().getString(R.string.otpInvalid));
                                    if (activity instanceof AuthMainActivity) {
                                        ((AuthMainActivity) activity).updateotp();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure here is only logged: building the request, the network call or
                    // parsing. If it happens before the removal, the list stays as it was.
                    LoggerFactory.getTraceLogger().error("updateCheckOtp,error", e);
                }

            }
        }, "updateCheckOtp");
    }
}
