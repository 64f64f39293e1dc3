// Stand-in for the gateway's product-management operation "zenletra.mobileic.prodmng" (MICRpcService.prodmng): one operation
// carrying many actions ("REGISTER_ASK_SEED", "UPDATE_CHECK_OTP", ...), whose requests and answers carry string maps
// as {"entries":[{"key","value"}]}.
package gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Prodmng implements Gateway.Operation {

    public static final String OPERATION_TYPE = "zenletra.mobileic.prodmng";

    private static final Map<String, Gateway.Operation> ACTIONS = new ConcurrentHashMap<>();

    /** Registers the handler of one action; it gets the request as sent and returns the whole answer. */
    public static void on(String action, Gateway.Operation handler) {
        ACTIONS.put(action, handler);
    }

    @Override
    public JSONObject handle(Gateway gateway, JSONObject request) throws Exception {
        Gateway.Operation handler = ACTIONS.get(request.getString("action"));
        if (handler == null) {
            throw new IllegalStateException("unknown prodmng action " + request.getString("action"));
        }
        return handler.handle(gateway, request);
    }

    /** The request's params map. */
    public static Map<String, String> params(JSONObject request) {
        Map<String, String> params = new HashMap<>();
        JSONObject map = request.getJSONObject("params");
        JSONArray entries = map == null ? null : map.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            params.put(entries.getJSONObject(i).getString("key"), entries.getJSONObject(i).getString("value"));
        }
        return params;
    }

    /** {success:true, data:<map of data's values as strings>}. */
    public static JSONObject answer(JSONObject data) {
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("data", map(data));
        return response;
    }

    public static JSONObject refused(String finishCode) {
        JSONObject response = new JSONObject();
        response.put("success", false);
        response.put("finishCode", finishCode);
        return response;
    }

    public static JSONObject map(JSONObject values) {
        JSONArray entries = new JSONArray();
        for (String key : values.keySet()) {
            JSONObject entry = new JSONObject();
            entry.put("key", key);
            entry.put("value", values.getString(key));
            entries.add(entry);
        }
        JSONObject map = new JSONObject();
        map.put("entries", entries);
        return map;
    }
}
