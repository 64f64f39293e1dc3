// Stand-in for the gateway's identity-cloud dispatch (operation type "antcloud.identitycloud.dispatch"): one operation carrying
// many actions ("0x0005", "0x0020", ...). It opens the request's sealed bizData and envData, hands them to the
// handler of the request's action, and answers the handler's data the way the client reads it.
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.wireless.security.sdk.SecurityGuardManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IdentityCloudDispatch implements Gateway.Operation {

    public static final String OPERATION_TYPE = "antcloud.identitycloud.dispatch";

    /** The client's transport cipher (WirelessEncrptUtil): mode and key name. */
    private static final int MODE = 16;
    private static final String KEY = "green";

    private static final Map<String, Gateway.Operation> ACTIONS = new ConcurrentHashMap<>();

    /**
     * Registers the handler of one action. It gets the request as sent (module, action, token, verifyId, data,
     * envData, bizRequestData) plus "biz" (the opened bizData object) and "env" (the envData object, apdid and
     * apdidToken opened); it returns the answer's data object ("code", "msg", ...), or null to refuse.
     */
    public static void on(String action, Gateway.Operation handler) {
        ACTIONS.put(action, handler);
    }

    @Override
    public JSONObject handle(Gateway gateway, JSONObject request) throws Exception {
        String action = request.getString("action");
        Gateway.Operation handler = action == null ? null : ACTIONS.get(action);
        if (handler == null) {
            throw new IllegalStateException("unknown dispatch action " + action);
        }
        String bizRequestData = request.getString("bizRequestData");
        String bizData = bizRequestData == null ? null : JSON.parseObject(bizRequestData).getString("bizData");
        JSONObject biz = bizData == null ? new JSONObject() : JSON.parseObject(decrypt(bizData));
        JSONObject env = request.getString("envData") == null ? new JSONObject() : JSON.parseObject(request.getString("envData"));
        env.put("apdid", decrypt(env.getString("apdid")));
        env.put("apdidToken", decrypt(env.getString("apdidToken")));
        request.put("biz", biz);
        request.put("env", env);
        JSONObject data = handler.handle(gateway, request);
        if (data == null) {
            return null;
        }
        if (biz.getString("timeStamp") != null && !data.containsKey("timeStampDiff")) {
            data.put("timeStampDiff", String.valueOf(System.currentTimeMillis() - Long.parseLong(biz.getString("timeStamp"))));
        }
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("data", data.toJSONString());
        return response;
    }

    /** Seals a value as the client's WirelessEncrptUtil.encData does (nacToken, otp_seed); "" and null stay. */
    public static String encrypt(String plain) {
        return plain == null || plain.isEmpty() ? plain
                : SecurityGuardManager.getInstance(null).getStaticDataEncryptComp().staticSafeEncrypt(MODE, KEY, plain);
    }

    /** Opens a value the client sealed; "" and null stay. */
    public static String decrypt(String sealed) {
        return sealed == null || sealed.isEmpty() ? sealed
                : SecurityGuardManager.getInstance(null).getStaticDataEncryptComp().staticSafeDecrypt(MODE, KEY, sealed);
    }
}
