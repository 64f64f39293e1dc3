/*
 * Records a new gesture pattern in two rounds: the first drawing is kept in tempKey and the second
 * must match it. hasInput tells the shared listener which round a finished gesture belongs to. On
 * a match the key is saved to the cache with a live flag, written to the current account's stored
 * fingerprints, and returned to the caller with result code 1000. The "entryType" extra changes
 * the screen: "main" hides the back arrow and blocks the back key, and "setGes" shows a different
 * drawing prompt.
 */
package com.zenletra.authclient.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.mobile.antui.basic.AUToast;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.view.GestureLockView;

/**
 * 设置手势密码（第一次输入后需要再次确认）
 */

public class SetGesPwdActivity extends BaseFragmentActivity {
    private GestureLockView mGlvSet;
    private TextView mTvTip, tback, musermsg;
    //零时存储手势密码key
    private String tempKey = null;
    //标记是否输入过手势密码
    private boolean hasInput = false;
    private String entryType;
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_ges_pwd);
        initView();
        initGesLock();
    }

    private void initView() {
        mGlvSet = findViewById(R.id.mGlvSet);
        mTvTip = findViewById(R.id.mTvTip);
        tback = findViewById(R.id.tback);
        musermsg = findViewById(R.id.musermsg);
        if (getIntent() != null && getIntent().getExtras() != null) {
            entryType = getIntent().getExtras().getString("entryType");
            account = getIntent().getExtras().getString("account");
        }
        // The account field is overwritten with the formatted prompt, so the raw account name is
        // not kept after this line.
        account = getResources().getString(R.string.pattern_enter, account);
        musermsg.setText(account);
        // From "main" the back arrow is hidden, and onKeyDown also blocks the back key, so this
        // screen closes only after a pattern is set.
        if ("main".equals(entryType)) {
            tback.setVisibility(View.GONE);
        } else if ("setGes".equals(entryType)) {
            mTvTip.setText(getResources().getString(R.string.pattern_draw));
        }
        tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initGesLock() {
        mGlvSet.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
            @Override
            public void OnGestureFinish(boolean success, String key) {
                // First round: store the drawing as the candidate pattern.
                if (!hasInput) {
                    tempKey = key;
                    // A key shorter than four characters is rejected and hasInput stays false, so
                    // the next drawing counts as a new first round; for example a three-character
                    // key only turns the tip red.
                    if (tempKey.length() < 4) {
                        mTvTip.setText(getResources().getString(R.string.connect_point, 4));
                        mTvTip.setTextSize(24);
                        mTvTip.setTextColor(getResources().getColor(R.color.red));
                        return;
                    } else {
                        //表示输入成功，下次则验证手势密码
                        hasInput = true;
                        mGlvSet.setUpDiyColor(true);
                        mTvTip.setText(getResources().getString(R.string.connect_point_again));
                        mTvTip.setTextColor(getResources().getColor(R.color.colorBlack));
                    }
                } else {
                    // Second round: the new drawing must equal the first one exactly.
                    if (tempKey.equals(key)) {
                        mGlvSet.setUpDiyColor(true);
                        mTvTip.setText(getResources().getString(R.string.set_ok));
                        mTvTip.setTextColor(getResources().getColor(R.color.colorBlack));
                        AUToast.makeToast(SetGesPwdActivity.this, R.drawable.tip_right,
                                getResources().getString(R.string.set_ok),
                                Toast.LENGTH_SHORT).show();
                        //设置成功，保存手势密码并返回
                        CacheUtils.setString(SetGesPwdActivity.this, MyConst.GESTRUE_PWD_KEY, key);
                        CacheUtils.setBoolean(SetGesPwdActivity.this, MyConst.GESTRUE_IS_LIVE, true);
                        // Besides the local cache, the key is written to the stored record of the
                        // account held in the inherited sharedPreferencesHelper.
                        Utils.updateFingerprints(sharedPreferencesHelper.getNacAccount(), key);
                        // Result code 1000 with the "key" extra gives the new pattern to the
                        // screen that opened this one.
                        setResult(1000, new Intent().putExtra("key", key));
                        finish();
                    } else {
                        mGlvSet.setUpDiyColor(false);
                        mTvTip.setText(getResources().getString(R.string.pattern_not_match));
                        mTvTip.setTextSize(24);
                        mTvTip.setTextColor(getResources().getColor(R.color.red));
                        // After a mismatch the candidate is discarded, and with hasInput reset
                        // below the user must draw the pattern twice again.
                        tempKey = "";
                    }
                    // Runs after a match or a mismatch, so any further gesture starts a new first
                    // round.
                    hasInput = false;
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back keep the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            // From "main" this method neither calls finish nor passes the key on, so the screen
            // stays open.
            if ("main".equals(entryType)) {
                return false;
            }
            finish();
            return true;
        }
    }
}
