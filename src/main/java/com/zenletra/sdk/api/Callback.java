package com.zenletra.sdk.api;

import com.zenletra.sdk.auth.message.AuthenticatorResponse;

/**
 * Final result of a request to AuthenticatorManager. It may be called on any thread.
 */
public interface Callback {
	void onResult(AuthenticatorResponse response);
}
