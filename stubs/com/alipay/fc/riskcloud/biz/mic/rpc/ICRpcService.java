// Stand-in for the verify-identity SDK's dispatch RPC interface; it shares the verify gateway operation with MICRpcServiceBiz.
package com.alipay.fc.riskcloud.biz.mic.rpc;

import com.alipay.mobile.framework.service.annotation.OperationType;
import com.alipay.mobile.verifyidentity.rpc.MICRpcService;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcRequest;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcResponse;

public interface ICRpcService {
    @OperationType(MICRpcService.OPERATION_TYPE)
    MICRpcResponse dispatch(MICRpcRequest request);
}
