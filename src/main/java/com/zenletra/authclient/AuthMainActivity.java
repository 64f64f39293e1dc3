/*
 * Runs the app's main tabbed screen and the flows that start from it. It builds three tabs and
 * shows a scan tip over the first tab while no local OTP entries exist. It scans QR codes once
 * camera permission is granted. Before handling a scan it makes sure a device token is cached,
 * polling the security SDK through the handler for up to five seconds, then routes the scanned URI
 * by its token and gw query parameters. Local broadcasts, lifecycle callbacks and a 30-minute
 * timer drive gesture-password checks and liveness reports, coordinated through the isLive flag,
 * the hot-time stored in preferences and one-shot fields such as jump, redirecturl and
 * tempUserData.
 */
package com.zenletra.authclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;
import com.alipay.android.phone.scancode.export.ScanService;
import com.alipay.apmobilesecuritysdk.face.APSecuritySdk;
import com.alipay.mobile.antui.basic.AUToast;
import com.alipay.mobile.antui.dialog.AUNoticeDialog;
import com.alipay.mobile.antui.dialog.AUProgressDialog;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.verifyidentity.engine.MicroModuleContext;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.base.activity.HandlerCallback;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.download.DownloadService;
import com.zenletra.authclient.identitycloud.command.BioCommand;
import com.zenletra.authclient.identitycloud.command.DailyLivingReportCommand;
import com.zenletra.authclient.moudle.BioInfoManager;
import com.zenletra.authclient.otp.OtpHandler;
import com.zenletra.authclient.otp.otpmanager.OtpManager;
import com.zenletra.authclient.otp.otpmanager.USOtpManager;
import com.zenletra.authclient.push.PushCenter;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.setting.H5Activity;
import com.zenletra.authclient.setting.SetGesPwdActivity;
import com.zenletra.authclient.update.VersionCheckInfo;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.EnvInfoUtil;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.PermissionUtils;
import com.zenletra.authclient.util.ProfileLog;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.StringUtil;
import com.zenletra.authclient.util.ThemeUtils;
import com.zenletra.authclient.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Works with fields and helpers from BaseFragmentActivity (sharedPreferencesHelper, helper,
 * h5Plugin, onResumed, the weak handler and the local broadcast methods), which this class reads
 * but does not declare.
 */
public class AuthMainActivity extends BaseFragmentActivity implements TabHost.OnTabChangeListener,OnRequestPermissionsResultCallback {

    private static final String TAG = AuthMainActivity.class.getSimpleName();
    private TabHost tabHost;
    private OtpHandler otpHandler;
    private FrameLayout tooltip;
    private String type;
    private String data;
    /**
     * Values of Message.what for the callback registered in onCreate: MSG_CHECK_APDID carries a
     * token result to updateApdid, and MSG_UPDATE_APP triggers showInstallApkDialog.
     */
    private static final int MSG_CHECK_APDID = 1;
    private static final int MSG_UPDATE_APP = 2;
    /**
     * Request codes passed to startActivityForResult; onActivityResult reads result code 1000 as
     * success for both, and 1001 from the password check as a reason to close.
     */
    private static final int REQUEST_CHECK_PWD = 0;
    private static final int REQUEST_SET_PWD = 1;
    private AUProgressDialog progressDialog = null;
    private static final int RC_CAMERA_PERM = 123;
    /**
     * Start time in milliseconds of the current token request; updateApdid measures the 5000 ms
     * retry window against it.
     */
    private long startts;
    /**
     * True when the OTP list is null or empty; the tip is only shown while tab 0 is current and
     * this is true.
     */
    private boolean showtip = true;
    /**
     * Cleared only after the user accepts the rationale dialog, so a second camera denial closes
     * the app instead of asking again.
     */
    private boolean firstAskPermission = true;

    /**
     * The order matters: the layout must be set before findViewById, and tabHost.setup() must run
     * before setTabs adds tabs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        otpHandler = new OtpHandler();
        try {
            // The status bar colour API only exists from API 21; the try keeps a failure here from
            // stopping the rest of the screen setup.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorGreen));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        setContentView(R.layout.activity_main);

        // Each extra is read only when the intent has extras; when it has none, type, jump and
        // redirecturl keep their defaults of null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            type = getIntent().getExtras().getString("type");
        }
        if (getIntent() != null && getIntent().getExtras() != null) {
            jump = getIntent().getExtras().getString("jump");
        }
        if (getIntent() != null && getIntent().getExtras() != null) {
            redirecturl = getIntent().getExtras().getString("redirecturl");
        }
        // A "checkApp" launch opens the passed data as an H5 page at once, while the main screen
        // still finishes its setup underneath.
        if("checkApp".equals(type)){
            data =  getIntent().getExtras().getString("data");
            Utils.startH5page(data, this, "" ,h5Plugin);
        }
        // Any stored agreement value other than "1" opens the local agreement page in the user's
        // language; this activity keeps building its views behind it.
        if (!"1".equals(sharedPreferencesHelper.getAgreement())) {
            Intent intent = new Intent(AuthMainActivity.this, H5Activity.class);
            intent.putExtra("url",EnvInfoUtil.isZh()?"file:///android_asset/green.htm":"file:///android_asset/green_en.htm");
            intent.putExtra("title",getResources().getString(R.string.key_0025));
            intent.putExtra("isAgreement",true);
            startActivity(intent);
        }
        tooltip = findViewById(R.id.fl_scan_tip);
        // The list is fetched twice here; a null list and an empty list both leave the tip
        // visible.
        if(otpHandler.getLocalOtpList()==null){
            showtip = true;
        }else if(otpHandler.getLocalOtpList().size()>0){
            showtip = false;
        }else {
            showtip = true;
        }
        if(showtip){
            tooltip.setVisibility(View.VISIBLE);
        }else {
            tooltip.setVisibility(View.INVISIBLE);
        }
        tabHost = findViewById(R.id.tabhost);
        tabHost.setup();
        setTabs();
        tabHost.getTabWidget().setDividerDrawable(null);
        tabHost.setOnTabChangedListener(this);

        // The repeating report is scheduled only when a user record exists at creation; 1800000 ms
        // is 30 minutes, so the first run comes 30 minutes after start and the task runs on the
        // Timer's own thread.
        UserInfo userInfo = Utils.getUserInfo(helper, sharedPreferencesHelper.getNacAccount());
        if (userInfo != null) {
            timer.schedule(task, 1800000, 1800000);
        }

        ImageButton imageButton = findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanQr();
            }
        });
        // Both messages are handled on the thread of the weak handler, which lets the SDK callback
        // in checkApdidtoken hand its result to updateApdid here.
        registerHandlerCallback(new HandlerCallback() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CHECK_APDID:
                        updateApdid(msg);
                        break;
                    case MSG_UPDATE_APP:
                        showInstallApkDialog();
                        break;
                }

            }
        });
        // Gives the screen 2000 ms before the install prompt is checked.
        getWeakHandler().sendEmptyMessageDelayed(MSG_UPDATE_APP, 2000);
        // These actions are dispatched by MainReceiver; the receiver is removed again in
        // onDestroy.
        mainReceiver = new MainReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("action_update_user");
        intentFilter.addAction("action_finish");
        intentFilter.addAction("action_switch");
        intentFilter.addAction("action_net_changed");
        intentFilter.addAction("action_reg_account_finish");
        intentFilter.addAction("action_deal_with_push");
        intentFilter.addAction("action_update_bio");
        registerLocalReceiver(mainReceiver, intentFilter);
        Utils.getApdidToken(this);
    }

    /**
     * Runs a retry loop for the device token. A non-blank token is cached with its two companion
     * values and the pending scan is processed. A blank token is requested again until 5000 ms
     * have passed since startts, after which the dialog closes and a network error toast is shown.
     * For example, with startts at 0 an empty result at 1200 ms retries, while an empty result at
     * 5100 ms stops the loop. A message without a bundle is ignored.
     */
    private void updateApdid(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle != null) {
            String apdidtoken = bundle.getString("apdidtoken");
            String umidToken = bundle.getString("umidToken");
            String apdid = bundle.getString("apdid");
            String scan = bundle.getString("scan");
            if (StringUtil.isNotBlank(apdidtoken)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                sharedPreferencesHelper.setApdidToken(apdidtoken);
                sharedPreferencesHelper.setApdid(apdid);
                sharedPreferencesHelper.setUmidToken(umidToken);
                doScanResult(scan);
                //埋点
                ProfileLog.reportApdidtokenCost(System.currentTimeMillis() - startts, sharedPreferencesHelper.getApdidToken(), "1092101");
            } else {
                if(System.currentTimeMillis() - startts>=5000){
                    ProfileLog.reportApdidtokenCost(System.currentTimeMillis() - startts, sharedPreferencesHelper.getApdidToken(), "1092102");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    AUToast.showToastWithSuper(this, 0,getString(R.string.net_disconnect_error),Toast.LENGTH_SHORT);
                }else {
                    checkApdidtoken(scan);
                }
            }
        }
    }

    /**
     * The annotation lets EasyPermissions call this method again after a grant, but the request
     * here goes through ActivityCompat, so its answer arrives in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    public void startScanQr(){
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_CAMERA_PERM);
        }
    }

    public OtpHandler getOtpHandler() {
        return otpHandler;
    }

    /**
     * Only the exact string "true" starts the OTP refresh; null or any other value does nothing.
     */
    public void sendSwitch(String type) {
        if ("true".equals(type)) {
            initOTP();
        }
    }

    /**
     * All three fields are overwritten even when an extra is absent, which sets them to null;
     * onResume then reads them and clears them after use.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            type = intent.getStringExtra("type");
            if ("true".equalsIgnoreCase(intent.getStringExtra("switch"))) {
                sendSwitch("true");
            }
            jump = intent.getStringExtra("jump");
            redirecturl = intent.getStringExtra("redirecturl");
        }
    }

    /**
     * REQUEST_SET_PWD with 1000 finishes enrolment by refreshing the OTP view. REQUEST_CHECK_PWD
     * with 1000 stores the current time in whole seconds as the new hot-time, and 1001 closes the
     * screen. Any other combination is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_PWD && resultCode == 1000) {
            initOTP();
        } else if (requestCode == REQUEST_CHECK_PWD) {
            if (resultCode == 1000) {
                sharedPreferencesHelper.setHottime(String.valueOf(System.currentTimeMillis() / 1000));
            } else if (resultCode == 1001) {
                finish();
            }
        }
    }

    /**
     * Routes a scanned string by its query parameters. For a URI with query "token=abc" and no gw,
     * the default gateway is used: if retrieveCommandFromToken yields an empty command it goes to
     * the OTP seed registration step, otherwise it goes to dealWithCommandWithToken. Adding "gw=x"
     * sends it to the international gateway instead. A URI with no token opens as an H5 page.
     */
    private void doScanResult(String scanResult) {
        Log.e(TAG,"scanResult received");
        try {
            Uri uri = Uri.parse(scanResult);
            if(uri != null){
                String token = uri.getQueryParameter("token");
                String gw = uri.getQueryParameter("gw");
                Log.e(TAG, "token present " + !TextUtils.isEmpty(token) + ", gw " + gw);
                if(!TextUtils.isEmpty(token)){
                    if(TextUtils.isEmpty(gw)){
                        Bundle bundle = new Bundle();
                        bundle.putString("gwUrl",AppConfig.GWURL());
                        String command = retrieveCommandFromToken(token);
                        if(TextUtils.isEmpty(command)){
                            OtpManager.getNextStep(token, "OTP", "REGISTER_ASK_SEED",bundle,this);
                        }else {
                            dealWithCommandWithToken(command,token);
                        }
                    }else {
                        Bundle bundle = new Bundle();
                        bundle.putString("gw",gw);
                        bundle.putString("gwUrl",AppConfig.IGWURL());
                        USOtpManager.getInterNextStep(token, "0x0102",bundle,this);
                    }
                }else {
                    Utils.startH5page(scanResult, this, "" , h5Plugin);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Argument 0 is passed when AppConfig.isOnline is true and 1 otherwise; the result is posted
     * as MSG_CHECK_APDID so updateApdid runs on the handler's thread rather than in the SDK
     * callback.
     */
    private void checkApdidtoken(final String scanResult){
        Map<String, String> args = new HashMap<String, String>();
        APSecuritySdk.getInstance(this).initToken(AppConfig.isOnline?0:1, args , new APSecuritySdk.InitResultListener() {
            @Override
            public void onResult(APSecuritySdk.TokenResult tokenResult) {
                // An empty token is handed on too: updateApdid asks again or times out.
                Bundle bundle = new Bundle();
                bundle.putString("apdidtoken", tokenResult.apdidToken);
                bundle.putString("umidToken", tokenResult.umidToken);
                bundle.putString("apdid", tokenResult.apdid);
                bundle.putString("scan", scanResult);
                Message message = new Message();
                message.what = MSG_CHECK_APDID;
                message.setData(bundle);
                getWeakHandler().sendMessage(message);
            }
        });
    }

    /**
     * Sends the whole task to the background instead of finishing, so this activity and its timer
     * stay alive after Back.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Tab indexes are 0, 1 and 2 in this order; the code elsewhere relies on 0 being the OTP tab
     * that owns the tip and 2 being the "mine" tab.
     */
    private void setTabs() {
        addTab(getResources().getString(R.string.optpage), R.drawable.tab_otppage, R.id.tab1);
        addTab("", R.mipmap.otppage_selected, R.id.tab2);
         addTab(getResources().getString(R.string.mine), R.drawable.tab_setpage, R.id.tab3);

    }

    /**
     * The tag is "tab" plus the label, so the middle tab with its empty label gets the tag "tab".
     * An empty label also disables its indicator.
     */
    private void addTab(String label, int drawableId, int resId) {
        TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        ImageView icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(drawableId);
        TextView title = tabIndicator.findViewById(R.id.title);
        title.setText(label);
        title.setTextSize(10);
        if (label.isEmpty()) {
            tabIndicator.setEnabled(false);
        }

        spec.setIndicator(tabIndicator);
        spec.setContent(resId);
        // The notify badge is taken only from the indicator that uses tab_setpage; showNotifyIcon
        // relies on it having been found here.
        if(R.drawable.tab_setpage == drawableId){
            ivNotify = tabIndicator.findViewById(R.id.iv_notify);
        }
        tabHost.addTab(spec);
    }

    /**
     * The tip belongs to tab 0 only; any other tab hides it whatever showtip says.
     */
    public void onTabChanged(String tabId) {
        if(tabHost.getCurrentTab() == 0){
            if(showtip){
                tooltip.setVisibility(View.VISIBLE);
            }else {
                tooltip.setVisibility(View.INVISIBLE);
            }
        }else{
            tooltip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds a user update that arrived from an H5 install while the screen was not resumed;
     * onResume replays it and then clears both fields.
     */
    Map<String, String> tempUserData;
    String tempType;
    /**
     * When the screen is resumed or the update did not come from an H5 install, the update is
     * handled at once. Type "1" always goes to gesture-password setup. Any other type checks the
     * stored user: blank fingerprints mean setup is still needed, otherwise the OTP view is
     * refreshed on the UI thread.
     */
    public void sendUserInfo(Map<String, String> userData, String type) {
        String from = userData.get("from");
        if (!onResumed && AppConfig.ACTION_INSTALL_FROM_H5.equalsIgnoreCase(from)) {
            tempUserData = userData;
            tempType = type;
        } else {
            if ("1".equals(type)) {
                nativeprotect(userData);
            } else {
                UserInfo userInfo = Utils.getUserInfo(helper, sharedPreferencesHelper.getNacAccount());
                if (StringUtil.isBlank(userInfo.getFingerprints())) {
                    nativeprotect(userData);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            initOTP();
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts gesture-password setup with the masked mobile number and entry type "main"; a result
     * code of 1000 continues in onActivityResult with initOTP.
     */
    private void nativeprotect(Map<String, String> userData) {
        Intent intent = new Intent(AuthMainActivity.this, SetGesPwdActivity.class);
        intent.putExtra("account", userData.get("mobileNoMask"));
        intent.putExtra("entryType", "main");
        startActivityForResult(intent, REQUEST_SET_PWD);
    }

    /**
     * Broadcasts the OTP refresh first, then works out showtip again with the same rule as
     * onCreate and applies it only while tab 0 is current.
     */
    public void updateotp() {
        Intent intent = new Intent("action_init_otp");
        sendLocalBroadcast(intent);
        List<OtpHandler.OtpItem> otpItems = otpHandler.getLocalOtpList();
        if(otpItems != null && otpItems.size()>0){
            showtip =false;
        }else {
            showtip =true;
        }
        if(tabHost.getCurrentTab() == 0){
            if(showtip){
                tooltip.setVisibility(View.VISIBLE);
            }else {
                tooltip.setVisibility(View.INVISIBLE);
            }
        }else{
            tooltip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows and dismisses the progress dialog around the synchronous tab switch, refresh and
     * layout broadcast, then sends a liveness report.
     */
    private void initOTP(){
        MicroModuleContext.getInstance().showProgressDialog("");
        tabHost.setCurrentTab(0);
        updateotp();
        Intent intentChangeLayout = new Intent("action_change_layout");
        sendLocalBroadcast(intentChangeLayout);
        MicroModuleContext.getInstance().dismissProgressDialog();
        dailyLiving();
    }

    /**
     * Looks up the scan service by its interface name and starts a QR-only scan. Failed scans and
     * results without data are ignored. The callback is moved onto the UI thread before any view
     * or dialog is touched.
     */
    private void startScan(){
        ScanService scanService = (ScanService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(ScanService.class.getName());
        ScanRequest scanRequest = new ScanRequest();
        scanRequest.setScanType(ScanRequest.ScanType.QRCODE);
        scanService.scan(AuthMainActivity.this, scanRequest, new ScanCallback() {
            @Override
            public void onScanResult(boolean success, final Intent result) {
                if(success){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result!=null&&result.getData()!=null){
                                String url = result.getData().toString();
                                // With no network the scan is dropped and a toast is shown, so no
                                // token request is started offline.
                                if (!NetUtil.isNetworkConnected(AuthMainActivity.this)) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    AUToast.showToastWithSuper(AuthMainActivity.this, 0,getString(R.string.net_disconnect_error), Toast.LENGTH_SHORT);
                                    return;
                                }
                                if (StringUtil.isNotBlank(url)) {
                                    // A cached token lets the scan go straight to routing;
                                    // otherwise a progress dialog is shown and the token loop
                                    // starts, and startts marks the start of its 5000 ms window.
                                    String apdidtoken = sharedPreferencesHelper.getApdidToken();
                                    if (StringUtil.isNotBlank(apdidtoken)) {
                                        doScanResult(url);
                                    } else {
                                        progressDialog = new AUProgressDialog(AuthMainActivity.this);
                                        progressDialog.setMessage(getString(R.string.key_0020));
                                        progressDialog.show();
                                        checkApdidtoken(url);
                                        startts = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * After a grant the scan starts. On a denial the order of checks matters: a denial after the
     * rationale was accepted finishes and exits the process; a first denial where the system still
     * allows a rationale shows a dialog that asks again; otherwise the dialog offers the app
     * settings. Cancel in either dialog also exits.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case RC_CAMERA_PERM:
                if (EasyPermissions.hasPermissions(this, permissions)){
                    startScan();
              }else {
              String permission = Manifest.permission.CAMERA;
              if(!firstAskPermission){
                  finish();
                  System.exit(0);
              } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                  final AUNoticeDialog noticeDialog = new AUNoticeDialog(this,getResources().getString(R.string.camera_request),getResources().getString(R.string.camera_request_set),getResources().getString(R.string.ok),getResources().getString(R.string.cancel),false);
                  noticeDialog.setPositiveListener(new AUNoticeDialog.OnClickPositiveListener() {
                      @Override
                      public void onClick() {
                          firstAskPermission = false;
                          ActivityCompat.requestPermissions(AuthMainActivity.this, new String[]{Manifest.permission.CAMERA}, RC_CAMERA_PERM);
                      }
                  });
                  noticeDialog.setNegativeListener(new AUNoticeDialog.OnClickNegativeListener() {
                      @Override
                      public void onClick() {
                          finish();
                          System.exit(0);
                      }
                  });
                  noticeDialog.show();
              }else{
                  final AUNoticeDialog noticeDialog = new AUNoticeDialog(this,getResources().getString(R.string.camera_request),getResources().getString(R.string.camera_request_set),getResources().getString(R.string.key_0047),getResources().getString(R.string.cancel),false);
                  noticeDialog.setPositiveListener(new AUNoticeDialog.OnClickPositiveListener() {
                      @Override
                      public void onClick() {
                          PermissionUtils.goToAppSetting(AuthMainActivity.this);
                      }
                  });
                  noticeDialog.setNegativeListener(new AUNoticeDialog.OnClickNegativeListener() {
                      @Override
                      public void onClick() {
                          finish();
                          System.exit(0);
                      }
                  });
                  noticeDialog.show();
              }
            }
                break;
        }
    }

    /**
     * isLive starts false and onStop sets it false when the app leaves the foreground, so a report
     * is sent on the first start and on each return from the background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!isLive){
            dailyLiving();
        }
    }

    /**
     * Only a move of the whole app to the background counts; switching to another activity of the
     * app leaves isLive and the hot-time unchanged.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!Utils.isAppOnForeground(getApplicationContext())) {
            if (sharedPreferencesHelper != null) {
                sharedPreferencesHelper.setHottime(String.valueOf(System.currentTimeMillis() / 1000));
                isLive = false;
                Log.e("isLive","进入后台...");
            }
        }
    }

    /**
     * A "delete" type is consumed and skips everything else for that resume, including the gesture
     * check and the replay of deferred user data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showNotifyIcon();
        Intent intentChangeLayout = new Intent("action_change_layout");
        sendLocalBroadcast(intentChangeLayout);
        if ("delete".equals(type)) {
            type = "";
        } else {
            // jump and redirecturl are one-shot: each is cleared after use so a later resume does
            // not repeat it.
            if ("mine".equalsIgnoreCase(jump)) {
                tabHost.setCurrentTab(2);
                jump = "";
            }
            if(!TextUtils.isEmpty(redirecturl)){
                Utils.startH5page(redirecturl, this, "");
                redirecturl = "";
            }
            // After a 20 ms delay, the first resume after a start or background sets isLive and
            // opens the gesture check when the stored hot-time test with 180 passes and the
            // gesture flag in the cache is set.
            tabHost.postDelayed(new Runnable() {
                public void run() {
                    if (sharedPreferencesHelper != null && !isLive) {
                        isLive = true;
                        if (sharedPreferencesHelper.justiceHottimeNeedGes(180)&& CacheUtils.getBoolean(getApplicationContext(), MyConst.GESTRUE_IS_LIVE)) {
                            Intent intent = new Intent(AuthMainActivity.this, CheckGesPwdActivity.class);
                            intent.putExtra("type", "hottime");
                            startActivityForResult(intent, REQUEST_CHECK_PWD);
                        }
                    }
                }
            }, 20);

            // Replays the user update deferred by sendUserInfo on the "mine" tab, then clears both
            // fields so it runs only once.
            if (tempUserData != null && !tempUserData.isEmpty() && !TextUtils.isEmpty(tempType)) {
                tabHost.setCurrentTab(2);
                sendUserInfo(tempUserData, tempType);
                tempUserData.clear();
                tempType = "";
            }
        }
    }
    /**
     * Widens the dialog after show() to 80% of the display width; on a 1080 px wide display
     * lp.width becomes 864.
     */
    public void showPushMsg(String message) {
        if (this != null && !isFinishing()) {
            AUNoticeDialog pushDialog = new AUNoticeDialog(this,
                    getResources().getString(R.string.pushtitle),
                    message,
                    getResources().getString(R.string.ok), null, false);
            pushDialog.show();
            final WindowManager m = getWindowManager();
            final Display d = m.getDefaultDisplay();
            final Window theWindow = pushDialog.getWindow();
            if (theWindow != null) {
                WindowManager.LayoutParams lp = theWindow.getAttributes();
                if (lp != null) {
                    lp.width = (int) (d.getWidth() * 0.8);
                    theWindow.setAttributes(lp);
                }
            }
        }
    }

    /**
     * Shows the install prompt at most once per calendar day. The stored "yyyy-MM-dd" date is
     * compared with today's date, and an update must be flagged and its APK already downloaded for
     * the stored version and MD5. Today's date is saved before the dialog appears, so closing it
     * still counts for the day.
     */
    private void showInstallApkDialog() {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String savedTime = new AppConfig(this).getStringValue("show_install","");
        String showTime = formatter.format(new Date());
        if (!savedTime.equalsIgnoreCase(showTime)&&VersionCheckInfo.getInstance().needUpdate&&
                DownloadService.isApkDownloaded(this, VersionCheckInfo.getInstance().updateVersion, VersionCheckInfo.getInstance().updateMd5)) {
            new AppConfig(this).setStringValue("show_install",showTime);
            AlertDialog.Builder installAlertBuilder = new AlertDialog.Builder(this, ThemeUtils.themeSdk())
                    .setMessage(getString(R.string.checkinstall))
                    .setPositiveButton(getString(R.string.install),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DownloadService.installApk(AuthMainActivity.this, VersionCheckInfo.getInstance().updateVersion, VersionCheckInfo.getInstance().updateMd5);
                                }
                            });
            // When forceDownload is "true" there is no "not now" button and the dialog cannot be
            // cancelled, so the install button is the only way out; otherwise the negative button
            // just closes it.
            if (!"true".equals(VersionCheckInfo.getInstance().forceDownload)) {
                installAlertBuilder.setNegativeButton(getString(R.string.noinstall),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            } else {
                installAlertBuilder.setCancelable(false);
            }
            AlertDialog installDialog = installAlertBuilder.show();
            final WindowManager m = getWindowManager();
            final Display d = m.getDefaultDisplay();
            final Window theWindow = installDialog.getWindow();
            if (theWindow != null) {
                WindowManager.LayoutParams lp = theWindow.getAttributes();
                if (lp != null) {
                    lp.width = (int) (d.getWidth() * 0.8);
                    theWindow.setAttributes(lp);
                }
            }
        }
    }

    /**
     * Acts only while isLive is true. The states -1, 0 and 1 each show their own toast, any other
     * value shows none, and every call while live sends a liveness report.
     */
    public void networkChanged(int netWorkState) {
        if (isLive) {
            if (netWorkState == -1) {
                AUToast.showToastWithSuper(this, 0,getString(R.string.key_0041), Toast.LENGTH_SHORT);
            } else if (netWorkState == 0) {
                AUToast.showToastWithSuper(this, 0,getString(R.string.key_0042), Toast.LENGTH_SHORT);
            } else if (netWorkState == 1) {
                AUToast.showToastWithSuper(this, 0,getString(R.string.key_0043), Toast.LENGTH_SHORT);
            }
            dailyLiving();
        }
    }

    /**
     * Action names are compared without regard to case, and only the actions added in onCreate
     * reach this receiver.
     */
    private class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Updates marked as coming from "MobileList" are ignored here.
            if ("action_update_user".equalsIgnoreCase(action) && !"MobileList".equalsIgnoreCase(intent.getStringExtra("from"))) {
                String type = intent.getStringExtra("type");
                Map<String, String> map = new HashMap<String, String>();

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Set<String> keySet = bundle.keySet();
                    // Copies every extra into the map, including "type" and "from";
                    // Bundle.getString returns null for values that are not strings, so such keys
                    // map to null.
                    for (String key : keySet) {
                        String value = bundle.getString(key);
                        map.put(key, value);
                    }
                }
                sendUserInfo(map, type);
            } else if ("action_finish".equalsIgnoreCase(action)) {
                finish();
            } else if ("action_switch".equalsIgnoreCase(action)) {
                sendSwitch(intent.getStringExtra("switch"));
            } else if ("action_net_changed".equalsIgnoreCase(action)) {
                networkChanged(intent.getIntExtra("netWorkState", 0));
            } else if ("action_reg_account_finish".equalsIgnoreCase(action)) {
                final String jump = intent.getStringExtra("jump");
                if ("mine".equalsIgnoreCase(jump)) {
                    // The 20 ms delay lets the tab switch happen after the current event has been
                    // handled.
                    tabHost.postDelayed(new Runnable() {
                        public void run() {
                            tabHost.setCurrentTab(2);
                            dailyLiving();
                        }
                    }, 20);
                }
            } else if ("action_deal_with_push".equalsIgnoreCase(action)) {
                if (ivNotify != null) {
                    showNotifyIcon();
                }
            } else if ("action_update_bio".equalsIgnoreCase(action)) {
                if (ivNotify != null) {
                    showNotifyIcon();
                }
            }
        }
    }

    private String jump;
    private String redirecturl;
    private MainReceiver mainReceiver;
    private IntentFilter intentFilter;
    private ImageView ivNotify;
    /**
     * Set to true by the first delayed check in onResume and to false when the app goes to the
     * background; it gates the gesture check, onStart reports and network toasts.
     */
    private boolean isLive;
    /**
     * One command instance is reused for every report, including calls from the timer thread.
     */
    private DailyLivingReportCommand dailyLivingReportCommand = new DailyLivingReportCommand();
    private Timer timer = new Timer();
    /**
     * java.util.Timer stops its thread for good if a task throws, so exceptions are caught and
     * logged to keep the 30-minute report running.
     */
    private TimerTask task = new TimerTask() {
        public void run() {
            try {
                dailyLiving();
            } catch (Exception e) {
                LoggerFactory.getTraceLogger().error("【报活】定时报活失败", e);
            }
        }
    };

    /**
     * Reports only for a stored user with a non-blank NAC token; it runs the shared report command
     * and a new BioCommand on each call. It is called from the UI thread and from the timer
     * thread.
     */
    private void dailyLiving(){
        UserInfo userInfo = Utils.getUserInfo(helper, sharedPreferencesHelper.getNacAccount());
        if (userInfo != null && StringUtil.isNotBlank(userInfo.getNacToken())) {
            dailyLivingReportCommand.process("", this, this);
            new BioCommand().process(this);
        }
    }
    /**
     * The Timer must be cancelled, or its thread would keep running reports after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver(mainReceiver);
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Uses the same logged-in rule as dailyLiving: a stored user with a non-blank NAC token.
     */
    private boolean isLogined() {
        UserInfo userInfo = Utils.getUserInfo(helper, sharedPreferencesHelper.getNacAccount());
        return userInfo != null && StringUtil.isNotBlank(userInfo.getNacToken());
    }

    /**
     * The badge is visible only when the user is logged in and either an admin notice is pending,
     * or a bio list exists and bio-verify notices are enabled; every other case hides it.
     */
    private void showNotifyIcon() {
        if ((PushCenter.getInstance().isHasEworkAdminNotify() || (BioInfoManager.getInstance().hasBioInfoList() && SharedPreferencesHelper.getSingleton(this).isBioVerifyNotify()))) {
            if (isLogined()) {
                ivNotify.setVisibility(View.VISIBLE);
            } else {
                ivNotify.setVisibility(View.GONE);
            }
        } else {
            ivNotify.setVisibility(View.GONE);
        }
    }

}
