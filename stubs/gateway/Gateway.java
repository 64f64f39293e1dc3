// Stand-in for the app's sign-in gateway (a server): every RPC the app makes is answered here, in this process,
// by operation type. Requests and answers cross as JSON, as on a wire; handlers compute from the request and from
// what this gateway issued before, and refuse what it did not issue.
package gateway;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Gateway {

    public static final String TAG = "Gateway";

    /** Answers one operation type: request JSON in, response JSON out (null when it refuses). */
    public interface Operation {
        JSONObject handle(Gateway gateway, JSONObject request) throws Exception;
    }

    private static Gateway instance;

    private final Map<String, Operation> operations = new ConcurrentHashMap<>();

    /** What the gateway issued, by kind ("token", "seed", "verifyId", "nacToken", ...), then by key. */
    private final Map<String, Map<String, JSONObject>> issued = new ConcurrentHashMap<>();

    public static synchronized Gateway getInstance() {
        if (instance == null) {
            instance = new Gateway();
        }
        return instance;
    }

    /** Forgets everything it issued and every operation registered: a fresh server. */
    public static synchronized void reset() {
        instance = null;
    }

    public void register(String operationType, Operation operation) {
        operations.put(operationType, operation);
    }

    public JSONObject handle(String operationType, JSONObject request) throws Exception {
        Operation operation = operations.get(operationType);
        if (operation == null) {
            throw new IllegalStateException("unknown operation type " + operationType);
        }
        Log.i(TAG, operationType + " <- " + request);
        JSONObject response = operation.handle(this, request);
        Log.i(TAG, operationType + " -> " + response);
        return response;
    }

    /** The records of one kind, keyed by what was issued. */
    public Map<String, JSONObject> issued(String kind) {
        Map<String, JSONObject> records = issued.get(kind);
        if (records == null) {
            records = new ConcurrentHashMap<>();
            issued.put(kind, records);
        }
        return records;
    }

    /** Logs a code "sent" by SMS or e-mail, as the user would read it. */
    public void send(String channel, String to, String code) {
        Log.i(TAG, channel + " to " + to + ": code " + code);
    }
}
