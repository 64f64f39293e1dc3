/*
 * Contract for one biometric authenticator: support and enrollment checks, request processing with
 * progress through AuthenticatorCallback, cancellation, release, and identity data such as the
 * device id and AuthInfo.
 */
package com.zenletra.sdk.auth;

import android.content.Context;

import com.zenletra.sdk.auth.message.AuthenticatorMessage;

public interface IAuthenticator {

	boolean isSupported();

	void process(AuthenticatorMessage request, AuthenticatorCallback authenticatorCallback);

	String getDeviceId();

	void prepareKeyPair();

	void cancel();

	void cancel(Context context);

	void release();

	AuthInfo getAuthInfo();

	int checkUserStatus(String userid);

	boolean hasEnrolled();

	boolean startSystemEnrollManager();
}
