// Stand-in for the UI kit's AUCheckIcon: an ImageView showing a platform radio mark, state 1 = chosen, 2 = not chosen.
package com.alipay.mobile.antui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AUCheckIcon extends ImageView {

    public AUCheckIcon(Context context) {
        this(context, null);
    }

    public AUCheckIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconState(2);
    }

    public void setIconState(int state) {
        setSelected(state == 1);
        setImageResource(state == 1 ? android.R.drawable.radiobutton_on_background
                : android.R.drawable.radiobutton_off_background);
    }
}
