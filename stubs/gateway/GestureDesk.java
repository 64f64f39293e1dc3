// Stand-in for the gateway's sign-in-again (dispatch action "0x0006") and forgot-gesture ("0x0008") desk: the first call
// asks for a check of the account's phone (SMS) or, for a global account, its e-mail; the confirm call with that
// referCode and the passed verifyId issues a new nacToken.
package gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class GestureDesk {

    public static final String LOGIN = "0x0006", FORGOT = "0x0008";
    /** The gateway the verify SDK is pointed at for the check (every URL reaches this process). */
    public static final String GWURL = "http://127.0.0.1:8080/mgw.htm";

    static JSONObject login(Gateway gateway, JSONObject request) {
        return handle(gateway, request.getJSONObject("biz"), LOGIN);
    }

    static JSONObject forgot(Gateway gateway, JSONObject request) {
        return handle(gateway, request.getJSONObject("biz"), FORGOT);
    }

    /**
     * biz nacAccount; without referCode: code 2, referCode, gwurl and nextStep [{"VERIFYINDENTIFY_NATIVE":{"verifyId",
     * "verifyModelData" (e-mail only)}}]; with referCode and verifyId (confirm): code 1 and nacToken (plain, as the app
     * stores it) once that verifyId passed, else code 0. An unknown account gets 1004.
     */
    private static JSONObject handle(Gateway gateway, JSONObject biz, String action) {
        String nacAccount = biz.getString("nacAccount");
        JSONObject account = gateway.account(nacAccount);
        JSONObject data = new JSONObject();
        data.put("nacAccount", nacAccount);
        if (account == null) {
            data.put("code", "1004");
            data.put("msg", "account unknown");
            return data;
        }
        String referCode = biz.getString("referCode");
        if (referCode == null) {
            return ask(gateway, account, action, data);
        }
        JSONObject asked = gateway.issued("gestureRefer").get(referCode);
        String verifyId = biz.getString("verifyId");
        if (asked == null || !nacAccount.equals(asked.getString("nacAccount")) || !action.equals(asked.getString("action"))
                || !asked.getString("verifyId").equals(verifyId) || !gateway.isVerifyPassed(verifyId)) {
            data.put("code", "0");
            data.put("msg", "not verified");
            return data;
        }
        gateway.issued("gestureRefer").remove(referCode);
        data.put("code", "1");
        data.put("nacToken", gateway.issueNacToken(nacAccount));
        return data;
    }

    private static JSONObject ask(Gateway gateway, JSONObject account, String action, JSONObject data) {
        String nacAccount = account.getString("nacAccount");
        String email = account.getString("email");
        String referCode = gateway.newId(8);
        String verifyId = gateway.issueVerifyId(nacAccount, email == null ? "sms" : "email", action + " " + referCode);
        JSONObject asked = new JSONObject();
        asked.put("nacAccount", nacAccount);
        asked.put("action", action);
        asked.put("verifyId", verifyId);
        gateway.issued("gestureRefer").put(referCode, asked);

        JSONObject step = new JSONObject();
        step.put("verifyId", verifyId);
        if (email != null) {
            gateway.issued("verifyId").get(verifyId).put("email", email);
            JSONObject form = new JSONObject();
            form.put("mobile_no", email.charAt(0) + "***" + email.substring(email.indexOf('@')));
            form.put("form_title", "Enter the code we sent to");
            form.put("head_title", "Verify your e-mail");
            form.put("form_input_tip_low", "Resend");
            JSONObject model = new JSONObject();
            model.put("data", form);
            step.put("verifyModelData", model);
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("VERIFYINDENTIFY_NATIVE", step);
        JSONArray nextStep = new JSONArray();
        nextStep.add(wrapper);
        data.put("code", "2");
        data.put("referCode", referCode);
        data.put("nextStep", nextStep);
        data.put("gwurl", GWURL);
        return data;
    }
}
