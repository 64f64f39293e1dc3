/*
 * Carries one request. Type, version and the server's data are fixed at construction, while the
 * authenticator type is set afterwards and reads 0 until then.
 */
package com.zenletra.sdk.auth.message;

/**
 * One request to an authenticator: type 2 register, 3 authenticate, 4 deregister, with the server's data.
 */
public class AuthenticatorMessage {

	private final int type;
	private final int version;
	private final String data;
	private int authenticatorType;
	private String extraParams;

	public AuthenticatorMessage(int type, int version, String data) {
		this.type = type;
		this.version = version;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	public String getData() {
		return data;
	}

	public int getAuthenticatorType() {
		return authenticatorType;
	}

	public void setAuthenticatorType(int authenticatorType) {
		this.authenticatorType = authenticatorType;
	}

	public String getExtraParams() {
		return extraParams;
	}
}
