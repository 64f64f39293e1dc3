// Stand-in for the international identity SDK's result: the flow's end code as a number.
package com.alipay.identityinternational.api;

public class VIResult {
    private final int result;

    public VIResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
