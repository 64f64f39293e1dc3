// Stand-in for the gateway's sign-out (dispatch action "0x0009"): the nacToken it issued to the account is revoked, so
// the account's report, sign-in approvals and seed checks are refused until it signs in again (0x0006 with a verify).
package gateway;

import com.alibaba.fastjson.JSONObject;

public final class SignOut {

    public static final String ACTION = "0x0009";

    /** 0x0009: biz nacAccount and nacToken (plain, as the app stores it); only the token's holder can revoke it. */
    static JSONObject signOut(Gateway gateway, JSONObject request) {
        JSONObject biz = request.getJSONObject("biz");
        String nacAccount = biz.getString("nacAccount");
        JSONObject refused = gateway.refuseStaleNacToken(nacAccount, biz.getString("nacToken"), "This sign-in is no longer valid.");
        if (refused != null) {
            return refused;
        }
        JSONObject data = new JSONObject();
        data.put("nacAccount", nacAccount);
        JSONObject account = gateway.account(nacAccount);
        account.remove("nacToken");
        account.remove("nacTokenExpires");
        data.put("code", "1");
        return data;
    }
}
