// Stand-in for the app's sign-in gateway (a server): every RPC the app makes is answered here, in this process,
// by operation type. Requests and answers cross as JSON, as on a wire; handlers compute from the request and from
// what this gateway issued before, and refuse what it did not issue.
package gateway;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Gateway {

    public static final String TAG = "Gateway";

    /** Answers one operation type: request JSON in, response JSON out (null when it refuses). */
    public interface Operation {
        JSONObject handle(Gateway gateway, JSONObject request) throws Exception;
    }

    private static Gateway instance;

    private final SecureRandom random = new SecureRandom();

    private final Map<String, Operation> operations = new ConcurrentHashMap<>();

    /** What the gateway issued, by kind ("token", "seed", "verifyId", "nacToken", ...), then by key. */
    private final Map<String, Map<String, JSONObject>> issued = new ConcurrentHashMap<>();

    private Gateway() {
        // each job's operations register here
        register(IdentityCloudDispatch.OPERATION_TYPE, new IdentityCloudDispatch());
        IdentityCloudDispatch.on("0x2002", ReleaseDesk::version);
        IdentityCloudDispatch.on(H5Registration.ACTION, new H5Registration());
        register(UsDispatch.OPERATION_TYPE, new UsDispatch());
        IdentityCloudDispatch.on(SignInDesk.ACTION, new SignInDesk());
        IdentityCloudDispatch.on("0x0005", DailyReport::report);
        IdentityCloudDispatch.on("0x0101", DailyReport::log);
        register(Prodmng.OPERATION_TYPE, new Prodmng());
        Prodmng.on("UPDATE_CHECK_OTP", SeedCheck::updateCheckOtp);
        register(VerifyDesk.OPERATION_TYPE, new VerifyDesk());
        IdentityCloudDispatch.on(BicDesk.MENU_ACTION, BicDesk::menu);
        IdentityCloudDispatch.on(SignOut.ACTION, SignOut::signOut);
        IdentityCloudDispatch.on(GestureDesk.LOGIN, GestureDesk::login);
        IdentityCloudDispatch.on(GestureDesk.FORGOT, GestureDesk::forgot);
        Prodmng.on("REGISTER_ASK_SEED", Registration::askSeed);
        Prodmng.on("REGISTER_BIND_OTP", Registration::bindOtp);
    }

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

    /** A fresh random value in hex, for seeds, tokens and ids. */
    public String newId(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    /** Lowercase hex, two characters a byte. */
    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A fresh 6-digit code, as texted or e-mailed to the user. */
    public String newCode() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    }

    /** The account records (kind "account", keyed by nacAccount): nacAccount, seed (hex), nacToken, phone, ... */
    public JSONObject account(String nacAccount) {
        return nacAccount == null ? null : issued("account").get(nacAccount);
    }

    /** Opens an account with a fresh seed, or returns the one already open under that name. */
    public synchronized JSONObject openAccount(String nacAccount, String phone) {
        JSONObject account = account(nacAccount);
        if (account == null) {
            account = new JSONObject();
            account.put("nacAccount", nacAccount);
            account.put("seed", newId(20));
            account.put("phone", phone);
            issued("account").put(nacAccount, account);
        }
        return account;
    }

    /** How long a nacToken lasts: 30 days. */
    public static final long NAC_TOKEN_LIFE_MS = 30L * 24 * 60 * 60 * 1000;

    /** Issues a new nacToken for the account, good for NAC_TOKEN_LIFE_MS ("nacTokenExpires"); the one before stops being valid. */
    public String issueNacToken(String nacAccount) {
        String nacToken = newId(16);
        account(nacAccount).put("nacToken", nacToken);
        account(nacAccount).put("nacTokenExpires", System.currentTimeMillis() + NAC_TOKEN_LIFE_MS);
        return nacToken;
    }

    public boolean isNacTokenValid(String nacAccount, String nacToken) {
        JSONObject account = account(nacAccount);
        return account != null && nacToken != null && nacToken.equals(account.getString("nacToken"));
    }

    /** Records a seed the gateway handed out (sealed, with its otp_token), which the seed check then accepts. */
    public void recordSeed(String unifyId, String nacAccount, String otpSeed, String otpToken) {
        JSONObject seed = new JSONObject();
        seed.put("unify_id", unifyId);
        seed.put("nacAccount", nacAccount);
        seed.put("otp_seed", otpSeed);
        seed.put("otp_token", otpToken);
        seed.put("revoked", false);
        issued("seed").put(unifyId, seed);
    }

    /** The 1002 answer for a nacToken that is not the account's current one, or null while it is. */
    public JSONObject refuseStaleNacToken(String nacAccount, String nacToken, String msg) {
        if (isNacTokenValid(nacAccount, nacToken)) {
            return null;
        }
        JSONObject data = new JSONObject();
        data.put("nacAccount", nacAccount);
        data.put("code", "1002");
        data.put("msg", msg);
        return data;
    }

    /** Issues a verifyId that the verify module ("sms", "bic") must pass before the purpose goes on. */
    public String issueVerifyId(String nacAccount, String module, String purpose) {
        String verifyId = newId(12);
        JSONObject record = new JSONObject();
        record.put("nacAccount", nacAccount);
        record.put("module", module);
        record.put("purpose", purpose);
        record.put("passed", false);
        issued("verifyId").put(verifyId, record);
        return verifyId;
    }

    public boolean isVerifyPassed(String verifyId) {
        JSONObject record = verifyId == null ? null : issued("verifyId").get(verifyId);
        return record != null && record.getBooleanValue("passed");
    }

    /** Logs a code "sent" by SMS or e-mail, as the user would read it. */
    public void send(String channel, String to, String code) {
        Log.i(TAG, channel + " to " + to + ": code " + code);
    }
}
