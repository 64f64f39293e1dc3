/*
 * Adapts a fingerprint manager singleton to the AbstractAuthenticator contract. Support,
 * enrollment, device ID and user-status queries are answered synchronously by the manager adapter.
 * process instead packs the request into a Bundle and hands it to FingerprintTaskManager, whose
 * result arrives later through the supplied callback. The device ID is cached after its first
 * non-blank lookup, and both cancel overloads forward to the manager and ignore any exception. The
 * register, authenticate, deregister, key-pair and release hooks have empty bodies.
 */
package com.zenletra.sdk.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.zenletra.sdk.auth.AbstractAuthenticator;
import com.zenletra.sdk.auth.AuthInfo;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.authenticatorservice.fingerprint.manager.IFAAFingerprintManagerAdapter;
import com.zenletra.sdk.authenticatorservice.fingerprint.task.FingerprintTaskManager;
import com.zenletra.sdk.util.CommonUtils;

public class FingerprintAuthenticatorAdapter extends AbstractAuthenticator{


	private IFAAFingerprintManagerAdapter mFingerprintManagerAdapter;
	private String mCachedDeviceId="";
	
	public FingerprintAuthenticatorAdapter(Context context) {
		AuthenticatorLOG.fpInfo("IFAAManager FingerprintAuthenticatorAdapter launching");
		mFingerprintManagerAdapter = IFAAFingerprintManagerAdapter.getInstance(context);
		// Keeps the application context in the inherited field rather than the passed one; process
		// later hands this context to the task manager.
		this.context=context.getApplicationContext();
	}

	@Override
	public boolean isSupported() {
		super.isSupported();
		// 100 means supported and 111 means not: a null adapter, no detected hardware or an
		// exception while checking all turn the result false.
		int errCode = 100;
		try {
			if ( mFingerprintManagerAdapter==null || !mFingerprintManagerAdapter.isHardwareDetected() ) {
				errCode = 111;
			}
		}catch(Exception e) {
			// 检测指纹硬件异常时视为不支持
			errCode = 111;
		}
		return errCode == 100;
	}


	@Override
	public synchronized void process(final AuthenticatorMessage request, final AuthenticatorCallback authenticatorCallback){
		// Copies the message fields under fixed keys; the task runs asynchronously, so this
		// returns before any result and the lock only covers the hand-off.
		Bundle messages = new Bundle();
		messages.putInt("KEY_OPERATIONT_TYPE", request.getType());
		messages.putString("KEY_MESSAGE", request.getData());
		messages.putInt("KEY_AUTHENTICATOR_TYPE", request.getAuthenticatorType());
		messages.putString("KEY_EXTRA_PARAMS", request.getExtraParams());
		messages.putInt("KEY_VERSION", request.getVersion());
		FingerprintTaskManager.getInstance().runAsyncMessage(context,messages,authenticatorCallback);
	}

	@Override
	public synchronized String getDeviceId() {
		// A blank cache triggers a fresh lookup, so a null or empty ID from the manager is asked
		// for again on every call instead of being stored.
		if ( CommonUtils.isBlank(mCachedDeviceId)) {
			mCachedDeviceId = getDeviceIdInternal();
		}
		return mCachedDeviceId;
	}

	private String getDeviceIdInternal() {
		return (mFingerprintManagerAdapter!=null) ? mFingerprintManagerAdapter.getDeviceID() : null;
	}


	@Override
	public void prepareKeyPair() {


	}

	@Override
	public void cancel() {

		if (mFingerprintManagerAdapter != null) {
			try{
				mFingerprintManagerAdapter.cancel();
			}catch(Exception e){
			}
		}
	}

	@Override
	public void cancel(Context context) {
		// The context argument is not used; this behaves the same as cancel().
		if (mFingerprintManagerAdapter != null) {
			try{
				mFingerprintManagerAdapter.cancel();
			}catch(Exception e){
			}
		}
	}

	@Override
	public void release() {

	}

	
	@Override
	public AuthInfo getAuthInfo() {
		return new AuthInfo(
				1, 
				100, 
				2,
				20, 
				Build.MODEL, 
				(mFingerprintManagerAdapter!=null) ? mFingerprintManagerAdapter.getDeviceModel() : ""
				);
	}

	@Override
	public synchronized int checkUserStatus(String userid) {
		// Logs entry, exit and elapsed milliseconds around the lookup, with the user ID written as
		// given.
		AuthenticatorLOG.fpInfo("ifaa checkUserStatus enter [userid:" + userid + "]");
		long startTime = System.currentTimeMillis();
		int status = checkUserStatusInternal(userid);
		long tmCost = System.currentTimeMillis()-startTime;
		AuthenticatorLOG.fpInfo("ifaa checkUserStatus exit [status:" + status + "] [timecost:" + tmCost + "]");
		return status;
	}

	private int checkUserStatusInternal(String userid) {
		int status;
		// A blank user ID or missing adapter yields status 2 without asking the manager.
		if( CommonUtils.isBlank(userid) || mFingerprintManagerAdapter==null){
			AuthenticatorLOG.fpInfo("ifaa checkUserStatus token null");
			status = 2;
		} else {
			status = mFingerprintManagerAdapter.getUserStatus(userid);
		}
		return status;
	}

	@Override
	public boolean hasEnrolled() {
		return mFingerprintManagerAdapter!=null ? mFingerprintManagerAdapter.hasEnrolledFingerprints() : false;
	}

	@Deprecated
	@Override
	protected void doRegister(AuthenticatorMessage registerRequest,
			AuthenticatorCallback authenticatorCallback) {
	}

	@Deprecated
	@Override
	protected void doAuthenticate(AuthenticatorMessage authenticateRequest,
			AuthenticatorCallback authenticatorCallback) {
	}

	@Override
	public boolean startSystemEnrollManager(){
		return mFingerprintManagerAdapter.startFingerprintManager();
	}

	@Deprecated
	@Override
	protected void doDeregister(AuthenticatorMessage deRegisterRequest, AuthenticatorCallback authenticatorCallback) {
	}
}
