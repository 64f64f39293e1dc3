// Stand-in for the mPaaS RpcInvokeContext: records a proxy's gateway URL (never dialled), headers, timeout and app key; the transport flags mean nothing in process.
package com.alipay.mobile.common.rpc;

import java.util.Map;

public class RpcInvokeContext {

    private volatile String gwUrl;
    private volatile Map<String, String> requestHeaders;
    private volatile long timeout;
    private volatile String appKey;

    public void setGwUrl(String gwUrl) {
        this.gwUrl = gwUrl;
    }

    public String getGwUrl() {
        return gwUrl;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setBgRpc(boolean bgRpc) {
    }

    public void setCompress(boolean compress) {
    }

    public void setAllowRetry(boolean allowRetry) {
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
