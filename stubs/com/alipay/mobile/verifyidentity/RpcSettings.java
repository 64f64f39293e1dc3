// Stand-in for the verify-identity SDK's RPC settings: the dispatch proxy, pointed at the running flow's gateway.
package com.alipay.mobile.verifyidentity;

import com.alipay.fc.riskcloud.biz.mic.rpc.ICRpcService;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.verifyidentity.engine.VerifyFlow;

public class RpcSettings {
    public static ICRpcService retrieveRpcService() {
        RpcService rpcService = (RpcService) LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .findServiceByInterface(RpcService.class.getName());
        ICRpcService service = rpcService.getRpcProxy(ICRpcService.class);
        rpcService.getRpcInvokeContext(service).setGwUrl(VerifyFlow.gwUrl());
        return service;
    }
}
