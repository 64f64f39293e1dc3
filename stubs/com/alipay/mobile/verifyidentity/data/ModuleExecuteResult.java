// Stand-in for the verify-identity SDK's module result carrying the gateway's last response.
package com.alipay.mobile.verifyidentity.data;

import com.alipay.mobileic.core.model.rpc.MICRpcResponse;

public class ModuleExecuteResult {
    private MICRpcResponse response;

    public MICRpcResponse getMICRpcResponse() {
        return response;
    }

    public void setMICRpcResponse(MICRpcResponse response) {
        this.response = response;
    }
}
