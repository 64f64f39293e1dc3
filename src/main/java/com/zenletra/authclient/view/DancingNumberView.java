/*
 * dance finds number spans with the caller's pattern. A ValueAnimator then redraws the text on
 * each frame, with every span replaced by its value scaled by the animated fraction, as built by
 * showFrame and partOf. showText marks its own writes with the dancing flag, so the overridden
 * setText can tell outside writes apart and cancel the animator on them. stopDance restores
 * finalText.
 */
package com.zenletra.authclient.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView whose numbers count up from zero to their value. Each number keeps its width
 * (leading zeros stay) and the view ends on exactly the text it was given.
 */
public class DancingNumberView extends TextView {
    private static final long DURATION = 600;

    private ValueAnimator animator;
    private String finalText;
    private boolean dancing;

    public DancingNumberView(Context context) {
        super(context);
    }

    public DancingNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DancingNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Animates every number that pattern finds in the current text. Call on the UI thread.
     */
    public void dance(Pattern pattern) {
        // Ends any earlier run and restores its full text first, so the text read next is complete
        // and not a half-counted frame.
        stopDance();
        final String text = getText().toString();
        final List<int[]> spans = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            spans.add(new int[]{matcher.start(), matcher.end()});
        }
        // When nothing matches, no animator starts and the text is left as it is.
        if (spans.isEmpty()) {
            return;
        }
        finalText = text;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showFrame(text, spans, animation.getAnimatedFraction());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Shows the exact original at the end, so truncation in partOf never leaves a
                // visible difference. stopDance and setText remove this listener before
                // cancelling, so it fires only when a run finishes on its own.
                showText(text);
            }
        });
        // Draws the zero frame at once, so the full number does not flash before the first update.
        showFrame(text, spans, 0f);
        animator.start();
    }

    private void showFrame(String text, List<int[]> spans, float fraction) {
        StringBuilder sb = new StringBuilder();
        int last = 0;
        for (int[] span : spans) {
            // Copies the text between spans unchanged; matches come in order and do not overlap,
            // so last only moves forward.
            sb.append(text, last, span[0]);
            sb.append(partOf(text.substring(span[0], span[1]), fraction));
            last = span[1];
        }
        sb.append(text.substring(last));
        showText(sb.toString());
    }

    /**
     * The number scaled by fraction, padded with leading zeros to the width of its integer part
     * and keeping its decimals, e.g. "012" at 0.5 gives "006".
     */
    private static String partOf(String number, float fraction) {
        // Each match must be text BigDecimal accepts, or the constructor below throws. Example:
        // "3.50" at 0.5 gives scale 2, 1.750 truncated to "1.75"; "012" at 0.33 gives 3.96,
        // truncated to "3" and padded to "003".
        int dot = number.indexOf('.');
        int scale = dot < 0 ? 0 : number.length() - dot - 1;
        int intWidth = dot < 0 ? number.length() : dot;
        // Float.toString turns 0.33f into exactly 0.33; new BigDecimal(0.33f) would carry the
        // float's binary error.
        BigDecimal value = new BigDecimal(number).multiply(new BigDecimal(Float.toString(fraction)))
                .setScale(scale, RoundingMode.DOWN);
        String plain = value.toPlainString();
        int plainDot = plain.indexOf('.');
        int plainIntWidth = plainDot < 0 ? plain.length() : plainDot;
        StringBuilder sb = new StringBuilder();
        for (int i = plainIntWidth; i < intWidth; i++) {
            sb.append('0');
        }
        return sb.append(plain).toString();
    }

    private void showText(String text) {
        // The flag is raised only around this write and cleared in finally even if setText throws,
        // so the override lets these writes through.
        dancing = true;
        try {
            setText(text);
        } finally {
            dancing = false;
        }
    }

    private void stopDance() {
        if (animator != null) {
            ValueAnimator running = animator;
            // Clearing the field and removing listeners before cancel keeps cancel from firing
            // onAnimationEnd into this view.
            animator = null;
            running.removeAllUpdateListeners();
            running.removeAllListeners();
            running.cancel();
            if (finalText != null) {
                showText(finalText);
            }
        }
    }

    /**
     * Text set from outside stops a running animation, so the animation cannot overwrite it.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // An outside write drops the animator without restoring finalText, since the new text
        // replaces it.
        if (!dancing && animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.removeAllUpdateListeners();
            running.removeAllListeners();
            running.cancel();
        }
        super.setText(text, type);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels before detaching, so no frame updates a detached view and the full text stays
        // shown.
        stopDance();
        super.onDetachedFromWindow();
    }
}
