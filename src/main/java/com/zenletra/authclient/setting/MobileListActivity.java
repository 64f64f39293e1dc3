/*
 * Lists every locally stored account for switching, grouped into mainland and global sections, and
 * also lets the user scan a QR code from the same screen. onCreate loads all user records, drops
 * duplicate accounts, builds the sectioned display list and wires the list, scan and manage
 * controls. Tapping an account picks one of three routes from its stored gesture password and
 * token; a passed gesture check returns through onActivityResult, which saves the account as
 * current and either restarts the main screen or broadcasts a switch. A scanned token starts a
 * one-time-password registration, and a local "action_update_user" broadcast tagged "MobileList"
 * is handed to sendUserInfo, possibly held in tempUserData until onResume, ending in gesture setup
 * (request 2) or the main screen.
 */
package com.zenletra.authclient.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;
import com.alipay.android.phone.scancode.export.ScanService;
import com.alipay.mobile.antui.dialog.AUNoticeDialog;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.adapter.MyAdapter;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.otp.otpmanager.OtpManager;
import com.zenletra.authclient.otp.otpmanager.USOtpManager;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.StringUtil;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.view.PopWinDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 切换账户
 */
public class MobileListActivity extends BaseFragmentActivity implements PopWinDialog.ReturnType, MyAdapter.Callback {
    private static final String TAG = MobileListActivity.class.getSimpleName();
    private TextView title;
    private TextView tback;

    /**
     * Mode from the launching intent's "type" extra; only "switch" makes a confirmed switch
     * relaunch the main screen, any other value, including null, sends the "action_switch"
     * broadcast instead.
     */
    private String type;
    private ListView id_myList;

    /**
     * All stored user records after duplicate accounts are removed; the source createShowUserList
     * groups into sections.
     */
    private List<UserInfo> userInfoList;
    private MyAdapter myAdapter;

    /**
     * Rows handed to the adapter: for each non-empty section a blank UserInfo carrying only
     * tempTitle as a header, followed by that section's accounts.
     */
    private List<UserInfo> showUserList;
    private TextView currency_scan;
    /**
     * Row last tapped; onActivityResult reads its account when request 1 returns, so it must still
     * hold the tapped row at that point.
     */
    private UserInfo switchUserinfo;
    private ImageView img_back;
    private TextView titleright;
    /**
     * Options shown in the sign-out popup; cleared and refilled with a single entry on each
     * sign-out click.
     */
    private List<String> strOutBidItem = new ArrayList<String>();
    /**
     * Manage-mode flag toggled by titleright and pushed to the adapter; titleright is hidden in
     * onCreate, so the toggle is only reachable if it is shown again.
     */
    private boolean ischeck = false;
    private boolean isout = false;
    /**
     * Position read from the tag of the button last clicked in click(); getCallback removes the
     * userInfoList entry at this index.
     */
    int itemposition;
    private SharedPreferencesHelper preferencesHelper;


    /**
     * Splits userInfoList by the gateway region stored per account: an empty region or "ZH" in any
     * case counts as mainland, anything else, including a null region, as global. Each non-empty
     * group is preceded by a header row, so accounts A (ZH), B (unset) and C (US) give [mainland
     * header, A, B, global header, C]. Nothing happens when preferencesHelper is null, and the
     * existing list object is cleared and refilled rather than replaced.
     */
    private void createShowUserList() {
        if (preferencesHelper != null) {
            if (showUserList == null) {
                showUserList = new ArrayList<UserInfo>();
            } else {
                showUserList.clear();
            }
            List<UserInfo> tempMainland = new ArrayList<UserInfo>();
            List<UserInfo> tempGlobal = new ArrayList<UserInfo>();
            for (UserInfo item : userInfoList) {
                String gw = preferencesHelper.getGw(item.getNacAccount());
                if ("".equalsIgnoreCase(gw) || "ZH".equalsIgnoreCase(gw)) {     // 大陆地区，包含未设置地区的
                    tempMainland.add(item);
                } else {                                                          // 非大陆地区
                    tempGlobal.add(item);
                }
            }
            if (tempMainland.size() > 0) {
                UserInfo tempItem = new UserInfo();
                tempItem.tempTitle = getResources().getString(R.string.mainland);
                showUserList.add(tempItem);     // 大陆标题
                showUserList.addAll(tempMainland);     // 大陆账号
            }
            if (tempGlobal.size() > 0) {
                UserInfo tempItem = new UserInfo();
                tempItem.tempTitle = getResources().getString(R.string.global);
                showUserList.add(tempItem);      // 全球标题
                showUserList.addAll(tempGlobal);    // 全球账号
            }
        }
    }

    /**
     * Finds the scan service through the framework's micro-application context and asks for a
     * QR-code scan; the result is handled on the UI thread because it shows dialogs and starts
     * screens.
     */
    private void startScan() {
        ScanService scanService = (ScanService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(ScanService.class.getName());
        ScanRequest request = new ScanRequest();
        request.setScanType(ScanRequest.ScanType.QRCODE);
        scanService.scan(this, request, new ScanCallback() {

            @Override
            public void onScanResult(boolean success, final Intent intent) {
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed scan or a result with no data URI is ignored; with no
                            // network a notice dialog is shown and the result is dropped, and a
                            // blank result is skipped.
                            if (intent != null && intent.getData() != null) {
                                String scanResult = intent.getData().toString();
                                if (!NetUtil.isNetworkConnected(MobileListActivity.this)) {
                                    AUNoticeDialog dialog = new AUNoticeDialog(MobileListActivity.this, null, getString(R.string.net_disconnect_error), getString(R.string.knowit), null, true);
                                    dialog.show();
                                } else {
                                    if (StringUtil.isNotBlank(scanResult)) {
                                        doScanResult(scanResult);
                                    }
                                }
                            }
                        }
                    });


                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_list);
        id_myList = findViewById(R.id.id_myList);
        title = findViewById(R.id.title);
        currency_scan = findViewById(R.id.currency_scan);
        titleright = findViewById(R.id.titleright);
        titleright.setVisibility(View.GONE);
        title.setText(getString(R.string.key_0032));
        // type stays null when the activity starts without extras.
        if (getIntent() != null && getIntent().getExtras() != null) {
            type = getIntent().getExtras().getString("type");

        }
        preferencesHelper = SharedPreferencesHelper.getSingleton(MobileListActivity.this);
        switchUserinfo = new UserInfo();
        currency_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        img_back = findViewById(R.id.img_back);
        tback = findViewById(R.id.tback);
        tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps the first record of each account and removes later ones; after remove(i) the index
        // steps back so the element shifted into slot i is checked too, e.g. accounts [a, b, a, b]
        // become [a, b]. A query failure leaves an empty list so the screen still opens.
        try {
            userInfoList = helper.getDao(UserInfo.class).queryForAll();
            // 去重复
            for (int i = 0; i < userInfoList.size(); i++) {
                for (int j = 0; j < i; j++) {
                    if (userInfoList.get(i).getNacAccount().equals(userInfoList.get(j).getNacAccount())) {
                        userInfoList.remove(i);
                        i--;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            userInfoList = new ArrayList<>();
        }
        createShowUserList();
        // The adapter starts with the current ischeck value; later toggles reach it through
        // setCheckBoolean.
        myAdapter = new MyAdapter(this, showUserList, ischeck, this, false);
        id_myList.setAdapter(myAdapter);

        id_myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    switchUserinfo = (UserInfo) parent.getItemAtPosition(position);
                    // Header rows carry a non-empty tempTitle and ignore taps.
                    if (TextUtils.isEmpty(switchUserinfo.tempTitle)) {  // 不为标题时才去响应
                        // The tapped record's gesture password is cached and the gesture lock
                        // reset to live before the record is read again from the database.
                        String gestureCode = switchUserinfo.getFingerprints(); //获取密码
                        CacheUtils.setString(MobileListActivity.this, MyConst.GESTRUE_PWD_KEY, gestureCode);
                        CacheUtils.setBoolean(MobileListActivity.this, MyConst.GESTRUE_IS_LIVE, true);//切换账号手势锁重置

                        UserInfo userinfo = Utils.getUserInfo(helper, switchUserinfo.getNacAccount());//重新读取账户信息
                        // Three routes: an empty gesture password clears the lock flag and opens
                        // setup with "splashUnable"; a set gesture with an empty token opens setup
                        // with "outAccount"; otherwise the gesture check opens with "switch" under
                        // request code 1. Both checks compare with "" exactly, so a null value
                        // does not count as empty.
                        if ("".equals(userinfo.getFingerprints())) {//手势密码为空，进入补齐界面
                            CacheUtils.setBoolean(MobileListActivity.this, MyConst.GESTRUE_IS_LIVE, false);
                            Intent intent = new Intent(getApplicationContext(), GestureUnableActivity.class);
                            intent.putExtra("type", "splashUnable");
                            intent.putExtra("nacAccount", switchUserinfo.getNacAccount());
                            startActivity(intent);
                            finish();
                        } else {
                            //手势密码不为空，获取otp信息，判断otp是否可用,否则补齐界面
                            if ("".equals(userinfo.getNacToken())) {
                                Intent intent = new Intent(getApplicationContext(), GestureUnableActivity.class);
                                intent.putExtra("type", "outAccount");
                                intent.putExtra("nacAccount", switchUserinfo.getNacAccount());
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), CheckGesPwdActivity.class);
                                intent.putExtra("type", "switch");
                                intent.putExtra("mobile", switchUserinfo.getMobileNoMask());
                                intent.putExtra("nacAccount", switchUserinfo.getNacAccount());
                                startActivityForResult(intent, 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerFactory.getTraceLogger().info("moblieList", e.getMessage());
                }
            }
        });

        // Entering manage mode relabels the button 完成 and hides both back controls; leaving
        // restores 管理 and the back controls, then the adapter redraws.
        titleright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ischeck) {
                    ischeck = false;
                    titleright.setText("管理");
                    img_back.setVisibility(View.VISIBLE);
                    tback.setVisibility(View.VISIBLE);
                } else {
                    ischeck = true;
                    titleright.setText("完成");
                    img_back.setVisibility(View.GONE);
                    tback.setVisibility(View.GONE);
                }
                myAdapter.setCheckBoolean(ischeck);

                myAdapter.notifyDataSetChanged();
            }
        });
        // Listens for "action_update_user" for the life of the activity; unregistered in
        // onDestroy.
        mainReceiver = new MainReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("action_update_user");
        registerLocalReceiver(mainReceiver, intentFilter);
    }

    /**
     * Row-button callback from MyAdapter; each button's tag must hold its row position as an
     * Integer, or the unboxing cast fails. The delete icon puts the adapter into sign-out display,
     * the sign-out button opens a popup with one option.
     */
    @Override
    public void click(View v) {
        itemposition = (int) v.getTag();
        switch (v.getId()) {
            case R.id.imgdelete:
                isout = true;
                myAdapter.setCheckout(isout);
                myAdapter.notifyDataSetChanged();
                break;
            case R.id.outaccount:

                String dialogTitle = getResources().getString(R.string.key_0037);
                strOutBidItem.clear();
                strOutBidItem.add(getResources().getString(R.string.key_0038));
                showPopFormBottom(v, dialogTitle);
                break;
        }
    }

    /**
     * Uses the outaccount view under the clicked view as the window anchor and centres the popup
     * with no offset.
     */
    private void showPopFormBottom(View parent, String dialogTitle) {
        PopWinDialog popWin = new PopWinDialog(this, strOutBidItem, dialogTitle, this);
        popWin.showAtLocation((View) parent.findViewById(R.id.outaccount), Gravity.CENTER, 0, 0);
    }

    @Override
    public void getCallback(int position, String item) {
        userInfoList.remove(itemposition);
    }

    private MainReceiver mainReceiver;
    private IntentFilter intentFilter;

    /**
     * Update held by sendUserInfo while the activity is not resumed; onResume replays it once.
     */
    Map<String, String> tempUserData;
    String tempType;

    @Override
    protected void onResume() {
        super.onResume();
        // Replays only when both the data and the type are present, then clears them so a later
        // resume does not repeat it.
        if (tempUserData != null && !tempUserData.isEmpty() && !TextUtils.isEmpty(tempType)) {
            sendUserInfo(tempUserData, tempType);
            tempUserData.clear();
            tempType = "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the gesture check from a row tap, request 2 the gesture setup from
        // nativeprotect, and 1000 is the success code checked for both. The tapped account is
        // saved as current before either route so the next screen reads it.
        if (requestCode == 1 && resultCode == 1000) {
            preferencesHelper.setNacAccount(switchUserinfo.getNacAccount());
            myAdapter.notifyDataSetChanged();

            if ("switch".equals(type)) {
                // Stores the current time in whole seconds as the hot time before relaunching, the
                // same step startMain takes.
                preferencesHelper.setHottime(String.valueOf(System.currentTimeMillis() / 1000));
                Intent intent = new Intent(this, AuthMainActivity.class);
                intent.putExtra("type", "splash");
                intent.putExtra("switch", "true");
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent("action_switch");
                intent.putExtra("switch", "true");
                sendLocalBroadcast(intent);
            }
        } else if (requestCode == 2 && resultCode == 1000) {
            // A returned "key" becomes the gesture password of the current account; without data
            // the main screen still opens.
            if (data != null) {
                String key = data.getStringExtra("key");
                Utils.updateFingerprints(preferencesHelper.getNacAccount(), key);
            }
            startMain("home");
        }
    }

    /**
     * 处理扫码结果
     *
     * @param scanResult
     */
    private void doScanResult(String scanResult) {
        // Reads the token and gw query parameters from the scanned URI. A token with no gw is a
        // mainland code and starts OTP registration against the mainland gateway URL; a token with
        // gw goes to the international manager with gw and the international gateway URL. Both
        // bundles carry from "MobileList", the tag MainReceiver filters on.
        Log.e(TAG, "scanResult received");
        try {
            Uri uri = Uri.parse(scanResult);
            if (uri != null) {
                String token = uri.getQueryParameter("token");
                String gw = uri.getQueryParameter("gw");

                Log.e(TAG, "gw " + gw);
                if (!TextUtils.isEmpty(token)) {
                    if (TextUtils.isEmpty(gw)) {        // 大陆二维码
                        Bundle bundle = new Bundle();
                        bundle.putString("gwUrl", AppConfig.GWURL());
                        bundle.putString("from", "MobileList");
                        OtpManager.getNextStep(token, "OTP", "REGISTER_ASK_SEED", bundle, this);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("gw", gw);
                        bundle.putString("gwUrl", AppConfig.IGWURL());
                        bundle.putString("from", "MobileList");
                        USOtpManager.getInterNextStep(token, "0x0102", bundle, this);
                    }
                } else {
                    // Without a token the text is opened as a web page unless it starts, ignoring
                    // case, with the prefix checked here; such results are dropped. Any parse or
                    // launch error is printed and ignored.
                    if (!scanResult.toLowerCase().startsWith("https://qr.alipay.com")) {    // 非支付码，去打开对应的网页
                        Utils.startH5page(scanResult, MobileListActivity.this, "", h5Plugin);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void nativeprotect(Map<String, String> userData) {
        // Opens gesture setup for the masked number in userData; the result returns under request
        // code 2.
        Intent intent = new Intent(this, SetGesPwdActivity.class);
        intent.putExtra("account", userData.get("mobileNoMask"));
        intent.putExtra("entryType", "main");
        startActivityForResult(intent, 2);
    }

    private void startMain(String jumpData) {
        // Hot time is saved in whole seconds, e.g. 1234567890123 ms becomes "1234567890", then the
        // main screen restarts with switch set and the given jump target, and this list closes.
        preferencesHelper.setHottime(String.valueOf(System.currentTimeMillis() / 1000));
        Intent intent = new Intent(this, AuthMainActivity.class);
        intent.putExtra("type", "splash");
        intent.putExtra("switch", "true");
        intent.putExtra("jump", jumpData);
        startActivity(intent);
        finish();
    }

    public void sendUserInfo(Map<String, String> userData, String type) {
        // Decides the step after a completed registration. An update whose from equals the H5
        // install value in any case, arriving while the activity is not resumed, is stored for
        // onResume; any other update is handled at once. Type "1" always leads to gesture setup;
        // other types lead to setup only when the current account has a blank gesture password,
        // otherwise to the main screen with "home".
        String from = userData.get("from");
        if (!onResumed && AppConfig.ACTION_INSTALL_FROM_H5.equalsIgnoreCase(from)) { // 页面未恢复时先缓存，待onResume再处理
            tempUserData = userData;
            tempType = type;
        } else {
            if ("1".equals(type)) {
                nativeprotect(userData);
            } else {
                UserInfo userInfo = Utils.getUserInfo(helper, preferencesHelper.getNacAccount());
                if (StringUtil.isBlank(userInfo.getFingerprints())) {
                    nativeprotect(userData);
                } else {
                    startMain("home");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onCreate.
        super.onDestroy();
        unregisterLocalReceiver(mainReceiver);
    }

    /**
     * Copies every extra of an "action_update_user" broadcast tagged from "MobileList" into a
     * string map and passes it on with its "type" extra; extras that are not strings map to null
     * because Bundle.getString returns null for other types.
     */
    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_update_user".equalsIgnoreCase(action)) {
                String from = intent.getStringExtra("from");
                if ("MobileList".equalsIgnoreCase(from)) {
                    String type = intent.getStringExtra("type");
                    Map<String, String> tempUserData = new HashMap<String, String>();
                    Bundle extraBundle = intent.getExtras();
                    if (extraBundle != null) {
                        Set<String> keys = extraBundle.keySet();
                        for (String key : keys) {
                            tempUserData.put(key, extraBundle.getString(key));
                        }
                    }
                    sendUserInfo(tempUserData, type);
                }
            }
        }
    }

}
