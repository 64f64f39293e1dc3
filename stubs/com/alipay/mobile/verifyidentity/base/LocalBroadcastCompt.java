// Stand-in for the verify-identity SDK's in-app broadcast helper, on the support LocalBroadcastManager.
package com.alipay.mobile.verifyidentity.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcastCompt {
    public static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
