// Stand-in for a phone's IFAA manager and trusted app (a device): reports fingerprint support from Android's
// FingerprintManager and answers JSON commands, keeping its device id and one HMAC key per registered user key in
// SharedPreferences.
package org.ifaa.android.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Commands are UTF-8 JSON {"cmd": ..., ...}; answers are UTF-8 JSON with "result" 0 on success:
 * <ul>
 * <li>getDeviceId: {"deviceId"}</li>
 * <li>getUserStatus {"userKey"}: {"status"}: 2 registered, 1 not</li>
 * <li>register {"data": registerCommand {"userKey","challenge"}}: a new random key for userKey,
 * answered as {"deviceId","userKey","challenge","key" (Base64)}</li>
 * <li>authenticate {"data": renderData {"userKey","challenge"}}: {"deviceId","userKey","challenge",
 * "sign" (Base64 HMAC-SHA256 of the challenge with the user key's key)}; result 2 when userKey is not registered</li>
 * <li>deregister {"data": BIC data {"deviceId",...}}: drops every registration when deviceId is this device's,
 * answered as {"removed"}; result 3 for another device</li>
 * </ul>
 * Result 1: a command it cannot read.
 */
class PhoneIFAAManager extends IFAAManagerV3 {

    private static final String PREFS = "ifaa_device";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_PREFIX = "key_";

    private final Context context;

    PhoneIFAAManager(Context context) {
        this.context = context;
    }

    @Override
    public int getSupportBIOTypes(Context context) {
        FingerprintManager fingerprintManager =
                (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected() ? 0x01 : 0;
    }

    @Override
    public int startBIOManager(Context context, int authType) {
        if (authType != 1) {
            return -1;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException e) {
            return -1;
        }
    }

    @Override
    public String getDeviceModel() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    /** This phone has no in-display sensor, so it has no extension info. */
    @Override
    public String getExtInfo(int authType, String keyExtInfo) {
        return null;
    }

    @Override
    public synchronized byte[] processCmd(Context context, byte[] param) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("result", run(new JSONObject(new String(param, StandardCharsets.UTF_8)), answer));
        } catch (JSONException | GeneralSecurityException e) {
            answer = new JSONObject();
            try {
                answer.put("result", 1);
            } catch (JSONException ignored) {
            }
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private int run(JSONObject command, JSONObject answer) throws JSONException, GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cmd = command.getString("cmd");
        if ("getDeviceId".equals(cmd)) {
            answer.put("deviceId", deviceId(prefs));
            return 0;
        }
        if ("getUserStatus".equals(cmd)) {
            answer.put("status", prefs.contains(KEY_PREFIX + command.getString("userKey")) ? 2 : 1);
            return 0;
        }
        if ("deregister".equals(cmd)) {
            if (!deviceId(prefs).equals(new JSONObject(command.getString("data")).optString("deviceId"))) {
                return 3;
            }
            SharedPreferences.Editor editor = prefs.edit();
            int removed = 0;
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(KEY_PREFIX)) {
                    editor.remove(key);
                    removed++;
                }
            }
            editor.commit();
            answer.put("removed", removed);
            return 0;
        }
        JSONObject data = new JSONObject(command.getString("data"));
        String userKey = data.getString("userKey");
        String challenge = data.optString("challenge");
        answer.put("deviceId", deviceId(prefs));
        answer.put("userKey", userKey);
        answer.put("challenge", challenge);
        if ("register".equals(cmd)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            String encoded = Base64.encodeToString(key, Base64.NO_WRAP);
            prefs.edit().putString(KEY_PREFIX + userKey, encoded).commit();
            answer.put("key", encoded);
            return 0;
        }
        if ("authenticate".equals(cmd)) {
            String key = prefs.getString(KEY_PREFIX + userKey, null);
            if (key == null) {
                return 2;
            }
            if (challenge.length() == 0) {
                return 1;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "HmacSHA256"));
            answer.put("sign", Base64.encodeToString(
                    mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            return 0;
        }
        return 1;
    }

    private String deviceId(SharedPreferences prefs) {
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}
