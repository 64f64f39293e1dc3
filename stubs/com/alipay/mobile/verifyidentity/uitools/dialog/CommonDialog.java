// Stand-in for the verify-identity SDK's confirm dialog, on android.app.AlertDialog: OK and (optional) Cancel.
package com.alipay.mobile.verifyidentity.uitools.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonDialog {
    private final Context context;
    private final boolean showCancel;
    private String title;
    private String message;
    private String cancelText;
    private boolean cancelable = true;
    private ModalInterface modalInterface;
    private AlertDialog dialog;

    public CommonDialog(Context context, boolean showCancel, Object extra) {
        this.context = context;
        this.showCancel = showCancel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setModalInterface(ModalInterface modalInterface) {
        this.modalInterface = modalInterface;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (modalInterface != null) {
                            modalInterface.onOk();
                        }
                    }
                });
        if (showCancel) {
            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    if (modalInterface != null) {
                        modalInterface.onCancel();
                    }
                }
            };
            if (cancelText != null) {
                builder.setNegativeButton(cancelText, onCancel);
            } else {
                builder.setNegativeButton(android.R.string.cancel, onCancel);
            }
        }
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
