// Stand-in for the verify-identity SDK's handler callback of its BaseActivity.
package com.alipay.mobile.verifyidentity.business.activity;

public interface HandlerCallback {
    void handleMessage(android.os.Message msg);
}
