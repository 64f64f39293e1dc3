// Stand-in for the verify-identity SDK's flow result: "1000" passed, "1003" cancelled, anything else failed.
package com.alipay.mobile.verifyidentity.data;

public class VerifyIdentityResult {
    private final String code;
    private final String message;

    public VerifyIdentityResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
