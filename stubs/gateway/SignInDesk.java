// Stand-in for the server's sign-in desk: it pushes a sign-in request (or an admin notice) to a bound account over the
// long link, and dispatch action 0x4002 takes the user's answer: approve (after the check the request asks for),
// decline or back.
package gateway;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.rome.longlinkservice.LongLinkSyncService;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class SignInDesk implements Gateway.Operation {

    public static final String ACTION = "0x4002";
    public static final String BIZ = "PUSH-NOTIFY";
    /** What "yes" must pass: "local" answers code 3 (the app's gesture), "verify" code 2 (the verify SDK), "none" approves. */
    public static final String LOCAL = "local", VERIFY = "verify", NONE = "none";

    /**
     * Someone signs in to application as nacAccount: pushes the request's page to the account's device. Returns the
     * sign-in record (referCode, tntBizId, verifyId, check, state "pending", ...), or null when the account is not
     * signed in here or nobody is on the long link for it.
     */
    public static JSONObject request(String nacAccount, String application, String check) {
        Gateway gateway = Gateway.getInstance();
        JSONObject account = gateway.account(nacAccount);
        if (account == null || account.getString("nacToken") == null) {
            return null;
        }
        String referCode = gateway.newId(8);
        JSONObject signIn = new JSONObject();
        signIn.put("nacAccount", nacAccount);
        signIn.put("application", application);
        signIn.put("check", check);
        signIn.put("referCode", referCode);
        signIn.put("tntBizId", gateway.newId(8));
        signIn.put("verifyId", gateway.issueVerifyId(nacAccount, BicDesk.registration(gateway, nacAccount) == null ? "sms" : "bic", "signIn " + referCode));
        signIn.put("state", "pending");

        JSONObject page = new JSONObject();
        page.put("title", "Sign-in request");
        page.put("content", application + " sign-in as " + H5Registration.mask(account.getString("phone")));
        page.put("url", "nacidentity://platformapi/startApp?appId=100101&action=fastauth");
        for (String key : new String[]{"referCode", "tntBizId", "verifyId"}) {
            page.put(key, signIn.getString(key));
        }
        JSONArray items = new JSONArray();
        items.add(item("Account", H5Registration.mask(account.getString("phone"))));
        items.add(item("Application", application));
        items.add(item("Time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())));
        JSONObject pageShow = section("Sign in to " + application + "?", null, "Continue");
        pageShow.put("items", items);
        pageShow.put("pageFooter", "If this is not you, tap No.");
        pageShow.put("negativeButton", "Cancel");
        page.put("pageShow", pageShow);
        page.put("pageSuccess", section("Signed in", application + " sign-in approved.", "Done"));
        page.put("pageFail", section("Sign-in refused", application + " sign-in was not approved.", "Done"));
        gateway.issued("signIn").put(referCode, signIn);
        if (!push(nacAccount, page)) {
            gateway.issued("signIn").remove(referCode);
            return null;
        }
        return signIn;
    }

    /** An admin notice for the e-work badge: the app marks it and opens redirectUrl when the notice is tapped. */
    public static boolean adminNotice(String nacAccount, int num, String redirectUrl) {
        JSONObject notice = new JSONObject();
        notice.put("title", "Admin notice");
        notice.put("content", num + " new item(s) for your badge");
        notice.put("url", "nacidentity://op_exc/ework/admin/notify?num=" + num + "&redirecturl="
                + android.net.Uri.encode(redirectUrl));
        return push(nacAccount, notice);
    }

    /** Sends one payload (its id a running number) as the long link carries it: [{"pl": Base64 of the JSON, "isB": "1"}]. */
    private static boolean push(String nacAccount, JSONObject payload) {
        Map<String, JSONObject> pushed = Gateway.getInstance().issued("push");
        synchronized (pushed) {
            payload.put("id", String.valueOf(pushed.size() + 1));
            pushed.put(payload.getString("id"), payload);
        }
        JSONObject message = new JSONObject();
        message.put("pl", Base64.encodeToString(payload.toJSONString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        message.put("isB", "1");
        JSONArray messages = new JSONArray();
        messages.add(message);
        return LongLinkSyncService.getInstance().deliver(BIZ, nacAccount, messages.toJSONString()) != null;
    }

    private static JSONObject item(String key, String value) {
        JSONObject item = new JSONObject();
        item.put(key, value);
        return item;
    }

    private static JSONObject section(String title, String desc, String button) {
        JSONObject section = new JSONObject();
        section.put("pageTitle", title);
        section.put("pageDesc", desc);
        section.put("positiveButton", button);
        return section;
    }

    /**
     * Action 0x4002. biz: nacAccount, nacToken, referCode, verifyId, tntBizId, reqType ("ask"/"confirm"), localVerify,
     * rpcType ("1" yes, "2" no, "4" back). Answers code 1 (done), 2 (verify verifyId first), 3 (check locally first),
     * 1004 (account unknown or signed out) or 0 (no such pending request).
     */
    @Override
    public JSONObject handle(Gateway gateway, JSONObject request) {
        JSONObject biz = request.getJSONObject("biz");
        String nacAccount = biz.getString("nacAccount");
        JSONObject data = new JSONObject();
        if (!gateway.isNacTokenValid(nacAccount, biz.getString("nacToken"))) {
            data.put("code", "1004");
            data.put("msg", "account unknown or signed out");
            return data;
        }
        String referCode = biz.getString("referCode");
        JSONObject signIn = referCode == null ? null : gateway.issued("signIn").get(referCode);
        if (signIn == null || !nacAccount.equals(signIn.getString("nacAccount"))
                || !signIn.getString("tntBizId").equals(biz.getString("tntBizId")) || !"pending".equals(signIn.getString("state"))) {
            data.put("code", "0");
            data.put("msg", "no such pending sign-in request");
            return data;
        }
        data.put("referCode", referCode);
        data.put("tntBizId", signIn.getString("tntBizId"));
        String rpcType = biz.getString("rpcType");
        String verifyId = signIn.getString("verifyId");
        boolean ask = "ask".equals(biz.getString("reqType"));
        if ("2".equals(rpcType) || "4".equals(rpcType)) {
            signIn.put("state", "2".equals(rpcType) ? "declined" : "cancelled");
        } else if (!"1".equals(rpcType)) {
            data.put("code", "0");
            data.put("msg", "unknown rpcType " + rpcType);
            return data;
        } else if (ask && LOCAL.equals(signIn.getString("check"))) {
            data.put("code", "3");
            return data;
        } else if (VERIFY.equals(signIn.getString("check")) && !"true".equals(biz.getString("localVerify"))
                && !gateway.isVerifyPassed(verifyId)) {
            JSONObject step = new JSONObject();
            step.put("VERIFYINDENTIFY_NATIVE", item("verifyId", verifyId));
            JSONArray nextStep = new JSONArray();
            nextStep.add(step);
            data.put("code", "2");
            data.put("verifyId", verifyId);
            data.put("nextStep", nextStep);
            return data;
        } else {
            signIn.put("state", "approved");
            signIn.put("localVerify", biz.getString("localVerify"));
        }
        data.put("code", "1");
        return data;
    }
}
