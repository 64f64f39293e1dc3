// Stand-in for the gateway's SMS verify desk (module "sms"): START of an "sms" verifyId texts a code to the account's
// phone and asks for the SMS screen; VERIFY checks the typed code, RESEND_SMS texts a new one.
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;


public final class SmsDesk {

    public static final String MODULE = "sms";
    /** The action the SMS screen sends the typed code with (its "verifyAction" extra). */
    public static final String VERIFY_ACTION = "VERIFY";
    /** Wrong codes a verifyId takes before it ends. */
    public static final int MAX_FAILURES = 3;
    /** Codes texted per verifyId: the first and two resends. */
    public static final int MAX_SENDS = 3;
    /** How long a code is good for: 5 minutes. */
    public static final long CODE_LIFE_MS = 5 * 60 * 1000;

    private SmsDesk() {
    }

    /** START of an "sms" verifyId: texts a code and answers nextStep "sms" with the screen's data, or ends at once. */
    static JSONObject start(Gateway gateway, JSONObject record) {
        JSONObject account = gateway.account(record.getString("nacAccount"));
        String phone = account == null ? null : account.getString("phone");
        JSONObject response = new JSONObject();
        response.put("success", true);
        if (phone == null || record.getBooleanValue("passed") || record.getBooleanValue("finished")) {
            response.put("finish", true);
            response.put("finishCode", "2002");
            response.put("finishMessage", phone == null ? "No phone number for this account." : "This verification has ended.");
            return response;
        }
        String token = gateway.newId(12);
        record.put("smsToken", token);
        String masked = H5Registration.mask(phone);
        JSONArray highlight = new JSONArray();
        highlight.add(masked);
        JSONObject data = new JSONObject();
        data.put("verifyAction", VERIFY_ACTION);
        data.put("smsPhone", masked);
        data.put("smsTip", "We sent a verification code by SMS to " + masked + ".");
        data.put("smsHighlight", highlight);
        data.put("smsCodeCount", 6);
        data.put("smsCountDown", 60);
        data.put("resendResponse", send(gateway, record, phone).toJSONString());
        response.put("nextStep", MODULE);
        response.put("token", token);
        response.put("data", data.toJSONString());
        return response;
    }

    /** Module "sms": VERIFY with {"data": code} or RESEND_SMS, under the token START gave. */
    static JSONObject handle(Gateway gateway, JSONObject request) {
        String verifyId = request.getString("verifyId");
        JSONObject record = verifyId == null ? null : gateway.issued("verifyId").get(verifyId);
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("verifyId", verifyId);
        boolean open = record != null && MODULE.equals(record.getString("module")) && !record.getBooleanValue("passed")
                && !record.getBooleanValue("finished") && record.getString("smsToken") != null
                && record.getString("smsToken").equals(request.getString("token"));
        if ("RESEND_SMS".equals(request.getString("action"))) {
            if (!open) {
                response.put("success", false);
                response.put("finishMessage", "This verification has ended.");
                return response;
            }
            response.put("data", send(gateway, record, gateway.account(record.getString("nacAccount")).getString("phone")).toJSONString());
            return response;
        }
        response.put("verifySuccess", false);
        if (!open || !VERIFY_ACTION.equals(request.getString("action"))) {
            response.put("finish", true);
            response.put("verifyCode", "VERIFYID_INVALID");
            response.put("verifyMessage", "This verification has ended.");
            return response;
        }
        JSONObject typed = request.getString("data") == null ? null : JSON.parseObject(request.getString("data"));
        String code = record.getString("code");
        if (code != null && System.currentTimeMillis() > record.getLongValue("codeExpires")) {
            response.put("verifyCode", "VALIDATECODE_EXPIRED");
            response.put("verifyMessage", "The code has expired. Tap Resend for a new one.");
        } else if (code != null && typed != null && code.equals(typed.getString("data"))) {
            record.put("passed", true);
            record.remove("code");
            response.put("verifySuccess", true);
            response.put("finish", true);
            response.put("finishCode", "1000");
        } else if (record.getIntValue("failures") + 1 >= MAX_FAILURES) {
            record.put("failures", MAX_FAILURES);
            record.put("finished", true);
            response.put("finish", true);
            response.put("verifyCode", "VALIDATECODE_VALIDATE_TIMES_LIMIT");
            response.put("verifyMessage", "Too many wrong codes. Please start again.");
        } else {
            record.put("failures", record.getIntValue("failures") + 1);
            response.put("verifyCode", "VALIDATECODE_FAILURE");
            response.put("verifyMessage", "Wrong code. Tries left: " + (MAX_FAILURES - record.getIntValue("failures")) + ".");
        }
        return response;
    }

    /** Texts a fresh code (the one before stops passing) unless MAX_SENDS were sent; answers {code, message}. */
    private static JSONObject send(Gateway gateway, JSONObject record, String phone) {
        JSONObject result = new JSONObject();
        int sends = record.getIntValue("smsSends");
        if (sends >= MAX_SENDS) {
            result.put("code", "VALIDATECODE_SEND_TIMES_LIMIT");
            result.put("message", "No more codes can be sent for this verification. Use the last code you got.");
            return result;
        }
        String code = gateway.newCode();
        record.put("code", code);
        record.put("codeExpires", System.currentTimeMillis() + CODE_LIFE_MS);
        record.put("smsSends", sends + 1);
        gateway.send("SMS", phone, code);
        result.put("code", "VALIDATECODE_SEND_SUCCESS");
        result.put("message", "A code was sent to " + H5Registration.mask(phone) + ".");
        return result;
    }
}
