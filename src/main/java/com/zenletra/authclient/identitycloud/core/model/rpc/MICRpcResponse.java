/*
 * Plain mutable response holder with public fields for system error, verification and finish
 * outcomes, payload, a config map and an environment type; success, verifySuccess, finish and the
 * sensitive-field flag start false and expireTime starts at 0 until a caller fills them.
 */
package com.zenletra.authclient.identitycloud.core.model.rpc;

import java.util.Map;

public class MICRpcResponse {
    public boolean success = false;
    public String sysErrCode;
    public String sysErrMsg;
    public String token;
    public int expireTime = 0;
    public boolean verifySuccess = false;
    public String verifyCode;
    public String verifyMessage;
    public String verifyId;
    public boolean finish = false;
    public String finishCode;
    public String finishMessage;
    public String finishParams;
    public String nextStep;
    public String useBird;
    public String data;
    public String bizResponseData;

    public boolean isDisplaySensitiveField = false;
    public Map<String, String> config;
    public String envType;


}
