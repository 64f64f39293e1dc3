/*
 * Lets the user pick between the online and development environment. Each check icon reflects
 * AppConfig.isOnline. Tapping the unselected icon stores the opposite value through
 * SharedPreferencesHelper and restarts the app, while tapping the selected one does nothing.
 */
package com.zenletra.authclient.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.alipay.mobile.antui.common.AUCheckIcon;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.util.SharedPreferencesHelper;

public class EnvSwitchActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_env_switch);
		AUCheckIcon ci_online = findViewById(R.id.ci_online);
		// The two icons always get opposite states from the same flag.
		ci_online.setIconState(AppConfig.isOnline ? 1 : 2);
		findViewById(R.id.ci_online).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppConfig.isOnline) {
					SharedPreferencesHelper.getSingleton(EnvSwitchActivity.this).setOnline(true);
					restartPkg();
				}
			}
		});
		AUCheckIcon ci_dev = findViewById(R.id.ci_dev);
		ci_dev.setIconState(AppConfig.isOnline ? 2 : 1);
		findViewById(R.id.ci_dev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppConfig.isOnline) {
					SharedPreferencesHelper.getSingleton(EnvSwitchActivity.this).setOnline(false);
					restartPkg();
				}
			}
		});
	}

	private void restartPkg(){
		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		// FLAG_ONE_SHOT lets this pending launch intent fire only once.
		PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(),0, intent,PendingIntent.FLAG_ONE_SHOT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 100, restartIntent); // 100毫秒后重启应用
		// The process exits right after the alarm is set, and the alarm then starts the launcher
		// activity about 100 ms later.
		System.exit(0);
	}
}
