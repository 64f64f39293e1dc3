/*
 * Plain mutable request holder whose public string fields carry module, action, token, version,
 * verify id and payload values, with the sensitive-field flag starting false.
 */
package com.zenletra.authclient.identitycloud.core.model.rpc;

public class MICRpcRequest {
    public String module;
    public String action;
    public String token;
    public String version;
    public String verifyId;
    public String data;
    public String bizRequestData;
    public String envData;

    //是否展示敏感字段
    public boolean isDisplaySensitiveField = false;
}
