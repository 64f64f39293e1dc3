// Stand-in for the gateway's OTP binding by QR code (prodmng module "OTP"): a binding token it issued names an account;
// REGISTER_ASK_SEED hands out a fresh seed and an "sms" verifyId, REGISTER_BIND_OTP binds the seed once that passed.
package gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public final class Registration {

    private Registration() {
    }

    /**
     * Opens the account when new and issues a one-time binding token for it (the QR text's "?token="). Its record
     * (kind "bindToken") holds, once asked, the binding's seed (hex), unify_id, otp_token and verifyId.
     */
    public static String issueToken(String nacAccount, String phone) {
        Gateway gateway = Gateway.getInstance();
        gateway.openAccount(nacAccount, phone);
        String token = gateway.newId(16);
        JSONObject binding = new JSONObject();
        binding.put("nacAccount", nacAccount);
        gateway.issued("bindToken").put(token, binding);
        return token;
    }

    /** REGISTER_ASK_SEED: a fresh sealed seed for the token's account and the verifyId (nextStep) to pass first. */
    static JSONObject askSeed(Gateway gateway, JSONObject request) {
        JSONObject binding = open(gateway, request.getString("token"));
        if (binding == null) {
            return Prodmng.refused("1002");
        }
        Map<String, String> params = Prodmng.params(request);
        String nacAccount = binding.getString("nacAccount");
        String phone = gateway.account(nacAccount).getString("phone");
        binding.put("seed", gateway.newId(20));
        binding.put("unify_id", gateway.newId(8));
        binding.put("otp_token", gateway.newId(8));
        binding.put("otp_seed", IdentityCloudDispatch.encrypt(binding.getString("seed")));
        binding.put("verifyId", gateway.issueVerifyId(nacAccount, SmsDesk.MODULE, "bind"));
        binding.put("apdid", params.get("apdid") != null ? params.get("apdid") : apdid(gateway, params.get("apdidToken")));
        JSONObject data = new JSONObject();
        data.put("nacAccount", nacAccount);
        data.put("account", phone);
        data.put("mobileNoMask", H5Registration.mask(phone));
        data.put("account_image_url", "");
        for (String key : new String[]{"unify_id", "otp_token", "otp_seed"}) {
            data.put(key, binding.getString(key));
        }
        JSONObject nextStep = new JSONObject();
        nextStep.put("verifyId", binding.getString("verifyId"));
        JSONObject response = Prodmng.answer(data);
        response.put("nextStep", Prodmng.map(nextStep));
        return response;
    }

    /** REGISTER_BIND_OTP: params verifyId (passed) and otp_token of the last ask; records the seed and signs the account in. */
    static JSONObject bindOtp(Gateway gateway, JSONObject request) {
        JSONObject binding = open(gateway, request.getString("token"));
        if (binding == null) {
            return Prodmng.refused("1002");
        }
        Map<String, String> params = Prodmng.params(request);
        String verifyId = binding.getString("verifyId");
        if (verifyId == null || !verifyId.equals(params.get("verifyId")) || !gateway.isVerifyPassed(verifyId)
                || !binding.getString("otp_token").equals(params.get("otp_token"))) {
            return Prodmng.refused("1003");
        }
        binding.put("bound", true);
        String nacAccount = binding.getString("nacAccount");
        gateway.recordSeed(binding.getString("unify_id"), nacAccount, binding.getString("otp_seed"),
                binding.getString("otp_token"));
        JSONObject data = new JSONObject();
        data.put("apdid", binding.getString("apdid"));
        data.put("nacAccount", nacAccount);
        data.put("nacToken", IdentityCloudDispatch.encrypt(gateway.issueNacToken(nacAccount)));
        data.put("tntInstId", H5Registration.TNT_INST_ID);
        JSONObject response = Prodmng.answer(data);
        response.put("nextStep", Prodmng.map(new JSONObject()));
        return response;
    }

    /** The token's binding while it is one this gateway issued and not yet bound, else null. */
    private static JSONObject open(Gateway gateway, String token) {
        JSONObject binding = token == null ? null : gateway.issued("bindToken").get(token);
        return binding == null || binding.getBooleanValue("bound") ? null : binding;
    }

    /** The device id this gateway gave the device of that apdidToken (kind "apdid"), a new one the first time. */
    private static synchronized String apdid(Gateway gateway, String apdidToken) {
        if (apdidToken == null || apdidToken.isEmpty()) {
            return "";
        }
        JSONObject device = gateway.issued("apdid").get(apdidToken);
        if (device == null) {
            device = new JSONObject();
            device.put("apdid", gateway.newId(12));
            gateway.issued("apdid").put(apdidToken, device);
        }
        return device.getString("apdid");
    }
}
