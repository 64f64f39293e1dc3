/*
 * Records tracking events in the private file profilelog.txt, mirrors them into preferences and
 * uploads them over RPC when the network is up. burialPointType maps an action code and an outcome
 * to a tracking action and subtype, passes them to addburialPoint, and then also logs a behavior
 * event and asks the log context to flush and upload. addburialPoint appends each event as JSON
 * followed by ";", reloads the whole file to rebuild the static burialPointBeanList, saves that
 * list as JSON in preferences, and clears both stores after an RPC that returns a non-null result.
 * reportApdidtokenCost works on its own, sending one cost record straight over RPC without storing
 * it.
 */
package com.zenletra.authclient.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.logging.api.behavor.Behavor;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.moudle.BurialPointBean;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;
import com.ut.device.UTDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileLog {

    /**
     * The records of profilelog.txt, rebuilt from the file at every recorded event.
     */
    public static List<BurialPointBean> burialPointBeanList = new ArrayList<>();

    /**
     * Built once when the class loads, using the application context, so ApplicationRef must
     * already be set up before ProfileLog is first touched.
     */
    private static SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.getSingleton(ApplicationRef.getInstance().getAppContext());
    private static final String FAIL = "fail";
    private static final String SUCCESS = "success";

    /**
     * These static fields are shared with the background upload task, which reads them when it
     * runs; a later call can replace them before an earlier queued upload starts.
     */
    private static UserInfo lastUserInfo;
    private static String lastSessionCookie;

    public static void addburialPoint(UserInfo userInfo, String sessionCookie, String action, String subtype,String msg) {
        // With a null userInfo nothing is stored or uploaded, although burialPointType still logs
        // its behavior event.
        if (userInfo!=null) {
            lastUserInfo = userInfo;
            lastSessionCookie = sessionCookie;
                BurialPointBean burialPointBean = new BurialPointBean();
                burialPointBean.setTimestamp(String.valueOf(System.currentTimeMillis()));//时间戳 	miniTimestamp
                burialPointBean.setAction(action);//操作的页面、组件id	miniAction
                burialPointBean.setSubtype(subtype);
                burialPointBean.setNacAccount(userInfo.nacAccount);//nac帐号（云帐号）	nacAccount
                burialPointBean.setApdidtoken(preferencesHelper.getApdidToken());//Apdidtoken	apdidtoken
                burialPointBean.setSessioncookies(sessionCookie);//sessen 或者 cookies	sessioncookies
                burialPointBean.setErrormsg(msg);//返回错误码 errorMsg	errorMsg
            burialPointBean.setExtradata("");
                // The trailing ";" separates records. A ";" in a field value is written as the JSON
                // escape \u003b, so the split below only cuts at record boundaries.
                String burialPointJson = JSON.toJSONString(burialPointBean).replace(";", "\\u003b") + ";";
                // The file is read only to choose between creating it and appending to it; a
                // missing file loads as "", which is blank, so the first event creates the file.
                String profileLog = FileUtilsSaveLog.loadDataFromFile(ApplicationRef.getInstance().getAppContext(), "profilelog.txt");
                if (StringUtil.isBlank(profileLog)) {
                    FileUtilsSaveLog.saveDataToFile(ApplicationRef.getInstance().getAppContext(), burialPointJson, "profilelog.txt");
                } else {
                    FileUtilsSaveLog.appendMethodB("profilelog.txt", burialPointJson);
                }
                // The whole file is reloaded and parsed again for every event, so the cost grows
                // with the number of records waiting to upload.
                String profileLogAfter = FileUtilsSaveLog.loadDataFromFile(ApplicationRef.getInstance().getAppContext(), "profilelog.txt");
                // Removes the final ";". This needs non-empty text: an empty reload gives
                // substring(0, -1), which throws StringIndexOutOfBoundsException.
                profileLogAfter = profileLogAfter.substring(0, profileLogAfter.length() - 1);
                // The map is shared across records and never cleared, so a key missing from one
                // record keeps the value from the record before it; for example, fastjson leaves
                // out null fields by default, so a record with no errormsg inherits the previous
                // errormsg.
                Map<String, String> mapdata = new HashMap<>();
                // Cleared before the rebuild, so the list holds only the records now in the file.
                burialPointBeanList.clear();
                String[] strs = profileLogAfter.split(";");
                for (int i = 0, len = strs.length; i < len; i++) {
                    if (StringUtil.isNotBlank(strs[i].toString())) {
                        JSONObject resultjson = JSON.parseObject(strs[i].toString());
                        Set<String> dataset = resultjson.keySet();
                        Iterator<String> datait = dataset.iterator();
                        while (datait.hasNext()) {
                            String key = datait.next();
                            String value = resultjson.getString(key);
                            mapdata.put(key, value);
                        }
                        BurialPointBean burialPointBean1 = new BurialPointBean();
                        // The rebuilt record gets the current time; the timestamp stored in the
                        // file is not copied.
                        burialPointBean1.setTimestamp(String.valueOf(System.currentTimeMillis()));//时间戳 	miniTimestamp
                        burialPointBean1.setAction(mapdata.get("action"));//操作的页面、组件id	miniAction
                        burialPointBean1.setSubtype(mapdata.get("subtype"));
                        burialPointBean1.setNacAccount(mapdata.get("nacAccount"));//nac帐号（云帐号）	nacAccount
                        burialPointBean1.setApdidtoken(mapdata.get("apdidtoken"));//Apdidtoken	apdidtoken
                        burialPointBean1.setSessioncookies(mapdata.get("sessioncookies"));//sessen 或者 cookies	sessioncookies
                        burialPointBean1.setErrormsg(mapdata.get("errormsg"));//返回错误码 errorMsg	errorMsg
                        burialPointBean1.setExtradata("");

                        burialPointBeanList.add(burialPointBean1);
                    }
                }
                // Stores the whole list, replacing the previous preference value.
                preferencesHelper.setProfileLog(JSON.toJSONString(burialPointBeanList));
                // When offline, the records stay in the file and in preferences and go with the
                // upload started by a later event.
                if (NetUtil.isNetworkConnected(ApplicationRef.getInstance().getAppContext())) {
                    AsyncTaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            RpcResultData rpcResultData = RpcProcessor.rpcSend(ApplicationRef.getInstance().getAppContext(), AppConfig.ACTION_POINT, "", lastUserInfo,
                                    preferencesHelper.getAdtoken(), lastSessionCookie, "", null);
                            // A non-null result is treated as delivered, and both stores are
                            // emptied.
                            if (rpcResultData!=null) {
                                // Writing "" through saveDataToFile empties the file, so the next
                                // event takes the create branch.
                                FileUtilsSaveLog.saveDataToFile(ApplicationRef.getInstance().getAppContext(), "", "profilelog.txt");
                                preferencesHelper.setProfileLog("");
                            }
                        }
                    },"addburialPoint");
                }
        }
    }


    /**
     * Maps an action code and outcome to a tracking action and subtype. If the code is unmatched,
     * or isSuccess is neither "success" nor "fail", both stay empty, but the event is still
     * recorded. action must be non-null when isSuccess matches.
     */
    public static void burialPointType(String action,UserInfo userInfo, String sessionCookie, String isSuccess, String msg) {
        // Both stay "" unless a branch matches; for example ACTION_LOGIN with "success" gives
        // BURIALPOINT_ACTION_LOGIN and "command_login_success".
        String burialPointAction = "";
        String burialPointSubtype = "";
        if (SUCCESS.equals(isSuccess)) {
            if (action.equals(AppConfig.ACTION_LOGIN)) {//登录
                burialPointAction = AppConfig.BURIALPOINT_ACTION_LOGIN;
                burialPointSubtype = "command_login_success";
            } else if (action.equals(AppConfig.ACTION_DAILY_LIVING)) {
                burialPointAction = AppConfig.BURIALPOINT_ACTION_LIVING;
                burialPointSubtype = "command_report_active_success";
            } else if (action.equals(AppConfig.ACTION_FORGET)) {//忘记手势
                burialPointAction = AppConfig.BURIALPOINT_ACTION_GES;
                burialPointSubtype = "command_forget_gesture_success";
            }else if("identify_sms_success".equals(action)){
                burialPointAction = AppConfig.BURIALPOINT_ACTION_LOGIN;
                burialPointSubtype = "command_check_identify_sms_success";//验证码上传成功
            }

        } else if (FAIL.equals(isSuccess)) {
            if (action.equals(AppConfig.ACTION_LOGIN)) {//登录
                burialPointAction = AppConfig.BURIALPOINT_ACTION_LOGIN;
                burialPointSubtype = "command_login_fail";
            } else if (action.equals(AppConfig.ACTION_DAILY_LIVING)) {
                burialPointAction = AppConfig.BURIALPOINT_ACTION_LIVING;
                burialPointSubtype = "command_report_active_fail";
            } else if (action.equals(AppConfig.ACTION_FORGET)) {//忘记手势
                burialPointAction = AppConfig.BURIALPOINT_ACTION_GES;
                burialPointSubtype = "command_forget_gesture_fail";
            }else if("identify_sms_fail".equals(action)){
                burialPointAction = AppConfig.BURIALPOINT_ACTION_LOGIN;
                burialPointSubtype = "command_check_identify_sms_fail";//校验身份验证码
            }
        }
        // The subtype is passed both as the subtype and as the error message.
        addburialPoint(userInfo, sessionCookie, burialPointAction, burialPointSubtype,burialPointSubtype);
        Behavor behavior = new Behavor();
        // The seed id is the subtype, so an unmatched code logs an event with an empty seed id.
        behavior.setSeedID(burialPointSubtype);
        LoggerFactory.getBehavorLogger().event("event", behavior);
        // Flushes buffered log entries before requesting the upload, so this event is part of it.
        LoggerFactory.getLogContext().flush(false);

        //上传日志
        LoggerFactory.getLogContext().uploadAfterSync(null);
    }

    private boolean canReportLog() {
        return true;
    }


    /**
     * @param cost         耗时  单位：毫秒（上报时换算为秒）
     * @param apdidtoken
     * @param action      上报的动作
     */
    public static void reportApdidtokenCost(final float cost, final String apdidtoken, final String action) {
        BurialPointBean bean = new BurialPointBean();
        bean.setAction(action);
        // Converts milliseconds to seconds; for example 2500 ms is stored as 2.5.
        bean.setCost(cost / 1000);
        bean.setApdidtoken(apdidtoken);
        bean.setUtdid(UTDevice.getUtdid(ApplicationRef.getInstance().getAppContext()));
        List<BurialPointBean> beans = new ArrayList<>();
        beans.add(bean);
        // Serialized as a one-element JSON array before the task is queued, so the background task
        // only reads this final string.
        final String jsonString = JSON.toJSONString(beans);
        if (NetUtil.isNetworkConnected(ApplicationRef.getInstance().getAppContext())) {
            AsyncTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The array goes under the "log" key with no user info, token or cookie; the
                    // result is ignored and nothing is kept locally, so a report made while
                    // offline is not sent.
                    JSONObject externParams = new JSONObject();
                    externParams.put("log", jsonString);
                    RpcProcessor.rpcSend(ApplicationRef.getInstance().getAppContext(),
                            AppConfig.ACTION_POINT, "", null,
                            "", "", "", externParams);
                }
            },"reportApdidtokenCost");
        }
    }
}
