// Stand-in for the verify-identity SDK's fingerprint (BIC) product: runs FingerActivity and hands its first result on;
// a FingerActivity that closes without any result counts as 2005 (fall back).
package com.alipay.mobile.verifyidentity.business.finger.product;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alipay.mobile.verifyidentity.base.message.Message;
import com.alipay.mobile.verifyidentity.base.message.VIRespone;
import com.alipay.mobile.verifyidentity.base.product.IProduct;
import com.alipay.mobile.verifyidentity.business.finger.activity.FingerActivity;

public class BicProduct implements IProduct, IProduct.ICallback, Application.ActivityLifecycleCallbacks {
    private Application application;
    private ICallback callback;
    private Message message;
    private Activity screen;
    private boolean reported;

    public void start(Context context, Message message, ICallback callback) {
        this.message = message;
        this.callback = callback;
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
        FingerActivity.setCallback(this);
        FingerActivity.setBicProduct(this);
        Intent intent = new Intent(context, FingerActivity.class);
        intent.putExtra("message", message);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public synchronized void onResult(IProduct product, VIRespone response) {
        if (reported) {
            return;
        }
        reported = true;
        application.unregisterActivityLifecycleCallbacks(this);
        callback.onResult(this, response);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof FingerActivity && screen == null) {
            screen = activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == screen) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    VIRespone response = new VIRespone(2005);
                    response.setVerifyId(message.getVerifyId());
                    onResult(BicProduct.this, response);
                }
            });
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
