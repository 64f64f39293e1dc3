package com.zenletra.authclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.identitycloud.command.VersionCheckCommand;
import com.zenletra.authclient.router.PageRouter;
import com.zenletra.authclient.setting.CheckGesPwdActivity;
import com.zenletra.authclient.util.CacheUtils;
import com.zenletra.authclient.util.MyConst;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;

/**
 * 闪屏页, the launcher. A nacidentity:// link (from a push notification) goes to PageRouter.
 * Otherwise it opens the gesture check when the gesture lock is on, or the main page, both with
 * type "splash", and passes on the "redirecturl" and "jump" extras.
 */
public class SplashActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent != null ? intent.getData() : null;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null
                && "nacidentity".equalsIgnoreCase(uri.getScheme())) {
            // PageRouter reads isRunning, so a cold start by link still goes through this page
            // (and the gesture check) again with the redirect url.
            PageRouter.canDeal(this, uri.toString(), intent.getStringExtra(MyConst.AUTH_PAGE_CONTENT));
            finish();
            return;
        }
        MyApplication.isRunning = true;
        // Once a start: an update is downloaded silently, for the hub's install offer.
        new VersionCheckCommand(this).checkVersion(SharedPreferencesHelper.getSingleton(this).getNacAccount(),
                Utils.getAppVersion(this), false, true, this);

        Intent next;
        if (CacheUtils.getBoolean(getApplicationContext(), MyConst.GESTRUE_IS_LIVE)) {
            next = new Intent(this, CheckGesPwdActivity.class);
        } else {
            next = new Intent(this, AuthMainActivity.class);
        }
        next.putExtra("type", "splash");
        if (intent != null) {
            next.putExtra("redirecturl", intent.getStringExtra("redirecturl"));
            next.putExtra("jump", intent.getStringExtra("jump"));
        }
        startActivity(next);
        finish();
    }
}
