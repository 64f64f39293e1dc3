/*
 * onSizeChanged lays the nine points out in a centred square. Touch events go through track and
 * hit, which append newly reached indices to selected. finishGesture turns that list into a digit
 * string, compares it with key and reports the result. onDraw paints from the shared fields
 * selected, fingerX/fingerY, drawing and state. After a finished gesture, clearRunnable resets the
 * view unless a new touch or detaching removes it first.
 */
package com.zenletra.authclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock. Points are numbered 0-8 row by row; a finished gesture is reported as the
 * indices it touched, in order, e.g. "0125". A point counts once and only when the finger comes
 * within its touch radius. With a key set, success means the gesture equals the key.
 */
public class GestureLockView extends View {
    /**
     * Milliseconds a finished gesture stays on screen before clearRunnable resets it.
     */
    private static final long CLEAR_DELAY = 600;
    private static final int STATE_NORMAL = 0;
    private static final int STATE_RIGHT = 1;
    private static final int STATE_WRONG = 2;

    private static final int COLOR_IDLE = Color.parseColor("#CCCCCC");
    private static final int COLOR_NORMAL = Color.parseColor("#108EE9");
    private static final int COLOR_RIGHT = Color.parseColor("#1AAD19");
    private static final int COLOR_WRONG = Color.parseColor("#F04134");

    private final float[] centerX = new float[9];
    private final float[] centerY = new float[9];
    private float radius;
    private float touchRadius;

    /**
     * Indices in touch order without duplicates; hit checks contains before adding.
     */
    private final List<Integer> selected = new ArrayList<>();
    private float fingerX;
    private float fingerY;
    private boolean drawing;
    /**
     * Only picks colours; finishGesture and setUpDiyColor change it, and reset returns it to
     * STATE_NORMAL.
     */
    private int state = STATE_NORMAL;

    /**
     * null means no check: finishGesture then reports failure but keeps normal colours.
     */
    private String key;
    private OnGestureFinishListener onGestureFinishListener;

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public interface OnGestureFinishListener {
        /**
         * key is the drawn pattern here, not the one passed to setKey.
         */
        void OnGestureFinish(boolean success, String key);
    }

    public void setOnGestureFinishListener(OnGestureFinishListener listener) {
        this.onGestureFinishListener = listener;
    }

    /**
     * The pattern a gesture is checked against.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Shows the gesture just drawn as right (true) or wrong (false).
     */
    public void setUpDiyColor(boolean right) {
        // Replaces the colours finishGesture chose until the next reset, by touch down or
        // clearRunnable.
        state = right ? STATE_RIGHT : STATE_WRONG;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentW = w - getPaddingLeft() - getPaddingRight();
        int contentH = h - getPaddingTop() - getPaddingBottom();
        // Example: 600x900 with no padding gives side 600, cell 200 and top 150; point 4 sits at
        // (300, 450) with radius 30, touch radius 70 and stroke 8.
        float side = Math.min(contentW, contentH);
        float cell = side / 3f;
        float left = getPaddingLeft() + (contentW - side) / 2f;
        float top = getPaddingTop() + (contentH - side) / 2f;
        for (int i = 0; i < 9; i++) {
            centerX[i] = left + cell * (i % 3 + 0.5f);
            centerY[i] = top + cell * (i / 3 + 0.5f);
        }
        radius = cell * 0.15f;
        // Neighbours are one cell apart and 2 x 0.35 cell is less than a cell, so touch areas
        // never overlap.
        touchRadius = cell * 0.35f;
        linePaint.setStrokeWidth(Math.max(2f, cell * 0.04f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels a pending clear and starts from an empty pattern, even while
                // the last result is still shown.
                removeCallbacks(clearRunnable);
                reset();
                drawing = true;
                track(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    track(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    // The up event's own position can still reach a point before the gesture ends.
                    track(event);
                    finishGesture();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel discards the gesture without calling the listener.
                reset();
                break;
            default:
                break;
        }
        invalidate();
        // Consumes every event while enabled, so MOVE and UP keep arriving.
        return true;
    }

    private void track(MotionEvent event) {
        // Checks the batched samples between events, so a fast swipe does not skip points it
        // passed over.
        for (int h = 0; h < event.getHistorySize(); h++) {
            hit(event.getHistoricalX(h), event.getHistoricalY(h));
        }
        hit(event.getX(), event.getY());
        fingerX = event.getX();
        fingerY = event.getY();
    }

    /**
     * Gaps are not filled: going from 0 to 2 selects 1 only if some sample lands inside 1's touch
     * radius.
     */
    private void hit(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX[i];
            float dy = y - centerY[i];
            if (dx * dx + dy * dy <= touchRadius * touchRadius && !selected.contains(i)) {
                selected.add(i);
                return;
            }
        }
    }

    private void finishGesture() {
        drawing = false;
        // A touch that reached no point is cleared at once, with no listener call and no timer.
        if (selected.isEmpty()) {
            reset();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int index : selected) {
            sb.append(index);
        }
        String drawn = sb.toString();
        // Example: key "0125" with points 0,1,2,5 gives "0125" and success; stopping after 0,1,2
        // gives "012" and failure.
        boolean success = key != null && key.equals(drawn);
        state = key == null ? STATE_NORMAL : (success ? STATE_RIGHT : STATE_WRONG);
        if (onGestureFinishListener != null) {
            onGestureFinishListener.OnGestureFinish(success, drawn);
        }
        invalidate();
        // The listener has already run, so colours it sets through setUpDiyColor stay visible
        // until this delayed reset.
        postDelayed(clearRunnable, CLEAR_DELAY);
    }

    private void reset() {
        selected.clear();
        drawing = false;
        state = STATE_NORMAL;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines and selected points share one colour taken from state.
        int color = state == STATE_WRONG ? COLOR_WRONG : (state == STATE_RIGHT ? COLOR_RIGHT : COLOR_NORMAL);
        linePaint.setColor(color);
        for (int n = 1; n < selected.size(); n++) {
            int a = selected.get(n - 1);
            int b = selected.get(n);
            canvas.drawLine(centerX[a], centerY[a], centerX[b], centerY[b], linePaint);
        }
        // The line to the finger is drawn only while the finger is down.
        if (drawing && !selected.isEmpty()) {
            int lastIndex = selected.get(selected.size() - 1);
            canvas.drawLine(centerX[lastIndex], centerY[lastIndex], fingerX, fingerY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            pointPaint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            // Unselected points are outlined with the line's stroke width; selected ones are
            // filled.
            pointPaint.setStrokeWidth(linePaint.getStrokeWidth());
            pointPaint.setColor(on ? color : COLOR_IDLE);
            canvas.drawCircle(centerX[i], centerY[i], radius, pointPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending reset so nothing runs on the view after it has left the window.
        removeCallbacks(clearRunnable);
        super.onDetachedFromWindow();
    }
}
