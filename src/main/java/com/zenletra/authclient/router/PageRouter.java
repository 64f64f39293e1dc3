/*
 * Routes custom-scheme URLs from push or trigger data to screens. canDeal parses the URL, accepts
 * only the nacidentity scheme, and branches on host: op_jump opens the main screen through
 * startMain, op_exc handles an admin-notify redirect, and platformapi/startApp with action
 * fastauth opens the quick-auth page. The return value says whether the URL was consumed; the
 * fastauth branch launches its page yet still returns false.
 */
package com.zenletra.authclient.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.AuthPage;
import com.zenletra.authclient.MyApplication;
import com.zenletra.authclient.SplashActivity;
import com.zenletra.authclient.push.PushCenter;
import com.zenletra.authclient.util.SharedPreferencesHelper;

public class PageRouter {
	/**
	 * Scheme, host and path are compared case-insensitively; an empty or null triggerInfo, or any
	 * URL that matches no branch, falls through to false.
	 */
	public static boolean canDeal(Context context, String triggerInfo, String pushContent) {
		String url = triggerInfo;
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			String schema = uri.getScheme();
			if ("nacidentity"
					.equalsIgnoreCase(schema)) {
				String host = uri.getHost();
				if ("op_jump"
						.equalsIgnoreCase(host)) {
					String path = host + uri.getPath();
					if ("op_jump/regAccountFinish"
							.equalsIgnoreCase(path)
							|| "op_jump/unregAccount"
									.equalsIgnoreCase(path)
							|| "op_jump"
									.equalsIgnoreCase(path)) {
						String jump = uri
								.getQueryParameter("path");
						if (TextUtils.isEmpty(jump)) {
							jump = "home";
						}
						startMain(context, jump);
						return true;
					}
				} else if ("op_exc"
						.equalsIgnoreCase(host)) {
					String path = host + uri.getPath();
					if ("op_exc/ework/admin/notify"
							.equalsIgnoreCase(path)) {
						// The pending admin-notify flag is cleared as soon as the path matches,
						// even if no redirecturl follows.
						PushCenter.getInstance().setHasEworkAdminNotify(false);
						String redirectUrl = uri.getQueryParameter("redirecturl");
						if (!TextUtils.isEmpty(redirectUrl)) {
							if (MyApplication.isRunning) {
								Intent intent = new Intent(context, AuthMainActivity.class);
								// When the app is already running, CLEAR_TASK together with
								// NEW_TASK replaces the existing task so the main screen starts
								// fresh with the redirect.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.putExtra("redirecturl", redirectUrl);
								context.startActivity(intent);
							} else {
								// Marking the app as running before the splash starts sends a
								// later notification straight to the main-screen branch.
								MyApplication.isRunning = true;
								Intent splashIntent = new Intent(context, SplashActivity.class);
								if (!(context instanceof Activity)) {
									splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								splashIntent.putExtra("redirecturl", redirectUrl);
								context.startActivity(splashIntent);
							}
						}
						// The URL counts as consumed whether or not a redirecturl was present.
						return true;
					}
				} else if ("platformapi"
						.equalsIgnoreCase(host)) {
						String path = host + uri.getPath();
						if("platformapi/startApp"
								.equalsIgnoreCase(path)){
							String action = uri.getQueryParameter("action");
						// 快速认证；页面已打开，但仍返回false
						if ("fastauth".equalsIgnoreCase(action)) {
							Intent intent = new Intent(context, AuthPage.class);
							intent.putExtra("auth_page_content",pushContent);
							if(!(context instanceof Activity)){
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							context.startActivity(intent);
						}
					}
				}
			}
		}
		return false;
	}

	private static void startMain(Context context, String jump) {
		SharedPreferencesHelper helper = SharedPreferencesHelper
				.getSingleton(context);
		// Stores the current time in whole seconds as text, e.g. 1234567 ms becomes 1234.
		helper.setHottime(String.valueOf(System.currentTimeMillis() / 1000));
		Intent intent = new Intent(context, AuthMainActivity.class);
		intent.putExtra("type", "splash");
		intent.putExtra("switch",
				"true");
		intent.putExtra("jump", jump);
		// A non-Activity context such as a service has no task to start into, so Android requires
		// NEW_TASK.
		if(!(context instanceof Activity)){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		context.startActivity(intent);
		if (context instanceof Activity) {// 将Activity finish()掉
			((Activity)context).finish();
		}
	}
}
