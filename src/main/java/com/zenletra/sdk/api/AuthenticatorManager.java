/*
 * Exposes a process-wide singleton that drives fingerprint operations and reports outcomes through
 * the caller's Callback. It builds an AuthenticatorMessage per request, with type 2 from startReg,
 * 3 from startAuth and 4 from startDeReg, and obtains an authenticator from AuthenticatorFactory
 * on each call. Registration and authentication go through startVerify, which shows a validation
 * dialog whose AuthNotify methods follow the authenticator's status and result codes, while the
 * dialog's own buttons report cancel or fallback directly. getRegData and getPayData build a
 * BICDataModel and serialize it with BICDataUtil. stopAuth cancels and then clears the singleton.
 */
package com.zenletra.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenletra.sdk.R;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.AuthenticatorFactory;
import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.auth.IAuthenticator;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.auth.ui.FpFullViewDialog;
import com.zenletra.sdk.auth.ui.FpNormalAuthDialog;
import com.zenletra.sdk.auth.ui.IBiometricValidateDialog;
import com.zenletra.sdk.authenticatorservice.fingerprint.manager.IFAAFingerprintManagerAdapter;
import com.zenletra.sdk.authenticatorservice.fingerprint.manager.IFAAFingerprintManagerFactory;
import com.zenletra.sdk.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ifaa.android.manager.IFAAManager;
import org.ifaa.android.manager.IFAAManagerV3;

public class AuthenticatorManager implements IAuthenticatorManager {
    
  	private Context context;
  	private static AuthenticatorManager authenticatorManager = null;
  	
	/**
	 * Returns null while no instance exists and the context is null; the first non-null context
	 * creates the instance and later contexts are ignored.
	 */
	public static synchronized AuthenticatorManager getInstance(Context context) {
		if (authenticatorManager == null && context != null) {
			authenticatorManager = new AuthenticatorManager(context);
		}
		return authenticatorManager;
	}

	private AuthenticatorManager(Context context) {
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Notifications for the validation dialog; startVerify stores the shown dialog as the current
	 * AuthNotify and calls these from the authenticator's status and result codes.
	 */
	public interface AuthNotify {
		void onStartAuth(Context context);
		void onProcessAuth(Context context);
		void onAuthDone(Context context);
		void onAuthSuccess(Context context);
		void onCompleteAuth(Context context);
		void onAuthFail(Context context);
		void onAuthNoMatch(Context context, boolean isPayment);
		void onAuthNoMatchTooMuch(Context context);
		void onAuthTimeout(Context context);
	}

	// 当前验证框的状态通知
	private AuthNotify authNotify;
	
    /**
     * 启动系统录入管理界面
     * @param authType  认证类型，1为指纹
     * @return true启动BIO录入界面成功。false启动BIO录入界面失败
     */
	@Override
	public boolean startBIOManager(int authType) {
		// Only type 1 is handled; any other type, or a failed factory call, returns false.
		if (authType == 1){
			IAuthenticator authenticator=createAuthenticator(authType);
			if (authenticator != null) {
				return authenticator.startSystemEnrollManager();
			}
		}
		return false;
	}

	
	/**
	 * 获取BI数据
	 * @param userId 用户Id
	 * @return  返回BI数据
	 */
	@Override
	public String getRegData(String userId) {
		// When the model lookup throws, getAuthModelByAuthType returns null and an empty list is
		// serialized.
		List<BICDataModel> models=new ArrayList<BICDataModel>();
		BICDataModel fpModel = getAuthModelByAuthType(1, userId);
		if(fpModel!=null) {
			models.add(fpModel);
		}
		// 返回组装后数据
		return BICDataUtil.toDataJson(models, context);
	}

	/**
	 * 
	 * 发起注册
	 * @param   activity activity开启界面
	 * @param   authType 认证类型，1为指纹
	 * @param   callback 认证回调数据
	 * @return  返回 0实始成功返回非0实始失败 
	 */
	@Override
	public int startReg(Activity activity, String signData, int authType, Callback callback) {
		return startReg(activity, signData, authType, null, callback);
	}

	@Override
	public int startReg(Activity activity, String signData, int authType, Map<String,String> textMap,Callback callback) {
		// startVerify returns 0 once the dialog is shown and processing has started, otherwise
		// 111.
		AuthenticatorMessage authMsg = new AuthenticatorMessage(2, 1, signData);
		authMsg.setAuthenticatorType(authType);
		return startVerify(activity, authMsg,textMap ,callback);
		
	}

	/**
	 * 
	 * 发起解绑
	 * @param   signData 签名数据
	 * @param   authType 如FINGERPRINT指纹
	 * @param   callback 回调
	 */
	@Override
	public void startDeReg(String signData, int authType, Callback callback) {
		AuthenticatorMessage authMsg = new AuthenticatorMessage(4, 1, signData);
		authMsg.setAuthenticatorType(authType);
		final IAuthenticator authenticator = createAuthenticator(authType);
		AuthenticatorCallback authenticatorCallback = new AuthenticatorCallback() {
			@Override
			public void onStatus(int status) {
				//不需要使用，
			}
			@Override
			public void onResult(AuthenticatorResponse response) {
				// Result 102 is not forwarded; every other result cancels the authenticator first
				// and is then delivered to the caller.
				if (response.getResult() != 102) {
					authenticator.cancel();
					callback.onResult(response);
				}
			}
		};
		// Without an authenticator the caller gets 111 at once.
		if (authenticator != null) {
			authenticator.process(authMsg, authenticatorCallback);
		} else {
			AuthenticatorResponse response = new AuthenticatorResponse(authType, 1);
			response.setResult(111);
			callback.onResult(response);
		}
	}


	/**
	 * 执行验证。
	 * @param activity activity界面
	 * @param userId 具体用户的userId
	 * @param signData 签名字段
	 * @param authType 如FINGERPRINT指纹
	 * @param callback 结果回调
	 * @return 0
	 */
	@Override
	public int startAuth(final Activity activity, String userId, String signData, int authType, final Callback callback) {
		return startAuth(activity, userId, signData, authType, null, callback);	
	}
	
	@Override
	public int startAuth(Activity activity, String userId, String signData, int authType, Map<String,String> textMap,Callback callback) {
		// With a blank user ID no callback is invoked, yet 0 is still returned.
		if( !CommonUtils.isBlank(userId)) {
			final IAuthenticator authenticator = createAuthenticator(authType);
			int userStatus = authenticator == null ? 0 : authenticator.checkUserStatus(userId);
			// Only status 2 proceeds to verification. Any other status is reported at once as
			// result 115, or 111 when no authenticator could be created, without showing a dialog.
			if(userStatus==2){
				AuthenticatorMessage authMsg = new AuthenticatorMessage(3, 1, signData);
				authMsg.setAuthenticatorType(authType);
				startVerify(activity, authMsg,textMap,callback);
			}else{
				AuthenticatorResponse response=new AuthenticatorResponse(authType, 1);
				response.setResult(authenticator == null ? 111 : 115);
				callback.onResult(response);
			}
		}
		return 0;
		
	}


    /**
     * @return  返回 支付所需数据
     */
	@Override
	public String getPayData() {
		long enterTime = System.currentTimeMillis();	
		List<BICDataModel> models=new ArrayList<BICDataModel>();
		// A null user ID skips checkUserStatus, so the model keeps the default user status of 2.
		BICDataModel fpmodel = getAuthModelByAuthType(1, null);
		if(fpmodel!=null) {
			models.add(fpmodel);
		}
		// 返回组装后数据
		String result = BICDataUtil.toDataJson(models, context);
		AuthenticatorLOG.fpInfo("getAuthData exit [result:" + result + "] [timecost:" + (System.currentTimeMillis() - enterTime) + "]" );
		return result;
	}

    /**
     * 取消验证
     *
     */
	@Override
	public void stopAuth(int authType) { 
		if (authType == 1) {
			try {
				AuthenticatorLOG.fpInfo("cancel on background");
				// A new factory call supplies the authenticator to cancel, since none is kept
				// between calls.
				IAuthenticator authenticator = createAuthenticator(authType);
				if (authenticator != null) {
					authenticator.cancel();
				}
				if(authNotify!=null) {
				    authNotify.onCompleteAuth(context);
				}
			} catch (Throwable throwable) {
				AuthenticatorLOG.fpInfo(throwable.toString());
			}
		}
		// Clearing the static reference makes the next getInstance call construct a new manager.
		context = null;
		authenticatorManager = null;
	}
	
	
	private int startVerify(Activity activity, AuthenticatorMessage authenticatorMessage, Map<String,String> textMap,Callback callback) {
		try {
			// Only authenticator type 1 with message type 2 or 3 is processed; anything else, a
			// null authenticator, a null dialog or any throwable ends in 111.
			if (authenticatorMessage.getAuthenticatorType() == 1) {
				if (authenticatorMessage.getType() == 2
				  ||authenticatorMessage.getType() == 3
				  ) {
					AuthenticatorLOG.fpInfo("start to call startAuth...");
					final IAuthenticator authenticator=createAuthenticator(1);
					AuthenticatorCallback authenticatorCallback= new AuthenticatorCallback() {
						@Override
						public void onStatus(int status) {
							// A 103 no-match sets isPayment only for message type 3, so a
							// registration prompt reports false.
							switch(status) {
							case 1:
								authNotify.onStartAuth(context);
								break;
							case 2:
								authNotify.onProcessAuth(context);
								break;
							case 100:
								authNotify.onAuthSuccess(context);
								break;
							case 103:
								boolean isPayment = (authenticatorMessage.getType() == 3);
								authNotify.onAuthNoMatch(context, isPayment);
								break;
							default:
								break;
							
							}
						}

						@Override
						public void onResult(AuthenticatorResponse response) {
							// 103 arrives here as a final result, unlike the single no-match
							// status of the same number in onStatus, and shares
							// onAuthNoMatchTooMuch with 129.
							switch(response.getResult()) {
							case 101:
								authNotify.onAuthFail(context);
								break;
							case 100:
								authNotify.onAuthDone(context);
								break;
							case 103:
							case 129:
								authNotify.onAuthNoMatchTooMuch(context);
								break;
							case 113:
								authNotify.onAuthTimeout(context);
								break;							
							default:
								break;								
							}
							// 102 is left to the dialog's action listener, which reports
							// cancellations itself; every other result completes the dialog,
							// cancels the authenticator and reaches the caller.
							if (response.getResult() != 102) {
								authNotify.onCompleteAuth(context);
								authenticator.cancel();
								callback.onResult(response);
							}
						}
					};
					
					if (authenticator != null) {
						// The dialog is created before process runs because the callbacks above
						// call authNotify as soon as the first status arrives.
						authNotify = showAuthDialog(activity,textMap,
								1, authenticatorMessage.getType(),
								authenticator, callback);
						if(authNotify!=null) {
							authenticator.process(authenticatorMessage, authenticatorCallback);
							return 0;								
						}						
					}
				}
			}
		} catch (Throwable throwable) {
			AuthenticatorLOG.fpInfo(throwable.toString());
		}

		return 111;
	}
	
	private IAuthenticator createAuthenticator(int authType) {
		IAuthenticator authenticator = null;
		synchronized (this) {
			try {
				authenticator = AuthenticatorFactory.create(context.getApplicationContext(), authType);
			} catch (Throwable throwable) {
				AuthenticatorLOG.fpInfo("create error");
			}
		}
		return authenticator;
	}
	
	/**
	 * 显示验证框
	 * 
	 */
	private IBiometricValidateDialog showAuthDialog(Activity activity,Map<String,String> textMap,
			int authType, int operType, IAuthenticator authenticator, final Callback callback) {
		IBiometricValidateDialog validateDlg = null;

		// Only fingerprint registration or authentication gets a dialog; a null return makes
		// startVerify return 111.
		if ( authType != 1
		   	|| (operType != 2 && operType != 3) ) {
			return validateDlg;
		}
		//显示验证框
		//指纹验证
		String fingerprintExtInfo = getFingerprintExtInfo(context);
		// 非指纹位置获取、普通弹窗
		if ( CommonUtils.isBlank(fingerprintExtInfo)){
			AuthenticatorLOG.fpInfo("normal auth");
			validateDlg = new FpNormalAuthDialog();
		} else {
			AuthenticatorLOG.fpInfo("fullscreen auth");
			validateDlg = new FpFullViewDialog(fingerprintExtInfo);
		}
		if (textMap==null) {
			textMap=new HashMap<String,String>();
		}
		// Caller text under the keys title, cancel and switch overrides the string resources; a
		// missing or empty value uses the defaults, with the payment title only for operation 3.
		String title = textMap.get("title");
		if(TextUtils.isEmpty(title)){
			switch(operType){
			case 2:
				title = context.getString(R.string.fp_auth_start_title);
				break;
			case 3:
				title = context.getString(R.string.fp_auth_title_pay);
				break;
			default:
				title = context.getString(R.string.fp_auth_start_title);
			}
		}
		String cancelBtnText = textMap.get("cancel");
		if(TextUtils.isEmpty(cancelBtnText)){
			cancelBtnText=context.getString(R.string.fp_auth_cancel);
		}
		String switchBtnText = textMap.get("switch");
		if(TextUtils.isEmpty(switchBtnText)){
			switchBtnText=context.getString(R.string.fp_auth_pwd);
		}

		validateDlg.showDialog(activity, authType, title, cancelBtnText, switchBtnText, new IBiometricValidateDialog.IDialogActionListener(){
          @Override
          public void onAction(int errCode) {
              AuthenticatorLOG.fpInfo("action: " + errCode);
              // Dialog actions 1 and 2 both become result 102 and action 3 becomes 121; the
              // authenticator is cancelled before the caller hears the result.
              AuthenticatorResponse response = new AuthenticatorResponse(
              	1, 
              	1);
              switch (errCode) {
              case 1:
                  AuthenticatorLOG.fpInfo("user cancel");
                  response.setResult(102);
                  break;
              case 2:
                  AuthenticatorLOG.fpInfo("system cancel");
                  response.setResult(102);
                  break;
              case 3:
                  AuthenticatorLOG.fpInfo("fallback");
                  response.setResult(121);
                  break;
              }
              authenticator.cancel();
              callback.onResult(response);
          }
        });
		return validateDlg;
	}
	
	
	private String getFingerprintExtInfo(Context context) {
		String fingerprintExtInfo = null;
		try {
			IFAAManager ifaaManager = IFAAFingerprintManagerFactory.getIFAAManager(context);
			if (ifaaManager == null) {
				 AuthenticatorLOG.fpInfo("not support");
			} else {
				int bioTypes = ifaaManager.getSupportBIOTypes(context);
				AuthenticatorLOG.fpInfo("bioTypes: " + bioTypes);
				// Both bits of mask 17 must be set: 17 or 49 pass, while 1 or 16 alone do not.
				if ((bioTypes & 17) == 17) {
					// 获取指纹传感器位置信息
					fingerprintExtInfo = ((IFAAManagerV3) ifaaManager).getExtInfo(1, IFAAManagerV3.KEY_GET_SENSOR_LOCATION);
				}
			}
		} catch (Throwable e) {
			// Any failure here, including a manager that is not an IFAAManagerV3, is logged and
			// leaves the result null, which callers treat as having no sensor location.
			AuthenticatorLOG.fpInfo(e.toString());
		}
		return fingerprintExtInfo;
	}
	
	/**
	 * Returns an UNSUPPORT model when the factory yields null, a full model otherwise, and null
	 * when any exception is thrown inside.
	 */
	private synchronized BICDataModel getAuthModelByAuthType(int authType, String userId) {
		BICDataModel bicData = null;
		try {
			IAuthenticator authenticator = AuthenticatorFactory.create(context, authType);
			if (authenticator == null) {
				// 不支持认证
				bicData = new BICDataModel("UNSUPPORT", "", Build.MODEL, "", 0, context.getPackageName());
			} else {
				String deviceId = authenticator.getDeviceId();
				// Stays 2 when no user ID is given; a negative status is stored as 1 below, so -1
				// becomes 1 while 0 and 2 stay unchanged.
				int userStatus = 2;
				if (!CommonUtils.isBlank(userId)) {
					userStatus = authenticator.checkUserStatus(userId);
				}
				String deviceModel = IFAAFingerprintManagerAdapter.getInstance(context).getDeviceModel();
				boolean hasEnrolled = IFAAFingerprintManagerAdapter.getInstance(context).hasEnrolledFingerprints();
				int rootStatus = CommonUtils.isDeviceRooted();
				int fastFp = 0;
				if (1 == authType) {
					String fingerprintExtInfo = getFingerprintExtInfo(context);
					// fastFp is 1 only when a sensor-location string exists, the same test that
					// picks the full-view dialog.
					fastFp = CommonUtils.isBlank(fingerprintExtInfo) ? 0 : 1;
				}
				bicData = new BICDataModel(deviceId, Build.MODEL, deviceModel, 
						rootStatus, context.getPackageName(), 
						authType, (userStatus < 0) ? 1 : userStatus, 
						hasEnrolled ? 1 : 0,fastFp);
			}

		} catch (Exception e) {
		}
		return bicData;
	}

}
