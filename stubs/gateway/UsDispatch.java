// Stand-in for the global (US) gateway's dispatch operation "com.antcloud.ifcidentitycloud.dispatch", answered per action.
package gateway;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class UsDispatch implements Gateway.Operation {

    public static final String OPERATION_TYPE = "com.antcloud.ifcidentitycloud.dispatch";
    /** Where the global gateway's later steps go: the 0x0102 answer's path. */
    public static final String PATH = "http://127.0.0.1/imgw.htm";
    /** Wrong e-mail codes a verifyId takes before it ends. */
    public static final int MAX_FAILURES = 3;

    /** Each action of this operation type, keyed by the request's action; other jobs' US actions go here too. */
    private final Map<String, Gateway.Operation> actions = new HashMap<>();

    UsDispatch() {
        actions.put("0x0102", this::gatewayPath);
        actions.put("0x0010", this::bind);
        actions.put("VIEW", this::sendEmailCode);
        actions.put("VERIFY", this::verifyEmailCode);
        actions.put("0x0011", this::checkSeeds);
    }

    /** Every other action (report, usage log, sign-out, gesture, fingerprint, sign-in approval, version) is answered as on the mainland. */
    private final Gateway.Operation mainland = new IdentityCloudDispatch();

    @Override
    public JSONObject handle(Gateway gateway, JSONObject request) throws Exception {
        return actions.getOrDefault(request.getString("action"), mainland).handle(gateway, request);
    }

    /** 0x0102: the gateway for the QR's region. A token is good until its binding is installed. */
    private JSONObject gatewayPath(Gateway gateway, JSONObject request) {
        String token = request.getString("token");
        JSONObject biz = bizData(request);
        String gw = biz == null ? null : biz.getString("gw");
        JSONObject binding = token == null ? null : gateway.issued("token").get(token);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(gw)
                || (binding != null && binding.getBooleanValue("installed"))) {
            return refused("1002", "this QR code is no longer valid");
        }
        if (binding == null) {
            binding = new JSONObject();
            binding.put("token", token);
            gateway.issued("token").put(token, binding);
        }
        binding.put("gw", gw);
        JSONObject data = new JSONObject();
        // The gw named in the request is only stored on the binding. Every region gets the same
        // fixed loopback path here, while the 0x0102 action is meant to name the gateway for the
        // QR's region.
        data.put("path", PATH);
        data.put("operatorType", OPERATION_TYPE);
        return answer(data);
    }

    /** 0x0010: "query" issues the account's seed and an e-mail verifyId; "install" binds it once that passed. */
    private JSONObject bind(Gateway gateway, JSONObject request) {
        String token = request.getString("token");
        JSONObject biz = bizData(request);
        JSONObject binding = token == null ? null : gateway.issued("token").get(token);
        if (biz == null || binding == null || binding.getBooleanValue("installed")
                || !token.equals(biz.getString("token"))) {
            return refused("1002", "this QR code is no longer valid");
        }
        if ("query".equals(biz.getString("requestType"))) {
            return query(gateway, binding);
        }
        if (!"install".equals(biz.getString("requestType"))) {
            return refused("1001", "unknown requestType");
        }
        String verifyId = biz.getString("verifyId");
        if (verifyId == null || !verifyId.equals(binding.getString("verifyId"))
                || !binding.getString("referCode").equals(biz.getString("referCode"))
                || !gateway.isVerifyPassed(verifyId)) {
            return refused("1003", "the e-mail was not verified");
        }
        binding.put("installed", true);
        String nacAccount = binding.getString("nacAccount");
        gateway.recordSeed(binding.getString("unify_id"), nacAccount, binding.getString("otp_seed"),
                binding.getString("otp_token"));
        JSONObject envData = JSON.parseObject(request.getString("envData"));
        String apdid = envData == null ? null : envData.getString("tid");
        JSONObject data = new JSONObject();
        data.put("apdid", apdid == null ? "" : apdid);
        data.put("nacAccount", nacAccount);
        data.put("nacToken", IdentityCloudDispatch.encrypt(gateway.issueNacToken(nacAccount)));
        data.put("tntInstId", binding.getString("gw"));
        return answer(data);
    }

    private JSONObject query(Gateway gateway, JSONObject binding) {
        String token = binding.getString("token");
        String nacAccount = "us-" + token.toLowerCase(Locale.ROOT);
        String email = "user." + token.toLowerCase(Locale.ROOT) + "@example.com";
        String masked = mask(email);
        JSONObject account = gateway.openAccount(nacAccount, null);
        account.put("email", email);
        String verifyId = gateway.issueVerifyId(nacAccount, "email", "bind");
        gateway.issued("verifyId").get(verifyId).put("email", email);
        binding.put("nacAccount", nacAccount);
        binding.put("verifyId", verifyId);
        binding.put("referCode", gateway.newId(8));
        binding.put("unify_id", gateway.newId(8));
        binding.put("otp_token", gateway.newId(8));
        binding.put("otp_seed", IdentityCloudDispatch.encrypt(account.getString("seed")));

        JSONObject form = new JSONObject();
        form.put("mobile_no", masked);
        form.put("form_title", "Enter the code we sent to");
        form.put("head_title", "Verify your e-mail");
        form.put("form_input_tip_low", "Resend");
        JSONObject verifyModeData = new JSONObject();
        verifyModeData.put("data", form);
        JSONObject data = new JSONObject();
        data.put("verifyId", verifyId);
        data.put("referCode", binding.getString("referCode"));
        data.put("unify_id", binding.getString("unify_id"));
        data.put("otp_token", binding.getString("otp_token"));
        data.put("otp_seed", binding.getString("otp_seed"));
        data.put("account", masked);
        data.put("emailNoMask", masked);
        data.put("account_image_url", "");
        data.put("tntInstId", binding.getString("gw"));
        data.put("verifyModeData", verifyModeData);
        return answer(data);
    }

    /** otpEmail VIEW: e-mails a fresh code for the verifyId (logged under the tag "Gateway"). */
    private JSONObject sendEmailCode(Gateway gateway, JSONObject request) {
        JSONObject verify = openEmailVerify(gateway, request.getString("verifyId"));
        JSONObject response = new JSONObject();
        if (verify == null) {
            response.put("success", false);
            response.put("verifyCode", "VERIFYID_INVALID");
            return response;
        }
        String code = gateway.newCode();
        verify.put("code", code);
        String email = verify.getString("email");
        gateway.send("e-mail", email, code);
        response.put("success", true);
        response.put("verifyCode", "SUCCESS");
        response.put("verifyMessage", "A new code was sent to " + mask(email));
        return response;
    }

    /** otpEmail VERIFY: the last code sent passes the verifyId; MAX_FAILURES wrong codes end it. */
    private JSONObject verifyEmailCode(Gateway gateway, JSONObject request) {
        JSONObject verify = openEmailVerify(gateway, request.getString("verifyId"));
        JSONObject response = new JSONObject();
        response.put("success", true);
        if (verify == null) {
            response.put("verifySuccess", false);
            response.put("finish", true);
            response.put("verifyCode", "VERIFYID_INVALID");
            response.put("verifyMessage", "This verification has ended. Please scan the QR code again.");
            return response;
        }
        JSONObject typed = JSON.parseObject(request.getString("data"));
        String code = verify.getString("code");
        if (code != null && typed != null && code.equals(typed.getString("data"))) {
            verify.put("passed", true);
            verify.remove("code");
            response.put("verifySuccess", true);
            response.put("verifyCode", "SUCCESS");
            return response;
        }
        int failures = verify.getIntValue("failures") + 1;
        verify.put("failures", failures);
        response.put("verifySuccess", false);
        if (failures >= MAX_FAILURES) {
            verify.put("finished", true);
            response.put("finish", true);
            response.put("verifyCode", "VALIDATECODE_VALIDATE_TIMES_LIMIT");
            response.put("verifyMessage", "Too many wrong codes. Please scan the QR code again.");
        } else {
            response.put("finish", false);
            response.put("verifyCode", "VALIDATECODE_FAILURE");
            response.put("verifyMessage", "Wrong code. Tries left: " + (MAX_FAILURES - failures) + ".");
        }
        return response;
    }

    /** 0x0011: each seed is valid while it is one this gateway issued and has not revoked (SeedCheck). */
    private JSONObject checkSeeds(Gateway gateway, JSONObject request) throws Exception {
        JSONObject biz = bizData(request);
        JSONArray otps = biz == null ? null : JSON.parseArray(biz.getString("otps"));
        if (otps == null) {
            return refused("1001", "no otps");
        }
        if (!SeedCheck.isCheckToken(gateway, request.getString("token"))) {
            return refused("1002", "unknown check token");
        }
        JSONObject data = new JSONObject();
        data.put("otps", SeedCheck.check(gateway, otps));
        return answer(data);
    }

    /** The verifyId's record while it is an e-mail check still open, else null. */
    private static JSONObject openEmailVerify(Gateway gateway, String verifyId) {
        JSONObject verify = verifyId == null ? null : gateway.issued("verifyId").get(verifyId);
        if (verify == null || !"email".equals(verify.getString("module"))
                || verify.getBooleanValue("passed") || verify.getBooleanValue("finished")) {
            return null;
        }
        return verify;
    }

    private static String mask(String email) {
        return email.charAt(0) + "***" + email.substring(email.indexOf('@'));
    }

    /** The request's bizRequestData {"bizData": <encrypted JSON>}, decrypted; null when it is not the app's. */
    private static JSONObject bizData(JSONObject request) {
        JSONObject wrapper = JSON.parseObject(request.getString("bizRequestData"));
        String plain = wrapper == null ? null : IdentityCloudDispatch.decrypt(wrapper.getString("bizData"));
        return plain == null ? null : JSON.parseObject(plain);
    }

    private static JSONObject answer(JSONObject data) {
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("data", data.toJSONString());
        return response;
    }

    private static JSONObject refused(String finishCode, String message) {
        JSONObject response = new JSONObject();
        response.put("success", false);
        response.put("finish", true);
        response.put("finishCode", finishCode);
        response.put("finishMessage", message);
        return response;
    }
}
