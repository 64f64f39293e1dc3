/*
 * Collects an emailed verification code and reports the outcome to the screen that opened it. On
 * create it reads its settings from the launching intent, starts a 60-second resend countdown and
 * asks USOtpManager for a code with the "VIEW" step. Once every digit is typed, it sends the code
 * with the "VERIFY" step. Both requests get this activity and weakHandler, and their results come
 * back as messages that handleMessage routes by what. Those routes are: clear and toast on a
 * failure, a blocking dialog when no retry is allowed, a countdown restart on resend, or RESULT_OK
 * carrying verifyId and referCode on success.
 */
package com.zenletra.authclient.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.mobile.antui.basic.AUToast;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.base.activity.HandlerCallback;
import com.zenletra.authclient.otp.otpmanager.USOtpManager;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.widget.edit.CountTime;
import com.zenletra.authclient.widget.edit.VerificationAction;
import com.zenletra.authclient.widget.edit.VerificationCodeEditText;

public class EmailCodeActivity extends BaseFragmentActivity implements View.OnClickListener{
	/** 服务端返回的verifyId标识.*/
	private String verifyId;
	/** 登录名 (手机号 或 邮箱).*/
	private String account;
	/** 输入框顶部文案.*/
	private String formTitle;
	/** 页面传入的unify_id.*/
	private String unify_id;
	/**
	 * Passed through to the verify step and echoed back in the success result, so the caller can
	 * continue with it.
	 */
	private String referCode;
	/**
	 * isFrogetPass 根据是否忘记密码进来，决定业务走向.
	 * true:忘记密码进来，
	 * false:登录场景进来.
	 * */
	private boolean isForgetPass = false;
	/** 顶部文案.*/
	private String headTitle;
	/**
	 * Label handed to the resend countdown; when empty, the R.string.resend text is used instead.
	 */
	private String formInputTipLow;
	/**
	 * path and from are forwarded unchanged in both the VIEW and VERIFY requests.
	 */
	private String path;
	private String from;
	/** 关闭页面*/
	@Override
	public void onClick(View v){
		// Both the back icon and the back text use this listener; closing here sets no result, so
		// the caller gets the default canceled result.
		finish();
	}
	/** 定时器.*/
	private CountTime resendCount;
	private TextView tvVerification;
	private TextView tvSendTip;
	private TextView tvEmail;
	private TextView resend;
	/**
	 * The first MSG_EMAIL_VERIFY_RESEND answers the VIEW request sent from onCreate, whose
	 * countdown is already running, so it only clears this flag; later ones toast, clear the input
	 * and restart the countdown.
	 */
	private boolean isFirstIn = true;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_code);
		View back = findViewById(R.id.img_back);
		View backText = findViewById(R.id.tv_back);
		back.setOnClickListener(this);
		backText.setOnClickListener(this);
		tvVerification = findViewById(R.id.tv_verification);
		tvSendTip = findViewById(R.id.tv_send_tip);
		tvEmail = findViewById(R.id.tv_mail);
		tvVer = findViewById(R.id.tv_ver);
		/*
		 * 输入验证码中的事件
		 * 输入完成后将输入的内容进行验证
		 */
		tvVer.setOnVerificationCodeChangedListener(new VerificationAction.OnVerificationCodeChangedListener(){
			@Override
			public void onVerCodeChanged(CharSequence s, int start, int before, int count){
				
			}
			
			@Override
			public void onInputCompleted(CharSequence s){
				// The typed text is sent as ackCode together with the verifyId taken from the
				// intent.
				String result = s.toString();
				Bundle param = new Bundle();
				param.putString("verifyId", verifyId);
				param.putString("ackCode", result);
				param.putString("referCode", referCode);
				param.putString("path", path);
				param.putString("from", from);
				USOtpManager.verifyEmailNextStep(null,"VERIFY",param, EmailCodeActivity.this,weakHandler);
			}
		});
		resend = findViewById(R.id.tv_resend);
		resend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				getEmailCode();
			}
		});
		// Without an intent the fields stay null and no countdown starts, but the VIEW request
		// below is still sent.
		Intent intent = getIntent();
		if(intent != null){
			verifyId = intent.getStringExtra("verifyId");
			account = intent.getStringExtra("account");
			formTitle = intent.getStringExtra("formTitle");
			unify_id = intent.getStringExtra("unify_id");
			referCode = intent.getStringExtra("referCode");
			isForgetPass = intent.getBooleanExtra("isForgetPass", false);
			headTitle = intent.getStringExtra("headTitle");
			formInputTipLow = intent.getStringExtra("formInputTipLow");
			path = intent.getStringExtra("path");
			from = intent.getStringExtra("from");
			tvEmail.setText(account);
			if(!TextUtils.isEmpty(formTitle)){
				tvSendTip.setText(formTitle);
			}
			if(!TextUtils.isEmpty(headTitle)){
				tvVerification.setText(headTitle);
			}
			createResend();
		}
		getEmailCode();
		registerHandlerCallback(new HandlerCallback(){
			@Override
			public void handleMessage(Message message){
				EmailCodeActivity.this.handleMessage(message);
			}
		});
	}
	private void handleMessage(Message msg){
		Bundle data = msg.getData();
		switch(msg.what){
			case MyConst.MSG_EMAIL_VERIFY_FAIL:{ //验证失败
				// Input is cleared so the user can type again; the toast appears only when the
				// message carries a non-empty verifyMessage.
				clearInput();
				if(data != null){
					String verifyMessage = data.getString("verifyMessage");
					if(!TextUtils.isEmpty(verifyMessage)){
						AUToast.showToastWithSuper(this,0, verifyMessage, Toast.LENGTH_LONG);
					}
				}
				break;
			}
			case MyConst.MSG_EMAIL_VERIFY_FAIL_CAN_NOT_TRY:{
				// Unlike the retryable failure, the input is kept and a dialog ends the screen;
				// without message data nothing is shown and the screen stays open.
				if(data != null){
					String verifyMessage = data.getString("verifyMessage");
					showFailDialog(verifyMessage);
				}
				break;
			}
			case MyConst.MSG_EMAIL_VERIFY_SUCCESS:{//验证成功
				// In the forget-password flow the caller continues on its own with the returned
				// extras, so verifyEmailSuccess is reported only in the login flow.
				if(!isForgetPass){
					Bundle bundle = new Bundle();
					bundle.putString("verifyId", verifyId);
					bundle.putString("referCode", referCode);
					bundle.putString("from", from);
					USOtpManager.verifyEmailSuccess(bundle, EmailCodeActivity.this);
				}
				Intent intent = new Intent();
				intent.putExtra("verifyId",verifyId);
				intent.putExtra("referCode",referCode);
				setResult(RESULT_OK,intent);
				finish();
				break;
			}
			case MyConst.MSG_EMAIL_VERIFY_RESEND:{ //VIEW成功，输入验证码界面
				if(!isFirstIn){
					if(data != null){
						String verifyMessage = data.getString("verifyMessage");
						if(!TextUtils.isEmpty(verifyMessage)){
							AUToast.showToastWithSuper(this, 0, verifyMessage, Toast.LENGTH_LONG);
						}
					}
					clearInput();
					//重新开始重发倒计时
					createResend();
				}else{
					isFirstIn = false;
				}
				break;
			}
			default:
				break;
		}
	}
	/**
	 * 发送服务端取验证码
	 */
	private void getEmailCode(){

		Bundle param = new Bundle();
		param.putString("verifyId",verifyId);
		param.putString("path",path);
		param.putString("from",from);
		USOtpManager.getEmailNextStep(null,"VIEW",param,EmailCodeActivity.this,weakHandler);
	}
	/*
	 * 启动重发验证码倒计时
	 */
	private void createResend(){
		if(!TextUtils.isEmpty(formInputTipLow)){
			// 60000 ms in 1000 ms ticks gives 60 ticks on the resend view.
			resendCount = new CountTime(this,60000L,1000L,resend,formInputTipLow);
		}else{
			resendCount = new CountTime(this,60000L,1000L,resend,getResources().getString(R.string.resend));
		}
		resendCount.start();
	}
	/*******
	 * 输入验证码框，获取焦点弹出输入键盘
	 *******/
	private VerificationCodeEditText tvVer;
	@Override
	protected void onResume(){
		super.onResume();
		// Posting defers focus and the keyboard until the view is attached and laid out after
		// resume.
		tvVer.post(new Runnable(){
			@Override
			public void run(){
				tvVer.setFocusable(true);
				tvVer.setFocusableInTouchMode(true);
				tvVer.requestFocus();
				tvVer.showKeyBoard(EmailCodeActivity.this);
			}
		});
	}
	@Override
	protected void onPause(){
		super.onPause();
		// The keyboard is hidden on both pause and stop so it does not stay over another screen.
		if(tvVer!=null){
			tvVer.hideKeyBoard(this);
		}
	}
	@Override
	protected void onStop(){
		super.onStop();
		if(tvVer!=null){
			tvVer.hideKeyBoard(this);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the current countdown so it stops updating the resend view after the screen is
		// gone.
		if(resendCount!=null){
			resendCount.cancel();
		}
	}
	private void clearInput(){
		tvVer.setText("");
	}
	private void showFailDialog(String verifyMessage){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(verifyMessage)
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int i){
						dialogInterface.dismiss();
						finish();
					}
				});
		// Not cancelable, so Close is the only way out, and it always finishes the screen.
		builder.setCancelable(false);
		builder.show();
	}
}
