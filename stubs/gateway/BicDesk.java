// Stand-in for the gateway's fingerprint (BIC) desk: the biometric menu per account (dispatch action 0x4001), the
// fingerprint product of the verify app (module "bic": PAGE, OPEN_PRE, OPEN, CLOSE) that keeps one registration per
// account (the device's HMAC key), and the "bic" verify step (START's challenge, VERIFY of the device's signature).
package gateway;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BicDesk {

    public static final String MENU_ACTION = "0x4001";
    public static final String MODULE = "bic";
    /** The verify app the menu entry starts (registered by the app with the prod manager as its launcher). */
    public static final String APP_ID = "20000067";
    public static final String PRODUCT_ID = "FINGERPRINT_PAY";
    public static final String MENU_URL = "alipayauth://platformapi/startApp?appId=" + APP_ID
            + "&bizId=" + PRODUCT_ID + "&sceneId=lisa_fp_manage";

    private BicDesk() {
    }

    /** 0x4001: the biometric menu of the signed-in account, its entry REGISTERED when the account holds a registration. */
    public static JSONObject menu(Gateway gateway, JSONObject request) {
        JSONObject biz = request.getJSONObject("biz");
        String nacAccount = biz.getString("nacAccount");
        JSONObject data = new JSONObject();
        if (!gateway.isNacTokenValid(nacAccount, biz.getString("nacToken"))) {
            data.put("code", "1002");
            data.put("msg", "account unknown or signed out");
            return data;
        }
        JSONObject extInfo = new JSONObject();
        extInfo.put("status", registration(gateway, nacAccount) != null ? "REGISTERED" : "UNREGISTERED");
        JSONObject item = new JSONObject();
        item.put("title", "Fingerprint");
        item.put("desc", "Approve sign-ins with your fingerprint");
        item.put("url", MENU_URL);
        item.put("dialogOpenTip", "Turn on fingerprint verification?");
        item.put("dialogCloseTip", "Turn off fingerprint verification?");
        item.put("extInfo", extInfo);
        JSONObject group = new JSONObject();
        group.put("menuItems", list(item));
        JSONObject menuData = new JSONObject();
        menuData.put("menuGroups", list(group));
        data.put("code", "1");
        data.put("menuData", menuData.toJSONString());
        return data;
    }

    /** The account's registration {userKey, deviceId, key}, or null. */
    public static JSONObject registration(Gateway gateway, String nacAccount) {
        JSONObject account = gateway.account(nacAccount);
        return account == null ? null : account.getJSONObject("bic");
    }

    /** Module "bic": the product calls of the verify app (data.userId is the account) and the verify step. */
    public static JSONObject handle(Gateway gateway, JSONObject request) throws Exception {
        String action = request.getString("action");
        if ("VERIFY".equals(action)) {
            return verify(gateway, request);
        }
        JSONObject data = request.getString("data") == null ? new JSONObject() : JSON.parseObject(request.getString("data"));
        String nacAccount = data.getString("userId");
        if (gateway.account(nacAccount) == null) {
            return refused("user_not_allowed", "no such account", "This account cannot use fingerprint verification.");
        }
        String userKey = nacAccount + "_" + data.getString("tntInstId") + "_1";
        if ("PAGE".equals(action)) {
            return page(gateway, nacAccount, userKey, data);
        }
        JSONObject session = request.getString("prodmngId") == null ? null
                : gateway.issued("bicProdmng").get(request.getString("prodmngId"));
        if (session == null || !userKey.equals(session.getString("userKey"))) {
            return refused("prodmng_invalid", "prodmngId not issued for this user", "Please try again.");
        }
        JSONObject registration = registration(gateway, nacAccount);
        if ("OPEN_PRE".equals(action) && registration == null) {
            if (!enrolled(data.getString("secData"))) {
                return refused("not_exist_bic_feature", "no fingerprint enrolled",
                        "Add a fingerprint in the system settings first.");
            }
            String challenge = gateway.newId(16);
            session.put("challenge", challenge);
            JSONObject command = new JSONObject();
            command.put("userKey", userKey);
            command.put("challenge", challenge);
            JSONObject pageModel = new JSONObject();
            pageModel.put("registerCommand", command.toJSONString());
            pageModel.put("productType", "1");
            return next(request.getString("prodmngId"), "OPEN", pageModel);
        } else if ("OPEN".equals(action) && registration == null) {
            JSONObject answer = deviceAnswer(data.getString("data"));
            String challenge = (String) session.remove("challenge");
            if (answer == null || answer.getIntValue("result") != 0 || challenge == null
                    || !challenge.equals(answer.getString("challenge")) || !userKey.equals(answer.getString("userKey"))
                    || answer.getString("key") == null) {
                return refused("register_failed", "The fingerprint could not be registered.", null);
            }
            registration = new JSONObject();
            registration.put("userKey", userKey);
            registration.put("deviceId", answer.getString("deviceId"));
            registration.put("key", answer.getString("key"));
            gateway.account(nacAccount).put("bic", registration);
            gateway.issued("bicProdmng").remove(request.getString("prodmngId"));
            return done("Fingerprint verification is on.");
        } else if ("CLOSE".equals(action) && registration != null) {
            gateway.account(nacAccount).remove("bic");
            gateway.issued("bicProdmng").remove(request.getString("prodmngId"));
            return done("Fingerprint verification is off.");
        }
        return refused("product_status_changed", "Fingerprint verification was already turned " +
                (registration == null ? "off." : "on."), null);
    }

    /** PAGE: the product page the settings screen shows, with the next action for the product's status. */
    private static JSONObject page(Gateway gateway, String nacAccount, String userKey, JSONObject data) {
        boolean open = registration(gateway, nacAccount) != null;
        String prodmngId = gateway.newId(12);
        JSONObject session = new JSONObject();
        session.put("userKey", userKey);
        gateway.issued("bicProdmng").put(prodmngId, session);
        JSONObject pageInfo = new JSONObject();
        pageInfo.put("pageGuide", open ? "Fingerprint verification is on" : "Verify with your fingerprint");
        pageInfo.put("pageContent", open ? "Sign-in approvals ask for your fingerprint."
                : "Approve sign-ins with the fingerprint saved on this phone.");
        pageInfo.put("pageButtonContent", open ? "Turn off" : "Turn on");
        pageInfo.put("protocolGuide", "By turning it on you accept the");
        pageInfo.put("protocolContent", "fingerprint verification terms");
        pageInfo.put("protocolUrl", "http://127.0.0.1/bic/terms");
        JSONObject pageModel = new JSONObject();
        pageModel.put("pageInfo", pageInfo);
        pageModel.put("pageTitle", "Fingerprint");
        pageModel.put("productName", "Fingerprint");
        pageModel.put("productType", "1");
        pageModel.put("productStatus", open ? "open" : "close");
        String secData = data.getString("secData");
        if (secData == null || secData.isEmpty() || JSON.parseObject(secData).getJSONArray("bioInfo").isEmpty()) {
            pageModel.put("errorCode", "not_support_ifaa");
        }
        JSONObject response = next(prodmngId, open ? "CLOSE" : "OPEN_PRE", pageModel);
        JSONObject page = JSON.parseObject(response.getString("data"));
        page.put("productId", PRODUCT_ID);
        response.put("data", page.toJSONString());
        return response;
    }

    /** START of a "bic" verifyId: a one-time challenge to sign, for the account's registration. */
    public static JSONObject start(Gateway gateway, String verifyId, JSONObject record) {
        JSONObject registration = registration(gateway, record.getString("nacAccount"));
        JSONObject response = new JSONObject();
        response.put("success", true);
        if (registration == null) {
            response.put("finish", true);
            response.put("finishCode", "2005");
            response.put("finishMessage", "Fingerprint verification is off.");
            return response;
        }
        String challenge = gateway.newId(16);
        record.put("challenge", challenge);
        JSONObject renderData = new JSONObject();
        renderData.put("userKey", registration.getString("userKey"));
        renderData.put("challenge", challenge);
        JSONObject predata = new JSONObject();
        predata.put("renderData", renderData.toJSONString());
        JSONObject data = new JSONObject();
        data.put("predata", predata.toJSONString());
        response.put("nextStep", MODULE);
        response.put("token", gateway.newId(12));
        response.put("data", data.toJSONString());
        return response;
    }

    /** VERIFY: passes when the device signed START's challenge with the key the account registered, from that device. */
    private static JSONObject verify(Gateway gateway, JSONObject request) throws Exception {
        String verifyId = request.getString("verifyId");
        JSONObject record = verifyId == null ? null : gateway.issued("verifyId").get(verifyId);
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("verifyId", verifyId);
        String challenge = record == null || !MODULE.equals(record.getString("module")) ? null
                : (String) record.remove("challenge");
        JSONObject registration = record == null ? null : registration(gateway, record.getString("nacAccount"));
        JSONObject answer = null;
        if (challenge != null && registration != null) {
            JSONObject outer = JSON.parseObject(JSON.parseObject(request.getString("data")).getString("data"));
            answer = deviceAnswer(JSON.parseObject(outer.getString("predata")).getString("response"));
        }
        boolean passed = answer != null && answer.getIntValue("result") == 0
                && challenge.equals(answer.getString("challenge"))
                && registration.getString("userKey").equals(answer.getString("userKey"))
                && registration.getString("deviceId").equals(answer.getString("deviceId"))
                && answer.getString("sign") != null
                && MessageDigest.isEqual(sign(registration.getString("key"), challenge),
                        Base64.decode(answer.getString("sign"), Base64.NO_WRAP));
        response.put("verifySuccess", passed);
        if (passed) {
            record.put("passed", true);
            response.put("finish", true);
            response.put("finishCode", "1000");
        } else {
            response.put("verifyCode", "bic_verify_failed");
            response.put("verifyMessage", "The fingerprint did not match this account's registration.");
        }
        return response;
    }

    private static byte[] sign(String key, String challenge) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "HmacSHA256"));
        return mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8));
    }

    /** The device's answer: Base64 of its JSON; null when it is not that. */
    private static JSONObject deviceAnswer(String encoded) {
        try {
            return JSON.parseObject(new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** True when the device's BIC data reports a fingerprint enrolled (the bio string's sixth field is 1). */
    private static boolean enrolled(String secData) {
        JSONArray bioInfo = secData == null || secData.isEmpty() ? null : JSON.parseObject(secData).getJSONArray("bioInfo");
        return bioInfo != null && !bioInfo.isEmpty() && "1".equals(bioInfo.getString(0).split("#")[5]);
    }

    private static JSONObject next(String prodmngId, String nextAction, JSONObject pageModel) {
        JSONObject data = new JSONObject();
        data.put("pageModel", pageModel);
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("nextStep", MODULE);
        response.put("nextAction", nextAction);
        response.put("prodmngId", prodmngId);
        response.put("data", data.toJSONString());
        return response;
    }

    private static JSONObject done(String pageContent) {
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("data", pageData(pageContent));
        return response;
    }

    /** The data text of a page that only shows pageContent. */
    private static String pageData(String pageContent) {
        JSONObject pageInfo = new JSONObject();
        pageInfo.put("pageContent", pageContent);
        JSONObject pageModel = new JSONObject();
        pageModel.put("pageInfo", pageInfo);
        JSONObject data = new JSONObject();
        data.put("pageModel", pageModel);
        return data.toJSONString();
    }

    private static JSONObject refused(String code, String message, String pageContent) {
        JSONObject response = new JSONObject();
        response.put("success", false);
        response.put("sysErrCode", code);
        response.put("sysErrMsg", message);
        if (pageContent != null) {
            response.put("data", pageData(pageContent));
        }
        return response;
    }

    private static JSONArray list(Object item) {
        JSONArray array = new JSONArray();
        array.add(item);
        return array;
    }
}
