// Stand-in for the mPaaS framework's BaseFragmentActivity: a support FragmentActivity that attaches the application and tracks the top activity.
package com.alipay.mobile.framework.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alipay.mobile.framework.LauncherApplicationAgent;

public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherApplicationAgent.getInstance().attach(getApplication());
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().updateActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().updateActivity(this);
    }

    @Override
    protected void onDestroy() {
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().clearActivity(this);
        super.onDestroy();
    }
}
