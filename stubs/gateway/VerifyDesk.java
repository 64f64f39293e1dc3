// Stand-in for the gateway's verify dispatch (operation type "alipay.mobile.ic.dispatch"): START tells the verify SDK
// which module a verifyId it issued needs; every other request goes to the desk of its module.
package gateway;

import com.alibaba.fastjson.JSONObject;

public final class VerifyDesk implements Gateway.Operation {

    public static final String OPERATION_TYPE = "alipay.mobile.ic.dispatch";

    @Override
    public JSONObject handle(Gateway gateway, JSONObject request) throws Exception {
        if ("START".equals(request.getString("action"))) {
            String verifyId = request.getString("verifyId");
            JSONObject record = verifyId == null ? null : gateway.issued("verifyId").get(verifyId);
            if (record != null && BicDesk.MODULE.equals(record.getString("module"))) {
                return BicDesk.start(gateway, verifyId, record);
            } else if (record != null && SmsDesk.MODULE.equals(record.getString("module"))) {
                return SmsDesk.start(gateway, record);
            }
        } else if (SmsDesk.MODULE.equals(request.getString("module"))) {
            return SmsDesk.handle(gateway, request);
        } else if (BicDesk.MODULE.equals(request.getString("module"))) {
            return BicDesk.handle(gateway, request);
        }
        JSONObject response = new JSONObject();
        response.put("success", false);
        response.put("sysErrCode", "not_issued");
        response.put("sysErrMsg", "no such verifyId or module");
        return response;
    }
}
