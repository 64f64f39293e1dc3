// Stand-in for the SMS module's verify payload, sent as {"data": "<typed code>"}.
package com.alipay.mobile.verifyidentity.module.sms.model;

public class VerifyRequestData {
    public String data;

    public VerifyRequestData(String data) {
        this.data = data;
    }
}
