// Stand-in for the verify-identity SDK's running module: one module step of a flow and its screen.
package com.alipay.mobile.verifyidentity.engine;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class MicroModule {
    final String id;
    final VerifyFlow flow;
    private final String verifyId;
    private final String token;
    private final String moduleName;
    boolean finished;
    WeakReference<Activity> screen;

    MicroModule(String id, VerifyFlow flow, String verifyId, String token, String moduleName) {
        this.id = id;
        this.flow = flow;
        this.verifyId = verifyId;
        this.token = token;
        this.moduleName = moduleName;
    }

    public String getVerifyId() {
        return verifyId;
    }

    public String getToken() {
        return token;
    }

    public String getModuleName() {
        return moduleName;
    }
}
