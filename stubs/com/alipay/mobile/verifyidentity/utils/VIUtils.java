// Stand-in for the verify-identity SDK's helpers: "other ways" ends the module; the flow stand-in offers no other product.
package com.alipay.mobile.verifyidentity.utils;

import android.app.Activity;

import com.alipay.mobile.verifyidentity.data.DefaultModuleResult;
import com.alipay.mobile.verifyidentity.engine.MicroModule;
import com.alipay.mobile.verifyidentity.engine.MicroModuleContext;

public class VIUtils {
    public static void goOtherVerifyProduct(MicroModuleContext context, Activity activity, MicroModule module) {
        context.notifyAndFinishModule(module.getVerifyId(), module.getToken(), module.getModuleName(), new DefaultModuleResult("2002"));
    }
}
