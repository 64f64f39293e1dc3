/*
 * Shows a gesture-pattern lock screen and decides, from the launch extra "type", where a correct
 * pattern leads: into the main screen, or back to the caller with result code 1000. The gesture
 * view reports each attempt to a listener that counts wrong patterns; when the count runs out it
 * blanks the account's stored fingerprints value and token and offers reset or account switch.
 * Reset, login and similar actions go through startRPC, which sends a request on a background
 * executor and branches on the reply code. A reply of "2" starts an identity check whose success
 * calls startRPC again with a verify id. Child screens report back through onActivityResult, keyed
 * by request codes 1000, 1002 and 2.
 */
package com.zenletra.authclient.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.ProfileLog;
import com.zenletra.authclient.util.StringUtil;
import com.zenletra.authclient.util.ThemeUtils;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;
import com.zenletra.authclient.view.GestureLockView;

import java.util.UUID;

// 类注释：手势密码校验页面,继承BaseFragmentActivity
public class CheckGesPwdActivity extends BaseFragmentActivity {
    /**
     * 提示信息
     */
    private TextView mTvTip;
    /**
     * 手势
     */
    private GestureLockView mGlvSet;
    private RelativeLayout titlebar;
    private TextView title, titleright, fogpassword;
    /**
     * 忘记密码
     */
    private TextView fogpasswordCenter, musermobile;
    /**
     * 切换
     */
    private TextView switchaccount;
    private TextView tback;
    /**
     * 次数
     */
    private int errorCount = 5;
    private AUProgressDialog progressDialog;
    /**
     * Launch mode taken from the intent extras; null when no extras were passed, in which case
     * none of the mode branches in initView match and the default layout stays.
     */
    private String type;
    private String nacAccount;
    private UserInfo userInfo;
    /**
     * Action of the latest request; the worker thread reads it again when the reply arrives to
     * choose the next step, so it must be set before startRPC is called.
     */
    private String strAction;
    private String strMobile;
    /**
     * Random id for this screen instance, sent with every request and log event so the server can
     * group them.
     */
    private String sessionCookie;
    /**
     * Stays "0" until an identity check succeeds, then "1" so the next successful reply's token is
     * stored.
     */
    private String verifyType = "0";
    /**
     * Empty for every request started directly from this screen; only verification results supply
     * a real refer code.
     */
    private String referCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_ges_pwd);
        initView();
        initGesLock();

    }

    // 初始化布局中的视图对象
    private void initView() {
        mTvTip = findViewById(R.id.mTvTip);
        mGlvSet = findViewById(R.id.mGlvSet);
        titlebar = findViewById(R.id.titlebar);
        musermobile = findViewById(R.id.musermobile);
        title = findViewById(R.id.title);
        titleright = findViewById(R.id.titleright);
        fogpasswordCenter = findViewById(R.id.fogpasswordCenter);
        fogpassword = findViewById(R.id.fogpassword);
        fogpassword.setVisibility(View.VISIBLE);
        switchaccount = findViewById(R.id.switchaccount);
        switchaccount.setVisibility(View.VISIBLE);
        tback = findViewById(R.id.tback);
        progressDialog = new AUProgressDialog(this);
        // A UUID string is 36 characters with four dashes, so removing them leaves 32 hex
        // characters.
        sessionCookie = UUID.randomUUID().toString();
        sessionCookie = sessionCookie.replace("-", "");
        if (getIntent() != null && getIntent().getExtras() != null) {
            type = getIntent().getExtras().getString("type");
            nacAccount = getIntent().getExtras().getString("nacAccount");

             // Modify mode hides the title texts, account switch and top reset link, and shows
             // only the centered reset link.
             if ("modify".equals(type)) {
                mTvTip.setText(R.string.key_0026);
                titlebar.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                titleright.setVisibility(View.GONE);
                switchaccount.setVisibility(View.GONE);
                fogpassword.setVisibility(View.GONE);
                switchaccount.setVisibility(View.GONE);
                fogpasswordCenter.setVisibility(View.VISIBLE);
            } else if ("hottime".equals(type)) {
                // Preset so a plain login is the default action, though any reset button
                // overwrites it before its request.
                strAction = AppConfig.ACTION_LOGIN;
            } else if ("switch".equals(type)) {
                // Used only until the stored user is found below, whose unmasked mobile then
                // replaces it.
                strMobile = getIntent().getExtras().getString("mobile");
            } else if ("auth".equalsIgnoreCase(type)) {
                mTvTip.setText(R.string.key_0048);
                musermobile.setVisibility(View.GONE);
                fogpassword.setVisibility(View.GONE);
                switchaccount.setVisibility(View.GONE);
                fogpasswordCenter.setVisibility(View.VISIBLE);
            }
        }
        // If no stored user matches the account, the gesture listener ignores every attempt,
        // because it does nothing when userInfo is null.
        userInfo = Utils.getUserInfo(helper, getNacAccount());
        if (userInfo != null) {
            strMobile = userInfo.getMobileNoMask();
        }
        fogpasswordCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both reset links run the same reset request; its success opens the screen for
                // setting a new pattern.
                strAction = AppConfig.ACTION_FORGET;
                startRPC(strAction, referCode, "");
            }
        }); //忘记手势密码
        tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });//返回
        fogpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //忘记密码/重设密码
                strAction = AppConfig.ACTION_FORGET;
                startRPC(strAction, referCode, "");
            }
        });//忘记手势密码
        switchaccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CheckGesPwdActivity.this, MobileListActivity.class);
                intent.putExtra("type", "switch");
                startActivity(intent);
            }
        });//切换账号
        // May be null when neither the extras nor a stored user supplied a mobile number.
        musermobile.setText(strMobile);


    }

    // 实例化手势密码
    private void initGesLock() {
        // The cached key defaults to "no" when none is stored; the view receives it as is and
        // reports each finished pattern to the listener.
        String key = CacheUtils.getString(this, MyConst.GESTRUE_PWD_KEY, "no");
        mGlvSet.setKey(key);
        mGlvSet.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {

            @Override
            public void OnGestureFinish(boolean success, String data) {
                if (userInfo != null) {
                    // Checked before success, so a blank value refuses every attempt; since the
                    // lockout below blanks it, later attempts after a lockout all land here until
                    // a new pattern is saved.
                    if (StringUtil.isBlank(userInfo.getFingerprints())) {
                        mTvTip.setText(R.string.key_0027);
                        showChoice(getResources().getString(R.string.unableFinger));
                        return;
                    }
                    if (success) {
                        mTvTip.setText(R.string.key_0028);
                        mTvTip.setTextColor(getResources().getColor(R.color.colorBlack));
                        CacheUtils.setBoolean(CheckGesPwdActivity.this, MyConst.GESTRUE_HAS_INPUT_PWD, true);
                        //跳转到主页面
                        if (errorCount > 0) {
                            // With a stored token the user is let in directly: splash mode opens
                            // the main screen, other modes return 1000 to the caller. With an
                            // empty token a login request runs first.
                            if (!"".equals(userInfo.getNacToken())) {
                                if ("splash".equals(type)) {
                                    entryApp();
                                } else {
                                    CheckGesPwdActivity.this.setResult(1000);
                                    finish();
                                }

                            } else {
                                strAction = AppConfig.ACTION_LOGIN;
                                startRPC(strAction, referCode, "");
                            }
                        } else {
                            // Reached only if a correct pattern is entered after the count has
                            // already hit zero.
                            showChoice(getResources().getString(R.string.unlocErrormsg));

                        }
                    } else {
                        // Patterns shorter than four points only show a hint and never reduce the
                        // count.
                        if (data.length() < 4) {
                            mTvTip.setText(R.string.key_0029);
                            mTvTip.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            // Example: starting at 5, the third counted wrong pattern leaves 2,
                            // which the tip shows; the fifth reaches 0 and triggers the lockout.
                            errorCount--;
                            if (errorCount <= 0) {
                                //提示删除本地指纹
                                mTvTip.setText(R.string.key_0027);
                                // Clearing the fingerprints value makes the check above refuse
                                // every later pattern, and the token is reset so a new login is
                                // needed.
                                Utils.updateFingerprints(getNacAccount(), "");
                                Utils.updateToken(getNacAccount());
                                //手势密码输错5次，请您开启指纹或重设手势密码
                                showChoice(getResources().getString(R.string.unlocErrormsg));

                            } else {
                                mTvTip.setText(String.format(getString(R.string.key_0030), errorCount));
                                mTvTip.setTextColor(getResources().getColor(R.color.red));
                            }
                        }
                    }
                }
            }
        });

    }

    private String getNacAccount() {
        // Prefers the account passed in the intent and falls back to the account saved in
        // preferences.
        return !TextUtils.isEmpty(nacAccount) ? nacAccount : sharedPreferencesHelper.getNacAccount();
    }

    /**
     * 弹出选择列表
     */
    private void showChoice(String title) {
        // Auth mode offers only the SMS-code path, which runs the reset request; other modes show
        // a three-item list.
        if ("auth".equalsIgnoreCase(type)) {
            String okstr = CheckGesPwdActivity.this.getResources().getString(R.string.recv_sms_code);
            String cancel = CheckGesPwdActivity.this.getResources().getString(R.string.cancel);
            AUNoticeDialog dialog = new AUNoticeDialog(CheckGesPwdActivity.this, null, title,
                    okstr, cancel, true);
            dialog.setPositiveListener(new AUNoticeDialog.OnClickPositiveListener() {
                @Override
                public void onClick() {
                    strAction = AppConfig.ACTION_FORGET;
                    startRPC(strAction, referCode, "");
                }
            });
            dialog.show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeUtils.themeSdk());
            builder.setTitle(title);
            final String options[] = {getString(R.string.key_0031),
                    getString(R.string.key_0003),
                    getString(R.string.cancel)};
            // Positions match the options array, so reordering the array changes which action each
            // index runs.
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    // Follows the order of the options array: 0 reset, 1 switch account, 2 cancel.
                    if (which == 0) {
                        strAction = AppConfig.ACTION_FORGET;
                        startRPC(strAction, referCode, "");
                    } else if (which == 1) {
                        // strAction is set even though the switch itself is an activity start, not
                        // a request.
                        strAction = AppConfig.ACTION_SWITCH_ACCOUNT;
                        Intent intent = new Intent(CheckGesPwdActivity.this, MobileListActivity.class);
                        intent.putExtra("type", "switch");
                        startActivity(intent);
                    } else {
                        dialog.cancel();
                    }

                }
            });


            builder.show();

        }

    }

    // RPC请求
    public void startRPC(final String action, final String referCode, final String verifyId) {
        // Runs on the UI thread: the progress dialog is shown and the session id saved before the
        // request moves to the background executor.
        progressDialog.setMessage(getResources().getString(R.string.key_0020));
        progressDialog.show();
        sharedPreferencesHelper.setSessionCookie(sessionCookie);
        AsyncTaskExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {

                        RpcResultData rpcResultData = RpcProcessor.rpcSend(CheckGesPwdActivity.this,
                                action, referCode, userInfo, sharedPreferencesHelper.getAdtoken(),
                                sessionCookie, verifyId, null);

                        // Code "1" means success and the next step depends on strAction; "2" means
                        // identity verification is required; anything else, including a null code
                        // or null reply, shows the busy message.
                        if (rpcResultData != null) {
                            dismissSvp();
                            if (rpcResultData.getCode() != null) {
                                if ("1".equals(rpcResultData.getCode())) {
                                    if ("1".equals(verifyType)) {
                                        // The token from the reply is saved only when this request
                                        // follows a successful identity check.
                                        String updateNactoken = rpcResultData.getNacToken();
                                        Utils.updateNacToken(CheckGesPwdActivity.this, getNacAccount(), updateNactoken);
                                    }
                                    if (strAction.equals(AppConfig.ACTION_LOGIN)) {
                                        entryApp();
                                    } else if (strAction.equals(AppConfig.ACTION_SWITCH_ACCOUNT)) {
                                        CheckGesPwdActivity.this.setResult(1000);
                                        finish();
                                    } else if (strAction.equals("0x0101")) {
                                        entryApp();
                                    } else {
                                        // Any other action, such as reset, opens the
                                        // pattern-setting screen; its result arrives under request
                                        // 1002.
                                        Intent intent = new Intent(CheckGesPwdActivity.this, SetGesPwdActivity.class);
                                        intent.putExtra("account", strMobile);
                                        intent.putExtra("entryType", "setGes");
                                        startActivityForResult(intent, 1002);
                                    }

                                } else if ("2".equals(rpcResultData.getCode())) {
                                    String vifreferCode = rpcResultData.getResultreferCode();
                                    verifyEnt(rpcResultData, vifreferCode, rpcResultData.getGwurlValue());
                                } else {
                                    Utils.showSvpProgress(CheckGesPwdActivity.this,
                                            CheckGesPwdActivity.this.getResources().getString(R.string.system_busy_error));
                                }
                            } else {
                                Utils.showSvpProgress(CheckGesPwdActivity.this,
                                        CheckGesPwdActivity.this.getResources().getString(R.string.system_busy_error));
                            }

                        } else {
                            dismissSvp();
                            Utils.showSvpProgress(CheckGesPwdActivity.this,
                                    CheckGesPwdActivity.this.getResources().getString(R.string.system_busy_error));

                        }
                    }
                }, "startRPC");

    }

    private void dismissSvp() {
        // Called from the worker thread, so the dismiss is posted to the UI thread.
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
        // A result of 1000 on request 1000 enters the app.
        if (requestCode == 1000 && resultCode == 1000) {
            entryApp();
        } else if (requestCode == 1002 && resultCode == 1000) {
            // The new pattern key returned by the setting screen is stored as the account's
            // fingerprints value, which makes the blank check in the gesture listener pass again.
            if (data != null) {
                String key = data.getStringExtra("key");
                Utils.updateFingerprints(getNacAccount(), key);
            }
            // Switch and auth modes return 1000 to their caller; every other mode goes straight
            // into the app.
            if ("switch".equalsIgnoreCase(type)) {
                this.setResult(1000);
                finish();
            } else if ("auth".equalsIgnoreCase(type)) {
                this.setResult(1000);
                finish();
            } else {
                entryApp();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // The email-code screen returns the verify id and refer code; marking the check as
            // passed makes the repeated request store the returned token.
            verifyType = "1";
            String verifyId = data.getStringExtra("verifyId");
            String referCode = data.getStringExtra("referCode");
            startRPC(strAction, referCode, verifyId);
        }
    }

    private void entryApp() {
        // Saves the entry time in whole seconds, e.g. 1234567890123 ms becomes 1234567890.
        sharedPreferencesHelper.setHottime(String.valueOf(System.currentTimeMillis() / 1000));
        Intent intent = new Intent(CheckGesPwdActivity.this, AuthMainActivity.class);
        // The main screen is opened in splash mode, and this screen finishes so back does not
        // return to the lock.
        intent.putExtra("type", "splash");
        intent.putExtra("switch", "true");
        startActivity(intent);
        finish();
    }

    private void verifyEnt(final RpcResultData rpcResultData, final String vifreferCode, String gwurlValue) {

        if (rpcResultData != null) {
            // Accounts whose stored gateway is "US" verify through the email-code screen, with the
            // result under request 2; all others use the verify-identity engine with the reply's
            // gateway URL.
            String gw = sharedPreferencesHelper.getGw(getNacAccount());
            if ("US".equalsIgnoreCase(gw)) {
                Intent intent = new Intent(CheckGesPwdActivity.this, EmailCodeActivity.class);
                intent.putExtra("verifyId", rpcResultData.getVerifyid());
                intent.putExtra("referCode", vifreferCode);
                intent.putExtra("account", rpcResultData.getMobileNo());
                intent.putExtra("isForgetPass", true);
                intent.putExtra("path", sharedPreferencesHelper.getGwUrl(getNacAccount()));
                startActivityForResult(intent, 2);
            } else {
                Bundle extra = new Bundle();
                extra.putString("gwUrl", gwurlValue);
                // The pre-release workspace is chosen only when AppConfig.isPre is set.
                if (AppConfig.isPre) {
                    extra.putString("workspaceId", "pre");
                }
                VerifyIdentityEngine.getInstance(CheckGesPwdActivity.this).unifiedStartByVerifyId(rpcResultData.getVerifyid(), "", "",
                        extra, new VIListenerByVerifyId() {
                            @Override
                            public void onVerifyResult(String requestId, String tag, String bizId, VerifyIdentityResult result) {
                                // Code "1000" is success and repeats the same action with the
                                // verify id; "1003" is ignored silently; other codes show the
                                // returned message, or the busy message when it is null.
                                if ("1000".equalsIgnoreCase(result.getCode())) {
                                    //短信/邮箱验证成功
                                    ProfileLog.burialPointType("identify_sms_success", userInfo, sessionCookie,
                                            "success", result.getMessage());
                                    verifyType = "1";
                                    startRPC(strAction, vifreferCode, rpcResultData.getVerifyid());
                                } else if (!result.getCode().equals("1003")) {
                                    //短信/邮箱验证失败
                                    ProfileLog.burialPointType("identify_sms_fail", userInfo, sessionCookie,
                                            "fail", result.getMessage());
                                    String strMsg = result.getMessage();
                                    if (strMsg == null) {
                                        Utils.showSvpProgress(CheckGesPwdActivity.this,
                                                CheckGesPwdActivity.this.getResources().getString(R.string.system_busy_error));
                                    } else {
                                        Utils.showSvpProgress(CheckGesPwdActivity.this, strMsg);
                                    }
                                }
                            }
                        });
            }


        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In modify mode back just closes the screen; in hottime mode it returns 1001 to the
            // caller; other modes keep the default back handling.
            if ("modify".equals(type)) {
                finish();
                return false;
            } else if ("hottime".equals(type)) {
                setResult(1001);
                finish();
                return false;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


}
