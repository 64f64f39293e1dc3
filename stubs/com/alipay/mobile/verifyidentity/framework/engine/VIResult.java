// Stand-in for the verify-identity framework's result: the flow's end code as a number.
package com.alipay.mobile.verifyidentity.framework.engine;

public class VIResult {
    private final int result;

    public VIResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
