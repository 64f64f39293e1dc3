/*
 * Takes the code length from the LengthFilter the layout set up, then keeps that filter as the
 * only one, so the text can never hold more characters than there are boxes. The native cursor,
 * background and text are not drawn. onDraw paints one underline per position in the text or hint
 * colour, with the typed characters above the lines. A TextWatcher forwards every raw change to
 * the listener, and its afterTextChanged drives the completed latch that limits onInputCompleted
 * to one call per fill.
 */
package com.zenletra.authclient.widget.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * An EditText for a fixed-length code (the layout's maxLength, 6 when none), drawn as one box per
 * character. onInputCompleted fires once when the code reaches full length; it fires again only
 * after the text got shorter (e.g. setText("")).
 */
public class VerificationCodeEditText extends EditText implements VerificationAction {
    private static final int DEFAULT_LENGTH = 6;

    /**
     * Replaced in the constructor by the layout's maxLength; onDraw divides the width by it.
     */
    private int codeLength = DEFAULT_LENGTH;
    /**
     * True while the text is at full length and onInputCompleted has already been sent for it.
     */
    private boolean completed;
    private OnVerificationCodeChangedListener listener;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerificationCodeEditText(Context context) {
        this(context, null);
    }

    public VerificationCodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public VerificationCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // If several LengthFilters are present the last one wins; android:maxLength="4" gives a
        // LengthFilter of 4 and so four boxes.
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                codeLength = ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        // A maximum of 0 or less would leave no box to draw, so the default of 6 is used.
        if (codeLength <= 0) {
            codeLength = DEFAULT_LENGTH;
        }
        // Replaces the whole filter array, so any other InputFilter set before this point is
        // dropped.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
        setCursorVisible(false);
        setLongClickable(false);
        setBackground(null);
        // Underline thickness of 2dp; onDraw also lifts the line by this amount so it stays inside
        // the view.
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onVerCodeChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example with 6 boxes: the sixth character fires onInputCompleted once, deleting
                // one resets the latch, and typing it again fires a second time.
                if (s.length() < codeLength) {
                    completed = false;
                } else if (!completed) {
                    completed = true;
                    if (listener != null) {
                        listener.onInputCompleted(s.toString());
                    }
                }
            }
        });
    }

    @Override
    public void setOnVerificationCodeChangedListener(OnVerificationCodeChangedListener listener) {
        this.listener = listener;
    }

    public void showKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Draws one underlined box per character with the typed character centred in it; the plain
     * EditText text is not drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: 600 px of content width and 6 boxes give box 100 and gap 15, so box 0 is
        // underlined from padding+7.5 to padding+92.5.
        float box = width / (float) codeLength;
        float gap = box * 0.15f;
        float bottom = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth();
        CharSequence text = getText();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative and descent positive, so this centres the glyphs on the view's
        // middle; ascent -40 and descent 10 put the baseline 15 px below the middle.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < codeLength; i++) {
            float left = getPaddingLeft() + box * i + gap / 2;
            float right = left + box - gap;
            // Filled positions use the text colour and empty ones the hint colour.
            linePaint.setColor(i < text.length() ? getCurrentTextColor() : getCurrentHintTextColor());
            canvas.drawLine(left, bottom, right, bottom, linePaint);
            if (i < text.length()) {
                canvas.drawText(String.valueOf(text.charAt(i)), (left + right) / 2f, baseline, textPaint);
            }
        }
    }
}
