/*
 * Settings screen that links to help, about and phone number switching, and handles deleting the
 * current number and signing out. Deleting and signing out share one confirmation popup. The click
 * handler stores "1" or "2" in type and fills strOutBidItem, then PopWinDialog calls getCallback,
 * which reads type to decide what to do. Signing out sends a server call on a background thread,
 * broadcasts "action_finish", updates the token and opens GestureUnableActivity. Deleting removes
 * the account and then either switches to the first remaining stored user and asks for its
 * gesture, or clears the current account and returns to the main screen.
 */
package com.zenletra.authclient.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.mobile.antui.basic.AUToast;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.EnvInfoUtil;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;
import com.zenletra.authclient.view.PopWinDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置界面
 * 1、帮助
 * 2、关于
 * 3、修改手机号码
 * 4、删除手机号
 * 5、退出登陆
 */

public class SettingActivity extends BaseFragmentActivity implements PopWinDialog.ReturnType {
    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Single-entry option list shared by both confirmation popups; each click clears and refills
     * it before the popup is built.
     */
    private List<String> strOutBidItem = new ArrayList<String>();
    private TextView title;
    private TextView currency_help, currency_about, currency_handnumber, currency_out, currency_deletemobile, tback;
    /**
     * "1" means delete number and "2" means sign out; it is set before the popup so getCallback
     * knows which confirmation was answered.
     */
    private String type;
    /**
     * Filled in onCreate; signOut reads the account, ad token and session cookie from it.
     */
    private SharedPreferencesHelper sharedPreferencesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        title = findViewById(R.id.title);
        title.setText(R.string.setpage);
        currency_help = findViewById(R.id.currency_help);
        currency_about = findViewById(R.id.currency_about);
        currency_handnumber = findViewById(R.id.currency_handnumber);
        currency_out = findViewById(R.id.currency_out);
        currency_deletemobile = findViewById(R.id.currency_deletemobile);
        tback = findViewById(R.id.tback);
        sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(SettingActivity.this);
        tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        currency_deletemobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete-number confirmation: remember the action, then show a popup with one
                // option.
                type = "1";
                String dialogTitle = getString(R.string.key_0034);
                strOutBidItem.clear();
                strOutBidItem.add(getString(R.string.key_0035));
                showPopFormBottom(v, dialogTitle);
            }
        });

        currency_handnumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(SettingActivity.this, MobileListActivity.class);
                mIntent.putExtra("type", "switch");
                startActivity(mIntent);
            }
        });

        currency_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // The help page depends on the device language: a Chinese locale gets one address
                // and every other locale gets the other.
                if (EnvInfoUtil.isZh()){
                    url="https://110.alipay.com/mobileOtp/ga/gaHelp.htm";
                }else{
                    url="https://ifcidentitycloudus.alipay.com/nac/home/common/help";
                }
                Utils.startH5page(url,
                        SettingActivity.this, getString(R.string.aboutdesc), h5Plugin);
            }
        });

        currency_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(mIntent);

            }
        });

        currency_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out confirmation uses the same popup and the same list, and only type tells
                // the two apart.
                type = "2";
                String dialogTitle = getString(R.string.key_0037);
                strOutBidItem.clear();
                strOutBidItem.add(getString(R.string.key_0038));
                showPopFormBottom(v, dialogTitle);
            }
        });


    }

    private void showPopFormBottom(View view, String dialogTitle) {
        // Passing this as the ReturnType sends the user's choice back to getCallback.
        PopWinDialog pop = new PopWinDialog(this, strOutBidItem, dialogTitle, this);
        pop.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void getCallback(int type, String item) {
        // The parameter type hides the field, so the popup's choice is tested here and this.type
        // below is the stored action; only choice 0 does anything.
        if (type == 0) {
            // Stays empty if the stored action is neither "1" nor "2".
            String showMsg = "";
            if ("1".equals(this.type)) {
                showMsg = getString(R.string.key_0039);
            } else if ("2".equals(this.type)) {
                showMsg = getString(R.string.key_0040);
            }

            AUToast.makeToast(SettingActivity.this, R.drawable.tip_right,
                    showMsg,
                    Toast.LENGTH_SHORT).show();

            SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getSingleton(SettingActivity.this);
            // The account is read before deletion, because the delete and setNacAccount below
            // change which account is current.
            String nacAccount = sharedPreferencesHelper.getNacAccount();
            if ("2".equals(this.type)) {
                //退出登陆

                signOut();
                // Local broadcast for other screens in this app that listen for "action_finish".
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(SettingActivity.this);
                Intent intent = new Intent("action_finish");
                broadcastManager.sendBroadcast(intent);

                // Runs after signOut, which has already read the user info, while the same account
                // is still stored as current.
                Utils.updateToken(sharedPreferencesHelper.getNacAccount());
                Intent mIntent = new Intent(SettingActivity.this, GestureUnableActivity.class);
                mIntent.putExtra("type", "outAccount");
                startActivity(mIntent);
                finish();
            } else if ("1".equals(this.type)) {
                //删除手机号
                Utils.deleteNacAcount(nacAccount);

                try {
                    // After deletion the first remaining stored user becomes current; for example,
                    // with accounts A (current) and B, deleting A leaves [B], so B's fingerprints
                    // become the gesture and the gesture check opens with "splash".
                    List<UserInfo> arrayList = helper.getDao(UserInfo.class).queryForAll();
                    if (arrayList != null) {
                        if (arrayList.size() > 0) {
                            UserInfo userInfo = arrayList.get(0);
                            sharedPreferencesHelper.setNacAccount(userInfo.getNacAccount());
                            String gestureCode = userInfo.getFingerprints();
                            //保存手势
                            CacheUtils.setString(this, MyConst.GESTRUE_PWD_KEY, gestureCode);
                            CacheUtils.setBoolean(this, MyConst.GESTRUE_IS_LIVE, true);
                            Intent checkIntent = new Intent(getApplicationContext(), CheckGesPwdActivity.class);
                            checkIntent.putExtra("type", "splash");
                            startActivityForResult(checkIntent, 1);
                            finish();
                        } else {
                            // No users are left, so the current account is cleared and the main
                            // screen opens with the "delete" and "switch" extras.
                            sharedPreferencesHelper.setNacAccount("");
                            Intent mIntent = new Intent(SettingActivity.this, AuthMainActivity.class);
                            mIntent.putExtra("type", "delete");
                            mIntent.putExtra("switch", "true");
                            startActivity(mIntent);
                            finish();
                        }
                    } else {
                        // A null result from the query is handled the same way as an empty list.
                        sharedPreferencesHelper.setNacAccount("");
                        Intent mIntent = new Intent(SettingActivity.this, AuthMainActivity.class);
                        mIntent.putExtra("type", "delete");
                        mIntent.putExtra("switch", "true");
                        startActivity(mIntent);
                        finish();
                    }
                } catch (SQLException e) {
                    // On a database error the trace is printed, no navigation happens and this
                    // screen stays open.
                    e.printStackTrace();
                }
            }
        }
    }

    //退出登陆
    private void signOut() {
        // The user record is looked up on the calling thread and captured as final, so the
        // background task uses the account that was current at sign-out.
        final UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, sharedPreferencesHelper.getNacAccount());
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server call runs on the executor instead of the UI thread; its result is
                    // only logged, and any exception is printed and traced, not rethrown.
                    RpcResultData rpcResultData = RpcProcessor.rpcSend(ApplicationRef.getInstance().getAppContext(), AppConfig.ACTION_SIGNOUT, "", userInfo,
                            sharedPreferencesHelper.getAdtoken(), sharedPreferencesHelper.getSessionCookie(), "", null);
                    Log.e(TAG, "rpcResultData " + rpcResultData);
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerFactory.getTraceLogger().info("signOut", e.getMessage());
                }

            }
        }, "signOut");
        // The long-link user info is cleared at once, without waiting for the server call to
        // finish.
        LongLinkManager.getInstance().updateUserInfo("", "");
    }


}
