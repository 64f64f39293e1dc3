// Stand-in for the verify-identity SDK's module RPC response: a plain holder read from JSON.
package com.alipay.mobileic.core.model.rpc;

public class MICRpcResponse {
    public boolean success;
    public String sysErrCode;
    public String sysErrMsg;
    public String token;
    public boolean verifySuccess;
    public String verifyCode;
    public String verifyMessage;
    public boolean finish;
    public String finishCode;
    public String finishMessage;
    public String nextStep;
    public String data;
}
