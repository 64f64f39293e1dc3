// Stand-in for the verify-identity SDK's product (one verify step) and its result callback.
package com.alipay.mobile.verifyidentity.base.product;

import com.alipay.mobile.verifyidentity.base.message.VIRespone;

public interface IProduct {
    interface ICallback {
        void onResult(IProduct product, VIRespone response);
    }
}
