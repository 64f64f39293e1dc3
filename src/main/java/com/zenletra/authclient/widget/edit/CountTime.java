package com.zenletra.authclient.widget.edit;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Resend countdown: while it runs the view is disabled and shows the label with the seconds left;
 * at the end it is enabled again and shows the label.
 */
public class CountTime extends CountDownTimer {
    private final TextView view;
    private final String label;

    public CountTime(Context context, long millisInFuture, long countDownInterval, TextView view, String label) {
        super(millisInFuture, countDownInterval);
        this.view = view;
        this.label = label;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        view.setEnabled(false);
        view.setText(label + "(" + (millisUntilFinished + 999) / 1000 + "s)");
    }

    @Override
    public void onFinish() {
        view.setEnabled(true);
        view.setText(label);
    }
}
