package com.zenletra.sdk.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the BIC data (secData) the server reads: the device record of the first model and the bio
 * strings of all models, e.g.
 * {"dataVersion":"1","deviceId":"..","vendor":100,"phoneModel":"..","deviceModel":"..","rootStatus":0,
 * "packageName":"..","bioInfo":["1#2#2#20#1#1#1#0"]}. Empty bio strings (the "UNSUPPORT" record) are left
 * out of bioInfo; an empty list gives "".
 */
public class BICDataUtil {

	public static String toDataJson(List<BICDataModel> models, Context context) {
		if (models == null || models.isEmpty()) {
			return "";
		}
		BICDataModel device = models.get(0);
		JSONArray bioInfo = new JSONArray();
		for (BICDataModel model : models) {
			String bio = model.getBIOInfo();
			if (bio.length() > 0) {
				bioInfo.put(bio);
			}
		}
		try {
			JSONObject json = new JSONObject();
			json.put("dataVersion", device.getDataVersion());
			json.put("deviceId", device.getDeviceId() == null ? "" : device.getDeviceId());
			json.put("vendor", device.getVendor());
			json.put("phoneModel", device.getPhoneModel());
			json.put("deviceModel", device.getDeviceModel());
			json.put("rootStatus", device.getRootStatus());
			json.put("packageName", device.getPackageName());
			json.put("bioInfo", bioInfo);
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
