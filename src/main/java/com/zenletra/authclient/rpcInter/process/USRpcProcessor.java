/*
 * RpcProcessor hands a call here when the account's stored gateway is "US", and the same dispatch
 * request is then sent through the US ICRpcService and request classes. The gateway URL comes from
 * the value stored for the account in SharedPreferencesHelper rather than from a fixed address.
 * The reply is flattened into a string map and mapped into RpcResultData by code, action and
 * referCode, much as in RpcProcessor. In addition, it reads form texts from the native verify
 * step, and it has no menu or install-from-H5 handling.
 */
package com.zenletra.authclient.rpcInter.process;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.ifcidentitycloudus.biz.service.rpc.ICRpcService;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcRequest;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcResponse;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.moudle.BizRequestData;
import com.zenletra.authclient.moudle.RPCRequestUserbean;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.ProfileLog;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.StringUtil;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.WirelessEncrptUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members and is called through rpcSend.
 */
public class USRpcProcessor {
    /**
     * Tag for the error-level log of the filled next-step result.
     */
    private static final String TAG = USRpcProcessor.class.getSimpleName();
    //操作成功标识
    private static final String SUCCESS = "1";
    /**
     * Private copies with the same values as RpcProcessor's public SUCCESS and NEED_VERIFY codes.
     */
    private static final String NEED_VERIFY = "2";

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
        // Stays null when an exception is thrown before the reply has been parsed into a result.
        RpcResultData rpcResultData =null;
        try {
            MicroApplicationContext microAppContext = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
            RpcService rpcService = (RpcService) microAppContext.findServiceByInterface(RpcService.class.getName());
            ICRpcService icRpcService = rpcService.getRpcProxy(ICRpcService.class);

            RpcInvokeContext rpcInvokeContext = rpcService.getRpcInvokeContext(icRpcService);

            Map<String, String> headers = new HashMap<>();

            rpcInvokeContext.setRequestHeaders(headers);
            // 15 * 1000 = 15000 ms timeout, with background mode and compression set as on the
            // other path.
            rpcInvokeContext.setTimeout(15*1000);
            rpcInvokeContext.setBgRpc(true);
            rpcInvokeContext.setCompress(true);
            String nacAccount = "";
            SharedPreferencesHelper sharedPreferencesHelper=SharedPreferencesHelper.getSingleton(context);

            // The userInfo account takes precedence. The externParams nacAccount is used only when
            // userInfo is null, and with neither the lookup uses "".
            if(userInfo!=null){
                // A non-null userInfo is used even when its nacAccount is null, and externParams
                // is then not consulted.
                nacAccount = userInfo.nacAccount;
            }else{
                if(!(externParams==null) && externParams.containsKey("nacAccount")){
                    nacAccount =  externParams.getString("nacAccount");
                }
            }
            //使用该账号保存的网关地址
            String newGwUrl = sharedPreferencesHelper.getGwUrl(nacAccount);

            // An empty or missing stored URL means no gateway is set here, since this path has no
            // fixed fallback URL.
            if (!TextUtils.isEmpty(newGwUrl)) {
                rpcInvokeContext.setGwUrl(newGwUrl);
            }
            rpcInvokeContext.setAllowRetry(true);
            rpcInvokeContext.setAppKey("YOUR_APP_KEY_ANDROID");

            // Same module, action, user bean and environment data as RpcProcessor, but built with
            // the US request and response classes.
            MICRpcRequest micRpcRequest = new MICRpcRequest();
            micRpcRequest.module = "merchant_authentication_dispatch_mobileClient";
            micRpcRequest.action = action;
            RPCRequestUserbean  userbean=new RPCRequestUserbean();
            userbean.setUserid("1234");
            micRpcRequest.data = JSON.toJSONString(userbean);
            micRpcRequest.envData = JSON.toJSONString(Utils.getAppinfo(context, adtoken));
            BizRequestData bizData = new BizRequestData();

            JSONObject bizJson = Utils.getNacAccount(userInfo, sessionCookie, referCode, verifyId, context,action);
            // Extra parameters override equal keys of the base body and must be merged before
            // encryption, as on the other path.
            if(!(externParams==null) && externParams.size()>0){
                bizJson.putAll(externParams);
            }
            bizData.setBizData(WirelessEncrptUtil.encData(context, bizJson.toJSONString()));

            micRpcRequest.bizRequestData = JSON.toJSONString(bizData);

            // Synchronous call; failures end in the catch block.
            MICRpcResponse result = icRpcService.dispatch(micRpcRequest);
            String responseData = result.data;
            // A null reply makes parseObject return null, so keySet throws and the result stays
            // null.
            JSONObject resultjson = JSONObject.parseObject(responseData);
            Map<String,String> mapdata=new HashMap<String, String>();
            Set<String> dataset = resultjson.keySet();    //所有 keys
            //需要遍历key 需要将key转换为Iterator进行遍历， hasNext() ,next()
            Iterator<String> datait = dataset.iterator();
            // Values are copied as strings, so nested JSON arrives as text and nextStep is parsed
            // again below.
            while(datait.hasNext()){
                String key = datait.next();
                String value = resultjson.getString(key);
                mapdata.put(key, value);
            }

            // A missing code gives null and takes the failure branch.
            String code=mapdata.get("code");


            //保存RPC返回的时间差
            String timeStampDiff = mapdata.get("timeStampDiff");
            // Saved only when non-blank, so an absent difference keeps the stored one.
            if (StringUtil.isNotBlank(timeStampDiff)) {
                SharedPreferencesHelper sp = SharedPreferencesHelper.getSingleton(context);
                sp.setTimeStampDiff(timeStampDiff);
            }

            // Created before the code check so nowLoginEnv and nacAccount are set for every reply.
            rpcResultData =  new RpcResultData();
            rpcResultData.setNowLoginEnv(mapdata.get("nowLoginEnv"));
            rpcResultData.setNacAccount(mapdata.get("nacAccount"));
            // Codes "1" and "2" fill branch-specific fields; any other code gets the failure
            // fields.
            if (SUCCESS.equals(code)||NEED_VERIFY.equals(code)) {

                // This action gets only the version fields, with no token or step data.
                if("0x2002".equals(action)){
                    rpcResultData.setCode(code);
                    rpcResultData.setVercode(mapdata.get("vercode"));
                    rpcResultData.setMd5(mapdata.get("md5"));
                    rpcResultData.setUrl(mapdata.get("url"));
                    rpcResultData.setReadme(mapdata.get("readme"));
                    rpcResultData.setSign(mapdata.get("sign"));
                    rpcResultData.setForceDownload(mapdata.get("forceDownload"));
                }else if(!"".equals(referCode)){
                    String nacToken= mapdata.get("nacToken");
                    rpcResultData.setNacToken(nacToken);
                    rpcResultData.setCode(code);
                    rpcResultData.setGwurlValue("");
                    rpcResultData.setVerifyid("");
                    rpcResultData.setResultreferCode("");
                }else{
                    String resultreferCode = resultjson.getString("referCode");
                    String jsonstring=resultjson.getString("nextStep");
                    String  gwurlValue="";
                    // No nextStep: token, gateway and verify id are set to "", and the
                    // daily-living action also gets its display and switch fields.
                    if(jsonstring == null){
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
                    }else{
                        // The gateway value is read only when next steps are present.
                        gwurlValue=resultjson.getString("gwurl");
                        JSONArray nextStepArray = JSON.parseArray(jsonstring);
                        // Starts from "" rather than the top-level verifyId, so a reply with no
                        // native step returns an empty verify id.
                        String verifyid="";
                        String mobileNo = "";
                        String formTitle = "";
                        String headTitle = "";
                        String formInputTipLow = "";
                        JSONObject nativeStep=null;
                        JSONObject stepJson=null;
                        JSONObject verifyModelData=null;
                        JSONObject dataObject = null;
                        for(int i=0;i<nextStepArray.size();i++){
                            stepJson=nextStepArray.getJSONObject(i);
                            Set<String> set = stepJson.keySet();
                            Iterator<String> it = set.iterator();
                            while(it.hasNext()){
                                String stepName = it.next();
                                // Each matching step overwrites verifyid; the four form texts
                                // change only when verifyModelData.data exists, so a later match
                                // without data keeps earlier texts but still replaces verifyid,
                                // possibly with null.
                                if("VERIFYINDENTIFY_NATIVE".equalsIgnoreCase(stepName)){
                                    nativeStep=stepJson.getJSONObject(stepName);
                                    verifyid=nativeStep.getString( "verifyId");
                                    verifyModelData = nativeStep.getJSONObject("verifyModelData");
                                    if(verifyModelData!=null){
                                        dataObject = verifyModelData.getJSONObject("data");
                                        if(dataObject != null){
                                            mobileNo =dataObject.getString("mobile_no");
                                            formTitle =dataObject.getString("form_title");
                                            headTitle =dataObject.getString("head_title");
                                            formInputTipLow =dataObject.getString("form_input_tip_low");
                                        }
                                    }
                                }
                            }
                        }
                        // The result carries the verify id, the form texts for the verify screen
                        // and the returned referCode, with the token set to "".
                        rpcResultData.setNacToken("");
                        rpcResultData.setCode(code);
                        rpcResultData.setGwurlValue(gwurlValue);
                        rpcResultData.setVerifyid(verifyid);
                        rpcResultData.setMobileNo(mobileNo);
                        rpcResultData.setFormTitle(formTitle);
                        rpcResultData.setHeadTitle(headTitle);
                        rpcResultData.setFormInputTipLow(formInputTipLow);
                        rpcResultData.setResultreferCode(resultreferCode);
                        Log.e(TAG,"rpcResultData "+rpcResultData.toString());
                        // Only this next-step path logs a success event with the raw reply.
                        ProfileLog.burialPointType(action, userInfo, sessionCookie,"success",responseData);
                    }
                }
            }else{
                // Failure codes return the reply's nacToken and msg, with the step fields set to
                // "".
                String nacToken= mapdata.get("nacToken");
                rpcResultData.setNacToken(nacToken);
                rpcResultData.setCode(code);
                rpcResultData.setGwurlValue("");
                rpcResultData.setVerifyid("");
                rpcResultData.setMsg(mapdata.get("msg"));
                rpcResultData.setResultreferCode("");
            }
        } catch (Exception e) {
            // Shows the text after the last colon of a phone-time error message, or the whole
            // message when it has no colon.
            if(e.getMessage()!=null &&e.getMessage().contains("手机时间异常")) {
                String errorMsg= e.getMessage();
                errorMsg = errorMsg.substring(errorMsg.lastIndexOf(":") + 1, errorMsg.length());
                Utils.showSvpProgress(context, errorMsg);
            }
            // Failure events are logged only while connected and never for the ACTION_POINT
            // action.
            if(NetUtil.isNetworkConnected(ApplicationRef.getInstance().getAppContext())&& !AppConfig.ACTION_POINT.equals(action)) {
                ProfileLog.burialPointType(action, userInfo, sessionCookie, "fail", e.getMessage());
            }

            e.printStackTrace();
        }
        // Null when the exception came before the result object existed; otherwise the object as
        // filled so far.
        return rpcResultData;
    }

}
