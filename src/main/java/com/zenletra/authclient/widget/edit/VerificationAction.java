package com.zenletra.authclient.widget.edit;

/**
 * A fixed-length code entry that reports each change and the completed code.
 */
public interface VerificationAction {

    void setOnVerificationCodeChangedListener(OnVerificationCodeChangedListener listener);

    interface OnVerificationCodeChangedListener {
        void onVerCodeChanged(CharSequence s, int start, int before, int count);

        /**
         * Called once each time the code reaches its full length.
         */
        void onInputCompleted(CharSequence s);
    }
}
