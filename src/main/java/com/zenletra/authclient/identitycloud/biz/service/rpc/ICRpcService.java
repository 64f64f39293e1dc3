/*
 * Declares three signed identity cloud RPC operations: a general dispatch, a report upload and a
 * command dispatch. Each is bound to its own operation type string and marked with SignCheck.
 */
package com.zenletra.authclient.identitycloud.biz.service.rpc;

import com.alipay.mobile.framework.service.annotation.OperationType;
import com.alipay.mobile.framework.service.annotation.SignCheck;
import com.zenletra.authclient.identitycloud.core.model.rpc.MICRpcRequest;
import com.zenletra.authclient.identitycloud.core.model.rpc.MICRpcResponse;
import com.zenletra.authclient.mobileic.core.model.rpc.MICReportRequestPB;
import com.zenletra.authclient.mobileic.core.model.rpc.MICReportResponsePB;
import com.zenletra.authclient.rpcInter.model.NACRpcRequestPB;
import com.zenletra.authclient.rpcInter.model.NACRpcResponsePB;

/**
 * Each method takes one request model and returns one response model. dispatch uses the identity
 * cloud core models, while report and commandDispatch use the PB-suffixed models from other
 * packages.
 */
public interface ICRpcService {

    /**
     * 服务下发总入口
     *
     * @param rpcRequest
     * @return
     */
    @OperationType("antcloud.identitycloud.dispatch")
    @SignCheck
    MICRpcResponse dispatch(MICRpcRequest rpcRequest);

    /**
     * 上报数接口
     *
     * @param request
     * @return
     */
    @OperationType("antcloud.identitycloud.report")
    @SignCheck
    MICReportResponsePB report(MICReportRequestPB request);

    /**
     * 命令下发接口
     *
     * @param rpcRequest
     * @return
     */
    @OperationType("pelriLia.identitycloud.nac.dispatch")
    @SignCheck
    NACRpcResponsePB commandDispatch(NACRpcRequestPB rpcRequest);


}
