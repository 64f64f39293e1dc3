/*
 * Wraps the long-link sync service in a process-wide singleton and swallows every Throwable it
 * raises, so none of these calls throws to its caller. updateUserInfo hands the user to the
 * service. It then subscribes to "PUSH-NOTIFY" when a login token is present and unsubscribes when
 * it is not, updating the logged-in flag as it goes. Messages for registered businesses arrive in
 * mSyncCallback, which decodes each payload, passes it to PushCenter and then reports the message
 * as received.
 */
package com.zenletra.authclient.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.rome.longlinkservice.ISyncCallback;
import com.alipay.mobile.rome.longlinkservice.LongLinkSyncService;
import com.alipay.mobile.rome.longlinkservice.syncmodel.SyncMessage;
import com.zenletra.authclient.base.ApplicationRef;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongLinkManager {

    /**
     * Becomes true only when a non-empty token arrives outside application init. It becomes false
     * when the token is empty.
     */
    private boolean userLogined;

    public boolean isUserLogined() {
        return userLogined;
    }

    public static LongLinkManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder class creates the instance on first use of getInstance, and the JVM's class
     * initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final LongLinkManager instance = new LongLinkManager();
    }

    /**
     * Errors are swallowed as well as exceptions, so a failed initialization gives the caller no
     * sign.
     */
    public void initialize(Context context) {
        try {
            LongLinkSyncService.getInstance().initialize(context);
        } catch (Throwable e) {
        }

    }

    public void appToForeground() {
        try {
            LongLinkSyncService.getInstance().appToForeground();
        } catch (Throwable e) {
        }

    }


    public void updateUserInfo(String userId, String loginToken) {
        updateUserInfo(userId, loginToken, false);
    }


    /**
     * When fromApplicationInit is true, a non-empty token still subscribes to pushes but leaves
     * userLogined unchanged.
     */
    public void updateUserInfo(String userId, String loginToken, boolean fromApplicationInit) {

        try {
            LongLinkSyncService.getInstance().updateUserInfo(userId, loginToken);
        } catch (Throwable e) {
        }

        // A null or empty token is handled as a logout: the flag is cleared and the push business
        // is unregistered.
        if(!TextUtils.isEmpty(loginToken)){
            if(!fromApplicationInit){
                userLogined = true;
            }

            registerBiz("PUSH-NOTIFY");
        }else {
            userLogined = false;
            unregisterBiz("PUSH-NOTIFY");
        }


    }


    public void registerBiz(String biz) {
        try {
            // Every registered business shares the single mSyncCallback below.
            LongLinkSyncService.getInstance().registerBiz(biz, mSyncCallback);
        } catch (Throwable e) {
        }

    }

    public void unregisterBiz(String biz) {
        try {
            LongLinkSyncService.getInstance().unregisterBiz(biz);
        } catch (Throwable e) {
        }

    }


    /**
     * msgData must be a JSON array of objects. Each object's "pl" is the payload, and "isB" equal
     * to "1" marks it as Base64 of UTF-8 text; for example, pl "aGk=" with isB "1" becomes "hi".
     */
    protected ISyncCallback mSyncCallback = new ISyncCallback() {
        public void onReceiveMessage(SyncMessage msg) {
            if (null != msg && !TextUtils.isEmpty(msg.msgData)) {
                try {
                    JSONArray array = new JSONArray(msg.msgData);
                    int length = array.length();
                    StringBuffer dataBuffer = new StringBuffer();

                    for (int i = 0; i < length; ++i) {
                        // An element that is not an object throws here. The generic catch then
                        // skips the remaining elements and the report below.
                        JSONObject obj = (JSONObject) array.get(i);
                        // optString gives "" for a missing pl, and that empty payload is still
                        // passed to PushCenter.
                        String msgData = obj.optString("pl");
                        String isB = obj.optString("isB");
                        if ("1".equals(isB)) {
                            byte[] decoded = Base64.decode(msgData, Base64.DEFAULT);
                            msgData = new String(decoded, "UTF-8");
                        }

                        // Only each payload's length is logged, never its content.
                        dataBuffer.append(i + " : " + msgData.length() + " chars|");

                        PushCenter.getInstance().dealWithPushContent(ApplicationRef.getInstance().getApplication(), msgData);
                    }
                    // The message is reported as received only after every element has been handed
                    // off without an exception.
                    LongLinkSyncService.getInstance().reportMsgReceived(msg);
                    Log.e("TTTT", "dataBuffer.toString() " + dataBuffer.toString());
                } catch (JSONException e) {
                    // A malformed array or element ends here, and the message is not reported as
                    // received.
                    LoggerFactory.getTraceLogger().debug("TTTT", "SyncCallback onReceiveMessage JSONException" + msg.msgData + "/" + msg.userId + "/" + msg.biz);
                } catch (Exception e) {
                    LoggerFactory.getTraceLogger().debug("TTTT", "SyncCallback onReceiveMessage : " + e);
                }

            }
        }
    };
}
