/*
 * Plain mutable holder for account, token, device and biometric values that travel together as one
 * result object. Each field has a getter and setter that store or return the value unchanged, and
 * unset fields stay null.
 */
package com.zenletra.authclient.moudle;

public class JSBridgeResult {

    private String nacAccount;
    private String nacToken;
    private String apdid;
    private String umidToken;
    /**
     * Kept as a String rather than a list of BioInfo, so it holds unparsed text, and turning it
     * into objects is left to whoever reads it.
     */
    private String bioInfo;
    private String bioMetaInfo;
    private String apdidToken;
    private String deviceType;

    public String getNacAccount() {
        return nacAccount;
    }

    public void setNacAccount(String nacAccount) {
        this.nacAccount = nacAccount;
    }

    public String getNacToken() {
        return nacToken;
    }

    public void setNacToken(String nacToken) {
        this.nacToken = nacToken;
    }

    public String getApdid() {
        return apdid;
    }

    public void setApdid(String apdid) {
        this.apdid = apdid;
    }

    public String getUmidToken() {
        return umidToken;
    }

    public void setUmidToken(String umidToken) {
        this.umidToken = umidToken;
    }

    public String getBioInfo() {
        return bioInfo;
    }

    public void setBioInfo(String bioInfo) {
        this.bioInfo = bioInfo;
    }

    public String getBioMetaInfo() {
        return bioMetaInfo;
    }

    public void setBioMetaInfo(String bioMetaInfo) {
        this.bioMetaInfo = bioMetaInfo;
    }

    public String getApdidToken() {
        return apdidToken;
    }

    public void setApdidToken(String apdidToken) {
        this.apdidToken = apdidToken;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
