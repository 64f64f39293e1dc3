/*
 * Bridges JavaScript calls from H5 pages to native features: device and account identifiers,
 * identity verification, a selection popup, photo picking, account install and page routing.
 * onPrepare lists the actions the container delivers to this plugin. handleEvent flattens each
 * event's JSON parameter into a string map, branches on the action name and usually answers with a
 * JSONObject through sendBridgeResult. Replies that arrive later, from the selection popup or the
 * photo screen, use the bridge context stored by the most recent handleEvent call, so a newer
 * event redirects them. interceptEvent separately injects window.alipayauth whenever a page
 * finishes loading.
 */
package com.zenletra.authclient.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5SimplePlugin;
import com.alipay.mobile.nebula.webview.APWebView;
import com.alipay.mobile.verifyidentity.callback.VIListenerByVerifyId;
import com.alipay.mobile.verifyidentity.data.VerifyIdentityResult;
import com.alipay.mobile.verifyidentity.engine.VerifyIdentityEngine;
import com.alipay.mobile.verifyidentity.info.AppInfo;
import com.zenletra.authclient.PhotoActivity;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.JSBridgeResult;
import com.zenletra.authclient.router.PageRouter;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.EnvInfoUtil;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.StringUtil;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class H5Plugin extends H5SimplePlugin {
    /**
     * Application context taken in the constructor and used to read preferences, show toasts and
     * start activities; because activities are started from it, their intents carry
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context appContext;
    private static final String TAG = "H5Plugin";
    /**
     * Filled together by selectAlert: the names in array order, shown in the popup, and a
     * name-to-value map that getFaceUserName reads. A repeated name appears twice in the list but
     * keeps only its last value in the map.
     */
    private List<String> strUserItem = new ArrayList<>();
    private Map<String,String> faceUserItem = new HashMap<>();
    public H5Plugin(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Bridge context from the most recent handleEvent call. Every reply except the verifyIdentity
     * result goes through it, so sendtoweb and the delayed callbacks need handleEvent to have run
     * first.
     */
    private H5BridgeContext h5BridgeContext;

    /**
     * Runs before normal handling; on h5PageFinished it defines an empty window.alipayauth object
     * on the page that just finished loading.
     */
    @Override
    public boolean interceptEvent(H5Event event, H5BridgeContext h5BridgeContext) {

        if ("h5PageFinished".equals(event.getAction())) {
            H5Page h5Page = (H5Page) event.getTarget();
            if (h5Page != null) {
                APWebView webView = h5Page.getWebView();
                if (webView!=null){

                    webView.evaluateJavascript("window.alipayauth={}", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TTTT","H5Plugin addAlipayAuth alipayauth "+ value);
                        }
                    });

                }
            }
        }
        // Returning false lets the event continue to normal handling instead of being consumed
        // here.
        return false;
    }

    /**
     * Looks up BioServiceManager by class name and calls its static no-argument destroyInstance
     * through reflection, with a null receiver. If the class or method is missing, or any call
     * throws, the error is printed or ignored and the method simply returns.
     */
    private void hackBioServiceManager(){
        try {
            Class clazz = Class.forName("com.alipay.mobile.security.bio.service.BioServiceManager");
            if (clazz!=null){
                Method method = clazz.getMethod("destroyInstance");
                if (method!=null){
                    method.invoke(null);
                    Log.e("TTTT","invoke method");
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }catch (Throwable e){}

    }

    @Override
    public boolean handleEvent(H5Event event, final H5BridgeContext h5BridgeContext) {
        // Before any action is handled, a blank stored apdid token prompts Utils.getApdidToken to
        // obtain one.
        String apdidToken = SharedPreferencesHelper.getSingleton(appContext).getApdidToken();
        if (!StringUtil.isNotBlank(apdidToken)) {
            Utils.getApdidToken(appContext);
        }
        this.h5BridgeContext = h5BridgeContext;
        Map<String, String> mapdata = new HashMap<String, String>();
        // Only top-level keys are copied; getString turns nested objects or arrays into their JSON
        // text, which is why selectAlert parses its data field a second time. Example:
        // {"type":"select","data":[{"name":"A","value":"1"}]} maps type to select and data to the
        // array's JSON text.
        JSONObject jsonObject = JSONObject.parseObject(event.getParam().toString());
        Set<String> set = jsonObject.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value =jsonObject.getString(key);
            mapdata.put(key, value);
        }

        // The first five actions are compared case-sensitively and those from userEnv on ignore
        // case; every branch falls through to the same return true.
        if (event.getAction().equals("selectAlert")) {
            String infotype = mapdata.get("type");
            // Only "select" and "toast" do anything. A toast shows the message without a bridge
            // reply, and any other type, including an empty one, sends nothing.
            if ("select".equals(infotype)) {
                selectAlert(mapdata);
            } else if ("toast".equals(infotype)) {
                Utils.toastMsg(appContext, "toast", mapdata.get("message"));
            } else if ("".equals(infotype)) {

            }
        } else if (event.getAction().equals("verifyIdentity")) {
            try {
                // The bio service instance is reset before verification starts and again inside
                // the result callback.
                hackBioServiceManager();
                final String verifyId = mapdata.get("verifyId");
                Bundle bundle = new Bundle();
                // The gateway address is the one stored in preferences for the current NAC
                // account.
                String gwurl = SharedPreferencesHelper.getSingleton(appContext).getGwUrl(SharedPreferencesHelper.getSingleton(appContext).getNacAccount());
                bundle.putString("gwUrl", gwurl);
                Log.e("TTTT","verifyId "+verifyId+", gwurl "+gwurl);

                // The pre workspace id is added only when AppConfig.isPre is set.
                if (AppConfig.isPre){
                    bundle.putString("workspaceId","pre");
                }
                // The listener captures this call's bridge context parameter rather than the
                // field, so the result reaches the page that asked even if other events arrive in
                // the meantime.
                VerifyIdentityEngine.getInstance(appContext).unifiedStartByVerifyId(verifyId, "",  "", bundle , new VIListenerByVerifyId() {
                    @Override
                    public void onVerifyResult(String requestId, String tag, String bizId, VerifyIdentityResult verifyIdentityResult) {
                        hackBioServiceManager();
                        Log.e("TTTT","s "+ requestId +"s1 "+tag);
                        // Code "1000" counts as passed and is only logged; any other code shows
                        // the result message, if there is one.
                        if("1000".equalsIgnoreCase(verifyIdentityResult.getCode())){
                            Log.v("h5","核身通过");
                        }else{
                            if (verifyIdentityResult.getMessage()!=null) {
                                Utils.showSvpProgress(appContext,verifyIdentityResult.getMessage());
                            }
                        }

                        // In either case the whole result object is converted by fastjson and sent
                        // back, so the page receives the code and message itself.
                        JSONObject alipayInfo = (JSONObject) JSONObject.toJSON(verifyIdentityResult);
                        h5BridgeContext.sendBridgeResult(alipayInfo);
                    }
                });
                Log.e("TTTT","verifyId3 "+verifyId+", gwurl "+gwurl);
            } catch(Throwable e) {
                e.printStackTrace();
                Log.e("TTTT","verifyIdentity "+e.getLocalizedMessage() + ", "+e.getMessage());
            }
        } else if (event.getAction().equals("checkAppNac")) {
            checkappnac();
        } else if (event.getAction().equals("agreeAppIntro")) {
            // Writes the same agreement flag that H5Activity checks, and sends no reply to the
            // page.
            SharedPreferencesHelper.getSingleton(appContext).setAgreement("1");
        } else if (event.getAction().equals("getCurrentAccount")) {       //获取本机的基础信息
            SharedPreferencesHelper sp = SharedPreferencesHelper
                    .getSingleton(appContext);
            JSBridgeResult jsBridgeResult = new JSBridgeResult();
            jsBridgeResult.setApdid(sp.getApdid());
            jsBridgeResult.setApdidToken(sp.getApdidToken());
            jsBridgeResult.setDeviceType("android");
            jsBridgeResult.setNacAccount(sp.getNacAccount());
            // Serialising the bean to text and parsing it back produces a JSONObject keyed by the
            // bean's property names, the form that sendBridgeResult takes.
            String all = JSON.toJSONString(jsBridgeResult);
            JSONObject alipayInfo = JSON.parseObject(all);
            h5BridgeContext.sendBridgeResult(alipayInfo);
        } else if (event.getAction().equalsIgnoreCase("userEnv")) {      //获取本机的基础环境信息
            SharedPreferencesHelper sp = SharedPreferencesHelper
                    .getSingleton(appContext);
            JSBridgeResult jsBridgeResult = new JSBridgeResult();
            jsBridgeResult.setApdid(sp.getApdid());
            jsBridgeResult.setApdidToken(sp.getApdidToken());
            jsBridgeResult.setUmidToken(sp.getUmidToken());
            jsBridgeResult.setDeviceType("android");
            jsBridgeResult.setNacAccount(sp.getNacAccount());
            // nacToken falls back to an empty string both when no user record exists for the
            // current account and when its token is empty, so the reply carries an empty string
            // rather than nothing.
            UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, sp.getNacAccount());
            if (userInfo != null) {
                if (!TextUtils.isEmpty(userInfo.getNacToken())) {
                    jsBridgeResult.setNacToken(userInfo.getNacToken());
                } else {
                    jsBridgeResult.setNacToken("");
                }
            } else {
                jsBridgeResult.setNacToken("");
            }
            jsBridgeResult.setBioInfo(EnvInfoUtil.getBioInfo());
            jsBridgeResult.setBioMetaInfo(EnvInfoUtil.getBioMetaInfo());
            String all = JSON.toJSONString(jsBridgeResult);
            JSONObject alipayInfo = JSON.parseObject(all);
            h5BridgeContext.sendBridgeResult(alipayInfo);

        } else if (event.getAction().equalsIgnoreCase("regLisaAccount")) {       //开始创建服务端NAC账号
            String scheme_url = mapdata.get("scheme_url");//获取纳米账号注册的token
            // The account token is the token query parameter of scheme_url; when it is absent or
            // empty, nothing is installed and no reply is sent.
            Uri uri = Uri.parse(scheme_url);
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                installAccount(token);
            }
        } else if (event.getAction().equalsIgnoreCase("regAccountFinish")) {//注册纳米账号完成
            // Hands scheme_url to PageRouter.canDeal; no reply is sent.
            PageRouter.canDeal(appContext, mapdata.get("scheme_url"), "");

        } else if (event.getAction().equalsIgnoreCase("unregAccount")) {//定义注销回调方法
            PageRouter.canDeal(appContext, mapdata.get("scheme_url"), "");
            // After routing, a local broadcast with action action_reg_account_finish is sent
            // within this app.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            Intent finishIntent = new Intent("action_reg_account_finish");
            localBroadcastManager.sendBroadcast(finishIntent);
        } else if (event.getAction().equalsIgnoreCase("GetBizLicence")) {  //定义照片接口
            String isScanQrStr = mapdata.get("isScanQr");
            boolean isScanQr = false;
            // Only the exact text "YES" enables code recognition; "yes", a missing value or
            // anything else leaves it false.
            if ("YES".equals(isScanQrStr)) {
                isScanQr = true;
            }
            choosePic(isScanQr);
        } else if (event.getAction().equalsIgnoreCase("AlipayAuthClientAppInfo")) {
            photoCall();
        }
        return true;
    }

    /**
     * Sends a fixed object whose alipayauth key is "YES" through the stored bridge context.
     */
    private void photoCall() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("alipayauth","YES");
        h5BridgeContext.sendBridgeResult(jsonObject);
    }

    /**
     * 从相册选择图片
     *
     * @param isScanQr true 需要识别二维条形码，false 不需要识别
     */
    private void choosePic(boolean isScanQr) {
        // 设置图片选择回调
        PhotoActivity.setSeletedPicCallBack(new PhotoActivity.SelectedpicCallBack() {
            // Cancelling sends nothing back to the page.
            @Override
            public void onCancledialog() {
            }

            @Override
            public void onSelected(final String path, final String info, final String base64Image, final String message) {
                // A selection is forwarded to getPicBusiness, which replies through the stored
                // bridge context.
                getPicBusiness(path, info, base64Image, message);
            }
        });

        // The static callback is set before the activity starts, so it is already in place when
        // PhotoActivity reports a choice. Android requires NEW_TASK when an activity is started
        // from a context that is not an activity, such as this application context.
        Intent intent = new Intent(appContext, PhotoActivity.class);
        intent.putExtra("isScanQr", isScanQr);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
        if (appContext instanceof Activity) {
            ((Activity)appContext).overridePendingTransition(0,0);
        }
    }

    /**
     * Runs the install RPC on AsyncTaskExecutor under the name installAccount, off the caller's
     * thread. The token goes into externParams as nacInstallToken, and any failure is logged with
     * no reply to the page.
     */
    private void installAccount(final String token) {
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject externParams = new JSONObject();
                    externParams.put("nacInstallToken", token);

                    RpcProcessor.rpcSend(appContext, AppConfig.ACTION_INSTALL_FROM_H5, "", null, "", "", "", externParams);//异步
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LoggerFactory.getTraceLogger().error("installAccount", ex);
                }

            }
        }, "installAccount");
    }

    /**
     * The container delivers to this plugin the actions added here, so a new bridge action needs
     * an entry here as well as a branch in handleEvent.
     */
    @Override
    public void onPrepare(H5EventFilter filter) {
        filter.addAction("verifyIdentity");
        filter.addAction("selectAlert");
        filter.addAction("checkAppNac");
        filter.addAction("agreeAppIntro");
        filter.addAction("getCurrentAccount");
        filter.addAction("userEnv");
        filter.addAction("regLisaAccount");
        filter.addAction("regAccountFinish");
        filter.addAction("unregAccount");
        filter.addAction("GetBizLicence");
        filter.addAction("h5PageFinished");
        filter.addAction("AlipayAuthClientAppInfo");
    }

    /**
     * data is a JSON array of objects with name and value. Exactly one entry replies at once with
     * no popup; any other count, including zero, opens SelectPicPopupWindowActivity with the names
     * and replies once one is picked. Example: a single entry named A with value 1 sends data "1"
     * straight away.
     */
    private void selectAlert(Map<String, String> map) {
        strUserItem.clear();
        faceUserItem.clear();
        String title = map.get("title");
        String data = map.get("data");
        JSONArray jsonArr = JSON.parseArray(data);
        for (int i = 0; i < jsonArr.size(); i++) {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            String name = jsonObject.getString("name");
            String value = jsonObject.getString("value");
            strUserItem.add(name);
            faceUserItem.put(name, value);
        }
        if (strUserItem.size() == 1) {
            String username = strUserItem.get(0);
            getFaceUserName(username);
        } else {
            // The static select callback is set before the popup starts, so the picked name comes
            // back to getFaceUserName.
            SelectPicPopupWindowActivity.setOnSelectCallback(new SelectPicPopupWindowActivity.OnSelectCallback() {
                @Override
                public void onStrItem(String item) {
                    getFaceUserName(item);
                }
            });

            Intent intent = new Intent(appContext, SelectPicPopupWindowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The cast holds because strUserItem is created as an ArrayList.
            intent.putStringArrayListExtra("strUserItem", (ArrayList<String>) strUserItem);
            appContext.startActivity(intent);
        }
    }

    /**
     * Sends the value paired with the chosen name, together with the apdid token from AppInfo
     * rather than from preferences, the device IP, the Wi-Fi MAC and the bio meta info. A name
     * that is not in the map gives null data, and an exception is printed with no reply.
     */
    public void getFaceUserName(final String username) {
        try {
            String value = faceUserItem.get(username);
            FaceUserCallBack faceUserCallBack = new FaceUserCallBack();
            faceUserCallBack.setApdid(AppInfo.getInstance().getApdidToken());
            faceUserCallBack.setIp(NetUtil.getIp(appContext));
            faceUserCallBack.setMac(NetUtil.getWifiMac(appContext));
            faceUserCallBack.setData(value);
            faceUserCallBack.setBioMetaInfo(EnvInfoUtil.getBioMetaInfo());
            String sJson = JSON.toJSONString(faceUserCallBack);
            JSONObject alipayInfo = JSON.parseObject(sJson);
            h5BridgeContext.sendBridgeResult(alipayInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays an object through the bridge context of the last handled event.
     */
    public void sendtoweb(JSONObject obj) {
        h5BridgeContext.sendBridgeResult(obj);
    }

    /**
     * Replies with a JSBridgeResult in which only the apdid token is set.
     */
    private void checkappnac() {
        try {
            JSBridgeResult jsBridgeResult = new JSBridgeResult();
            String token = SharedPreferencesHelper.getSingleton(appContext).getApdidToken();
            jsBridgeResult.setApdidToken(token);
            String sJson = JSON.toJSONString(jsBridgeResult);
            JSONObject alipayInfo = JSON.parseObject(sJson);
            h5BridgeContext.sendBridgeResult(alipayInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * fastjson serialises this bean through its getters, so the reply keys are base64Image, info,
     * message and path.
     */
    static class PhotoCallBack {
        private String base64Image;
        private String info;
        private String message;
        private String path;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public String getBase64Image() {
            return base64Image;
        }

        public void setBase64Image(String base64Image) {
            this.base64Image = base64Image;
        }
    }

    /**
     * Wraps the photo screen's four results in PhotoCallBack and sends them to the page; an
     * exception is printed and no reply is sent.
     */
    private void getPicBusiness(String path, String info, String base64Image, String message) {
        try {
            PhotoCallBack photoCallBack = new PhotoCallBack();
            photoCallBack.setBase64Image(base64Image);
            photoCallBack.setInfo(info);
            photoCallBack.setPath(path);
            photoCallBack.setMessage(message);
            String sJson = JSON.toJSONString(photoCallBack);
            JSONObject alipayInfo = JSON.parseObject(sJson);
            h5BridgeContext.sendBridgeResult(alipayInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialised through its getters, so the reply keys are apdid, bioMetaInfo, data, ip and mac.
     */
    static class FaceUserCallBack {
        private String apdid;
        private String bioMetaInfo;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        private String data;
        private String ip;
        private String mac;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getApdid() {
            return apdid;
        }

        public void setApdid(String apdid) {
            this.apdid = apdid;
        }

        public String getBioMetaInfo() {
            return bioMetaInfo;
        }

        public void setBioMetaInfo(String bioMetaInfo) {
            this.bioMetaInfo = bioMetaInfo;
        }
    }
}
