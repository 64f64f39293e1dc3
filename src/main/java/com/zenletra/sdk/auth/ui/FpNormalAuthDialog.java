/*
 * Builds and shows the prompt on the main thread and turns button, back and outside-touch events
 * into one action code for the IDialogActionListener. The AuthNotify callbacks may arrive on any
 * thread; each is moved to the main thread and changes the state line only while the dialog is
 * showing. mCompleted ties the two paths together. After an action or onCompleteAuth, later
 * actions are dropped and a show still waiting in the queue does nothing.
 */
package com.zenletra.sdk.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.zenletra.sdk.R;

/**
 * An alert with the fingerprint icon, the title, a state line, the cancel button (action 1) and the switch
 * button (action 3); back or a touch outside is action 2. onCompleteAuth dismisses it without an action.
 */
public class FpNormalAuthDialog implements IBiometricValidateDialog {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	protected Activity mActivity;
	protected Dialog mDialog;
	private IDialogActionListener mListener;
	/**
	 * Volatile because callback threads write it and the main thread reads it.
	 */
	private volatile boolean mCompleted;

	@Override
	public void showDialog(final Activity activity, int authType, final String title, final String cancelText,
			final String switchText, IDialogActionListener listener) {
		mActivity = activity;
		mListener = listener;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Skipping a finishing Activity avoids adding a window the Activity is about to
				// lose.
				if (mCompleted || activity.isFinishing()) {
					return;
				}
				mDialog = createDialog(activity, title, cancelText, switchText);
				// Fires for back and outside touch only; the dismiss in onCompleteAuth is not a
				// cancel and reports no action.
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						action(2);
					}
				});
				mDialog.show();
			}
		});
	}

	protected Dialog createDialog(Activity activity, String title, String cancelText, String switchText) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setIcon(R.drawable.fp_auth_icon)
				.setTitle(title)
				.setMessage(activity.getString(R.string.fp_auth_place_finger))
				.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog buttons dismiss rather than cancel, so a button reports only
						// its own code and never an extra 2.
						action(1);
					}
				})
				.setNeutralButton(switchText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						action(3);
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/** Shows the state line; called on the main thread with a dialog created by createDialog. */
	protected void showState(String state) {
		((AlertDialog) mDialog).setMessage(state);
	}

	/**
	 * The flag is set before the listener is called, so an action triggered from inside onAction
	 * is ignored.
	 */
	protected void action(int errCode) {
		if (mCompleted) {
			return;
		}
		mCompleted = true;
		mListener.onAction(errCode);
	}

	private void runOnMain(Runnable runnable) {
		// On the main thread the work runs at once, so a showDialog call from the main thread has
		// shown the dialog by the time it returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mMainHandler.post(runnable);
		}
	}

	private void state(final int resId) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// A state that arrives before the dialog shows or after it closes is dropped.
				if (mDialog != null && mDialog.isShowing()) {
					showState(mActivity.getString(resId));
				}
			}
		});
	}

	@Override
	public void onStartAuth(Context context) {
		state(R.string.fp_auth_place_finger);
	}

	@Override
	public void onProcessAuth(Context context) {
		state(R.string.fp_auth_verifying);
	}

	@Override
	public void onAuthDone(Context context) {
		state(R.string.fp_auth_success);
	}

	@Override
	public void onAuthSuccess(Context context) {
		state(R.string.fp_auth_success);
	}

	@Override
	public void onCompleteAuth(Context context) {
		// Set on the calling thread before the post, so a showDialog runnable still waiting in the
		// queue sees the flag and never shows.
		mCompleted = true;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing() && !mActivity.isDestroyed()) {
					mDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onAuthFail(Context context) {
		state(R.string.fp_auth_fail);
	}

	@Override
	public void onAuthNoMatch(Context context, boolean isPayment) {
		state(isPayment ? R.string.fp_auth_retry_pay : R.string.fp_auth_retry);
	}

	@Override
	public void onAuthNoMatchTooMuch(Context context) {
		state(R.string.fp_auth_locked);
	}

	@Override
	public void onAuthTimeout(Context context) {
		state(R.string.fp_auth_timeout);
	}
}
