// Stand-in for the SMS module's resend answer: {"code": VALIDATECODE_SEND_SUCCESS|VALIDATECODE_SEND_TIMES_LIMIT|..., "message"}.
package com.alipay.mobile.verifyidentity.module.sms.model;

public class ResendResponseData {
    public String code;
    public String message;
}
