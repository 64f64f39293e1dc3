package com.zenletra.sdk.util;

import android.os.Build;

import java.io.File;

public class CommonUtils {

	private static final String[] SU_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su"
	};

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 1 when the build is signed with test keys or an su binary is present, else 0.
	 */
	public static int isDeviceRooted() {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			return 1;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return 1;
			}
		}
		return 0;
	}
}
