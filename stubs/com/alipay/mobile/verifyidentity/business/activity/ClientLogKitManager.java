// Stand-in for the verify-identity SDK's behaviour-log kit: writes the event name to android.util.Log (no payload).
package com.alipay.mobile.verifyidentity.business.activity;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

public class ClientLogKitManager {
    private static final ClientLogKit KIT = new ClientLogKit();

    public static ClientLogKit getClientLogKit() {
        return KIT;
    }

    public static class ClientLogKit {
        public void log(String type, String[] extParams, Map<String, String> extMap, String a, String eventName,
                        String b, String verifyId, boolean c) {
            Log.d("ClientLogKit", type + " " + eventName + " " + Arrays.toString(extParams) + " verifyId=" + verifyId);
        }
    }
}
