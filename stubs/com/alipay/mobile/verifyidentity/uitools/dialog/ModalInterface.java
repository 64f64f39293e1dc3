// Stand-in for the verify-identity SDK's two-button dialog listener.
package com.alipay.mobile.verifyidentity.uitools.dialog;

public interface ModalInterface {
    void onOk();

    void onCancel();
}
