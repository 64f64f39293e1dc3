/*
 * Writes SDK diagnostics to logcat at info level under one fixed tag.
 */
package com.zenletra.sdk.auth;

import android.util.Log;

public class AuthenticatorLOG {

	private static final String TAG = "AuthenticatorLOG";

	public static void fpInfo(String msg) {
		Log.i(TAG, msg);
	}
}
