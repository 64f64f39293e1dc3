/*
 * Runs the finger setting flow without showing its layout: it marks itself transparent and hides
 * the root. Then it opens, confirms closing or finishes according to status. It ends itself on any
 * registration code other than 100 or on a failed submit.
 */
package com.alipay.mobile.verifyidentity.business.finger.activity;

import android.os.Bundle;
import android.view.View;

public class TransparentFingerSettingActivity extends FingerSettingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTransparent = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        llRoot.setVisibility(View.GONE);
        // Posting defers the choice until after the superclass's onPostCreate setup has completed.
        llRoot.post(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    openFinger();
                } else if (status == 1) {
                    closeFingerConfirm();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onRegResult(int code) {
        if (code != 100) {
            finish();
        }
    }

    @Override
    protected void onSubmitFail() {
        super.onSubmitFail();
        finish();
    }
}
