package com.zenletra.sdk.auth;

import com.zenletra.sdk.auth.message.AuthenticatorResponse;

/**
 * Progress (1 start, 2 processing, 100 matched, 103 one mismatch) and the final result of one request.
 */
public interface AuthenticatorCallback {
	void onStatus(int status);

	void onResult(AuthenticatorResponse response);
}
