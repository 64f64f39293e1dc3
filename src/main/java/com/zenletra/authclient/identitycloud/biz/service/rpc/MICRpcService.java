/*
 * Declares one signed dispatch operation that sends an MICRpcRequest under its own operation type
 * string and returns an MICRpcResponse, the same models ICRpcService.dispatch uses.
 */
package com.zenletra.authclient.identitycloud.biz.service.rpc;

import com.alipay.mobile.framework.service.annotation.OperationType;
import com.alipay.mobile.framework.service.annotation.SignCheck;
import com.zenletra.authclient.identitycloud.core.model.rpc.MICRpcRequest;
import com.zenletra.authclient.identitycloud.core.model.rpc.MICRpcResponse;

public interface MICRpcService {
    /**
     * 应用下发服务
     *
     * @param rpcRequest
     * @return
     */
    @OperationType("alipay.mobile.ic.dispatch")
    @SignCheck
    MICRpcResponse dispatch(MICRpcRequest rpcRequest);

}
