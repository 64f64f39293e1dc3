/*
 * Declares one RPC call that sends a generic request to the dispatch operation type and returns a
 * generic response, with its signature checked.
 */
package com.alipay.ifcidentitycloudus.biz.service.rpc;

import com.alipay.mobile.framework.service.annotation.OperationType;
import com.alipay.mobile.framework.service.annotation.SignCheck;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcRequest;
import com.alipay.mobileiclib.common.service.facade.solution.dto.MICRpcResponse;

public interface ICRpcService {
    @OperationType(value = "com.antcloud.ifcidentitycloud.dispatch")
    @SignCheck
    MICRpcResponse dispatch(MICRpcRequest request);

}
