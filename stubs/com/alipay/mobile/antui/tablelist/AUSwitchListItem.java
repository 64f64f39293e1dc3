// Stand-in for the UI kit's AUSwitchListItem: a row of a title, a subtitle and a platform Switch.
package com.alipay.mobile.antui.tablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class AUSwitchListItem extends LinearLayout {

    private final TextView leftText;
    private final TextView leftSubText;
    private final Switch switchView;
    private CompoundButton.OnCheckedChangeListener switchListener;

    public AUSwitchListItem(Context context) {
        this(context, null);
    }

    public AUSwitchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        leftText = new TextView(context);
        leftSubText = new TextView(context);
        leftSubText.setVisibility(View.GONE);
        texts.addView(leftText);
        texts.addView(leftSubText);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        switchView = new Switch(context);
        addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLeftText(CharSequence text) {
        leftText.setText(text);
    }

    public void setLeftSubText(CharSequence text) {
        leftSubText.setText(text);
        leftSubText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Sets the switch without calling the listener. */
    public void setSwitchStatus(boolean checked) {
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(switchListener);
    }

    public void setOnSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        this.switchListener = listener;
        switchView.setOnCheckedChangeListener(listener);
    }
}
