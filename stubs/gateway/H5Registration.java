// Stand-in for the gateway's registration from a web page (dispatch action "0x0020"): a registration page hands the app an install
// token this gateway issued for an account; the answer binds that account (userInfo) and hands out the "my apps" menu.
package gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class H5Registration implements Gateway.Operation {

    public static final String ACTION = "0x0020";
    public static final String TNT_INST_ID = "ANTCLOUDLISA";

    /** Opens the account when new and issues a one-time install token for it (the "token" of a page's scheme_url). */
    public static String issueInstallToken(String nacAccount, String phone) {
        Gateway gateway = Gateway.getInstance();
        gateway.openAccount(nacAccount, phone);
        String token = gateway.newId(16);
        JSONObject record = new JSONObject();
        record.put("nacAccount", nacAccount);
        gateway.issued("installToken").put(token, record);
        return token;
    }

    /** Adds an entry at the end of the "my apps" menu (kind "menu", keyed by its order). */
    public static void publishMenuItem(String title, String subTile, String rendUrl, String imageUrl) {
        Map<String, JSONObject> menu = Gateway.getInstance().issued("menu");
        synchronized (menu) {
            JSONObject item = new JSONObject();
            item.put("order", String.valueOf(menu.size() + 1));
            item.put("title", title);
            item.put("subTile", subTile);
            item.put("rendUrl", rendUrl);
            item.put("imageUrl", imageUrl);
            menu.put(String.format("%06d", menu.size() + 1), item);
        }
    }

    @Override
    public JSONObject handle(Gateway gateway, JSONObject request) {
        String token = request.getJSONObject("biz").getString("nacInstallToken");
        JSONObject grant = token == null ? null : gateway.issued("installToken").remove(token);
        JSONObject data = new JSONObject();
        if (grant == null) {
            data.put("code", "1004");
            data.put("msg", "install token not issued or already used");
            return data;
        }
        String nacAccount = grant.getString("nacAccount");
        JSONObject account = gateway.account(nacAccount);
        if (account.getString("unify_id") == null) {
            account.put("unify_id", gateway.newId(8));
        }
        String otpSeed = IdentityCloudDispatch.encrypt(account.getString("seed"));
        String otpToken = gateway.newId(8);
        gateway.recordSeed(account.getString("unify_id"), nacAccount, otpSeed, otpToken);

        JSONObject userInfo = new JSONObject();
        userInfo.put("unify_id", account.getString("unify_id"));
        userInfo.put("otp_seed", otpSeed);
        userInfo.put("otp_token", otpToken);
        userInfo.put("account", account.getString("phone"));
        userInfo.put("account_image_url", "");
        userInfo.put("apdid", request.getJSONObject("env").getString("apdid"));
        userInfo.put("nacAccount", nacAccount);
        userInfo.put("nacToken", IdentityCloudDispatch.encrypt(gateway.issueNacToken(nacAccount)));
        userInfo.put("tntInstId", TNT_INST_ID);
        userInfo.put("mobileNoMask", mask(account.getString("phone")));
        data.put("code", "1");
        data.put("userInfo", userInfo);
        data.put("myMenu", new JSONArray(new ArrayList<Object>(new TreeMap<>(gateway.issued("menu")).values())));
        return data;
    }

    /** 13800001234 -> 138****1234; shorter values are shown as they are. */
    static String mask(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
