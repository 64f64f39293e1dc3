/*
 * Asks the server whether a stored OTP entry is still valid and removes it locally when it is not.
 * updateCheckOtp sends accounts whose gateway setting is "US" to USOtpCheckManager with the same
 * arguments. For other accounts it builds a prodmng request on AsyncTaskExecutor, calls it through
 * the framework's RpcService proxy, and reads back an "otps" JSON array. When an entry reports
 * anything other than "true" for validate, the bean at position is removed from the caller's list,
 * the remaining list is saved for the current account, and the screen is told to refresh.
 */
package com.zenletra.authclient.otp.otpmanager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.service.common.RpcService;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.mobileic.biz.service.rpc.MICRpcService;
import com.zenletra.authclient.mobileic.core.model.rpc.EntryStringString;
import com.zenletra.authclient.mobileic.core.model.rpc.MICProdmngRequestPB;
import com.zenletra.authclient.mobileic.core.model.rpc.MICProdmngResponsePB;
import com.zenletra.authclient.mobileic.core.model.rpc.MapStringString;
import com.zenletra.authclient.moudle.OtpCheckBean;
import com.zenletra.authclient.moudle.UnifyIDBean;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtpCheckManager {

    private static final String TAG = OtpCheckManager.class.getSimpleName();


    /**
     * Does nothing for a null bean. position must index unifyIDBeanList at the bean being checked,
     * because removal is by index and happens later on the worker thread, which also modifies the
     * caller's list in place.
     */
    public void updateCheckOtp(final String token, final UnifyIDBean unifyIDBean, final Context context, final Activity activity, final List<UnifyIDBean> unifyIDBeanList, final int position) {
        if (unifyIDBean != null) {
            SharedPreferencesHelper sh = SharedPreferencesHelper.getSingleton(context);
            // The region is read per account, so each bean's NAC account decides the route; the
            // comparison ignores case, so "us" also matches.
            if ("US".equalsIgnoreCase(sh.getGw(unifyIDBean.getNacAccount()))) {
                USOtpCheckManager usOtpCheckManager = new USOtpCheckManager();
                usOtpCheckManager.updateCheckOtp(token, unifyIDBean, context, activity,
                        unifyIDBeanList, position);
            } else {
                // The network call runs on the shared executor, so the calling thread returns at
                // once.
                AsyncTaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MICProdmngRequestPB request = new MICProdmngRequestPB();
                            request.token = token;
                            request.module = "OTP";
                            request.action = "UPDATE_CHECK_OTP";
                            List<OtpCheckBean> otpCheckBeanList = new ArrayList<OtpCheckBean>();
                            OtpCheckBean otpCheckBean = new OtpCheckBean();
                            // The seed is sent only as the output of Utils.shaEncrypt; token and
                            // unify id go as stored.
                            otpCheckBean.setOtp_seed(
                                    Utils.shaEncrypt(unifyIDBean.getOtp_seed()));
                            otpCheckBean.setOtp_token(unifyIDBean.getOtp_token());
                            otpCheckBean.setUnify_id(unifyIDBean.getUnify_id());
                            otpCheckBeanList.add(otpCheckBean);
                            // Serializing the one-element list, parsing it back and serializing
                            // again yields a JSON array text holding a single object with the
                            // three fields.
                            JSONArray jsonArray =
                                    JSON.parseArray(JSON.toJSONString(otpCheckBeanList));
                            MapStringString mapStringString = new MapStringString();
                            EntryStringString otpsEntry = new EntryStringString();
                            otpsEntry.key = "otps";
                            otpsEntry.value = JSONArray.toJSONString(jsonArray);
                            EntryStringString timeStampEntry = new EntryStringString();
                            timeStampEntry.key = "timeStamp";
                            // Seconds since the epoch: integer division drops the milliseconds, so
                            // 1234567 ms becomes "1234".
                            timeStampEntry.value = String.valueOf(System.currentTimeMillis() / 1000);
                            EntryStringString apdidEntry = new EntryStringString();
                            apdidEntry.key = "apdid";
                            apdidEntry.value =
                                    SharedPreferencesHelper.getSingleton(activity).getApdid();
                            List<EntryStringString> list = new ArrayList<EntryStringString>();
                            list.add(otpsEntry);
                            list.add(timeStampEntry);
                            list.add(apdidEntry);
                            mapStringString.setEntries(list);
                            request.params = mapStringString;
                            // The same map object serves as both params and envData, so both carry
                            // otps, timeStamp and apdid.
                            request.envData = mapStringString;

                            final MicroApplicationContext microAppContext =
                                    LauncherApplicationAgent.getInstance()
                                            .getMicroApplicationContext();
                            RpcService rpcService = (RpcService) microAppContext
                                    .findServiceByInterface(RpcService.class.getName());

                            final MICRpcService micRpcService =
                                    rpcService.getRpcProxy(MICRpcService.class);
                            RpcInvokeContext rpcInvokeContext =
                                    rpcService.getRpcInvokeContext(micRpcService);
                            Map<String, String> headers = new HashMap<String, String>();

                            rpcInvokeContext.setRequestHeaders(headers);
                            // Timeout is 15000 ms; the call is compressed and may be retried.
                            rpcInvokeContext.setTimeout(15000L);
                            rpcInvokeContext.setBgRpc(true);   /* 设置后台RPC */
                            rpcInvokeContext.setCompress(true);
                            // AppConfig.GWURL() is only the default; a non-empty gateway URL saved
                            // for this bean's NAC account replaces it below.
                            rpcInvokeContext.setGwUrl(AppConfig.GWURL());
                            SharedPreferencesHelper sharedPreferencesHelper =
                                    SharedPreferencesHelper.getSingleton(context);
                            String newGwUrl =
                                    sharedPreferencesHelper.getGwUrl(unifyIDBean.getNacAccount());
                            if (!TextUtils.isEmpty(newGwUrl)) {
                                rpcInvokeContext.setGwUrl(newGwUrl);
                            }
                            rpcInvokeContext.setAllowRetry(true);
                            rpcInvokeContext.setAppKey("YOUR_APP_KEY");
                            // Blocking call on the executor thread; an exception here, or a null
                            // response, goes to the catch block before the list is touched.
                            MICProdmngResponsePB micRpcResponse = micRpcService.prodmng(request);

                            if (micRpcResponse.data != null) {
                                MapStringString mapData = micRpcResponse.data;
                                Map<String, String> dataMap = new HashMap<>();
                                MapStringString mapStringStringData = new MapStringString();
                                List<EntryStringString> listData = mapStringStringData.getEntries(mapData);
                                // Response entries are flattened into a HashMap for lookup by key;
                                // if a key repeats, the later value wins.
                                for (int i = 0; i < listData.size(); i++) {
                                    String key = listData.get(i).key;
                                    String value = listData.get(i).value;
                                    dataMap.put(key, value);
                                }
                                String value = dataMap.get("otps");
                                JSONArray jsonArr = JSON.parseArray(value);
                                for (int i = 0; i < jsonArr.size(); i++) {
                                    JSONObject jsonObject = jsonArr.getJSONObject(i);
                                    String validate = jsonObject.getString("validate");
                                    // Any value other than the exact string "true", including a
                                    // missing field, counts as invalid.
                                    if (!"true".equals(validate)) {
                                        unifyIDBeanList.remove(position);
                                        // The shortened list is stored as JSON under the NAC
                                        // account currently in preferences, not under the bean's
                                        // own account.
                                        Utils.updateUninfyInfo(JSON.toJSONString(unifyIDBeanList),
                                                SharedPreferencesHelper.getSingleton(context)
                                                        .getNacAccount());
                                        // With a null activity the stored data is still updated
                                        // but no message is shown; only an AuthMainActivity is
                                        // asked to reload its OTP list.
                                        if (activity != null) {
                                            Utils.showSvpProgress(context,
                                                    activity.getResources().getString(R.string.otpInvalid));
                                            if (activity instanceof AuthMainActivity) {
                                                ((AuthMainActivity) activity).updateotp();
                                            }
                                        }
                                    }
                                }
                            }


                        } catch (Exception e) {
                            // Failures are only logged to the trace logger; the caller gets no
                            // result or callback either way.
                            LoggerFactory.getTraceLogger().error("updateCheckOtp,error", e);
                        }
                    }
                }, "getNextStep");
            }
        }
    }


}
