package com.zenletra.sdk.authenticatorservice.fingerprint.manager;

import android.content.Context;

import com.zenletra.sdk.auth.AuthenticatorLOG;

import org.ifaa.android.manager.IFAAManager;
import org.ifaa.android.manager.IFAAManagerFactory;

public class IFAAFingerprintManagerFactory {

	/**
	 * The phone's IFAA manager for fingerprint, or null when the phone has none (the framework classes
	 * are missing or refuse) or it does not report fingerprint support.
	 */
	public static IFAAManager getIFAAManager(Context context) {
		try {
			IFAAManager ifaaManager = IFAAManagerFactory.getIFAAManager(context, 1);
			if (ifaaManager != null && (ifaaManager.getSupportBIOTypes(context) & 1) != 0) {
				return ifaaManager;
			}
		} catch (Throwable throwable) {
			AuthenticatorLOG.fpInfo("no ifaa manager: " + throwable);
		}
		return null;
	}
}
