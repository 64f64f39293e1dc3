package com.zenletra.sdk.auth.message;

/**
 * Result of a request. 100 success (data holds the authenticator's output for the server), 101 fail,
 * 102 cancelled, 103 no match, 111 not supported, 113 timeout, 115 user not registered, 121 fallback,
 * 129 locked out. A response starts as 101, so an unset result never reads as success.
 */
public class AuthenticatorResponse {

	private final int authenticatorType;
	private final int version;
	private int result = 101;
	private String data;

	public AuthenticatorResponse(int authenticatorType, int version) {
		this.authenticatorType = authenticatorType;
		this.version = version;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
