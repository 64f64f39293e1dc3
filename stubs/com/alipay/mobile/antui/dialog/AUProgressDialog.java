// Stand-in for the UI kit's AUProgressDialog: the platform spinner ProgressDialog.
package com.alipay.mobile.antui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class AUProgressDialog extends ProgressDialog {

    public AUProgressDialog(Context context) {
        super(context);
    }
}
