package com.zenletra.authclient.moudle;

/**
 * The request's data part, serialised as {"userid":...}.
 */
public class RPCRequestUserbean {
    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
