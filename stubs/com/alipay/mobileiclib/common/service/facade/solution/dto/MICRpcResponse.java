// Stand-in for the identity-cloud dispatch response DTO: a plain holder read from JSON.
package com.alipay.mobileiclib.common.service.facade.solution.dto;

import com.alipay.mobile.verifyidentity.base.message.Message;

public class MICRpcResponse {
    public boolean success;
    public String sysErrCode;
    public String sysErrMsg;
    public String token;
    public boolean verifySuccess;
    public String verifyCode;
    public String verifyMessage;
    public String verifyId;
    public boolean finish;
    public String finishCode;
    public String finishMessage;
    public String nextStep;
    public String nextAction;
    public String prodmngId;
    public String data;

    public Message convertToMessage() {
        Message message = new Message();
        message.setNextStep(nextStep);
        message.setNextAction(nextAction);
        message.setVerifyId(verifyId);
        message.setToken(token);
        message.setData(data);
        message.setProdmngId(prodmngId);
        message.setFinish(finish);
        message.setFinishCode(finishCode);
        message.setFinishMessage(finishMessage);
        return message;
    }

    @Override
    public String toString() {
        return "MICRpcResponse{success=" + success + ", verifySuccess=" + verifySuccess + ", finish=" + finish
                + ", finishCode=" + finishCode + ", nextStep=" + nextStep + "}";
    }
}
