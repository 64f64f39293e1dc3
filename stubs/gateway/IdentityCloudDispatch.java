// Stand-in for the server side of operation type "antcloud.identitycloud.dispatch": hands each request to the
// operation registered for its action ("0x0005", "0x2002", ...) and wraps that operation's JSON as the
// response's data string, the way RpcProcessor reads it.
package gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IdentityCloudDispatch implements Gateway.Operation {

    public static final String OPERATION_TYPE = "antcloud.identitycloud.dispatch";

    private static final Map<String, Gateway.Operation> actions = new ConcurrentHashMap<>();

    public static void on(String action, Gateway.Operation op) {
        actions.put(action, op);
    }

    @Override
    public JSONObject handle(Gateway gateway, JSONObject request) throws Exception {
        String action = request.getString("action");
        Gateway.Operation op = action == null ? null : actions.get(action);
        if (op == null) {
            throw new IllegalStateException("unknown action " + action);
        }
        JSONObject data = op.handle(gateway, request);
        if (data == null) {
            return null;
        }
        JSONObject response = new JSONObject();
        response.put("data", data.toJSONString());
        return response;
    }
}
