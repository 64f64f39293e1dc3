/*
 * Shows the outcome of a confirmation, reading a title, description and button label from the
 * pageSuccess or pageFail section of the JSON passed in the intent. onCreate parses the data and
 * then builds the view; any error in either step closes the page. The button returns to
 * AuthMainActivity only on success, and closes the page in both cases.
 */
package com.zenletra.authclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.antui.basic.AUButton;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;

public class AuthPageResult extends BaseFragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_result);
        dealWithBack();
        try {
            initData();
            initView();
        } catch (Throwable e) {
            finish();
        }
    }

    private void dealWithBack() {
        FrameLayout fl_back = findViewById(R.id.fl_back);
        if (null != fl_back) {
            fl_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void initData() throws Throwable {
        Intent intent = getIntent();
        authPage = intent.getStringExtra("auth_page_content");
        // Defaults to the success layout when the extra is absent.
        isAuthOk = intent.getBooleanExtra("is_auth_ok", true);
        if (TextUtils.isEmpty(authPage)) {
            // finish does not stop onCreate, so initView still runs with null title, description
            // and button text.
            finish();
        } else {
            JSONObject jsonObject = (JSONObject) JSONObject.parse(authPage);
            if (isAuthOk) {
                // A missing section throws here. The catch in onCreate then closes the page.
                JSONObject pageSuccess = jsonObject.getJSONObject("pageSuccess");
                pageTitle = pageSuccess.getString("pageTitle");
                pageDesc = pageSuccess.getString("pageDesc");
                positiveButton = pageSuccess.getString("positiveButton");
            } else {
                JSONObject pageFail = jsonObject.getJSONObject("pageFail");
                pageTitle = pageFail.getString("pageTitle");
                pageDesc = pageFail.getString("pageDesc");
                positiveButton = pageFail.getString("positiveButton");
            }
        }
    }

    private void initView() {
        // Failure shows the warning icon and tints the description light red; success keeps the
        // layout's default color.
        if (isAuthOk) {
            ((ImageView) findViewById(R.id.iv_icon)).setImageResource(R.drawable.success);
        } else {
            ((ImageView) findViewById(R.id.iv_icon)).setImageResource(R.drawable.warn);
            ((TextView) findViewById(R.id.tv_desc)).setTextColor(getResources().getColor(R.color.colorLightRed));
        }
        ((TextView) findViewById(R.id.tv_title)).setText(pageTitle);
        ((TextView) findViewById(R.id.tv_desc)).setText(pageDesc);
        AUButton button = new AUButton(this);
        button.setText(positiveButton);
        button.setBtnType("main");
        button.setBackgroundColor(getResources().getColor(R.color.colorGreen));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAuthOk) {
                    Intent intent = new Intent(AuthPageResult.this, AuthMainActivity.class);
                    intent.putExtra("type", "normal");
                    // CLEAR_TOP closes the activities above an AuthMainActivity already in the
                    // task, so the auth pages are not left behind it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });
        // 16 dp in pixels, truncated; at density 3.0 it is 48 px on every side.
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin, margin, margin, margin);
        LinearLayout root = findViewById(R.id.ll_root);
        root.addView(button, lp);
    }

    private boolean isAuthOk;
    private String authPage;
    private String pageDesc;
    private String pageTitle;

    private String positiveButton;
}
