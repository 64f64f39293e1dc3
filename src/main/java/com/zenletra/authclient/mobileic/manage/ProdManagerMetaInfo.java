/*
 * Holds a process-wide, mutable lookup table from a short code to a fully qualified class name,
 * filled once when the class loads.
 */
package com.zenletra.authclient.mobileic.manage;

import java.util.HashMap;
import java.util.Map;

public class ProdManagerMetaInfo {
    public static Map<String, String> mProdManagers = new HashMap();

    static {
        mProdManagers.put("BIC", "com.alipay.mobile.verifyidentity.prod.manager.fingeropen.FingerManager");
    }
}
