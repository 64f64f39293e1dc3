// Stand-in for the verify-identity SDK's SMS code box: a digit field and a "Resend" control that counts down
// before it can be tapped again.
package com.alipay.mobile.verifyidentity.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VISmsCheckCodeInputBox extends LinearLayout {
    private final EditText mInput;
    private final TextView mResend;
    private int mCountDown = 60;
    private int mLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mLeft <= 0) {
                enableResend();
            } else {
                mResend.setText("Resend (" + mLeft-- + "s)");
                postDelayed(this, 1000);
            }
        }
    };

    public VISmsCheckCodeInputBox(Context context) {
        this(context, null);
    }

    public VISmsCheckCodeInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mInput = new EditText(context);
        mInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mResend = new TextView(context);
        addView(mResend, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHint(int resId) {
        mInput.setHint(resId);
    }

    public void showKeyboard() {
        mInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mInput.addTextChangedListener(watcher);
    }

    public void setMaxCodeCount(int count) {
        mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }

    public void setCountDown(int seconds) {
        mCountDown = seconds;
    }

    /** Locks resend for the countdown and lets the user type (again). */
    public void startCountDown() {
        removeCallbacks(mTick);
        setEnabled(true);
        mResend.setEnabled(false);
        mLeft = mCountDown;
        mTick.run();
    }

    public void setResendClickListener(OnClickListener listener) {
        mResend.setOnClickListener(listener);
    }

    public void enableResend() {
        removeCallbacks(mTick);
        mResend.setText("Resend");
        mResend.setEnabled(true);
    }

    public void clearInput() {
        mInput.setText("");
    }

    public String getContent() {
        return mInput.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mInput.setEnabled(enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
