/*
 * App-facing operations for biometric registration, authentication and deregistration, chosen by
 * authType. startReg, startAuth and startDeReg report their final AuthenticatorResponse through
 * the Callback, and some overloads also take a map of strings.
 */
package com.zenletra.sdk.api;

import android.app.Activity;

import java.util.Map;

public interface IAuthenticatorManager {

	boolean startBIOManager(int authType);

	String getRegData(String userId);

	int startReg(Activity activity, String signData, int authType, Callback callback);

	int startReg(Activity activity, String signData, int authType, Map<String,String> textMap, Callback callback);

	void startDeReg(String signData, int authType, Callback callback);

	int startAuth(Activity activity, String userId, String signData, int authType, Callback callback);

	int startAuth(Activity activity, String userId, String signData, int authType, Map<String,String> textMap, Callback callback);

	String getPayData();

	void stopAuth(int authType);
}
