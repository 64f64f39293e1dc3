/*
 * Sends requests through RpcProcessor.rpcSend for two stored accounts and checks the RpcResultData
 * each gateway reply becomes: u1 has no gateway set and takes the mainland route, while g1 is
 * bound to the US gateway. Tests use either the 0x0005 action, which the gateway answers itself,
 * or 0x7e57, whose reply is whatever the answer field holds when the request is sent. Every
 * request goes through send, which loads the account's stored UserInfo. requests counts the
 * gateway's log lines to show which dispatch got a request.
 */
package com.zenletra.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.util.ProfileLog;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import gateway.DailyReport;
import gateway.Gateway;
import gateway.H5Registration;
import gateway.IdentityCloudDispatch;
import gateway.UsDispatch;

@RunWith(RobolectricTestRunner.class)
public class RpcProcessorTest {
    /**
     * Two next steps: a first non-native one with an empty body, then a native verify step that
     * carries verifyId v2 and the model data the US result is checked for.
     */
    private static final String NEXT_STEP = "[{\"A\":{}},{\"VERIFYINDENTIFY_NATIVE\":{\"verifyId\":\"v2\",\"verifyModelData\":"
            + "{\"data\":{\"mobile_no\":\"u***@example.com\",\"form_title\":\"Enter\",\"head_title\":\"Verify\",\"form_input_tip_low\":\"Resend\"}}}}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferencesHelper prefs;
    /** What the gateway answers to the action "0x7e57" (an action of no job). */
    private JSONObject answer;

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        prefs = SharedPreferencesHelper.getSingleton(app);
        ApplicationRef.getInstance().init(app, app);
        // Points ProfileLog's static helper at this test's preferences, so it works on the same
        // store the test fills.
        ReflectionHelpers.setStaticField(ProfileLog.class, "preferencesHelper", prefs);
        AppLauncher.addAccount("u1", "138****0001");
        AppLauncher.addAccount("g1", "g***@example.com");
        // Only g1 gets a gateway and URL. That sends its requests under the US operation type and
        // leaves u1 on the mainland route.
        prefs.setGw("g1", "US");
        prefs.setGwUrl("g1", UsDispatch.PATH);
        // The handler returns a clone, so each request gets its own copy of answer. The tests put
        // new nextStep values into answer between sends.
        IdentityCloudDispatch.on("0x7e57", (gateway, request) -> (JSONObject) answer.clone());
    }

    @After
    public void tearDown() throws Exception {
        AppLauncher.freshInstall();
    }

    @Test
    public void reportAnswersCodeOneWithCheckTokenMenuNoticeAndClock() {
        // The menu item and notice are published before the report so that its reply carries them
        // in myMenuConfig and topShowMsg.
        H5Registration.publishMenuItem("Badge", "my badge", "http://127.0.0.1:8080/badge.htm", "");
        DailyReport.publishNotice("u1", "Maintenance", "http://127.0.0.1:8080/n.htm", "http://127.0.0.1:8080/i.htm");
        // Starts from a stored clock offset of -95000 ms. After the report, the stored offset must
        // be the gateway's, which lands in 0 to 59999 ms.
        prefs.setTimeStampDiff("-95000");
        RpcResultData result = send("0x0005", "", "u1");
        assertEquals("1", result.getCode());
        assertEquals(32, result.getOTP_CHECK_TOKEN().length());
        assertEquals("true", result.getPullLogConnectSwitch());
        assertEquals("Badge", JSON.parseArray(result.getMyMenuConfig()).getJSONObject(0).getString("title"));
        assertEquals("true", JSON.parseObject(result.getTopShowMsg()).getString("showNotice"));
        assertEquals("", result.getNacToken());
        long diff = Long.parseLong(prefs.getTimeStampDiff());
        assertTrue(diff + "", diff >= 0 && diff < 60000);
    }

    @Test
    public void reportAnswers1002ForAReplacedToken1005ForAnExpiredOne() {
        // A new token issued on the gateway leaves u1's stored token stale. The report is then
        // refused with 1002, the account name and a message, but no check token.
        Gateway.getInstance().issueNacToken("u1");
        RpcResultData replaced = send("0x0005", "", "u1");
        assertEquals("1002", replaced.getCode());
        assertEquals("u1", replaced.getNacAccount());
        assertEquals("This sign-in is no longer valid. Please verify again.", replaced.getMsg());
        assertNull(replaced.getOTP_CHECK_TOKEN());

        // An expiry of 0 makes g1's token expired, which gives 1005 rather than the 1002 for a
        // replaced token.
        Gateway.getInstance().account("g1").put("nacTokenExpires", 0L);
        assertEquals("1005", send("0x0005", "", "g1").getCode());
    }

    @Test
    public void usAccountsReportToTheGlobalGatewayMainlandOnesToTheMainland() {
        assertEquals("1", send("0x0005", "", "g1").getCode());
        assertEquals("1", send("0x0005", "", "u1").getCode());
        // One report per account means each dispatch saw exactly one 0x0005 request: g1's under
        // the US operation type and u1's under the mainland one.
        assertEquals(1, requests(UsDispatch.OPERATION_TYPE));
        assertEquals(1, requests(IdentityCloudDispatch.OPERATION_TYPE));
    }

    @Test
    public void nextStepGivesTheLastNativeVerifyIdAndOnlyTheMainlandFallsBackToTheTopLevelOne() {
        // Routes the US operation type to an IdentityCloudDispatch as well, so g1's 0x7e57 request
        // is also answered from the answer field.
        Gateway.getInstance().register(UsDispatch.OPERATION_TYPE, new IdentityCloudDispatch());
        answer = JSON.parseObject("{\"code\":\"2\",\"referCode\":\"R1\",\"gwurl\":\"http://127.0.0.1/vi\",\"verifyId\":\"top\",\"tntBizId\":\"B1\"}");
        answer.put("nextStep", NEXT_STEP);
        RpcResultData mainland = send("0x7e57", "", "u1");
        assertEquals("2", mainland.getCode());
        // The verifyId comes from the last VERIFYINDENTIFY_NATIVE step (v2), not from the
        // top-level value "top".
        assertEquals("v2", mainland.getVerifyid());
        assertEquals("R1", mainland.getResultreferCode());
        assertEquals("http://127.0.0.1/vi", mainland.getGwurlValue());
        assertEquals("B1", mainland.getTntBizId());
        RpcResultData us = send("0x7e57", "", "g1");
        assertEquals("v2", us.getVerifyid());
        assertEquals("u***@example.com", us.getMobileNo());
        assertEquals("Enter", us.getFormTitle());
        assertEquals("Verify", us.getHeadTitle());
        assertEquals("Resend", us.getFormInputTipLow());

        // With no native step left, the mainland result falls back to the top-level verifyId "top"
        // while the US result gets an empty one.
        answer.put("nextStep", "[{\"A\":{}}]");
        assertEquals("top", send("0x7e57", "", "u1").getVerifyid());
        assertEquals("", send("0x7e57", "", "g1").getVerifyid());
    }

    @Test
    public void confirmStepAndFailureCarryTheServersNacToken() {
        // Same routing as in the previous test, so both accounts in the loop read answer.
        Gateway.getInstance().register(UsDispatch.OPERATION_TYPE, new IdentityCloudDispatch());
        for (String account : new String[] {"u1", "g1"}) {
            answer = JSON.parseObject("{\"code\":\"1\",\"nacToken\":\"t1\"}");
            // A non-empty referCode sends the confirm step. Both it and the 1004 refusal must pass
            // on the server's nacToken, and the refusal has no verifyId.
            RpcResultData confirmed = send("0x7e57", "R1", account);
            assertEquals("1", confirmed.getCode());
            assertEquals("t1", confirmed.getNacToken());
            answer = JSON.parseObject("{\"code\":\"1004\",\"msg\":\"account invalid\",\"nacToken\":\"t9\"}");
            RpcResultData refused = send("0x7e57", "", account);
            assertEquals("1004", refused.getCode());
            assertEquals("account invalid", refused.getMsg());
            assertEquals("t9", refused.getNacToken());
            assertEquals("", refused.getVerifyid());
        }
    }

    /**
     * The account must have been added in setUp for its UserInfo to be found. The remaining
     * arguments are the same for every call.
     */
    private RpcResultData send(String action, String referCode, String nacAccount) {
        UserInfo user = Utils.getUserInfo(OrmManager.getInstance().helper, nacAccount);
        return RpcProcessor.rpcSend(app, action, referCode, user, "", "", "v1", null);
    }

    /** The 0x0005 requests the gateway got under the operation type. */
    private static int requests(String operationType) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Gateway.TAG)) {
            // A line adds one only if it starts with the operation type and " <- " and names
            // action 0x0005. Replies and other actions add zero.
            n += item.msg.startsWith(operationType + " <- ") && item.msg.contains("\"action\":\"0x0005\"") ? 1 : 0;
        }
        return n;
    }
}
