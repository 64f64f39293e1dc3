/*
 * Declares the single prodmng RPC operation, which takes and returns the Wire protobuf messages.
 * Its annotations carry the operation type string and the SignCheck marker that the RPC framework
 * reads.
 */
package com.zenletra.authclient.mobileic.biz.service.rpc;

import com.alipay.mobile.framework.service.annotation.OperationType;
import com.alipay.mobile.framework.service.annotation.SignCheck;
import com.zenletra.authclient.mobileic.core.model.rpc.MICProdmngRequestPB;
import com.zenletra.authclient.mobileic.core.model.rpc.MICProdmngResponsePB;

public interface MICRpcService {
    /**
     * 产品管理服务
     *
     * @param request
     * @return
     */
    @OperationType("zenletra.mobileic.prodmng")
    @SignCheck
    MICProdmngResponsePB prodmng(MICProdmngRequestPB request);

}
