/*
 * Keeps the show, cancel and state flow of FpNormalAuthDialog but builds its own view tree in code
 * in createDialog and writes state into its own line in showState. The constructor parses the
 * sensor rectangle once, and SensorView reads it on every draw and shifts it from screen to view
 * coordinates. Each button dismisses the dialog and hands its action code to the base class, which
 * reports only the first action of a request.
 */
package com.zenletra.sdk.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletra.sdk.R;

import org.json.JSONObject;

/**
 * For phones with an in-display sensor: a full-screen translucent dialog that draws a target over the sensor.
 * The sensor location is the IFAA extension text, read as JSON {"startX","startY","width","height"} in screen
 * pixels; when it cannot be read the target is drawn in the middle of the screen.
 */
public class FpFullViewDialog extends FpNormalAuthDialog {

	/**
	 * Stays empty when the location could not be read, which selects the default target.
	 */
	private final RectF mSensor = new RectF();
	/**
	 * Set in createDialog; the base class calls showState only while the dialog is showing, so the
	 * view exists by then.
	 */
	private TextView mStateView;

	public FpFullViewDialog(String fingerprintExtInfo) {
		// A null or malformed string or a missing key ends up in the catch.
		try {
			JSONObject location = new JSONObject(fingerprintExtInfo);
			float x = (float) location.getDouble("startX");
			float y = (float) location.getDouble("startY");
			// Example: startX 400, startY 1800, width 200 and height 200 give the rectangle
			// 400,1800 to 600,2000, centred at 500,1900.
			mSensor.set(x, y, x + (float) location.getDouble("width"), y + (float) location.getDouble("height"));
		} catch (Exception e) {
			mSensor.setEmpty();
		}
	}

	@Override
	protected Dialog createDialog(Activity activity, String title, String cancelText, String switchText) {
		// A full-screen translucent window, so the scrim covers the whole screen.
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		float density = activity.getResources().getDisplayMetrics().density;
		int padding = (int) (16 * density);

		FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(0x99000000);
		// Added first, so the ring is drawn beneath the title and buttons.
		root.addView(new SensorView(activity, density), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);
		panel.setPadding(padding, padding * 3, padding, padding);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(18);
		panel.addView(titleView);
		mStateView = new TextView(activity);
		mStateView.setText(R.string.fp_auth_place_finger);
		mStateView.setTextColor(Color.WHITE);
		mStateView.setPadding(0, padding, 0, padding);
		panel.addView(mStateView);
		LinearLayout buttons = new LinearLayout(activity);
		buttons.addView(button(activity, switchText, 3));
		buttons.addView(button(activity, cancelText, 1));
		panel.addView(buttons);
		root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		dialog.setContentView(root);
		// An outside touch does nothing here, but the back key still cancels and reaches the base
		// class's cancel listener as action 2.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private Button button(Context context, String text, final int action) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the cancel listener, so only this button's action code is
				// reported.
				mDialog.dismiss();
				action(action);
			}
		});
		return button;
	}

	@Override
	protected void showState(String state) {
		mStateView.setText(state);
	}

	/** Rings the sensor, given in screen pixels, at its place in this view. */
	private class SensorView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float mDefaultRadius;

		SensorView(Context context, float density) {
			super(context);
			mDefaultRadius = 36 * density;
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3 * density);
			mPaint.setColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int[] onScreen = new int[2];
			getLocationOnScreen(onScreen);
			// RectF.isEmpty is also true for a zero or negative width or height from the JSON.
			if (mSensor.isEmpty()) {
				// Default target: horizontal centre, three quarters of the way down the view.
				canvas.drawCircle(getWidth() / 2f, getHeight() * 0.75f, mDefaultRadius, mPaint);
			} else {
				// The radius is half the longer side; the example rectangle gives a ring of radius
				// 100 around 500,1900 minus the view's screen offset.
				canvas.drawCircle(mSensor.centerX() - onScreen[0], mSensor.centerY() - onScreen[1],
						Math.max(mSensor.width(), mSensor.height()) / 2f, mPaint);
			}
		}
	}
}
