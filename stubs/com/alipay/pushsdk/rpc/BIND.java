// Stand-in for the push SDK's user binding: records which user (and token) this device is bound for, which the long-link stand-in consults.
package com.alipay.pushsdk.rpc;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BIND {

    private static final Map<String, String> BOUND = new ConcurrentHashMap<>();

    public void bind(Context context, String userId, String token) {
        if (!TextUtils.isEmpty(userId)) {
            BOUND.put(userId, token == null ? "" : token);
        }
    }

    public void unBind(Context context, String userId, String token) {
        if (!TextUtils.isEmpty(userId)) {
            BOUND.remove(userId);
        }
    }

    public static boolean isBound(String userId) {
        return !TextUtils.isEmpty(userId) && BOUND.containsKey(userId);
    }
}
