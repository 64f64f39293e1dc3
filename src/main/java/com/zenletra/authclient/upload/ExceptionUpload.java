/*
 * Sends an error code and message to two logging paths from a single static call. It logs a
 * behaviour event seeded with the code. It then builds a one-element list of BurialPointBean
 * records and hands the serialised list to AsyncTaskExecutor, which sends it through RpcProcessor.
 */
package com.zenletra.authclient.upload;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.logging.api.behavor.Behavor;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.moudle.BurialPointBean;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports an app-side error the way ProfileLog reports events: a behaviour event, and a
 * BurialPointBean list sent as the "log" of action 0x0101 on a background thread when a network
 * is connected. Never blocks the caller and never throws.
 */
public class ExceptionUpload {
    private static final String TAG = "ExceptionUpload";

    public static void uploadError(Context context, String code, String message) {
        try {
            // Keeps the application context so the background task holds no activity; with a null
            // context it falls back to ApplicationRef, and any exception on either path ends in
            // the outer catch.
            final Context ctx = context != null ? context.getApplicationContext() : ApplicationRef.getInstance().getAppContext();
            Log.e(TAG, code + " " + message);
            Behavor behavor = new Behavor();
            behavor.setSeedID(code);
            LoggerFactory.getBehavorLogger().event("event", behavor);

            BurialPointBean bean = new BurialPointBean();
            // Send time in epoch milliseconds, written as a decimal string.
            bean.setTimestamp(String.valueOf(System.currentTimeMillis()));
            // The code fills both action and subtype, and extradata is set to an empty string.
            bean.setAction(code);
            bean.setSubtype(code);
            bean.setErrormsg(message);
            bean.setExtradata("");
            List<BurialPointBean> beans = new ArrayList<>();
            beans.add(bean);
            // Serialised on the caller's thread, so the Runnable only captures the finished
            // string.
            final String jsonString = JSON.toJSONString(beans);
            // When offline, the record is dropped; nothing is queued for a later retry.
            if (NetUtil.isNetworkConnected(ctx)) {
                AsyncTaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject externParams = new JSONObject();
                        externParams.put("log", jsonString);
                        RpcProcessor.rpcSend(ctx, AppConfig.ACTION_POINT, "", null, "", "", "", externParams);
                    }
                }, "uploadError");
            }
        } catch (Throwable e) {
            // Covers logging, serialising and scheduling only; a failure inside the Runnable
            // happens later on the pool thread and is logged by AsyncTaskExecutor instead.
            Log.e(TAG, "uploadError failed " + e);
        }
    }
}
