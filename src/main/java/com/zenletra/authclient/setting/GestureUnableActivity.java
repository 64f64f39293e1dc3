/*
 * Handles the screen shown when the current verification method can't be used, verifying the
 * account again by its masked mobile number. The launch type picks the action: splashUnable
 * selects the forget action, and outAccount and push select login. The push type also shows the
 * stored push message. Tapping verify runs an RPC on a background thread, and a reply code of "1"
 * continues according to the action. Code "2" starts a second check, through EmailCodeActivity for
 * the US gateway or VerifyIdentityEngine otherwise. After that check passes, startVerify runs
 * again with verifyCode set to "1" and the new referCode and verifyId.
 */
package com.zenletra.authclient.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.antui.dialog.AUNoticeDialog;
import com.alipay.mobile.antui.dialog.AUProgressDialog;
import com.alipay.mobile.verifyidentity.callback.VIListenerByVerifyId;
import com.alipay.mobile.verifyidentity.data.VerifyIdentityResult;
import com.alipay.mobile.verifyidentity.engine.VerifyIdentityEngine;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

import java.sql.SQLException;
import java.util.UUID;

/**
 * 验证方式无法使用界面
 *
 */
public class GestureUnableActivity extends BaseFragmentActivity implements View.OnClickListener {

	/* 掩码后的手机号 */
	private String strMobile;

	/* 用户信息 */
	private UserInfo userInfo;
	/**
	 * Shown by startVerify and dismissed from the worker thread through dismissSvp.
	 */
	private AUProgressDialog progressDialog;
	/* 无法使用进入方式 */
	private String verifyType;
	/**
	 * Decides what a successful verify leads to; set only in setData from the launch type.
	 */
	private String strActionType;

	private TextView tvmobile, btnverify, switch_mobile;

	/**
	 * Empty for the first verify; follow-up calls receive the second check's values as arguments
	 * instead of these fields.
	 */
	private String referCode = "";
	private String verifyId = "";
	private SharedPreferencesHelper preferencesHelper;
	/**
	 * Becomes "1" after a second check passes, telling startVerify to store the NAC token from the
	 * next successful reply.
	 */
	private String verifyCode="0";
	private String nacAccount;
	private String sessionCookie;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ges_unable);
		initData();
		setData();
	}

	private void initData() {
		tvmobile = findViewById(R.id.tvmobile);
		btnverify = findViewById(R.id.btnverify);
		switch_mobile = findViewById(R.id.switch_mobile);

		tvmobile.setOnClickListener(this);
		btnverify.setOnClickListener(this);
		switch_mobile.setOnClickListener(this);
		progressDialog = new AUProgressDialog(this);
		preferencesHelper = SharedPreferencesHelper.getSingleton(this);

		if (getIntent() != null && getIntent().getExtras() != null) {
			verifyType = getIntent().getExtras().getString("type");
			nacAccount = getIntent().getExtras().getString("nacAccount");
		}

		// One cookie per screen: a random UUID with its four dashes removed, leaving 32 hex
		// characters, reused by every startVerify call.
		sessionCookie = UUID.randomUUID().toString();
		sessionCookie = sessionCookie.replace("-", "");
		userInfo = Utils.getUserInfo(helper, getNacAccount());
	}

	private String getNacAccount(){
		// An account passed in the intent wins; otherwise the one stored in preferences is used.
		return !TextUtils.isEmpty(nacAccount)?nacAccount:preferencesHelper.getNacAccount();
	}

	private void setData() {
		strMobile = userInfo.getMobileNoMask();
		tvmobile.setText(strMobile);

		if (getIntent() != null && getIntent().getExtras() != null) {
			verifyType = getIntent().getExtras().getString("type");
		}
		if ("splashUnable".equals(verifyType)) {
			strActionType = AppConfig.ACTION_FORGET;
		} else if ("outAccount".equals(verifyType)) {
			strActionType = AppConfig.ACTION_LOGIN;
		} else if ("push".equals(verifyType)) {
			strActionType = AppConfig.ACTION_LOGIN;
			String pushMsg = preferencesHelper.getPushMsg();

			// The token update and the dialog only happen when the stored push text parses to a
			// JSON object.
			JSONObject pushJson = JSON.parseObject(pushMsg);
			if (pushJson != null) {
				String msg = pushJson.getString("msg");
				Utils.updateToken(getNacAccount());
				showPushMsg(msg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnverify) {
			// User info is reloaded before each verify, so it reflects changes made since the
			// screen opened.
			userInfo = Utils.getUserInfo(helper, getNacAccount());
			startVerify(strActionType, referCode, verifyId);
		} else if (id == R.id.switch_mobile) {
			Intent intent = new Intent(GestureUnableActivity.this, MobileListActivity.class);
			intent.putExtra("type", "switch");
			startActivity(intent);
		}
	}

	private void startVerify(final String action,final String referCode,final String verifyId) {
		progressDialog.setMessage(getString(R.string.key_0020));
		progressDialog.show();
		preferencesHelper.setSessionCookie(sessionCookie);
		AsyncTaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				RpcResultData rpcResultData = RpcProcessor.rpcSend(GestureUnableActivity.this, action, referCode, userInfo, preferencesHelper.getAdtoken(), sessionCookie, verifyId, null);
				if (rpcResultData != null) {
					// The progress dialog closes before any branch, including the error toasts.
					dismissSvp();
					if(rpcResultData.getCode() != null) {
						if ("1".equals(rpcResultData.getCode())) {
							// The account is stored on every success reply, before the next screen
							// is chosen.
							sharedPreferencesHelper.setNacAccount(getNacAccount());
							if("1".equals(verifyCode)){
								String updateNactoken=rpcResultData.getNacToken();
								updateNacToken(updateNactoken);
							}
							// Branches on the field strActionType rather than the action
							// parameter; every call here passes the field, so both match.
							if (strActionType.equals(AppConfig.ACTION_LOGIN)) { // 进入主界面
								entryApp();
							} else if (strActionType.equals(AppConfig.ACTION_SWITCH_ACCOUNT)) { // 返回结果并关闭
								setResult(1000);
								finish();
							} else {// 设置手势密码
								Intent intent = new Intent(GestureUnableActivity.this, SetGesPwdActivity.class);
								intent.putExtra("account", strMobile);
								intent.putExtra("entryType", "setGes");
								// Request 1002: onActivityResult saves the returned key and enters
								// the app when the gesture screen answers with 1000.
								startActivityForResult(intent, 1002);
							}
						} else if("2".equals(rpcResultData.getCode())){
							// The referCode from this reply is carried into the second check and
							// then into the rerun of startVerify.
							String resultReferCode=rpcResultData.getResultreferCode();
							verifyEnt(rpcResultData,resultReferCode, rpcResultData.getGwurlValue());
						}else {
							Utils.showSvpProgress(GestureUnableActivity.this,getResources().getString(R.string.system_busy_error));
						}
					}else {
						Utils.showSvpProgress(GestureUnableActivity.this,getResources().getString(R.string.system_busy_error));
					}
				}else {
					dismissSvp();
					Utils.showSvpProgress(GestureUnableActivity.this,getResources().getString(R.string.system_busy_error));
				}
			}
		}, "startVerify");
	}

	private void verifyEnt(final RpcResultData rpcResultData, final String vifreferCode, final String gwurlValue) {
		if (rpcResultData != null) {
			final SharedPreferencesHelper sp = SharedPreferencesHelper.getSingleton(GestureUnableActivity.this);
			String gw = sp.getGw(getNacAccount());
			// The gateway stored for the account picks the check: "US" in any letter case uses the
			// email code screen, and anything else uses the identity engine.
			if("US".equalsIgnoreCase(gw)) {
				Intent intent = new Intent(GestureUnableActivity.this, EmailCodeActivity.class);
				intent.putExtra("verifyId", rpcResultData.getVerifyid());
				intent.putExtra("referCode", vifreferCode);
				intent.putExtra("account", rpcResultData.getMobileNo());
				intent.putExtra("formTitle", rpcResultData.getFormTitle());
				intent.putExtra("headTitle", rpcResultData.getHeadTitle());
				intent.putExtra("formInputTipLow", rpcResultData.getFormInputTipLow());
				// With isForgetPass true, EmailCodeActivity skips its own success report and only
				// returns verifyId and referCode, which are handled under request 2 below.
				intent.putExtra("isForgetPass", true);
				intent.putExtra("path",sp.getGwUrl(getNacAccount()));
				startActivityForResult(intent, 2);
			}else {
				Bundle bundle = new Bundle();
				bundle.putString("gwUrl", gwurlValue);
				// workspaceId is added only in the pre environment.
				if (AppConfig.isPre) {
					bundle.putString("workspaceId", "pre");
				}
				VerifyIdentityEngine.getInstance(GestureUnableActivity.this).unifiedStartByVerifyId(rpcResultData.getVerifyid(), "", "", bundle, new VIListenerByVerifyId() {
					@Override
					public void onVerifyResult(String requestId, String tag, String bizId, VerifyIdentityResult verifyIdentityResult) {
						// On code 1000, verifyCode becomes "1" and startVerify reruns with the new
						// referCode and verifyId; code 1003 shows nothing, and any other code
						// shows the engine's message or the busy text.
						if ("1000".equalsIgnoreCase(verifyIdentityResult.getCode())) {
							verifyCode="1";
							startVerify(strActionType, vifreferCode, rpcResultData.getVerifyid());
						}else if(!verifyIdentityResult.getCode().equals("1003")){
							String strMsg = verifyIdentityResult.getMessage();
							if(strMsg == null){
								Utils.showSvpProgress(GestureUnableActivity.this,getResources().getString(R.string.system_busy_error));
							}else {
								Utils.showSvpProgress(GestureUnableActivity.this,strMsg);
							}
						}
					}
				});
			}
		}
	}
	private void entryApp() {
		// Stores the entry time in whole seconds; for example, 1234567 ms becomes "1234".
		preferencesHelper.setHottime(String.valueOf(System.currentTimeMillis() / 1000));
		Intent intent = new Intent(GestureUnableActivity.this, AuthMainActivity.class); // 进入主界面
		intent.putExtra("type", "normal");
		intent.putExtra("switch", "true");
		startActivity(intent);
		finish();
	}
	private void updateNacToken(String nacToken) {
		userInfo.setNacToken(nacToken);
		try {
			helper.getDao(UserInfo.class).update(userInfo);
			// Push registration follows the token: a non-empty token registers PUSH-NOTIFY and an
			// empty one unregisters it, while a database failure skips both.
			if (!TextUtils.isEmpty(nacToken)) {
				LongLinkManager.getInstance().registerBiz("PUSH-NOTIFY");
			} else {
				LongLinkManager.getInstance().unregisterBiz("PUSH-NOTIFY");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 关闭加载框
	 */
	private void dismissSvp() {
		// Called from the worker thread in startVerify, so the dismiss is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000 && resultCode == 1000) {
			entryApp();
		} else if (requestCode == 1002 && resultCode == 1000) {// 设置手势密码成功
			if (data != null) {
				String key = data.getStringExtra("key");
				Utils.updateFingerprints(getNacAccount(), key);
			}
			entryApp();
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			if (data != null) {
				verifyCode="1";
				String referCode = data.getStringExtra("referCode");
				String verifyId = data.getStringExtra("verifyId");
				startVerify(strActionType, referCode, verifyId);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the splashUnable flow the back key is swallowed, so this screen can't be closed with
		// it.
		if ("splashUnable".equals(verifyType) && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void showPushMsg(String msg) {
		AUNoticeDialog dialog = new AUNoticeDialog(this, getResources().getString(R.string.pushtitle),
				msg, getResources().getString(R.string.ok), null, false);

		dialog.show();
	}
}
