/*
 * Runs one biometric verification step: it reads a serialized Message from the launching intent,
 * takes renderData from the nested predata JSON and starts authentication through
 * AuthenticatorManager. Only the first authenticator result is handled; it is logged and then
 * dispatched by its code. Code 100 sends the authenticator's data to the server in a VERIFY RPC on
 * a background task, and other codes report to the static callback and end the activity. The
 * callback and the product are static: they are set before launch through setCallback and
 * setBicProduct and cleared in onDestroy. onStop arms shouldShowPin so that a later onResume
 * reports 2005 and ends the activity, unless a successful server verify set skipAuthByPinOnStop
 * first.
 */
package com.alipay.mobile.verifyidentity.business.finger.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.fc.riskcloud.biz.mic.rpc.ICRpcService;
import com.alipay.iap.android.common.errorcode.IAPError;
import com.alipay.iap.android.common.task.async.IAPAsyncTask;
import com.alipay.mobile.verifyidentity.RpcSettings;
import com.alipay.mobile.verifyidentity.base.message.Message;
import com.alipay.mobile.verifyidentity.base.message.VIRespone;
import com.alipay.mobile.verifyidentity.base.product.IProduct;
import com.alipay.mobile.verifyidentity.business.activity.BaseActivity;
import com.alipay.mobile.verifyidentity.business.activity.ClientLogKitManager;
import com.alipay.mobile.verifyidentity.business.activity.HandlerCallback;
import com.alipay.mobile.verifyidentity.business.finger.R;
import com.alipay.mobile.verifyidentity.business.finger.product.BicProduct;
import com.alipay.mobile.verifyidentity.framework.engine.VIEngine;
import com.alipay.mobile.verifyidentity.uitools.CustomUi;
import com.alipay.mobile.verifyidentity.uitools.dialog.CommonDialog;
import com.alipay.mobile.verifyidentity.uitools.dialog.ModalInterface;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcRequest;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcResponse;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FingerActivity extends BaseActivity {
    /**
     * Handler message id posted with a 20 ms delay once a result has been reported; the handler
     * registered in onCreate turns it into finish().
     */
    private static final int CLOSE_ACTIVITY = 2001;
    /**
     * Static, so it is shared by every instance and must be set before launch; each use is
     * null-checked because onDestroy clears it.
     */
    private static IProduct.ICallback iCallback;
    private static BicProduct bicProduct;
    /**
     * Obtained in onPostCreate; onStop calls stopAuth with the same type 1 that startAuth uses.
     */
    AuthenticatorManager authenticatorManager;
    Message message;
    /**
     * Set only after the server confirms verification, so stopping the activity while it closes
     * does not arm the onResume fallback.
     */
    boolean skipAuthByPinOnStop = false;
    /**
     * Set by onStop unless skipped, and read by onResume; it is never reset here, so every resume
     * after a stop repeats the fallback.
     */
    boolean shouldShowPin = false;
    /**
     * Reset before each startAuth and set by the first callback, so duplicate authenticator
     * callbacks are dropped.
     */
    boolean bGetResult = false;

    public static IProduct.ICallback getCallback() {
        return iCallback;
    }

    public static void setCallback(IProduct.ICallback cb) {
        iCallback = cb;
    }

    public static void setBicProduct(BicProduct product) {
        bicProduct = product;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isFinishing check skips finish() when another path, such as authByPin or a dialog
        // button, has already ended the activity.
        registerHandlerCallback(new HandlerCallback() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case CLOSE_ACTIVITY:
                        if (!isFinishing()) {
                            finish();
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Passing 0 for both animations removes the transition when the activity leaves the
        // foreground.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after onStop reports 2005 for the current verifyId and then falls back to
        // authByPin. The message field must already be set, or getVerifyId throws.
        if (shouldShowPin) {
            VIRespone respone = new VIRespone(2005);
            respone.setVerifyId(message.getVerifyId());
            if (null != iCallback) {
                iCallback.onResult(bicProduct, respone);
            }
            authByPin(message, this, iCallback, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!skipAuthByPinOnStop) {
            shouldShowPin = true;
        }
        if (null != authenticatorManager) {
            // Cancels any authentication still running when the activity is no longer visible.
            authenticatorManager.stopAuth(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the statics keeps a destroyed activity from holding or reporting to a stale
        // callback, so the next launch must set both again.
        setCallback(null);
        setBicProduct(null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        boolean canAuthByBic = true;
        authenticatorManager = AuthenticatorManager.getInstance(FingerActivity.this);
        try {
            // message data is JSON whose "predata" field is itself a JSON string, for example
            // {"predata":"{\"renderData\":\"r\"}"} gives renderData "r". A null message or any
            // malformed level throws, and the throw is caught below.
            String predata = new JSONObject(message.getData()).optString("predata");
            String renderData = new JSONObject(predata).optString("renderData");
            // A missing or empty renderData means biometric auth cannot start, so the method falls
            // back in the same way as a parse failure.
            if (!TextUtils.isEmpty(renderData)) {
                authByRenderData(predata, renderData);
            } else {
                canAuthByBic = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            canAuthByBic = false;
        }

        if (!canAuthByBic) {
            // Runs only when startAuth was never reached.
            authByPin(message, this, iCallback, null);
        }
    }

    private void authByPin(final Message message, Context context,
                           final IProduct.ICallback iCallback,
                           final AuthenticatorResponse ifaaResponse) {
        // Ends the activity at once. Each fallback path reports its own result code before or
        // after calling it.
        finish();
    }

    @Override
    protected void initData() {
        // Null if the intent has no "message" extra. onPostCreate then fails inside its try block
        // and falls back.
        message = (Message) getIntent().getSerializableExtra("message");

    }

    @Override
    protected void modifyViewFromOutside() {

    }

    private void authByRenderData(final String predata, final String renderData) {
        // The first entry is a log position tag; the same pattern with c2, c3 and c4 marks the
        // later stages of the flow.
        String[] extParams = new String[]{"a4.b4.c1", "0", ""};
        Map<String, String> extMap = new HashMap<String, String>();
        extMap.put("predata", predata);
        String verifyId = "";
        if (message != null) {
            verifyId = message.getVerifyId();
        }
        ClientLogKitManager.getClientLogKit().log("event", extParams, extMap, "",
                "SecVI_Seed_Bic_IfaaVerify", "", verifyId, false);
        // Cleared before startAuth so that the first callback of this attempt is handled.
        bGetResult = false;


        // The "title" and "switch" strings are handed to the authenticator to label its prompt and
        // its switch-away option.
        HashMap<String, String> textMap = new HashMap<String, String>();
        String strTitle = getResources().getString(R.string.fp_auth_title_protect);
        textMap.put("title", strTitle);
        String strSwitch = getResources().getString(R.string.inter_finger_safepay_fp_to_gesture_pwd);
        textMap.put("switch", strSwitch);

        // The key is userId, tntInstId and the literal 1 joined by underscores: user "u1" with tnt
        // "T" gives "u1_T_1". renderData is passed through unchanged, and type 1 matches
        // stopAuth(1).
        authenticatorManager.startAuth(FingerActivity.this,
                message.getUserId() + "_" + message.getTntInstId() + "_1", renderData,
                1, textMap, new com.zenletra.sdk.api.Callback() {
                    @Override
                    public void onResult(final AuthenticatorResponse authenticatorResponse) {
                        // only the first result is handled
                        if (bGetResult) {
                            return;
                        } else {
                            bGetResult = true;
                        }
                        String[] extParams = new String[]{"a4.b4.c2", "0", ""};
                        Map<String, String> extMap = new HashMap<String, String>();
                        // Logs the raw authenticator result code before branching on it.
                        extMap.put("ifaaResult", String.valueOf(authenticatorResponse.getResult()));
                        String verifyId = "";
                        if (message != null) {
                            verifyId = message.getVerifyId();
                        }
                        ClientLogKitManager.getClientLogKit().log("event", extParams, extMap, "",
                                "SecVI_Seed_Bic_IfaaResult", "", verifyId, false);
                        // Only code 100 goes on to server verification; the submitting dialog
                        // stays up until onSuccess or onFailure hides it.
                        if (authenticatorResponse.getResult() == 100) {
                            showSubmittingDialog();
                            String[] extParams1 = new String[]{"a4.b4.c3", "0", ""};
                            Map<String, String> extMap1 = new HashMap<String, String>();
                            extMap1.put("predata", predata);
                            ClientLogKitManager.getClientLogKit().log("event", extParams1, extMap1, "",
                                    "SecVI_Seed_Bic_Verify", "", verifyId, false);
                            // execute builds and dispatches the request; onSuccess and onFailure
                            // receive the result and update the UI and the callback.
                            IAPAsyncTask.asyncTask(new IAPAsyncTask.Runner<MICRpcResponse>() {
                                @Override
                                public MICRpcResponse execute() throws Exception {
                                    MICRpcRequest request = new MICRpcRequest();
                                    request.action = "VERIFY";
                                    // The server module comes from the message's next step, and
                                    // verifyId ties the request to the same verification.
                                    request.module = message.getNextStep();
                                    JSONObject jsonObjectEnv = new JSONObject(
                                            VIEngine.getEnvData(FingerActivity.this));
                                    request.envData = jsonObjectEnv.toString();
                                    request.verifyId = message.getVerifyId();
                                    // preVerify data
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("success", "true");
                                    jsonObject.put("code", "");
                                    jsonObject.put("type", "1");
                                    jsonObject.put("response", authenticatorResponse.getData());

                                    JSONObject preJ = new JSONObject();
                                    preJ.put("predata", jsonObject.toString());

                                    JSONObject dataObject = new JSONObject();
                                    dataObject.put("data", preJ.toString());

                                    request.data = dataObject.toString();
                                    request.version = "1.0.0";

                                    ICRpcService service = RpcSettings.retrieveRpcService();

                                    MICRpcResponse response;
                                    // Dispatch errors are swallowed and turned into null, so
                                    // network failures reach the null branch of onSuccess rather
                                    // than onFailure.
                                    try {
                                        response = service.dispatch(request);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        response = null;
                                    }
                                    return response;
                                }

                                @Override
                                public void onSuccess(MICRpcResponse result) {
                                    hideSubmittingDialog();
                                    // With no response the user sees a busy toast, the callback
                                    // gets 1001 together with the message, the result is logged
                                    // with flag "1", and the activity closes after 20 ms.
                                    if (null == result) {
                                        if (FingerActivity.this != null
                                                && !FingerActivity.this.isFinishing()) {
                                            CustomUi
                                                    .getCustomUiInterface()
                                                    .showCenterToast(
                                                            FingerActivity.this,
                                                            getResources()
                                                                    .getString(
                                                                            R.string.inter_finger_system_busy_error));
                                        }
                                        VIRespone viRespone = new VIRespone(1001);
                                        viRespone.setVerifyId(message.getVerifyId());
                                        viRespone.setMessage(message);
                                        if (null != iCallback) {
                                            iCallback.onResult(bicProduct, viRespone);
                                        }
                                        String[] extParams = new String[]{"a4.b4.c4", "1", ""};
                                        String verifyId = "";
                                        if (message != null) {
                                            verifyId = message.getVerifyId();
                                        }
                                        ClientLogKitManager.getClientLogKit().log("event",
                                                extParams, null, "", "SecVI_Seed_Bic_Result",
                                                "", verifyId, false);
                                        getWeakHandler().sendEmptyMessageDelayed(
                                                CLOSE_ACTIVITY, 20);
                                    } else {
                                        // Logs the server's finish code, finish message and verify
                                        // message; unlike the other logs it uses the response's
                                        // verifyId.
                                        String[] extParams = new String[]{"a4.b4.c4", "0", ""};
                                        Map<String, String> extMap = new HashMap<String, String>();
                                        extMap.put("finishedCode", result.finishCode);
                                        extMap.put("finishedMsg", result.finishMessage);
                                        extMap.put("verifyMsg", result.verifyMessage);
                                        ClientLogKitManager.getClientLogKit().log("event",
                                                extParams, extMap, "", "SecVI_Seed_Bic_Result",
                                                "", result.verifyId, false);
                                        // The server's verdict decides the code: 1000 carries the
                                        // converted response message, and otherwise 2006 is
                                        // reported. Both paths close after 20 ms.
                                        if (result.verifySuccess) {
                                            VIRespone viRespone = new VIRespone(1000);
                                            viRespone.setResponseMessage(result
                                                    .convertToMessage());
                                            viRespone.setVerifyId(message.getVerifyId());
                                            viRespone.setMessage(message);
                                            if (null != iCallback) {
                                                iCallback.onResult(bicProduct, viRespone);
                                            }
                                            // Set before the delayed close so that the onStop
                                            // which follows does not arm the onResume fallback.
                                            skipAuthByPinOnStop = true;
                                            getWeakHandler().sendEmptyMessageDelayed(
                                                    CLOSE_ACTIVITY, 20);
                                        } else {
                                            VIRespone respone = new VIRespone(2006);
                                            respone.setVerifyId(message.getVerifyId());
                                            if (null != iCallback) {
                                                iCallback.onResult(bicProduct, respone);
                                            }
                                            getWeakHandler().sendEmptyMessageDelayed(
                                                    CLOSE_ACTIVITY, 20);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(IAPError error) {
                                    // An RPC task failure skips reporting a code and goes straight
                                    // to the fallback.
                                    hideSubmittingDialog();
                                    authByPin(message, FingerActivity.this, iCallback,
                                            authenticatorResponse);
                                }
                            });
                        } else if (121 == authenticatorResponse.getResult()) {
                            VIRespone respone = new VIRespone(2005);
                            respone.setVerifyId(message.getVerifyId());
                            if (null != iCallback) {
                                iCallback.onResult(bicProduct, respone);
                            }
                            authByPin(message, FingerActivity.this, iCallback, authenticatorResponse);
                        } else if (102 == authenticatorResponse.getResult()) {
                            // Code 102 asks the user what to do. OK reports 1003 and finishes.
                            // Cancel runs the fallback and reports 2005, and finish() is then
                            // called again.
                            final CommonDialog dialog = new CommonDialog(FingerActivity.this, true,
                                    null);
                            String strTitle = getResources().getString(
                                    R.string.inter_finger_do_cancel);
                            dialog.setTitle(strTitle);
                            String strButton = getResources().getString(
                                    R.string.inter_finger_safepay_fp_to_gesture_pwd);
                            dialog.setCancelText(strButton);
                            dialog.setModalInterface(new ModalInterface() {
                                @Override
                                public void onOk() {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    VIRespone respone = new VIRespone(1003);
                                    respone.setVerifyId(message.getVerifyId());
                                    if (null != iCallback) {
                                        iCallback.onResult(bicProduct, respone);
                                    }
                                    FingerActivity.this.finish();
                                }

                                @Override
                                public void onCancel() {
                                    authByPin(message, FingerActivity.this, iCallback,
                                            authenticatorResponse);
                                    VIRespone respone = new VIRespone(2005);
                                    respone.setVerifyId(message.getVerifyId());
                                    if (null != iCallback) {
                                        iCallback.onResult(bicProduct, respone);
                                    }
                                    FingerActivity.this.finish();
                                }
                            });
                            // The dialog cannot be dismissed with back, so one of the two buttons
                            // must decide the outcome.
                            dialog.setCancelable(false);
                            dialog.show();

                        } else {
                            // Every remaining result code reports 2005 and falls back.
                            VIRespone respone = new VIRespone(2005);
                            respone.setVerifyId(message.getVerifyId());
                            if (null != iCallback) {
                                iCallback.onResult(bicProduct, respone);
                            }
                            authByPin(message, FingerActivity.this, iCallback, authenticatorResponse);
                        }
                    }

                });
    }
}
