// Stand-in for the verify-identity SDK's product result (the name's spelling is the SDK's).
package com.alipay.mobile.verifyidentity.base.message;

public class VIRespone {
    private final int code;
    private String verifyId;
    private Message message;
    private Message responseMessage;

    public VIRespone(int code) {
        this.code = code;
    }

    public int getCode() { return code; }
    public String getVerifyId() { return verifyId; }
    public void setVerifyId(String verifyId) { this.verifyId = verifyId; }
    public Message getMessage() { return message; }
    public void setMessage(Message message) { this.message = message; }
    public Message getResponseMessage() { return responseMessage; }
    public void setResponseMessage(Message responseMessage) { this.responseMessage = responseMessage; }
}
