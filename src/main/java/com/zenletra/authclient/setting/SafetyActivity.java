/*
 * Security settings screen with a button to change the gesture password and one switch row per
 * biometric method from BioInfoManager. Changing the gesture takes two steps through
 * onActivityResult: the gesture check (request 2) must return 1000, then gesture setup (request 1)
 * returns the new key, which is written to the current user's record. A biometric switch never
 * flips on its own; after confirmation it launches the method's app and remembers the item, and an
 * "action_bio_open_close" broadcast later stores the new state and rebuilds the switch rows.
 */
package com.zenletra.authclient.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.identityinternational.api.IdentitySettings;
import com.alipay.mobile.antui.dialog.AUNoticeDialog;
import com.alipay.mobile.antui.dialog.AUNoticeDialog.OnClickPositiveListener;
import com.alipay.mobile.antui.tablelist.AUSwitchListItem;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.moudle.BioInfo;
import com.zenletra.authclient.moudle.BioInfoManager;
import com.zenletra.authclient.util.Utils;

import java.sql.SQLException;
import java.util.List;

/**
 * 设置
 */
public class SafetyActivity extends BaseFragmentActivity {

    private TextView title;
    private TextView tback;
    private TextView modify_gesture;
    private LinearLayout llRoot;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safety_activity);
        llRoot = findViewById(R.id.ll_root);
        title = findViewById(R.id.title);
        title.setText(R.string.unlock);
        modify_gesture = findViewById(R.id.modify_gesture);
        tback = findViewById(R.id.tback);
        tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        modify_gesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SafetyActivity.this, CheckGesPwdActivity.class);
                intent.putExtra("type", "modify");
                startActivityForResult(intent, 2);

            }
        });

        dealWithBioInfo();

        mainReceiver = new MainReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("action_bio_open_close");
        registerLocalReceiver(mainReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver(mainReceiver);
    }

    private void dealWithBioInfo() {
        // Removes the existing AUSwitchListItem children back to front so the remaining indices
        // stay valid, then appends one row per BioInfo; other children of llRoot stay, so repeated
        // calls do not duplicate rows. A null list leaves no switch rows.
        int count = llRoot.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            if (llRoot.getChildAt(i) instanceof AUSwitchListItem) {
                llRoot.removeViewAt(i);
                count--;
            }
        }

        List<BioInfo> bioInfoList = BioInfoManager.getInstance().getBioInfoList();
        if (bioInfoList != null) {
            for (final BioInfo bioInfo : bioInfoList) {
                final AUSwitchListItem item = new AUSwitchListItem(this);
                item.setLeftText(bioInfo.title);
                item.setLeftSubText(bioInfo.desc);
                item.setSwitchStatus(bioInfo.registered);
                item.setOnSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The switch is put back to the stored state at once, so it only changes
                        // after a broadcast reports the result.
                        item.setSwitchStatus(bioInfo.registered);

                        String okText = getResources().getString(R.string.ok);
                        String cancelText = getResources().getString(R.string.cancel);
                        // The close tip is shown for a registered method, the open tip otherwise;
                        // cancelling changes nothing.
                        AUNoticeDialog dialog = new AUNoticeDialog(SafetyActivity.this, null, bioInfo.registered ? bioInfo.dialogCloseTip : bioInfo.dialogOpenTip, okText, cancelText, true);
                        dialog.setPositiveListener(new OnClickPositiveListener() {
                            @Override
                            public void onClick() {
                                // Gateway and current account are set on the identity settings
                                // before the method's app is launched.
                                IdentitySettings.setGwUrl("https://cn-hangzhou-mgs-gw.cloud.alipay.com/mgw.htm");
                                IdentitySettings.setUserId(sharedPreferencesHelper.getNacAccount());

                                MicroApplicationContext context = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
                                // The method's url is parsed into a bundle, tenant and SMS values
                                // are added, and the app named by its appId is started with that
                                // bundle.
                                Bundle bundle = Utils.parsePlatformApi(bioInfo.url);
                                bundle.putString("tntInstId", "YOUR_TNT_INST_ID");
                                bundle.putString("sms_channel_type", "sms_aliyun_channel");
                                bundle.putString("smsMsgSignature", "示例签名");
                                bundle.putString("smsMsgTemplate", "YOUR_SMS_TEMPLATE_ID");
                                context.startApp(null, bundle.getString("appId"), bundle);

                                // Remembered so the broadcast receiver knows which item's state to
                                // update.
                                currentBioInfo = bioInfo;
                            }
                        });
                        dialog.show();
                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llRoot.addView(item, params);
            }
        }
    }

    private BioInfo currentBioInfo;
    private MainReceiver mainReceiver;
    private IntentFilter intentFilter;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The current user's record is read before the request code is checked and serves both
        // steps.
        UserInfo userInfo = Utils.getUserInfo(helper, sharedPreferencesHelper.getNacAccount());
        if (requestCode == 2 && resultCode == 1000) {

            // Gesture check passed: open setup for the masked number in modify mode, answering
            // under request code 1.
            Intent intent = new Intent(this, SetGesPwdActivity.class);
            intent.putExtra("account", userInfo.getMobileNoMask());
            intent.putExtra("entryType", "modify");
            startActivityForResult(intent, 1);
        } else if (requestCode == 1 && resultCode == 1000) {
            // The record is written back even without returned data, in which case its gesture
            // value stays unchanged.
            try {
                if (data != null) {
                    String key = data.getStringExtra("key");
                    userInfo.setFingerprints(key);
                }
                helper.getDao(UserInfo.class).update(userInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_bio_open_close".equalsIgnoreCase(action)) {
                // The "registered" extra, false when absent, is applied to the remembered item,
                // then all rows are redrawn; with no remembered item the rows are only redrawn.
                boolean registered = intent.getBooleanExtra("registered", false);
                if (currentBioInfo != null) {
                    currentBioInfo.registered = registered;
                }
                dealWithBioInfo();
            }
        }
    }

}
