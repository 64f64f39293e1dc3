// Stand-in for the verify-identity SDK's module activity base: weak handler, submitting dialog (from any thread), initData after onCreate.
package com.alipay.mobile.verifyidentity.business.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alipay.mobile.framework.LauncherApplicationAgent;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends Activity {
    private final WeakHandler weakHandler = new WeakHandler(this);
    private HandlerCallback handlerCallback;
    private ProgressDialog submittingDialog;

    protected abstract void initData();

    protected abstract void modifyViewFromOutside();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initData();
        modifyViewFromOutside();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().updateActivity(this);
    }

    @Override
    protected void onDestroy() {
        weakHandler.removeCallbacksAndMessages(null);
        hideSubmittingDialog();
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().clearActivity(this);
        super.onDestroy();
    }

    public void registerHandlerCallback(HandlerCallback callback) {
        handlerCallback = callback;
    }

    public Handler getWeakHandler() {
        return weakHandler;
    }

    /** Safe from any thread (the fingerprint SDK calls back on its own): shown on the main thread. */
    public void showSubmittingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || (submittingDialog != null && submittingDialog.isShowing())) {
                    return;
                }
                submittingDialog = ProgressDialog.show(BaseActivity.this, null, null, true, false);
            }
        });
    }

    public void hideSubmittingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (submittingDialog != null) {
                    submittingDialog.dismiss();
                    submittingDialog = null;
                }
            }
        });
    }

    private static class WeakHandler extends Handler {
        private final WeakReference<BaseActivity> activity;

        WeakHandler(BaseActivity activity) {
            super(Looper.getMainLooper());
            this.activity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            BaseActivity target = activity.get();
            if (target != null && target.handlerCallback != null) {
                target.handlerCallback.handleMessage(msg);
            }
        }
    }
}
