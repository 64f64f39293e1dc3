// Stand-in for the identity-cloud dispatch request DTO: a plain holder sent as JSON.
package com.alipay.mobileiclib.common.service.facade.solution.dto;

public class MICRpcRequest {
    public String module;
    public String action;
    public String token;
    public String verifyId;
    public String version;
    public String data;
    public String envData;
    public String bizRequestData;
    public String prodmngId;

    @Override
    public String toString() {
        return "MICRpcRequest{module=" + module + ", action=" + action + ", verifyId=" + verifyId + "}";
    }
}
