// Stand-in for the verify-identity SDK's module RPC request: a plain holder sent as JSON.
package com.alipay.mobileic.core.model.rpc;

public class MICRpcRequest {
    public String verifyId;
    public String module;
    public String token;
    public String action;
    public String data;
    public String envData;
}
