/*
 * Shows a confirmation page built from a JSON string passed in the launching intent, and sends the
 * user's answer through QuickConfirmCommand. onCreate parses the JSON into fields, builds the rows
 * and up to two buttons, then registers a local receiver for "action_quick_command". Each button
 * tap, or the back control, calls dealNet with a per-page sessionCookie. Replies arrive at the
 * receiver and lead to the result page, a second identity check through VIEngine, or a
 * gesture-password check. The answer from the gesture check returns in onActivityResult, which
 * sends a "confirm" request. The fields code, referCode and verifyId are shared between these
 * steps and are overwritten by each broadcast.
 */
package com.zenletra.authclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.identityinternational.api.IdentitySettings;
import com.alipay.identityinternational.api.VIEngine;
import com.alipay.identityinternational.api.VIResult;
import com.alipay.mobile.antui.basic.AUButton;
import com.alipay.mobile.antui.basic.AUToast;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.identitycloud.command.QuickConfirmCommand;
import com.zenletra.authclient.moudle.BioInfoManager;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MainHandler;
import com.zenletra.authclient.util.MyConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AuthPage extends BaseFragmentActivity {
    private static final int REQUEST_CHECK_PWD = 1001;
    /**
     * Static, so the debounce window is shared by every AuthPage instance and both buttons; -1
     * lets the first click pass.
     */
    private static long lastTime = -1;
    private static final int DEFAULT_TIME = 1000;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A random UUID has 36 characters with four hyphens, so after the replace below the cookie
        // is 32 hex characters, fixed for the life of this page.
        sessionCookie= UUID.randomUUID().toString();
        sessionCookie=sessionCookie.replace("-","");
        setContentView(R.layout.activity_auth);
        // Runs before the try block, so the back control works even when parsing fails.
        dealWithBack();
        try {
            // If initData throws, for example on missing pageShow, the catch skips initView and
            // the page keeps only its layout; the receiver below is still registered.
            initData();
            initView();
        } catch (Throwable e) {
        }
        mainReceiver = new QuickCommandReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("action_quick_command");
        // Registered in onCreate and removed in onDestroy, so replies are only handled while this
        // page exists.
        registerLocalReceiver(mainReceiver, intentFilter);
    }

    private void dealWithBack() {
        FrameLayout fl_back = findViewById(R.id.fl_back);
        if (null != fl_back) {
            fl_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving tells the server with rpcType "4" before closing; tntBizId and the
                    // other fields may still be null if parsing failed.
                    dealNet(tntBizId, verifyId, referCode, sessionCookie, "ask", false, "4");
                    finish();
                }
            });
        }
    }

    private void initData() {
        authPage = getIntent().getStringExtra("auth_page_content");
        if (!TextUtils.isEmpty(authPage)) {
            // The cast assumes the top-level JSON value is an object; a JSON array here would
            // throw ClassCastException.
            JSONObject jsonObject = (JSONObject) JSONObject.parse(authPage);
            referCode = jsonObject.getString("referCode");
            tntBizId = jsonObject.getString("tntBizId");
            verifyId = jsonObject.getString("verifyId");
            // A missing pageShow makes the next line throw NullPointerException.
            JSONObject pageShow = jsonObject.getJSONObject("pageShow");
            pageTitle = pageShow.getString("pageTitle");
            JSONArray items = pageShow.getJSONArray("items");
            if (items != null) {
                int size = items.size();
                authItemList = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JSONObject item = items.getJSONObject(i);
                    Set<String> keys = item.keySet();
                    // Every key of every item becomes its own row, so an item with two keys gives
                    // two rows of key and value.
                    for (String key : keys) {
                        AuthItem authItem = new AuthItem();
                        authItem.key = key;
                        authItem.value = item.getString(key);
                        authItemList.add(authItem);
                    }
                }
            }
            pageFooter = pageShow.getString("pageFooter");
            positiveButton = pageShow.getString("positiveButton");
            negativeButton = pageShow.getString("negativeButton");
        }
    }

    // Debounces clicks: true only if more than DEFAULT_TIME ms passed since the last accepted one
    private static boolean isSingle() {
        long nexttime = System.currentTimeMillis();
        // Example: a click at 5000 ms is accepted; one at 5800 ms is dropped (800 is not above
        // 1000); one at 6001 ms is accepted and moves lastTime.
        if (nexttime - lastTime > DEFAULT_TIME) {
            lastTime = nexttime;
            return true;
        }
        return false;
    }

    private void initView() {
        LinearLayout root = findViewById(R.id.ll_root);
        TextView title = findViewById(R.id.tv_title);
        TextView tip = findViewById(R.id.tv_tip);
        if (!TextUtils.isEmpty(pageTitle)) {
            title.setText(pageTitle);
        } else {
            title.setVisibility(View.GONE);
        }
        if (authItemList != null && authItemList.size() > 0) {
            LinearLayout ll_items = findViewById(R.id.ll_items);
            // 56 dp in pixels; at density 2.0 each row is 112 px high, and the cast truncates
            // fractions.
            int itemHeight = (int) (56 * getResources().getDisplayMetrics().density);
            RelativeLayout rl;
            RelativeLayout.LayoutParams lp;
            for (AuthItem authItem : authItemList) {
                // Inflated with no parent, so the row's own root layout params are dropped and
                // replaced by lp below.
                rl = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.auth_item, null);
                if (!TextUtils.isEmpty(authItem.key)) {
                    ((TextView) rl.findViewById(R.id.tv_key)).setText(authItem.key);
                }
                if (!TextUtils.isEmpty(authItem.value)) {
                    ((TextView) rl.findViewById(R.id.tv_value)).setText(authItem.value);
                }
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
                ll_items.addView(rl, lp);
            }
        }
        if (!TextUtils.isEmpty(pageFooter)) {
            tip.setText(pageFooter);
        } else {
            tip.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams lp;
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        AUButton button;
        // The JSON text only decides whether the button appears; its label comes from
        // R.string.yes.
        if (!TextUtils.isEmpty(positiveButton)) {
            button = new AUButton(this);
            button.setText(R.string.yes);
            button.setBtnType("main");
            button.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            button.setTextColor(getResources().getColor(R.color.colorWhite));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSingle()) {
                        isAuth = true;
                        doAuth(isAuth);
                    }
                }
            });
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Half bottom margin plus the zero top margin of the negative button leaves a gap of 8
            // dp between the two buttons.
            lp.setMargins(margin, margin, margin, margin / 2);
            root.addView(button, lp);
        }
        if (!TextUtils.isEmpty(negativeButton)) {
            button = new AUButton(this);
            button.setText(R.string.no);
            button.setBtnType("sub");
            button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            button.setTextColor(getResources().getColor(R.color.colorGreen));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSingle()) {
                        isAuth = false;
                        doAuth(isAuth);
                    }
                }
            });
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, margin);
            root.addView(button, lp);
        }
    }

    private void doAuth(boolean isAuth) {
        // Approval sends rpcType "1" at once when logged in or when fingerprint is open; otherwise
        // it needs the gesture check. If the gesture password is not set either, the tap does
        // nothing.
        if (isAuth) {
            if (LongLinkManager.getInstance().isUserLogined()) {
                dealNet(tntBizId, verifyId, referCode, sessionCookie, "ask", false, "1");
            } else {
                if (!BioInfoManager.getInstance().isFingerOpen()) {
                    if (CacheUtils.getBoolean(getApplicationContext(), MyConst.GESTRUE_IS_LIVE)) {
                        Intent intent = new Intent(this, CheckGesPwdActivity.class);
                        intent.putExtra("type", "auth");
                        startActivityForResult(intent, REQUEST_CHECK_PWD);
                    }
                } else {
                    dealNet(tntBizId, verifyId, referCode, sessionCookie, "ask", false, "1");
                }
            }
        } else {
            // Rejection is sent as rpcType "2" with no local check.
            dealNet(tntBizId, verifyId, referCode, sessionCookie, "ask", false, "2");
        }
    }

    private void dealNet(String tntBizId, String verifyId, String referCode, String sessionCookie, String reqType, boolean localVerify, String rpcType) {
        // The cookie is stored before every request, so the stored value always matches the one
        // sent.
        sharedPreferencesHelper.setSessionCookie(sessionCookie);
        QuickConfirmCommand quickConfirmCommand = new QuickConfirmCommand();
        quickConfirmCommand.process(this, tntBizId, verifyId, referCode, sessionCookie, reqType, localVerify, rpcType);
    }

    class QuickCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After jumpToResultPage calls finish, later broadcasts are ignored.
            if (isFinishing()) {
                return;
            }
            String action = intent.getAction();
            if ("action_quick_command".equalsIgnoreCase(action)) {
                String referCode = intent.getStringExtra("referCode");
                AuthPage.this.referCode = referCode;
                // Stored in the field, not a local, because onActivityResult reads it later to
                // choose switchLocal.
                code = intent.getStringExtra("code");
                if ("1".equalsIgnoreCase(code)) {
                    // Uses the last button choice, so approve and reject share this success path.
                    jumpToResultPage(isAuth);
                } else if ("2".equalsIgnoreCase(code)) {
                    Map<String, String> data = new HashMap<>();
                    // The server's verifyId replaces the one from the page JSON; later requests
                    // use the new value.
                    verifyId = intent.getStringExtra("verifyId");
                    data.put("verifyId", verifyId);
                    data.put("userId", sharedPreferencesHelper.getNacAccount());
                    data.put("verifyType", String.valueOf(1));
                    data.put("tntInstId", "YOUR_TNT_INST_ID");
                    data.put("autoSecData", "true");
                    IdentitySettings.setGwUrl("https://cn-hangzhou-mgs-gw.cloud.alipay.com/mgw.htm");
                    VIEngine.startVerify(AuthPage.this, data, new VIEngine.VIListener() {
                        @Override
                        public void onVerifyResult(VIResult viResult) {
                            if (viResult != null) {
                                // Only result 1000 sends "confirm" directly; 2005 and 2006 fall
                                // back to the gesture check, and any other result or a null result
                                // does nothing.
                                if (viResult.getResult() == 1000) {
                                    dealNet(tntBizId, verifyId, referCode, sessionCookie, "confirm", false, "1");
                                } else if (viResult.getResult() == 2005) {
                                    if (CacheUtils.getBoolean(getApplicationContext(), MyConst.GESTRUE_IS_LIVE)) {
                                        Intent intent = new Intent(AuthPage.this, CheckGesPwdActivity.class);
                                        intent.putExtra("type", "auth");
                                        startActivityForResult(intent, REQUEST_CHECK_PWD);
                                    }
                                } else if (viResult.getResult() == 2006) {
                                    // Delayed 500 ms, so the toast is posted after the gesture
                                    // page has been started below.
                                    MainHandler.getInstance().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AUToast.showToastWithSuper(AuthPage.this, 0, getResources().getString(R.string.finger_update), Toast.LENGTH_LONG);
                                        }
                                    }, 500);
                                    if (CacheUtils.getBoolean(getApplicationContext(), MyConst.GESTRUE_IS_LIVE)) {
                                        Intent intent = new Intent(AuthPage.this, CheckGesPwdActivity.class);
                                        intent.putExtra("type", "auth");
                                        startActivityForResult(intent, REQUEST_CHECK_PWD);
                                    }
                                }
                            }

                        }
                    });
                } else if ("3".equalsIgnoreCase(code)) {
                    if (CacheUtils.getBoolean(getApplicationContext(), MyConst.GESTRUE_IS_LIVE)) {
                        Intent intentLocal = new Intent(AuthPage.this, CheckGesPwdActivity.class);
                        intentLocal.putExtra("type", "auth");
                        startActivityForResult(intentLocal, REQUEST_CHECK_PWD);
                    }
                } else if ("1004".equalsIgnoreCase(code)) {
                    AUToast.showToastWithSuper(AuthPage.this, 0, getResources().getString(R.string.login_invalid), Toast.LENGTH_SHORT);
                } else {
                    AUToast.showToastWithSuper(AuthPage.this, 0, getResources().getString(R.string.system_busy_error), Toast.LENGTH_SHORT);
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a gesture check that returns result code 1000 goes on; cancel or any other code
        // leaves the page waiting.
        if (requestCode == REQUEST_CHECK_PWD && resultCode == 1000) {
            boolean switchLocal = false;
            // switchLocal is true only when the last reply was code "2"; if the check came from
            // doAuth before any reply, code is null and it is false.
            if ("2".equalsIgnoreCase(code)) {
                switchLocal = true;
            } else {
                switchLocal = false;
            }
            dealNet(tntBizId, verifyId, referCode, sessionCookie, "confirm", switchLocal, "1");
        }
    }

    private void jumpToResultPage(boolean isAuth) {
        if (isAuth) {
            // Saved in whole seconds; 123456789 ms becomes "123456".
            sharedPreferencesHelper.setHottime(String.valueOf(System.currentTimeMillis() / 1000));
        }
        Intent intent = new Intent(this, AuthPageResult.class);
        intent.putExtra("is_auth_ok", isAuth);
        // The original JSON is passed on because the result page reads its pageSuccess or pageFail
        // section.
        intent.putExtra("auth_page_content", authPage);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterLocalReceiver(mainReceiver);
    }

    String code;
    private boolean isAuth;
    private String authPage;
    private String pageTitle;
    private List<AuthItem> authItemList;

    class AuthItem {
        public String key;
        public String value;
    }

    private String pageFooter;
    private String positiveButton;
    private String negativeButton;
    private String referCode;
    private String tntBizId;
    private String verifyId;
    private String sessionCookie;
    private QuickCommandReceiver mainReceiver;
    private IntentFilter intentFilter;
}
