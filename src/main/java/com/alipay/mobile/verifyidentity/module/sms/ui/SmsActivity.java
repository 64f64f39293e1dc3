/*
 * Runs an SMS verification-code screen. It reads the phone number, tip text, code length,
 * countdown and verify action from the launching Intent, then lets the user type the code and
 * either submit it or ask for a resend. Submit and resend each build an MICRpcRequest from the
 * module's verifyId, module name and token, dispatch it on a background "RPC" task, and pass the
 * response back to the UI thread for processVerifyResult or processResendResult. Outcomes that end
 * the step go through a notify method, which hides the keyboard and reports a result through
 * notifyAndFinishModule. A global layout listener resizes the scroll area from initWrapper until
 * onDestroy.
 */
package com.alipay.mobile.verifyidentity.module.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.android.phone.mobilecommon.verifyidentity.R;
import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.verifyidentity.data.DefaultModuleResult;
import com.alipay.mobile.verifyidentity.data.ModuleExecuteResult;
import com.alipay.mobile.verifyidentity.log.VerifyLogCat;
import com.alipay.mobile.verifyidentity.module.sms.model.ResendResponseData;
import com.alipay.mobile.verifyidentity.module.sms.model.VerifyRequestData;
import com.alipay.mobile.verifyidentity.rpc.biz.MICRpcServiceBiz;
import com.alipay.mobile.verifyidentity.ui.BaseVerifyActivity;
import com.alipay.mobile.verifyidentity.ui.VISmsCheckCodeInputBox;
import com.alipay.mobile.verifyidentity.utils.VIUtils;
import com.alipay.mobile.verifyidentity.utils.task.AsyncTaskExecutor;
import com.alipay.mobileic.core.model.rpc.MICRpcRequest;
import com.alipay.mobileic.core.model.rpc.MICRpcResponse;

public class SmsActivity extends BaseVerifyActivity {
    private static final String sTAG = SmsActivity.class.getSimpleName();

    /**
     * Server result codes: the first three are compared with MICRpcResponse.verifyCode, the two
     * send codes with ResendResponseData.code, and sActionResend is the action sent on every
     * resend request.
     */
    private static final String sVerifyExpired = "VALIDATECODE_EXPIRED";
    private static final String sVerifyWrong = "VALIDATECODE_FAILURE";
    private static final String sVerifyNoChance = "VALIDATECODE_VALIDATE_TIMES_LIMIT";
    private static final String sResendLimit = "VALIDATECODE_SEND_TIMES_LIMIT";
    private static final String sResendSuccess = "VALIDATECODE_SEND_SUCCESS";
    private static final String sActionResend = "RESEND_SMS";

    private TextView mOtherText;
    private TextView mTipText;
    private TextView mPhoneText;
    private Button mSubmitButton;
    private VISmsCheckCodeInputBox mInputBox;

    /**
     * Expected code length from the "smsCodeCount" extra (default 6); submit is enabled only when
     * the input holds exactly this many characters.
     */
    private int mCount;
    /**
     * Countdown length from the "smsCountDown" extra (default 60); the same value restarts the
     * timer after each successful resend.
     */
    private int mCountDown;
    /**
     * Sent as request.action for every verify request; only the resend request uses a different
     * action.
     */
    private String mVerifyAction;
    private View mWrapper;
    private View mScroller;

    /**
     * Created lazily by whichever background task dispatches first, then shared by verify and
     * resend.
     */
    private MICRpcServiceBiz mRpcService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        Intent intent = getIntent();
        if (null == intent) {
            VerifyLogCat.d(sTAG, "no intent");
            notifyError();
        }

        mVerifyAction = intent.getStringExtra("verifyAction");
        if (TextUtils.isEmpty(mVerifyAction)) {
            VerifyLogCat.d(sTAG, "no action");
            notifyError();
        }

        // initSubmit must run before initInput, because the text watcher added there enables
        // mSubmitButton.
        initWrapper();

        initPhoneNum(intent);
        initTip(intent);
        initSubmit();
        initOther(intent);
        initInput(intent);
    }

    /**
     * -1 means the title bar has not been measured yet; the first layout callback caches its
     * height.
     */
    private int mTitleBarHeight = -1;
    /**
     * Reused by every layout callback; getWindowVisibleDisplayFrame overwrites it each time.
     */
    private Rect mRootRect = new Rect();

    private void initWrapper() {
        mWrapper = findViewById(R.id.wrapper);
        mScroller = findViewById(R.id.sms_scroll);
        mWrapper.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
    }

    // Keeps the scroll area sized to the visible window minus the title bar (e.g. when the keyboard shows)
    private ViewTreeObserver.OnGlobalLayoutListener mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mWrapper.getWindowVisibleDisplayFrame(mRootRect);

            // The height is read only once. If the title bar reports 0 at that moment, 0 stays
            // cached, since only -1 triggers a read.
            if (-1 == mTitleBarHeight) {
                mTitleBarHeight = findViewById(R.id.titleBar).getHeight();
            }

            // Example: a visible frame 1800 px tall with a 150 px title bar gives 1650. When the
            // keyboard covers 800 px, the frame drops to 1000 and the scroll area to 850.
            int height = mRootRect.height() - mTitleBarHeight;
            ViewGroup.LayoutParams layoutParams = mScroller.getLayoutParams();
            // Setting layout params requests a new layout, which calls this listener again;
            // comparing first stops that once the height matches.
            if (height != layoutParams.height) {
                layoutParams.height = height;
                mScroller.setLayoutParams(layoutParams);

                mScroller.forceLayout();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Focus and keyboard wait 300 ms after start and are skipped while a dialog is showing, so
        // the keyboard does not open over an alert.
        if (null != mInputBox && !isDialogShowing()) {
            mInputBox.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInputBox.requestFocus();
                    mInputBox.showKeyboard();
                }
            }, 300);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Errors from hiding the keyboard are only logged, so they never escape onStop.
        try {
            hideKeyboard();
        } catch (Throwable e) {
            VerifyLogCat.w(sTAG, "got errors when hideKeyboard onStop()", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // removeOnGlobalLayoutListener exists from API 16; older versions only have the older
        // removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT >= 16) {
            mWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
        } else {
            mWrapper.getViewTreeObserver().removeGlobalOnLayoutListener(mListener);
        }
    }

    private void initOther(Intent intent) {
        mOtherText = findViewById(R.id.sms_other);
        // Without the "smsOthers" extra the link stays hidden.
        boolean others = intent.getBooleanExtra("smsOthers", false);
        if (others) {
            mOtherText.setVisibility(View.VISIBLE);
            mOtherText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden first, and the switch to another verify product is
                    // posted 300 ms later on the input box.
                    hideKeyboard();
                    mInputBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VIUtils.goOtherVerifyProduct(mMicroModuleContext, SmsActivity.this, mModule);
                        }
                    }, 300);
                }
            });
        } else {
            mOtherText.setVisibility(View.GONE);
        }
    }

    private void initSubmit() {
        mSubmitButton = findViewById(R.id.sms_submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerify();
            }
        });

        // Stays disabled until the text watcher sees a full-length code.
        mSubmitButton.setEnabled(false);
    }

    private void initInput(Intent intent) {
        mInputBox = findViewById(R.id.sms_input);
        mInputBox.setHint(R.string.sms_input_hint);
        mInputBox.requestFocus();

        mCount = intent.getIntExtra("smsCodeCount", 6);
        mInputBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: with mCount 6, five digits keep submit disabled, the sixth enables it,
                // and deleting one disables it again.
                mSubmitButton.setEnabled(s.length() == mCount);
            }
        });

        mInputBox.setMaxCodeCount(mCount);

        mCountDown = intent.getIntExtra("smsCountDown", 60);
        mInputBox.setCountDown(mCountDown);

        mInputBox.setResendClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestResend();
            }
        });
        // The countdown starts when the screen opens, before the initial send result below is
        // checked.
        mInputBox.startCountDown();

        // The initial send result goes through the same path as a later resend. A success code
        // restarts the countdown; a missing, empty or other code shows an error alert.
        String resendDataString = intent.getStringExtra("resendResponse");
        processResendData(resendDataString);
    }

    private void initTip(Intent intent) {
        mTipText = findViewById(R.id.sms_tip);
        String tip = intent.getStringExtra("smsTip");
        // An empty or missing tip falls back to the default tip string resource.
        tip = TextUtils.isEmpty(tip) ? getResources().getString(R.string.sms_tip) : tip ;

        String[] keys = intent.getStringArrayExtra("smsHighlight");
        keys = null == keys ? getResources().getStringArray(R.array.sms_highlight) : keys;

        SpannableStringBuilder ssb = new SpannableStringBuilder(tip);

        int index;
        int length;
        for (String key : keys) {
            // Only the first occurrence of each key is colored, and keys absent from the tip are
            // skipped. Example: tip "Enter the code" and key "code" give index 10 and a span from
            // 10 to 14.
            index = tip.indexOf(key);
            if (-1 != index) {
                length = key.length();
                ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkColorBlue)), index, index + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        mTipText.setText(ssb);
    }

    private void initPhoneNum(Intent intent) {
        mPhoneText = findViewById(R.id.sms_phone);
        String phone = intent.getStringExtra("smsPhone");
        // A missing phone number reports error result 2002 through notifyError.
        if (TextUtils.isEmpty(phone)) {
            VerifyLogCat.d(sTAG, "no phone number");
            notifyError();
        }

        mPhoneText.setText(phone);
    }

    /**
     * Runs from the submit click on the UI thread. It marks a request in flight, shows a progress
     * dialog and queues VerifyRunnable; if queuing throws, the dialog is dismissed and the tag
     * cleared so a later tap can submit again.
     */
    private void doVerify() {
        // The submit button's tag marks a verify request in flight
        synchronized (mSubmitButton) {
            // A matching tag means an earlier tap set it and its VerifyRunnable has not yet cleared
            // it, so a second tap in that window sends no request. The check is by reference
            // against the same sTAG object that is stored below.
            if (sTAG == mSubmitButton.getTag()) {
                VerifyLogCat.d(sTAG, "Duplicate rpc request! Give up this one!");
                return;
            }
            mSubmitButton.setTag(sTAG);
        }

        try {
            showProgressDialog("");
            AsyncTaskExecutor.getInstance().execute(new VerifyRunnable(), "RPC");
        } catch (Throwable e) {
            dismissProgressDialog();
            synchronized (mSubmitButton) {
                mSubmitButton.setTag(null);
            }
        }
    }

    /**
     * Success passes the response on to the caller. On failure the input is cleared and the code
     * decides: a wrong code toasts and stays, an expired code toasts and re-enables resend, a
     * times-limit code alerts, and any other code is forwarded at once. An empty verifyMessage
     * falls back to the generic wrong-data string.
     */
    private void processVerifyResult(final MICRpcResponse response) {
        if (response.verifySuccess) {
            VerifyLogCat.d(sTAG, "verify success");
            notifyResponse(response);
        } else {
            mInputBox.clearInput();
            if (sVerifyWrong.equals(response.verifyCode)) {
                VerifyLogCat.d(sTAG, "verify wrong normal");
                toast(TextUtils.isEmpty(response.verifyMessage) ? getResources().getString(R.string.verifyidentity_wrong_data) : response.verifyMessage , Toast.LENGTH_SHORT);
            } else if (sVerifyExpired.equals(response.verifyCode)) {
                VerifyLogCat.d(sTAG, "verify wrong expired");
                toast(TextUtils.isEmpty(response.verifyMessage) ? getResources().getString(R.string.verifyidentity_wrong_data) : response.verifyMessage , Toast.LENGTH_SHORT);
                mInputBox.enableResend();
            } else if (sVerifyNoChance.equals(response.verifyCode)) {
                VerifyLogCat.d(sTAG, "verify wrong times limit");
                // For the times-limit case the response is forwarded only after the user taps the
                // alert button.
                alert(null, TextUtils.isEmpty(response.verifyMessage) ? getResources().getString(R.string.verifyidentity_wrong_data) : response.verifyMessage,  getResources().getString(R.string.i_know), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyResponse(response);
                    }
                }, null, null, false);
            } else {
                VerifyLogCat.d(sTAG, "verify wrong " + response.verifyCode);
                notifyResponse(response);
            }
        }
    }

    /**
     * Disables the input box at once, then sends a resend request with no data on the RPC
     * executor. A response is handled on the UI thread. An RpcException re-enables resend on the
     * UI thread and is rethrown; any other exception, including a null response, ends the module
     * through notifyError.
     */
    private void requestResend() {
        mInputBox.setEnabled(false);

        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MICRpcRequest request = new MICRpcRequest();
                    request.verifyId = mModule.getVerifyId();
                    request.module = mModule.getModuleName();
                    request.token = mModule.getToken();
                    request.action = sActionResend;

                    if (null == mRpcService) {
                        mRpcService = new MICRpcServiceBiz();
                    }
                    final MICRpcResponse response = mRpcService.dispatch(request);
                    if (null == response) {
                        // Turns a null response into an exception so the generic catch reports the
                        // error.
                        throw new Exception();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processResendResult(response);
                        }
                    });
                } catch (RpcException exception) {
                    VerifyLogCat.e(sTAG, exception);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInputBox.enableResend();
                        }
                    });
                    throw exception;
                } catch (Exception exception) {
                    VerifyLogCat.e(sTAG, exception);
                    notifyError();
                }
            }
        }, "RPC");
    }

    /**
     * Returns true only when the countdown was restarted. If the response's success flag is false,
     * the whole response is handed on and the module finishes; otherwise its data string is
     * parsed.
     */
    private boolean processResendResult(final MICRpcResponse response) {
        String data;
        boolean ret;
        if (!response.success) {
            VerifyLogCat.d(sTAG, "resend fail");
            notifyResponse(response);
            ret = false;
        } else {
            data = response.data;
            ret = processResendData(data);
        }

        return ret;
    }

    /**
     * Parses the JSON data into ResendResponseData; empty data leaves it null and takes the error
     * path. Only sResendSuccess restarts the countdown with the original mCountDown seconds.
     */
    private boolean processResendData(String data) {
        ResendResponseData resendData = null;
        boolean ret;

        if (!TextUtils.isEmpty(data)) {
            resendData = JSON.parseObject(data, ResendResponseData.class);
        }

        if (null != resendData && sResendSuccess.equals(resendData.code)) {
            VerifyLogCat.d(sTAG, "resend success");
            mInputBox.setCountDown(mCountDown);
            mInputBox.startCountDown();
            ret = true;
        } else {
            onResendError(resendData);
            ret = false;
        }

        return ret;
    }

    /**
     * Shows an alert in both branches; neither alert button does anything beyond closing it. An
     * empty or missing message falls back to the generic wrong-data string.
     */
    private void onResendError(ResendResponseData resendData) {
        if (null != resendData && sResendLimit.equals(resendData.code)) {
            VerifyLogCat.d(sTAG, "resend times limit");
            mInputBox.enableResend();
            // For the send-times limit, resend is enabled first and the input box is then
            // disabled, so the box ends up disabled.
            mInputBox.setEnabled(false);
            String msg = TextUtils.isEmpty(resendData.message) ? getResources().getString(R.string.verifyidentity_wrong_data) : resendData.message;
            alert(null, msg, getResources().getString(R.string.i_know), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }, null, null, false);
        } else {
            VerifyLogCat.d(sTAG, "resend wrong " + (null == resendData ? "null" : resendData.code));
            alert(null,
                    null == resendData || TextUtils.isEmpty(resendData.message) ? getResources().getString(R.string.verifyidentity_wrong_data) : resendData.message,
                    getResources().getString(R.string.i_know),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, null, null, false);
            // In the general error case, resend is re-enabled after the alert is shown, so the
            // user can try again.
            mInputBox.enableResend();
        }
    }

    /**
     * Back reports cancel result 1003 through the module context instead of only closing the
     * screen.
     */
    @Override
    public void onBackPressed() {
        notifyCancel();
    }

    /**
     * Each notify method hides the keyboard and then finishes the module with a
     * DefaultModuleResult code: 1001 here, 2002 for error, 2003 for RPC error and 1003 for cancel.
     */
    private void notifyFail() {
        VerifyLogCat.d(sTAG, "fail");
        hideKeyboard();
        mMicroModuleContext.notifyAndFinishModule(mModule.getVerifyId(), mModule.getToken(), mModule.getModuleName(), new DefaultModuleResult("1001"));
    }

    private void notifyError() {
        VerifyLogCat.d(sTAG, "error");
        hideKeyboard();
        mMicroModuleContext.notifyAndFinishModule(mModule.getVerifyId(), mModule.getToken(), mModule.getModuleName(), new DefaultModuleResult("2002"));
    }

    private void notifyRPCError() {
        VerifyLogCat.d(sTAG, "rpc error");
        hideKeyboard();
        mMicroModuleContext.notifyAndFinishModule(mModule.getVerifyId(), mModule.getToken(), mModule.getModuleName(), new DefaultModuleResult("2003"));
    }

    private void notifyCancel() {
        VerifyLogCat.d(sTAG, "cancel");
        hideKeyboard();
        mMicroModuleContext.notifyAndFinishModule(mModule.getVerifyId(), mModule.getToken(), mModule.getModuleName(), new DefaultModuleResult("1003"));
    }

    /**
     * Wraps the full server response in a ModuleExecuteResult, so the caller sees its fields
     * rather than a fixed code.
     */
    private void notifyResponse(MICRpcResponse response) {
        VerifyLogCat.d(sTAG, "next");
        hideKeyboard();
        ModuleExecuteResult result = new ModuleExecuteResult();
        result.setMICRpcResponse(response);
        mMicroModuleContext.notifyAndFinishModule(mModule.getVerifyId(), mModule.getToken(), mModule.getModuleName(), result);
    }

    /**
     * The null check covers calls made before initInput has run, such as notifyError during the
     * checks in onCreate.
     */
    private void hideKeyboard() {
        if (null != mInputBox) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInputBox.getWindowToken(), 0);
        }
    }

    /**
     * Runs on the RPC executor. It sends the typed code as VerifyRequestData JSON in request.data
     * and hands a non-null response to processVerifyResult on the UI thread.
     */
    private class VerifyRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // doVerify set the in-flight tag before queuing this runnable.
                MICRpcRequest request = new MICRpcRequest();
                request.verifyId = mModule.getVerifyId();
                request.module = mModule.getModuleName();
                request.token = mModule.getToken();
                request.action = mVerifyAction;
                request.data = JSON.toJSONString(new VerifyRequestData(mInputBox.getContent()));

                if (null == mRpcService) {
                    mRpcService = new MICRpcServiceBiz();
                }
                final MICRpcResponse response = mRpcService.dispatch(request);
                if (null == response) {
                    throw new Exception();
                }

                // The progress dialog is dismissed on every exit path: before the result is
                // posted, or in either catch.
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processVerifyResult(response);
                    }
                });

            } catch (RpcException exception) {
                dismissProgressDialog();
                VerifyLogCat.e(sTAG, exception);
                throw exception;
            } catch (Exception exception) {
                dismissProgressDialog();
                VerifyLogCat.e(sTAG, exception);
                notifyError();
            } finally {
                // Runs on every exit, including a rethrown RpcException, so the submit button
                // always accepts the next tap afterward.
                synchronized (mSubmitButton) {
                    mSubmitButton.setTag(null);
                }
            }
        }
    }
}
