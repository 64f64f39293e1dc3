// Stand-in for the verify-identity SDK's module result with a fixed code (1001 fail, 2002 error, 2003 RPC error, 1003 cancel).
package com.alipay.mobile.verifyidentity.data;

public class DefaultModuleResult extends ModuleExecuteResult {
    private final String code;

    public DefaultModuleResult(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
