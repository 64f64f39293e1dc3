// Stand-in for the long-link message: its id, business, user and data.
package com.alipay.mobile.rome.longlinkservice.syncmodel;

public class SyncMessage {
    public String id;
    public String biz;
    public String userId;
    public String msgData;
}
