package com.zenletra.sdk.auth;

import android.content.Context;

import com.zenletra.sdk.adapter.FingerprintAuthenticatorAdapter;

public class AuthenticatorFactory {

	/**
	 * Only type 1 (fingerprint) exists. Null when the type is unknown or the device does not support it.
	 */
	public static IAuthenticator create(Context context, int authType) {
		if (authType == 1) {
			FingerprintAuthenticatorAdapter authenticator = new FingerprintAuthenticatorAdapter(context);
			if (authenticator.isSupported()) {
				return authenticator;
			}
		}
		return null;
	}
}
