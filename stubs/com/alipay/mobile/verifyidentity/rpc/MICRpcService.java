// Stand-in for the verify-identity SDK's module RPC interface: every verify step goes to one gateway operation.
package com.alipay.mobile.verifyidentity.rpc;

import com.alipay.mobile.framework.service.annotation.OperationType;
import com.alipay.mobileic.core.model.rpc.MICRpcRequest;
import com.alipay.mobileic.core.model.rpc.MICRpcResponse;

public interface MICRpcService {
    String OPERATION_TYPE = "alipay.mobile.ic.dispatch";

    @OperationType(OPERATION_TYPE)
    MICRpcResponse dispatch(MICRpcRequest request);
}
