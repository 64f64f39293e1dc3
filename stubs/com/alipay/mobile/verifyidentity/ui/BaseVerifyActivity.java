// Stand-in for the verify-identity SDK's module screen base: binds the screen to its running module
// (the "moduleId" extra) and offers progress, toast and alert helpers.
package com.alipay.mobile.verifyidentity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.verifyidentity.engine.MicroModule;
import com.alipay.mobile.verifyidentity.engine.MicroModuleContext;

public class BaseVerifyActivity extends Activity {
    protected MicroModule mModule;
    protected MicroModuleContext mMicroModuleContext;
    private ProgressDialog mProgressDialog;
    private Dialog mAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMicroModuleContext = MicroModuleContext.getInstance();
        mModule = mMicroModuleContext.attach(this, getIntent().getStringExtra("moduleId"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().updateActivity(this);
    }

    @Override
    protected void onDestroy() {
        dismissDialogs();
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().clearActivity(this);
        super.onDestroy();
    }

    public void showProgressDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && (mProgressDialog == null || !mProgressDialog.isShowing())) {
                    mProgressDialog = ProgressDialog.show(BaseVerifyActivity.this, null, msg, true, false);
                }
            }
        });
    }

    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    public boolean isDialogShowing() {
        return (mProgressDialog != null && mProgressDialog.isShowing()) || (mAlert != null && mAlert.isShowing());
    }

    public void toast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    public void alert(String title, String msg, String positive, DialogInterface.OnClickListener onPositive,
                      String negative, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton(positive, onPositive).setCancelable(cancelable);
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        mAlert = builder.show();
    }

    private void dismissDialogs() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mAlert != null) {
            mAlert.dismiss();
        }
    }
}
