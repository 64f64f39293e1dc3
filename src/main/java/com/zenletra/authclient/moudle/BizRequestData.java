package com.zenletra.authclient.moudle;

/**
 * The request's business body; bizData holds the encrypted JSON string.
 */
public class BizRequestData {
    private String bizData;

    public String getBizData() {
        return bizData;
    }

    public void setBizData(String bizData) {
        this.bizData = bizData;
    }
}
