/*
 * Base class for authenticators. It holds a Context for subclasses and supplies an API-level
 * support check. Each subclass implements one hook per request kind (register, authenticate and
 * deregister), and each hook answers through an AuthenticatorCallback.
 */
package com.zenletra.sdk.auth;

import android.content.Context;
import android.os.Build;

import com.zenletra.sdk.auth.message.AuthenticatorMessage;

public abstract class AbstractAuthenticator implements IAuthenticator {

	protected Context context;

	/**
	 * The platform fingerprint API exists from Android 6.0 (API 23).
	 */
	@Override
	public boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	protected abstract void doRegister(AuthenticatorMessage registerRequest, AuthenticatorCallback authenticatorCallback);

	protected abstract void doAuthenticate(AuthenticatorMessage authenticateRequest, AuthenticatorCallback authenticatorCallback);

	protected abstract void doDeregister(AuthenticatorMessage deRegisterRequest, AuthenticatorCallback authenticatorCallback);
}
