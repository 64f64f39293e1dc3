// Stand-in for the gateway's daily liveness report (dispatch action "0x0005") and usage-log upload ("0x0101"), answered
// alike for mainland and global accounts: a report with the nacToken this gateway issued last and not yet expired gets
// code 1, a seed-check token, the "my apps" menu and the account's notice; another token gets 1002, an expired one 1005.
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.TreeMap;

public final class DailyReport {

    /** Shows a notice bar on tab 0 of the account's app at its next report (kind "notice", keyed by nacAccount). */
    public static void publishNotice(String nacAccount, String showMsg, String linkUrl, String noticelinkUrl) {
        JSONObject notice = new JSONObject();
        notice.put("showMsg", showMsg);
        notice.put("linkUrl", linkUrl);
        notice.put("noticelinkUrl", noticelinkUrl);
        notice.put("showNotice", String.valueOf(noticelinkUrl != null));
        Gateway.getInstance().issued("notice").put(nacAccount, notice);
    }

    /** 0x0005: biz nacAccount and nacToken (plain, as the app stores it). */
    static JSONObject report(Gateway gateway, JSONObject request) {
        JSONObject biz = request.getJSONObject("biz");
        String nacAccount = biz.getString("nacAccount");
        JSONObject refused = gateway.refuseStaleNacToken(nacAccount, biz.getString("nacToken"), "This sign-in is no longer valid. Please verify again.");
        if (refused != null) {
            return refused;
        }
        JSONObject data = new JSONObject();
        data.put("nacAccount", nacAccount);
        JSONObject account = gateway.account(nacAccount);
        if (account.getLongValue("nacTokenExpires") <= System.currentTimeMillis()) {
            data.put("code", "1005");
            return data;
        }
        account.put("reportedAt", System.currentTimeMillis());
        data.put("code", "1");
        String checkToken = gateway.newId(16);
        gateway.issued("otpCheckToken").put(checkToken, account);
        data.put("OTP_CHECK_TOKEN", checkToken);
        data.put("pullLogConnectSwitch", "true");
        data.put("myMenuConfig", new JSONArray(new ArrayList<Object>(new TreeMap<>(gateway.issued("menu")).values())));
        if (gateway.issued("notice").containsKey(nacAccount)) {
            data.put("topShowMsg", gateway.issued("notice").get(nacAccount));
        }
        return data;
    }

    /** 0x0101: biz log (a JSON array of events) is kept as one upload (kind "log", in arrival order). */
    static JSONObject log(Gateway gateway, JSONObject request) {
        JSONObject biz = request.getJSONObject("biz");
        JSONArray events = JSON.parseArray(biz.getString("log"));
        JSONObject data = new JSONObject();
        if (events == null) {
            data.put("code", "1001");
            data.put("msg", "no log");
            return data;
        }
        JSONObject upload = new JSONObject();
        upload.put("nacAccount", biz.getString("nacAccount"));
        upload.put("events", events);
        synchronized (gateway) {
            gateway.issued("log").put(String.format("%06d", gateway.issued("log").size() + 1), upload);
        }
        data.put("code", "1");
        return data;
    }
}
