// Stand-in for the verify-identity SDK's module RPC helper: dispatches through the framework's RpcService proxy
// to the running flow's gateway.
package com.alipay.mobile.verifyidentity.rpc.biz;

import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.service.common.RpcService;
import com.alipay.mobile.verifyidentity.engine.VerifyFlow;
import com.alipay.mobile.verifyidentity.rpc.MICRpcService;
import com.alipay.mobileic.core.model.rpc.MICRpcRequest;
import com.alipay.mobileic.core.model.rpc.MICRpcResponse;

public class MICRpcServiceBiz {
    public MICRpcResponse dispatch(MICRpcRequest request) {
        RpcService rpcService = (RpcService) LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .findServiceByInterface(RpcService.class.getName());
        MICRpcService service = rpcService.getRpcProxy(MICRpcService.class);
        rpcService.getRpcInvokeContext(service).setGwUrl(VerifyFlow.gwUrl());
        return service.dispatch(request);
    }
}
