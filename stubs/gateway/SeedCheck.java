// Stand-in for the gateway's OTP seed check (prodmng "UPDATE_CHECK_OTP", global dispatch "0x0011"): a seed is valid only
// while it is one this gateway issued (a "seed" record keyed by unify_id) and has not revoked; the check itself needs the
// OTP_CHECK_TOKEN a daily report handed out.
package gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class SeedCheck {

    /** Whether the check's token is an OTP_CHECK_TOKEN this gateway handed out with a daily report. */
    public static boolean isCheckToken(Gateway gateway, String token) {
        return token != null && gateway.issued("otpCheckToken").containsKey(token);
    }

    /** Each {unify_id, otp_seed (SHA-1 hex of the sealed seed the app holds), otp_token} -> {unify_id, validate}. */
    public static JSONArray check(Gateway gateway, JSONArray otps) throws Exception {
        JSONArray checked = new JSONArray();
        for (int i = 0; i < otps.size(); i++) {
            JSONObject otp = otps.getJSONObject(i);
            JSONObject seed = otp.getString("unify_id") == null ? null
                    : gateway.issued("seed").get(otp.getString("unify_id"));
            boolean valid = seed != null && !seed.getBooleanValue("revoked")
                    && sha1Hex(seed.getString("otp_seed")).equals(otp.getString("otp_seed"))
                    && seed.getString("otp_token").equals(otp.getString("otp_token"));
            JSONObject result = new JSONObject();
            result.put("unify_id", otp.getString("unify_id"));
            result.put("validate", String.valueOf(valid));
            checked.add(result);
        }
        return checked;
    }

    /** Prodmng UPDATE_CHECK_OTP: params "otps" (a JSON array text); answers data "otps" the same way. */
    static JSONObject updateCheckOtp(Gateway gateway, JSONObject request) throws Exception {
        JSONArray otps = JSONArray.parseArray(Prodmng.params(request).get("otps"));
        if (otps == null) {
            return Prodmng.refused("1001");
        }
        if (!isCheckToken(gateway, request.getString("token"))) {
            return Prodmng.refused("1002");
        }
        JSONObject data = new JSONObject();
        data.put("otps", check(gateway, otps).toJSONString());
        return Prodmng.answer(data);
    }

    private static String sha1Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return Gateway.hex(digest);
    }
}
