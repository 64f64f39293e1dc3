/*
 * Declares one signed RPC call, bound to the given operation type, that sends a NACRpcRequestPB
 * and returns the server's NACRpcResponsePB.
 */
package com.zenletra.authclient.rpcInter;

import com.alipay.mobile.framework.service.annotation.OperationType;
import com.alipay.mobile.framework.service.annotation.SignCheck;
import com.zenletra.authclient.rpcInter.model.NACRpcRequestPB;
import com.zenletra.authclient.rpcInter.model.NACRpcResponsePB;

public interface NACRpcService {

    @OperationType("pelriLia.securitycenter.nac.dispatch")
    @SignCheck
    NACRpcResponsePB dispatch(NACRpcRequestPB requestPB);
}
