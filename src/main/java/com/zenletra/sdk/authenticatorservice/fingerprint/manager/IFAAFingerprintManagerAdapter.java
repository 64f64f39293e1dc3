package com.zenletra.sdk.authenticatorservice.fingerprint.manager;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.fingerprint.task.FingerprintTaskManager;

import org.ifaa.android.manager.IFAAManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The fingerprint device as the SDK sees it: Android's FingerprintManager for the finger touch and the IFAA
 * manager's command channel for the trusted app. Commands are UTF-8 JSON {"cmd": ..., ...}; an answer counts
 * when its "result" is 0.
 */
public class IFAAFingerprintManagerAdapter {

	private static IFAAFingerprintManagerAdapter sInstance;

	private final Context mContext;

	private IFAAFingerprintManagerAdapter(Context context) {
		mContext = context;
	}

	public static synchronized IFAAFingerprintManagerAdapter getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new IFAAFingerprintManagerAdapter(appContext);
		}
		return sInstance;
	}

	private FingerprintManager getFingerprintManager() {
		return (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
	}

	public boolean isHardwareDetected() {
		FingerprintManager fingerprintManager = getFingerprintManager();
		return fingerprintManager != null && fingerprintManager.isHardwareDetected()
				&& IFAAFingerprintManagerFactory.getIFAAManager(mContext) != null;
	}

	public boolean hasEnrolledFingerprints() {
		FingerprintManager fingerprintManager = getFingerprintManager();
		return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
	}

	public String getDeviceModel() {
		IFAAManager ifaaManager = IFAAFingerprintManagerFactory.getIFAAManager(mContext);
		return ifaaManager != null ? ifaaManager.getDeviceModel() : Build.MODEL;
	}

	public String getDeviceID() {
		JSONObject answer = processCmd("getDeviceId", null, null);
		return answer != null ? answer.optString("deviceId", null) : null;
	}

	/**
	 * 2 when userKey is registered on this device, 1 when not, -1 when the device does not answer.
	 */
	public int getUserStatus(String userKey) {
		JSONObject answer = processCmd("getUserStatus", "userKey", userKey);
		return answer != null ? answer.optInt("status", -1) : -1;
	}

	/** Ends the scan or command in flight; its request reports 102. */
	public void cancel() {
		FingerprintTaskManager.getInstance().cancel();
	}

	public boolean startFingerprintManager() {
		IFAAManager ifaaManager = IFAAFingerprintManagerFactory.getIFAAManager(mContext);
		return ifaaManager != null && ifaaManager.startBIOManager(mContext, 1) == 0;
	}

	/** Starts a finger scan; the callback runs on the main thread. */
	public void startListening(CancellationSignal cancellationSignal, FingerprintManager.AuthenticationCallback callback) {
		getFingerprintManager().authenticate(null, cancellationSignal, 0, callback, new Handler(Looper.getMainLooper()));
	}

	/** The trusted app's answer to the server's registerCommand, or null when it refuses. */
	public byte[] register(String registerCommand) {
		return answerBytes(processCmd("register", "data", registerCommand));
	}

	/** The trusted app's answer to the server's renderData, or null when it refuses. */
	public byte[] authenticate(String renderData) {
		return answerBytes(processCmd("authenticate", "data", renderData));
	}

	/** The trusted app's answer to a deregistration with the BIC data, or null when it refuses. */
	public byte[] deregister(String data) {
		return answerBytes(processCmd("deregister", "data", data));
	}

	private static byte[] answerBytes(JSONObject answer) {
		return answer != null ? answer.toString().getBytes(StandardCharsets.UTF_8) : null;
	}

	private JSONObject processCmd(String cmd, String key, String value) {
		try {
			IFAAManager ifaaManager = IFAAFingerprintManagerFactory.getIFAAManager(mContext);
			if (ifaaManager == null) {
				return null;
			}
			JSONObject command = new JSONObject();
			command.put("cmd", cmd);
			if (key != null) {
				command.put(key, value);
			}
			byte[] out = ifaaManager.processCmd(mContext, command.toString().getBytes(StandardCharsets.UTF_8));
			if (out == null) {
				return null;
			}
			JSONObject answer = new JSONObject(new String(out, StandardCharsets.UTF_8));
			if (answer.optInt("result", -1) != 0) {
				AuthenticatorLOG.fpInfo("ifaa " + cmd + " result " + answer.optInt("result", -1));
				return null;
			}
			return answer;
		} catch (JSONException e) {
			AuthenticatorLOG.fpInfo("ifaa " + cmd + " " + e);
			return null;
		}
	}
}
