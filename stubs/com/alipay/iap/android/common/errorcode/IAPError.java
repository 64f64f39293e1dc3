// Stand-in for the IAP common error holder.
package com.alipay.iap.android.common.errorcode;

public class IAPError {
    public String errorCode;
    public String errorMessage;

    public IAPError(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
