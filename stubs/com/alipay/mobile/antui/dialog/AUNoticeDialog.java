// Stand-in for the UI kit's AUNoticeDialog: a platform AlertDialog with a title, a message and one or two buttons.
package com.alipay.mobile.antui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AUNoticeDialog extends AlertDialog {

    public interface OnClickPositiveListener {
        void onClick();
    }

    public interface OnClickNegativeListener {
        void onClick();
    }

    private OnClickPositiveListener positiveListener;
    private OnClickNegativeListener negativeListener;

    /** A null title shows none, a null negativeText shows one button; the flag makes the dialog cancelable. */
    public AUNoticeDialog(Context context, CharSequence title, CharSequence message,
                          String positiveText, String negativeText, boolean cancelable) {
        super(context);
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveListener != null) {
                    positiveListener.onClick();
                }
            }
        });
        if (negativeText != null) {
            setButton(BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeListener != null) {
                        negativeListener.onClick();
                    }
                }
            });
        }
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    public void setPositiveListener(OnClickPositiveListener listener) {
        this.positiveListener = listener;
    }

    public void setNegativeListener(OnClickNegativeListener listener) {
        this.negativeListener = listener;
    }
}
