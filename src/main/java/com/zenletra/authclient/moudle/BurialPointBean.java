/*
 * Plain mutable holder for one event record: a timestamp, an action and subtype, account, device
 * and session identifiers, an error message, extra data and a float cost. Every field is private
 * and changes only through its setter. No getter or setter validates, trims or formats its value,
 * and unset String fields stay null.
 */
package com.zenletra.authclient.moudle;

public class BurialPointBean {
    private String timestamp;
    private String action;
    private String subtype;
    private String nacAccount;
    private String apdidtoken;
    private String sessioncookies;
    private String errormsg;
    private String extradata;
    /**
     * A primitive float, so it reads as 0 when never set, and a reader cannot tell an unset cost
     * from a cost of zero.
     */
    private float cost;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getNacAccount() {
        return nacAccount;
    }

    public void setNacAccount(String nacAccount) {
        this.nacAccount = nacAccount;
    }

    public String getApdidtoken() {
        return apdidtoken;
    }

    public void setApdidtoken(String apdidtoken) {
        this.apdidtoken = apdidtoken;
    }

    public String getSessioncookies() {
        return sessioncookies;
    }

    public void setSessioncookies(String sessioncookies) {
        this.sessioncookies = sessioncookies;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getExtradata() {
        return extradata;
    }

    public void setExtradata(String extradata) {
        this.extradata = extradata;
    }

    /**
     * Declared after the accessors but behaves like the other fields: it is private and stays null
     * until setUtdid is called.
     */
    private String utdid;

    public void setUtdid(String utdid) {
        this.utdid = utdid;
    }

    public String getUtdid() {
        return utdid;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public float  getCost() {
        return cost;
    }
}
