/*
 * Shows a screen where the user turns a local authenticator registration (fingerprint) on or off
 * and keeps the server and the device in step. initData reads the Message extra's JSON into page
 * fields, and initViewFromData uses productStatus and errorCode to show the open button, the close
 * button or neither. onResume loads the device's registration data (secData), which every later
 * RPC sends. Opening runs a pre-request RPC, then local registration with the server's
 * registerCommand, optional extra verification, and a second RPC in doFingerSubmit; closing asks
 * for confirmation, sends one RPC, then deregisters locally. Each outcome ends by posting
 * CLOSE_ACTIVITY to the weak handler, after 2000 ms on success and after 20 ms on failure when
 * isTransparent is set.
 */
package com.alipay.mobile.verifyidentity.business.finger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.fc.riskcloud.biz.mic.rpc.ICRpcService;
import com.alipay.iap.android.common.errorcode.IAPError;
import com.alipay.iap.android.common.task.async.IAPAsyncTask;
import com.alipay.mobile.verifyidentity.RpcSettings;
import com.alipay.mobile.verifyidentity.base.LocalBroadcastCompt;
import com.alipay.mobile.verifyidentity.base.OnClickUrl;
import com.alipay.mobile.verifyidentity.base.message.Message;
import com.alipay.mobile.verifyidentity.business.activity.BaseActivity;
import com.alipay.mobile.verifyidentity.business.activity.ClientLogKitManager;
import com.alipay.mobile.verifyidentity.business.activity.HandlerCallback;
import com.alipay.mobile.verifyidentity.business.finger.R;
import com.alipay.mobile.verifyidentity.framework.engine.VIAction;
import com.alipay.mobile.verifyidentity.framework.engine.VIEngine;
import com.alipay.mobile.verifyidentity.framework.engine.VIResult;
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

public class FingerSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code handled by the callback registered in onCreate. Success paths post it with a
     * 2000 ms delay after their tip toast, and failure paths post it with a 20 ms delay, but only
     * when isTransparent is true.
     */
    private static final int CLOSE_ACTIVITY = 2001;

    /**
     * Only read in this class, never set. When true, each failure or cancel path also schedules
     * CLOSE_ACTIVITY, so the screen closes by itself instead of waiting for the back button.
     */
    protected boolean isTransparent = false;

    /**
     * Routing and identity values copied from the incoming Message in initData and echoed into the
     * data JSON of every RPC. They stay null when the intent carries no message.
     */
    String appSource;
    String bizId;
    String sceneId;
    String userId;
    String tntInstId;
    String prodmngId;
    /**
     * nextStep and nextAction become the request module and action of the open pre-request and of
     * the close request. doFingerSubmit uses the pre-request response's values instead.
     */
    String nextStep;
    String action;
    String nextAction;
    /**
     * Registration data read in onResume from the authenticator manager. It is sent as secData in
     * all three RPCs and passed to startDeReg after a successful close.
     */
    String secData;
    /**
     * Set from the open pre-request's pageModel and handed to startReg, which starts the local
     * registration.
     */
    String registerCommand;
    private LinearLayout llAgree;
    private TextView tvTitle;//标题
    protected LinearLayout llRoot;
    boolean isViewable;
    private TextView tvContent;
    Message message;
    /**
     * Page texts taken from pageModel.pageInfo in initData. They fill the title, content, protocol
     * row and button labels.
     */
    String pageGuide ;
    String pageContent;
    String pageButtonContent;
    String  protocolGuide;
    String protocolContent;
    String protocolUrl;
    /**
     * Read from pageModel. Any of five values forces status 2 in initViewFromData, whatever
     * productStatus says.
     */
    String errorCode;
    private TextView tv_verification;
    private TextView tv_agree_tip;
    private TextView tv_agree;
    String pageTitle;
    String productStatus;
    String productName;
    /**
     * productId is what the RPCs send under the key "productType". The separate productType field
     * is parsed as an int for startReg and startDeReg.
     */
    String productId;
    String productType;
    AuthenticatorManager  mAuthenticatorManager;
    /**
     * Derived in initViewFromData: 0 shows the open button and the agreement row, 1 shows the
     * close button, 2 hides both buttons.
     */
    int status;
    private RelativeLayout rlOpen;
    private TextView tv_open;
    private RelativeLayout rlClose;
    private TextView tv_close;
    /**
     * Guards openFinger against repeated taps while a request or registration is running. Each
     * completion path sets it back to true, including the registration callback and the background
     * dispatch failure.
     */
    boolean canClickOpenFinger=true;
    /**
     * Inflates the layout, caches the views and wires the listeners. The back row uses this
     * activity's onClick; the open and close rows use their own listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_setting);
        llRoot = findViewById(R.id.ll_root);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        llAgree = findViewById(R.id.ll_agree);

        View back = findViewById(R.id.ll_back);
        back.setOnClickListener(this);

         rlOpen = findViewById(R.id.rl_open);
        rlOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFinger();
            }
        });
        tv_open = findViewById(R.id.tv_open);

         rlClose = findViewById(R.id.rl_close);
        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFinger();
            }
        });
        tv_close = findViewById(R.id.tv_close);
         tv_verification = findViewById(R.id.tv_verification);

         tv_agree_tip = findViewById(R.id.tv_agree_tip);
         tv_agree = findViewById(R.id.tv_agree);

        // CLOSE_ACTIVITY is the only message handled. The isFinishing check keeps a delayed
        // message that arrives after the user already left from calling finish a second time.
        registerHandlerCallback(new HandlerCallback() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case CLOSE_ACTIVITY:
                        if (!isFinishing()) {
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Fills the fields from the Message extra, then builds the view state. A JSON error is printed
     * and stops parsing where it happens, so earlier fields keep their values and later ones stay
     * null. For example, data without pageModel still sets productId, but new JSONObject("")
     * throws before pageTitle is read. initViewFromData runs in every case, including when there
     * is no message.
     */
    @Override
    protected void initData() {
        message = (Message) getIntent().getSerializableExtra("message");
        if (message != null) {
            nextStep = message.getNextStep();
            action = message.getAction();
            nextAction = message.getNextAction();
            appSource = message.getAppSource();
            bizId = message.getBizId();
            sceneId = message.getSceneId();
            userId = message.getUserId();
            tntInstId = message.getTntInstId();
            prodmngId = message.getProdmngId();
            String data = message.getData();
            try {
                // Expected shape: productId at the top, and pageModel holding errorCode,
                // pageTitle, productStatus, productName, productType, isViewable and a nested
                // pageInfo. pageModel and pageInfo are read with optString and parsed again, so
                // they work whether they arrive as nested objects or as JSON text.
                JSONObject dataJson = new JSONObject(data);
                productId = dataJson.optString("productId");
                final JSONObject pageModel = new JSONObject(dataJson.optString("pageModel"));
                final JSONObject pageInfo = new JSONObject(pageModel.optString ("pageInfo"));
                pageGuide = pageInfo.optString("pageGuide");
                pageContent = pageInfo.optString("pageContent");
                pageButtonContent = pageInfo.optString("pageButtonContent");
                protocolGuide = pageInfo.optString("protocolGuide");
                protocolContent = pageInfo.optString("protocolContent");
                protocolUrl = pageInfo.optString("protocolUrl");
                errorCode = pageModel.optString ("errorCode");
                pageTitle = pageModel.optString("pageTitle");
                productStatus = pageModel.optString("productStatus");
                productName = pageModel.optString("productName");
                productType = pageModel.optString("productType");
                // Defaults to true when the key is absent.
                isViewable = pageModel.optBoolean("isViewable", true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        initViewFromData();
    }

    /**
     * Pushes the parsed texts into the views and picks the visible buttons from status. Null
     * fields simply leave the TextViews empty.
     */
    private void initViewFromData() {
        Intent intent = getIntent();

        if (intent != null) {
            tv_verification.setText(pageTitle);
            tv_agree_tip.setText(protocolGuide);
            tv_agree.setText(protocolContent);
            // The protocol link opens protocolUrl through the click handler registered on
            // VIEngine. If none is registered, the tap does nothing.
            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickUrl onClickUrl = VIEngine.getOnClickUrl();
                    if (onClickUrl != null) {
                        onClickUrl.onClickHttpUrl(FingerSettingActivity.this, protocolUrl);
                    }
                }
            });
            // The same label goes on both the open and the close button. Only one of them is
            // shown, and both keep their layout text when the label is empty.
            if (!TextUtils.isEmpty(pageButtonContent)) {
                tv_open.setText(pageButtonContent);
                tv_close.setText(pageButtonContent);
            }

            // Starts at 2 so any unknown productStatus hides both buttons. Example: "OPEN" matches
            // case-insensitively and gives 1, but an errorCode of "not_support_ifaa" afterwards
            // turns it back to 2.
            status = 2;
            if ("close".equalsIgnoreCase(productStatus)) {// 未开通
                status = 0;
            } else if ("open".equalsIgnoreCase(productStatus)) {// 已开通
                status = 1;
            }
            if ("product_temporary_stop".equalsIgnoreCase(errorCode)//产品暂停服务，不可开通和关闭
                    || "product_not_support".equalsIgnoreCase(errorCode)//不再对接
                    || "device_in_black_list".equalsIgnoreCase(errorCode)//设备不支持
                    || "device_not_support_all".equalsIgnoreCase(errorCode)//不支持的设备
                    || "not_support_ifaa".equalsIgnoreCase(errorCode)) {
                status = 2;
            }

            // Title and content are shown in every state. Only the agreement row and the two
            // buttons change with status.
            switch (status) {
                case 0: {
                            tvTitle.setText(pageGuide);
                            tvContent.setText(pageContent);
                            llAgree.setVisibility(View.VISIBLE);
                            rlOpen.setVisibility(View.VISIBLE);
                            rlClose.setVisibility(View.GONE);
                }
                break;
                case 1: {
                            tvTitle.setText(pageGuide);
                            tvContent.setText(pageContent);
                            llAgree.setVisibility(View.GONE);
                            rlOpen.setVisibility(View.GONE);
                            rlClose.setVisibility(View.VISIBLE);
                }
                break;
                case 2: {
                            tvTitle.setText(pageGuide);
                            tvContent.setText(pageContent);
                            llAgree.setVisibility(View.GONE);
                            rlOpen.setVisibility(View.GONE);
                            rlClose.setVisibility(View.GONE);
                }
                break;
            }
        }

    }

    @Override
    protected void modifyViewFromOutside() {
    }

    /**
     * Gets the authenticator manager and reloads secData on each resume, so secData reflects the
     * registration state after returning from another screen. For userId "u1" and tntInstId "t1"
     * the key is "u1_t1_1"; null fields become the text "null" in the key.
     */
    @Override
    protected void onResume() {
    super.onResume();
        mAuthenticatorManager = AuthenticatorManager.getInstance(this);
        secData = mAuthenticatorManager.getRegData(userId + "_" + tntInstId + "_1");


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * mAuthenticatorManager is assigned only in onResume, so the null check covers a stop that was
     * not preceded by a resume. stopAuth(1) is called on every stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mAuthenticatorManager != null) {
            mAuthenticatorManager.stopAuth(1);
        }
    }

    /**
     * Asks for confirmation first. Only OK dismisses the dialog and continues to
     * closeFingerConfirm; cancel does nothing here.
     */
    private void closeFinger() {
        // 关闭指纹支付密码
        final CommonDialog dialog = new CommonDialog(this, true, null);
        String strTitle = getResources().getString(R.string.inter_finger_ask_close);
        String strDesc = getResources().getString(R.string.inter_finger_ask_close_desc);
        dialog.setTitle(strTitle);
        dialog.setMessage(strDesc);
        dialog.setModalInterface(new ModalInterface() {
            @Override
            public void onOk() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                closeFingerConfirm();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /**
     * Sends the close request on a background task with the submitting dialog showing. On success
     * it notifies local listeners, deregisters on the device and finishes after 2 s. Failures show
     * a toast and close the page only when it is transparent.
     */
    protected void closeFingerConfirm() {
        showSubmittingDialog();
        String[] extParams = {"a4.b3.c1", "0", "" };
        ClientLogKitManager.getClientLogKit().log("event", extParams, null, "", "SecVI_Seed_Bic_CloseRequest", "", "", false);

        IAPAsyncTask.asyncTask(new IAPAsyncTask.Runner<MICRpcResponse>() {

            @Override
            public MICRpcResponse execute() throws Exception {
                MICRpcRequest request = new MICRpcRequest();
                request.action = nextAction;
                request.module  = nextStep;
                // The environment data is parsed and serialized again, so it must be valid JSON
                // text or execute throws before any request is sent.
                JSONObject jsonObject = new JSONObject(VIEngine.getEnvData(FingerSettingActivity.this));
                request.envData = jsonObject.toString();

                JSONObject requestData = new JSONObject();
                requestData.put("secData",secData);
                requestData.put("bizId",bizId);
                requestData.put("sceneId",sceneId);
                requestData.put("userId",userId);
                requestData.put("tntInstId",tntInstId);
                requestData.put("productType",productId);
                request.data = requestData.toString();
                request.prodmngId = prodmngId;
                ICRpcService service = RpcSettings.retrieveRpcService();
                MICRpcResponse response = null;
                try {
                    response = service.dispatch(request);
                }catch (Throwable e){
                    e.printStackTrace();

                }
                return response;
            }

            // Runs on the callback side of IAPAsyncTask. The submitting dialog is hidden first on
            // every branch.
            @Override
            public void onSuccess(MICRpcResponse result) {
                hideSubmittingDialog();
                // A null result covers both a failed dispatch and an empty reply. It is logged
                // with result flag "1" and shows the generic system error text.
                if (result == null) {
                    String[] extParams = {"a4.b3.c2", "1", "" };
                    ClientLogKitManager.getClientLogKit().log("event", extParams, null, "", "SecVI_Seed_Bic_CloseResult", "", "", false);
                    CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, FingerSettingActivity.this.getResources().getString(R.string.inter_finger_system_error), 0);
                    if (isTransparent) {
                        getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                    }
                } else {
                    // A non-null reply is logged with flag "0" together with its finish code,
                    // finish message and verify message, before success is checked.
                    String[] extParams = {"a4.b3.c2", "0", "" };
                    Map<String, String> extMap = new HashMap<String, String>();
                    extMap.put("finishedCode", result.finishCode);
                    extMap.put("finishedMsg", result.finishMessage);
                    extMap.put("verifyMsg", result.verifyMessage);
                    ClientLogKitManager.getClientLogKit().log("event", extParams, extMap, "", "SecVI_Seed_Bic_CloseResult", "", "", false);
                    // The default close-success text is replaced by pageInfo.pageContent when all
                    // three JSON levels parse. It becomes an empty string if pageInfo lacks that
                    // key, and a parse failure keeps the default.
                    if (result.success) {
                        //关闭成功
                        String data = result.data;
                        String pageContent = getResources().getString(R.string.inter_finger_close_success);
                        try {
                            JSONObject dataJson = new JSONObject(data);
                            String pageModel = dataJson.optString("pageModel");

                            JSONObject pageModelJ = new JSONObject(pageModel);
                            String pageInfo = pageModelJ.optString("pageInfo");
                            JSONObject pageInfoJ = new JSONObject(pageInfo);
                            pageContent = pageInfoJ.optString("pageContent");
                        } catch (Throwable e) {
                        }
                        CustomUi.getCustomUiInterface().showTipToast(FingerSettingActivity.this, 0, pageContent);
                        // Local listeners receive action_bio_open_close with registered=false. The
                        // open path sends the same action with true.
                        Intent intent = new Intent("action_bio_open_close");
                        intent.putExtra("registered", false);
                        LocalBroadcastCompt.sendBroadcast(FingerSettingActivity.this, intent);
                        // The deregistration callback ignores its result, so the screen finishes
                        // on the server's answer alone.
                        com.zenletra.sdk.api.Callback callback = new com.zenletra.sdk.api.Callback() {
                            @Override
                            public void onResult(AuthenticatorResponse authenticatorResponse) {
                            }
                        };
                        // productType is the same value passed to startReg. If it does not parse
                        // as an int, the local deregistration is skipped and the close still ends.
                        try {
                            mAuthenticatorManager.startDeReg(secData, Integer.parseInt(productType), callback);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Makes the close row unclickable during the 2000 ms wait before the
                        // delayed finish.
                        rlClose.setClickable(false);
                        getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 2000);

                    } else {
                        // A server-side refusal shows the server's sysErrMsg and keeps the page
                        // open unless it is transparent.
                        CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, result.sysErrMsg);
                        if (isTransparent) {
                            getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                        }
                    }
                }
            }

            // A transport failure hides the dialog and toasts error.errorMessage.
            public void onFailure(IAPError error) {
                hideSubmittingDialog();
                CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, error.errorMessage);
                if (isTransparent) {
                    getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                }
            }
        });
    }

    /**
     * Empty hook, called by openFingerSubmit when the extra verification does not return 1000 or
     * the pre-request data cannot be parsed.
     */
    protected void onSubmitFail() {
    }

    /**
     * First stage of opening. It runs the pre-request RPC and branches on the reply: done at once,
     * local registration needed, or a server error code. The flag stays false until one of those
     * branches or onFailure resets it.
     */
    protected void openFinger() {
        if (canClickOpenFinger) {
            canClickOpenFinger = false;//防止多次点击

            showSubmittingDialog();
            String[] extParams = {"a4.b2.c3", "0", "" };
            Map<String, String> extMap = new HashMap<String, String>();
            // The pre-request log entry carries the current secData under the key "data".
            extMap.put("data",secData);

            ClientLogKitManager.getClientLogKit().log("event", extParams, extMap, "", "SecVI_Seed_Bic_OpenPreRequest", "", "", false);
            IAPAsyncTask.asyncTask(new IAPAsyncTask.Runner<MICRpcResponse>() {

                @Override
                public MICRpcResponse execute() throws Exception {
                    MICRpcRequest request = new MICRpcRequest();
                    request.action = nextAction;
                    request.module  = nextStep;
                    JSONObject jsonObject = new JSONObject(VIEngine.getEnvData(FingerSettingActivity.this));
                    request.envData = jsonObject.toString();

                    JSONObject requestData = new JSONObject();
                    requestData.put("secData",secData);
                    requestData.put("bizId",bizId);
                    requestData.put("sceneId",sceneId);
                    requestData.put("userId",userId);
                    requestData.put("tntInstId",tntInstId);
                    requestData.put("productType",productId);
                    request.data = requestData.toString();
                    request.prodmngId = prodmngId;
                    ICRpcService service = RpcSettings.retrieveRpcService();
                    MICRpcResponse response = null;
                    try {
                        response = service.dispatch(request);
                    }catch (Throwable e){
                        // Resets the tap guard right after a failed dispatch. onSuccess then still
                        // receives null and resets it again.
                        canClickOpenFinger = true;
                        e.printStackTrace();
                    }
                    return response;
                }

                // result is declared final so that the registration callback can later pass this
                // same pre-request reply to openFingerSubmit.
                @Override
                public void onSuccess(final MICRpcResponse result) {
                    hideSubmittingDialog();
                    // A null reply, from a failed dispatch or an empty answer, shows the generic
                    // system error text.
                    if (result == null) {
                        canClickOpenFinger = true;
                        CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, FingerSettingActivity.this.getResources().getString(R.string.inter_finger_system_error), 0);
                        if (isTransparent) {
                            getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                        }
                    } else {
                        if (result.success) {
                            String data = result.data;
                            try {
                                JSONObject dataJson = new JSONObject(data);
                                final JSONObject pageModel = new JSONObject(dataJson.optString("pageModel"));
                                // When finish is set and finishCode equals "1000" (compared
                                // ignoring case), the server has completed the opening. The page
                                // shows pageContent and closes after 2 s without any local
                                // registration.
                                if (result.finish && "1000".equalsIgnoreCase(result.finishCode)) {
                                    final JSONObject pageInfo = new JSONObject(pageModel.optString ("pageInfo"));
                                    String pageContent = pageInfo.optString("pageContent");
                                    CustomUi.getCustomUiInterface().showTipToast(FingerSettingActivity.this, 0, pageContent);
                                    rlOpen.setClickable(false);
                                    getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 2000);
                                    canClickOpenFinger = true;
                                } else {//ifaa验证
                                    registerCommand = pageModel.optString("registerCommand");
                                    String[] extParams = {"a4.b2.c1", "0", "" };
                                    ClientLogKitManager.getClientLogKit().log("event", extParams, null, "", "SecVI_Seed_Bic_OpenIfaaVerify", "", "", false);
                                    // Only the prompt title is supplied to startReg, taken from a
                                    // local string resource.
                                    HashMap<String, String> textMap = new HashMap<String, String>();
                                    String strTitle = FingerSettingActivity.this.getResources().getString(R.string.fp_auth_start_title_protect);
                                    textMap.put("title", strTitle);
                                    final com.zenletra.sdk.api.Callback callback = new com.zenletra.sdk.api.Callback() {
                                        @Override
                                        public void onResult(final AuthenticatorResponse authenticatorResponse) {
                                            String[] extParams = {"a4.b2.c2", "0", ""};
                                            Map<String, String> extMap = new HashMap<String, String>();
                                            extMap.put("ifaaResult",String.valueOf(authenticatorResponse.getResult()));
                                            ClientLogKitManager.getClientLogKit().log("event", extParams, extMap, "", "SecVI_Seed_Bic_OpenIfaaResult", "", "", false);
                                            canClickOpenFinger = true;
                                            // Result 100 continues to openFingerSubmit with the
                                            // authenticator's data. Each listed code and any other
                                            // code is passed unchanged to onRegResult, which does
                                            // nothing in this class. The tap guard is already
                                            // reset above in every case.
                                            switch (authenticatorResponse.getResult()) {
                                                case 100:
                                                    // runOnUiThread moves the submit onto the main
                                                    // thread. It is skipped once the activity has
                                                    // started finishing.
                                                    if (FingerSettingActivity.this!=null&&!FingerSettingActivity.this.isFinishing()) {
                                                        FingerSettingActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                openFingerSubmit(result, authenticatorResponse.getData());
                                                            }
                                                        });
                                                    }
                                                    break;
                                                case 101:
                                                    onRegResult(101);
                                                    break;
                                                case 102:
                                                    onRegResult(102);
                                                    break;
                                                case 103:
                                                    onRegResult(103);
                                                    break;
                                                case 111:
                                                    onRegResult(111);
                                                    break;
                                                case 113:
                                                    onRegResult(113);
                                                    break;
                                                case 115:
                                                    onRegResult(115);
                                                    break;
                                                default:
                                                    onRegResult(authenticatorResponse.getResult());
                                            }
                                        }
                                    };
                                    // Integer.parseInt throws for an empty or non-numeric
                                    // productType, for example "". The catch below then resets the
                                    // tap guard and shows no toast.
                                    mAuthenticatorManager.startReg(FingerSettingActivity.this, registerCommand, Integer.parseInt(productType), textMap, callback);

                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                canClickOpenFinger = true;
                                if (isTransparent) {
                                    getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                                }
                            }
                        } else {
                            //错误码处理
                            if ("not_exist_bic_feature".equalsIgnoreCase(result.sysErrCode)) {
                                try {
                                    String data = result.data;
                                    JSONObject dataJson = new JSONObject(data);
                                    String pageModel = dataJson.optString("pageModel");
                                    JSONObject pageModelJ = new JSONObject(pageModel);
                                    final  String pageInfo = pageModelJ.optString("pageInfo");
                                    JSONObject pageInfoJ = new JSONObject(pageInfo);
                                    String pageContent = pageInfoJ.optString("pageContent");
                                    final CommonDialog dialog = new CommonDialog(FingerSettingActivity.this, true, null);
                                    dialog.setMessage(pageContent);
                                    dialog.setModalInterface(new ModalInterface() {
                                        @Override
                                        public void onOk() {
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                            mAuthenticatorManager.startBIOManager(1);
                                            if (isTransparent) {
                                                getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            if (isTransparent) {
                                                getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                                            }
                                        }

                                    });
                                    dialog.show();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    if (isTransparent) {
                                        getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                                    }
                                }
                            } else {
                                try {
                                    String data = result.data;
                                    JSONObject dataJson = new JSONObject(data);
                                    String pageModel = dataJson.optString("pageModel");
                                    JSONObject pageModelJ = new JSONObject(pageModel);
                                    final  String pageInfo = pageModelJ.optString("pageInfo");
                                    JSONObject pageInfoJ = new JSONObject(pageInfo);
                                    String pageContent = pageInfoJ.optString("pageContent");
                                    // These four codes show the server's pageContent with third
                                    // argument 1. Any other code, or a reply whose JSON fails to
                                    // parse, shows the generic system error text with 0.
                                    if ("user_not_allowed".equalsIgnoreCase(result.sysErrCode)
                                            || "product_temporary_stop".equalsIgnoreCase(result.sysErrCode)
                                            || "device_in_black_list".equalsIgnoreCase(result.sysErrCode)
                                            || "product_not_support".equalsIgnoreCase(result.sysErrCode)) {
                                        CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, pageContent, 1);
                                        if (isTransparent) {
                                            getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                                        }
                                    } else {
                                        CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, FingerSettingActivity.this.getResources().getString(R.string.inter_finger_system_error), 0);
                                        if (isTransparent) {
                                            getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                                        }
                                    }
                                } catch (Throwable e) {
                                    CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, FingerSettingActivity.this.getResources().getString(R.string.inter_finger_system_error), 0);
                                    if (isTransparent) {
                                        getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                                    }
                                }
                            }
                            // Runs after every non-success branch, even while the
                            // not_exist_bic_feature dialog is still open.
                            canClickOpenFinger = true;
                        }
                    }
                }

                // Resets the tap guard and falls back to the "system busy" text when the error or
                // its message is missing.
                public void onFailure(IAPError error) {
                    canClickOpenFinger = true;
                    hideSubmittingDialog();
                    if (error == null || TextUtils.isEmpty(error.errorMessage)) {
                        String netError = FingerSettingActivity.this.getResources().getString(R.string.inter_finger_system_busy_error);
                        CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, netError);
                    } else {
                        CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, error.errorMessage);
                    }
                    if (isTransparent) {
                        getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                    }
                }
            });
        }
    }

    /**
     * Second stage, entered only after local registration reported 100. A null response or empty
     * fingerData does nothing except close a transparent page. If the pre-request data has a
     * verifyId, an extra VIEngine verification (verifyType "1") must return 1000 before
     * submitting; without a verifyId it submits directly.
     */
    private void openFingerSubmit(final MICRpcResponse response, final String fingerData) {
        if (response != null && !TextUtils.isEmpty(fingerData)) {
            String data = response.data;
            try {
                JSONObject dataJson = new JSONObject(data);
                String verifyId = dataJson.optString("verifyId");
                if (!TextUtils.isEmpty(verifyId)) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("verifyType", String.valueOf(1));
                    map.put("verifyId", verifyId);
                    VIEngine.startVerify(FingerSettingActivity.this, map, new VIEngine.VIListener() {

                        @Override
                        public void onVerifyResult(VIResult result) {
                            if(result.getResult() == 1000) {
                                doFingerSubmit(response, fingerData);
                            }else {
                                onSubmitFail();
                            }
                        }

                        @Override
                        public void onVerifyAction(VIAction action) {
                        }
                    });
                } else {
                    doFingerSubmit(response, fingerData);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                if (isTransparent) {
                    getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                }
                onSubmitFail();
            }
        } else {
            if (isTransparent) {
                getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
            }
        }
    }

    /**
     * Final open RPC. Its action, module and prodmngId come from the pre-request response rather
     * than the Message, and it adds the authenticator output as "data" and appSource. Success
     * broadcasts registered=true, shows the server text and finishes after 2 s.
     */
    private void doFingerSubmit(final MICRpcResponse result, final String fingerData) {
        showSubmittingDialog();
        String[] extParams = {"a4.b2.c4", "0", "" };
        Map<String, String> extMap = new HashMap<String, String>();
        extMap.put("data",fingerData);
        ClientLogKitManager.getClientLogKit().log("event", extParams, extMap, "", "SecVI_Seed_Bic_OpenRequest", "", "", false);

        IAPAsyncTask.asyncTask(new IAPAsyncTask.Runner<MICRpcResponse>() {

            @Override
            public MICRpcResponse execute() throws Exception {
                MICRpcRequest request = new MICRpcRequest();
                request.action = result.nextAction;
                request.module  = result.nextStep;
                JSONObject jsonObject = new JSONObject(VIEngine.getEnvData(FingerSettingActivity.this));
                request.envData = jsonObject.toString();


                JSONObject requestData = new JSONObject();
                requestData.put("secData",secData );
                requestData.put("data",fingerData );
                requestData.put("appSource",appSource );
                requestData.put("bizId",bizId);
                requestData.put("sceneId",sceneId);
                requestData.put("userId",userId);
                requestData.put("tntInstId",tntInstId);
                requestData.put("productType",productId);
                request.data = requestData.toString();
                request.prodmngId = result.prodmngId;
                ICRpcService service = RpcSettings.retrieveRpcService();
                MICRpcResponse response = null;
                try {
                    response = service.dispatch(request);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                return response;
            }

            // Unlike the close path, a null reply here is only logged with flag "1" and shows no
            // toast; a transparent page still closes after 20 ms.
            @Override
            public void onSuccess(MICRpcResponse result) {
                hideSubmittingDialog();
                if (result == null) {
                    String[] extParams = {"a4.b2.c5", "1", "" };
                    ClientLogKitManager.getClientLogKit().log("event", extParams, null, "", "SecVI_Seed_Bic_OpenResult", "", "", false);
                    if (isTransparent) {
                        getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                    }
                } else {
                    String[] extParams = {"a4.b2.c5", "0", ""};
                    Map<String, String> extMap = new HashMap<String, String>();
                    extMap.put("finishedCode", result.finishCode);
                    extMap.put("finishedMsg", result.finishMessage);
                    extMap.put("verifyMsg", result.verifyMessage);
                    ClientLogKitManager.getClientLogKit().log("event", extParams, extMap, "", "SecVI_Seed_Bic_OpenResult", "", "", false);
                    if (result.success) {
                        String data = result.data;
                        // The default open-success text is replaced by pageInfo.pageContent under
                        // the same parsing rules as in the close path.
                        String pageContent = getResources().getString(R.string.inter_finger_op_success);
                        try {
                            JSONObject dataJson = new JSONObject(data);
                            String pageModel = dataJson.optString("pageModel");

                            JSONObject pageModelJ = new JSONObject(pageModel);
                            String pageInfo = pageModelJ.optString("pageInfo");
                            JSONObject pageInfoJ = new JSONObject(pageInfo);
                            pageContent = pageInfoJ.optString("pageContent");
                        } catch (Throwable e) {
                        }
                        Intent intent = new Intent("action_bio_open_close");
                        intent.putExtra("registered", true);
                        LocalBroadcastCompt.sendBroadcast(FingerSettingActivity.this, intent);
                        CustomUi.getCustomUiInterface().showTipToast(FingerSettingActivity.this, 0, pageContent);
                        // Makes the open row unclickable during the 2000 ms wait before the
                        // delayed finish.
                        rlOpen.setClickable(false);
                        getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 2000);
                    } else {
                        CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, result.sysErrMsg);
                        if (isTransparent) {
                            getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                        }
                    }
                }
            }

            // A transport failure hides the dialog and toasts error.errorMessage, the same as the
            // close path.
            public void onFailure(IAPError error) {
                hideSubmittingDialog();
                CustomUi.getCustomUiInterface().showCenterToast(FingerSettingActivity.this, error.errorMessage);
                if (isTransparent) {
                    getWeakHandler().sendEmptyMessageDelayed(CLOSE_ACTIVITY, 20);
                }
            }
        });
    }

    /**
     * Empty hook that receives every registration result code other than 100.
     */
    protected void onRegResult(int code) {

    }

    /**
     * Only the back row is registered with this listener, so any call here means back: doCancel
     * runs, then the activity finishes at once.
     */
    @Override
    public void onClick(View v) {
        // 取消按钮
        doCancel();
        finish();
    }

    /**
     * Empty step run before finish on back.
     */
    private void doCancel() {
    }
}
