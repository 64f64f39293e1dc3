package com.zenletra.sdk.auth;

/**
 * What an authenticator is: its type, vendor, protocol and the phone and sensor models.
 */
public class AuthInfo {

	private final int authType;
	private final int vendor;
	private final int protocolType;
	private final int protocolVersion;
	private final String phoneModel;
	private final String deviceModel;

	public AuthInfo(int authType, int vendor, int protocolType, int protocolVersion, String phoneModel, String deviceModel) {
		this.authType = authType;
		this.vendor = vendor;
		this.protocolType = protocolType;
		this.protocolVersion = protocolVersion;
		this.phoneModel = phoneModel;
		this.deviceModel = deviceModel;
	}
}
