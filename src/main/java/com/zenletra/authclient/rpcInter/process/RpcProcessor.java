/*
 * Sends one action to the identity-cloud RPC dispatch service and turns its JSON reply into an
 * RpcResultData. rpcSend first looks up the gateway stored for the account in
 * SharedPreferencesHelper; a "US" gateway hands the whole call to USRpcProcessor.rpcSend, and
 * otherwise the request is built here against one fixed gateway. The request carries a module
 * name, the action, a user bean, app environment data and an encrypted business body. The reply is
 * flattened into a string map, and its "code" and the action decide which result fields are
 * filled. Side effects store the server time difference, pass user records to OtpManager and
 * broadcast menu items for the install-from-H5 action, while failures are logged through
 * ProfileLog.
 */
package com.zenletra.authclient.rpcInter.process;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.service.common.RpcService;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.identitycloud.biz.service.rpc.ICRpcService;
import com.zenletra.authclient.identitycloud.core.model.rpc.MICRpcRequest;
import com.zenletra.authclient.identitycloud.core.model.rpc.MICRpcResponse;
import com.zenletra.authclient.moudle.BizRequestData;
import com.zenletra.authclient.moudle.RPCRequestUserbean;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.moudle.SetItemBean;
import com.zenletra.authclient.otp.otpmanager.OtpManager;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.ProfileLog;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.StringUtil;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.WirelessEncrptUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members, and its reply codes are compared as strings against the reply's
 * "code" value.
 */
public class RpcProcessor {
    //操作成功标识
    public static final String SUCCESS = "1";
    //需要本地验证返回码
    public static final String NEED_LOCAL_VERIFY = "3";

    /** 账号无效 */
    public static final String ACCOUNT_INVALID = "1004";
    /**
     * In rpcSend, a code of "2" takes the same branch as SUCCESS, so both fill the step and token
     * fields rather than the failure fields.
     */
    public static final String NEED_VERIFY = "2";

    /**
     * 调用RPC事件
     *
     * @param context
     *            环境
     * @param action
     *            RPC名称
     * @param referCode
     *            当前状态
     * @param userInfo
     *            用户信息
     * @param adtoken
     * @param sessionCookie
     * @param verifyId
     * @param externParams
     *            附加到请求业务数据中的参数
     * @return rpcResultData，出错时为null
     */
    public static RpcResultData rpcSend(Context context, String action, String referCode, UserInfo userInfo, String adtoken, String sessionCookie, String verifyId,JSONObject externParams) {
        // Fetched before anything else because the per-account gateway value decides whether this
        // class or USRpcProcessor handles the call.
        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(context);
        // Stays null when an exception is thrown before the reply has been parsed into a result,
        // which is how callers see most failures.
        RpcResultData rpcResultData =null;
        // Accounts whose stored gateway is "US" (compared ignoring case) go to USRpcProcessor. The
        // userInfo account is checked first. The externParams nacAccount is checked only when that
        // check fails, including when userInfo is null.
        if(userInfo!=null && "US".equalsIgnoreCase(sharedPreferencesHelper.getGw(userInfo.nacAccount))){
           // The US path gets the same arguments unchanged and its result is returned as is, so
           // nothing below runs for that account.
           return USRpcProcessor.rpcSend(context, action, referCode, userInfo, adtoken, sessionCookie, verifyId,externParams);
        }else if(externParams!=null && externParams.containsKey("nacAccount")
                && "US".equalsIgnoreCase(sharedPreferencesHelper.getGw(externParams.getString("nacAccount")))){
            return USRpcProcessor.rpcSend(context, action, referCode, userInfo, adtoken, sessionCookie, verifyId,externParams);
        }else{
            try {
                // The RPC proxy is looked up through the framework's service registry on every
                // call and is not kept between calls.
                MicroApplicationContext microAppContext = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                RpcService rpcService = (RpcService) microAppContext.findServiceByInterface(RpcService.class.getName());
                ICRpcService icRpcService = rpcService.getRpcProxy(ICRpcService.class);

                // The settings below go on the invoke context of this proxy, so they must be
                // applied before dispatch is called on it.
                RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(icRpcService);

                // An empty header map is installed, so no extra request headers are sent.
                Map<String, String> headers = new HashMap<>();

                rpcInvokeContext.setRequestHeaders(headers);
                // 15 * 1000 = 15000 ms timeout; the call is also marked as a background RPC,
                // compressed, and allowed to retry.
                rpcInvokeContext.setTimeout(15 * 1000);
                rpcInvokeContext.setBgRpc(true);
                rpcInvokeContext.setCompress(true);
                // Accounts on this path all use this one fixed gateway, whereas USRpcProcessor
                // reads a URL stored per account.
                rpcInvokeContext.setGwUrl("https://cn-hangzhou-mgs-gw.cloud.alipay.com/mgw.htm");
                //允许重试
                rpcInvokeContext.setAllowRetry(true);
                //设置请求的APPKEY
                rpcInvokeContext.setAppKey("YOUR_APP_KEY_ANDROID");

                // The module value selects the server-side dispatcher and the action selects the
                // operation within it, while data holds a serialized user bean.
                MICRpcRequest micRpcRequest = new MICRpcRequest();
                micRpcRequest.module = "merchant_authentication_dispatch_mobileClient";
                micRpcRequest.action = action;
                RPCRequestUserbean userbean = new RPCRequestUserbean();
                userbean.setUserid("1234");
                micRpcRequest.data = JSON.toJSONString(userbean);

                // Environment data is built by Utils from the context and adtoken and sent as JSON
                // text alongside the business body.
                micRpcRequest.envData = JSON.toJSONString(Utils.getAppinfo(context, adtoken));
                BizRequestData bizData = new BizRequestData();
                // The base business body is built from the user, session cookie, refer code,
                // verify id and action before any extra parameters are merged in.
                JSONObject bizJson = Utils.getNacAccount(userInfo, sessionCookie, referCode, verifyId, context,action);
                // Extra parameters are merged after the base body, so a key present in both ends
                // up with the externParams value. The merge must come before encryption because
                // only the encrypted string is sent.
                if(externParams!=null &&externParams.size()>0){
                    bizJson.putAll(externParams);
                }
                // The merged body is encrypted, wrapped in BizRequestData, and that wrapper is
                // serialized to JSON once more, so the server receives JSON containing an
                // encrypted string.
                bizData.setBizData(WirelessEncrptUtil.encData(context, bizJson.toJSONString()));
                micRpcRequest.bizRequestData = JSON.toJSONString(bizData);

                // Synchronous call; a transport or server error surfaces as an exception and ends
                // in the catch block.
                MICRpcResponse result = icRpcService.dispatch(micRpcRequest);
                String responseData = result.data;

                // A null reply string makes parseObject return null, so the keySet call below
                // throws and the method returns a null result.
                JSONObject resultjson = JSONObject.parseObject(responseData);

                // Every top-level reply value is copied as a string, so nested objects and arrays
                // become JSON text; "userInfo" and "myMenu" are parsed again from that text below.
                Map<String, String> mapdata = new HashMap<String, String>();
                // 所有 keys
                Set<String> dataset = resultjson.keySet();
                // 需要遍历key 需要将key转换为Iterator进行遍历， hasNext() ,next()

                Iterator<String> datait = dataset.iterator();
                while (datait.hasNext()) {
                    String key = datait.next();
                    String value = resultjson.getString(key);
                    mapdata.put(key, value);
                }

                // A reply without "code" gives null here, which matches neither SUCCESS nor
                // NEED_VERIFY and so takes the failure branch.
                String code = mapdata.get("code");

                //保存RPC返回的时间差
                String timeStampDiff = mapdata.get("timeStampDiff");
                // Saved only when non-blank, so a reply that omits the difference leaves the
                // stored value untouched.
                if (StringUtil.isNotBlank(timeStampDiff)) {
                    SharedPreferencesHelper sp = SharedPreferencesHelper.getSingleton(context);
                    sp.setTimeStampDiff(timeStampDiff);
                }

                // Created before the code check so that nowLoginEnv and nacAccount are set for
                // every reply, whatever its code.
                rpcResultData = new RpcResultData();
                rpcResultData.setNowLoginEnv(mapdata.get("nowLoginEnv"));
                rpcResultData.setNacAccount(mapdata.get("nacAccount"));
                // Menu data is attached only for the bio menu action, compared ignoring case.
                if (AppConfig.ACTION_BIO_MENU.equalsIgnoreCase(action)) {
                    rpcResultData.setMenuData(mapdata.get("menuData"));
                }

                // For the install-from-H5 action, the user record and the menu list are handled
                // before the code is checked, so they run even when the reply reports failure.
                if (AppConfig.ACTION_INSTALL_FROM_H5.equalsIgnoreCase(action)) {
                    String userInfoStr = mapdata.get("userInfo");
                    if (!TextUtils.isEmpty(userInfoStr)) {
                        JSONObject userJson = JSONObject.parseObject(userInfoStr);
                        if (userJson != null) {
                            Map<String, String> mapdataUser = new HashMap<String, String>();
                            // 所有 keys
                            Set<String> datasetUser = userJson.keySet();
                            // 需要遍历key 需要将key转换为Iterator进行遍历， hasNext() ,next()

                            Iterator<String> dataitUser = datasetUser.iterator();
                            while (dataitUser.hasNext()) {
                                String key = dataitUser.next();
                                String value = userJson.getString(key);
                                mapdataUser.put(key, value);
                            }
                            // Each user field is passed as a string, and the added "from" entry
                            // marks the record as coming from the install action before
                            // OtpManager.insert receives it.
                            mapdataUser.put("from", AppConfig.ACTION_INSTALL_FROM_H5);
                            OtpManager.insert(mapdataUser, context);
                        }

                    }

                    String myMenuStr = mapdata.get("myMenu");
                    // Each array element becomes one SetItemBean in array order; "order" is copied
                    // as text and is not used to sort the list.
                    List<SetItemBean> setItemBeanList = new ArrayList<SetItemBean>();
                    if (!TextUtils.isEmpty(myMenuStr)) {
                        JSONArray menuArray = JSON.parseArray(myMenuStr);

                        if (menuArray != null && menuArray.size() > 0) {
                            int size = menuArray.size();
                            SetItemBean setItemBean = null;
                            for (int index = 0; index < size; index++) {
                                setItemBean = new SetItemBean();
                                JSONObject itemJson = menuArray.getJSONObject(index);
                                setItemBean.setImageUrl(itemJson.getString("imageUrl"));
                                setItemBean.setOrder(itemJson.getString("order"));
                                setItemBean.setRendUrl(itemJson.getString("rendUrl"));
                                setItemBean.setSubTile(itemJson.getString("subTile"));
                                setItemBean.setTitle(itemJson.getString("title"));
                                setItemBeanList.add(setItemBean);
                            }
                            // The broadcast goes out only when the array has at least one item,
                            // and receivers of action_show_my_menu find the list under
                            // "setItemBeanList".
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                            Intent intent = new Intent("action_show_my_menu");
                            intent.putExtra("setItemBeanList", (Serializable) setItemBeanList);
                            lbm.sendBroadcast(intent);
                        }

                    }
                }

                // Codes "1" and "2" fill branch-specific fields; every other code, null included,
                // gets the token-and-message fallback at the end.
                if (SUCCESS.equals(code) || NEED_VERIFY.equals(code)) {

                    // This action receives only the version fields (vercode, md5, url, readme,
                    // sign, forceDownload); token, gateway and verify id stay unset.
                    if ("0x2002".equals(action)) {

                        rpcResultData.setCode(code);
                        rpcResultData.setVercode(mapdata.get("vercode"));
                        rpcResultData.setMd5(mapdata.get("md5"));
                        rpcResultData.setUrl(mapdata.get("url"));
                        rpcResultData.setReadme(mapdata.get("readme"));
                        rpcResultData.setSign(mapdata.get("sign"));
                        rpcResultData.setForceDownload(mapdata.get("forceDownload"));

                    } else if (AppConfig.ACTION_QUICK_CONFIRM.equalsIgnoreCase(action) || "".equals(referCode)) {
                        // Reached for the quick-confirm action or when referCode is exactly ""; a
                        // null referCode does not match and falls through to the token branch.
                        String resultreferCode = resultjson.getString("referCode");
                        String jsonstring = resultjson.getString("nextStep");
                        String tntBizId = resultjson.getString("tntBizId");
                        String authPage= resultjson.getString("authPage");
                        String gwurlValue = "";
                        // A reply without nextStep means no further step: token, gateway and
                        // verify id are set to "", and the daily-living action also receives its
                        // display and switch fields.
                        if (jsonstring == null) {
                            rpcResultData.setNacToken("");
                            rpcResultData.setCode(code);
                            rpcResultData.setGwurlValue(gwurlValue);
                            rpcResultData.setVerifyid("");
                            if(action.equals(AppConfig.ACTION_DAILY_LIVING)){
                                String topShowMsg = mapdata.get("topShowMsg");
                                rpcResultData.setTopShowMsg(topShowMsg);
                                rpcResultData.setPullLogConnectSwitch(mapdata.get("pullLogConnectSwitch"));
                                rpcResultData.setMyMenuConfig(mapdata.get("myMenuConfig"));
                                rpcResultData.setOTP_CHECK_TOKEN(mapdata.get("OTP_CHECK_TOKEN"));
                            }
                            rpcResultData.setResultreferCode(resultreferCode);
                        } else {
                            gwurlValue = resultjson.getString("gwurl");
                            JSONArray nextStepArray = JSON.parseArray(jsonstring);
                            // Starts from the top-level verifyId; each step containing a
                            // VERIFYINDENTIFY_NATIVE key (ignoring case) overwrites it, so the
                            // last such step wins, e.g. steps [A, NATIVE(v1), NATIVE(v2)] yield
                            // v2.
                            String verifyid = resultjson.getString("verifyId");
                            JSONObject stepJson = null;
                            for (int i = 0; i < nextStepArray.size(); i++) {
                                stepJson = nextStepArray.getJSONObject(i);
                                Set<String> set = stepJson.keySet();
                                Iterator<String> it = set.iterator();
                                while (it.hasNext()) {
                                    String stepName = it.next();
                                    JSONObject nativeStep;
                                    if ("VERIFYINDENTIFY_NATIVE".equalsIgnoreCase(stepName)) {
                                        nativeStep = stepJson.getJSONObject(stepName);
                                        verifyid = nativeStep.getString("verifyId");
                                    }
                                }
                            }
                            rpcResultData.setNacToken("");
                            rpcResultData.setCode(code);
                            rpcResultData.setGwurlValue(gwurlValue);
                            rpcResultData.setVerifyid(verifyid);
                            rpcResultData.setResultreferCode(resultreferCode);
                            rpcResultData.setTntBizId(tntBizId);
                            rpcResultData.setAuthPage(authPage);
                            // Only this next-step path logs a success event, and it logs the raw
                            // reply text.
                            ProfileLog.burialPointType(action, userInfo, sessionCookie, "success", responseData);
                        }
                    } else {
                        // Any other action with a non-empty or null referCode takes the token
                        // path: the reply's nacToken is returned and the step fields are set to
                        // "".
                        String nacToken = mapdata.get("nacToken");
                        rpcResultData.setNacToken(nacToken);
                        rpcResultData.setCode(code);
                        rpcResultData.setGwurlValue("");
                        rpcResultData.setVerifyid("");
                        rpcResultData.setResultreferCode("");
                    }
                } else {
                    // Failure codes return the reply's nacToken and msg, with gateway, verify id
                    // and refer code set to "".
                    String nacToken = mapdata.get("nacToken");
                    rpcResultData.setNacToken(nacToken);
                    rpcResultData.setCode(code);
                    rpcResultData.setGwurlValue("");
                    rpcResultData.setVerifyid("");
                    rpcResultData.setMsg(mapdata.get("msg"));
                    rpcResultData.setResultreferCode("");
                }
            } catch (Exception e) {
                // When the message contains the phone-time error text, the part after its last
                // colon is shown, e.g. "err:time wrong" shows "time wrong"; with no colon,
                // lastIndexOf gives -1, so the whole message is shown.
                if (e.getMessage() != null && e.getMessage().contains("手机时间异常")) {
                    String errorMsg = e.getMessage();
                    errorMsg = errorMsg.substring(errorMsg.lastIndexOf(":") + 1, errorMsg.length());
                    Utils.showSvpProgress(context, errorMsg);
                }
                // A failure event is logged only while a network connection exists and never for
                // the ACTION_POINT action itself.
                if(NetUtil.isNetworkConnected(ApplicationRef.getInstance().getAppContext())&& !AppConfig.ACTION_POINT.equals(action)) {
                    ProfileLog.burialPointType(action, userInfo, sessionCookie, "fail", e.getMessage());
                }
                e.printStackTrace();
            }
        }
        // Null when the exception came before the result object existed; an exception thrown after
        // that point returns the partly filled object.
        return rpcResultData;
    }
}
