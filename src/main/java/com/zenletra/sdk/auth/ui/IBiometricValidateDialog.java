package com.zenletra.sdk.auth.ui;

import android.app.Activity;

import com.zenletra.sdk.api.AuthenticatorManager;

/**
 * The dialog shown while a finger is asked for. It follows the request through the AuthNotify callbacks,
 * which may arrive on any thread.
 */
public interface IBiometricValidateDialog extends AuthenticatorManager.AuthNotify {

	void showDialog(Activity activity, int authType, String title, String cancelText, String switchText,
			IDialogActionListener listener);

	interface IDialogActionListener {
		/** 1 user cancel, 2 system cancel (back key, touch outside), 3 switch to the fallback. */
		void onAction(int errCode);
	}
}
