// Stand-in for the UI kit's AUButton: a platform Button; the button type ("main"/"sub") is only recorded.
package com.alipay.mobile.antui.basic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AUButton extends Button {

    private String btnType;

    public AUButton(Context context) {
        super(context);
    }

    public AUButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBtnType(String btnType) {
        this.btnType = btnType;
    }
}
