/*
 * Holds twelve string fields of device and app details, each with a plain getter and setter. There
 * are no defaults and no checks, so every field stays null until it is set.
 */
package com.zenletra.authclient.moudle;

/**
 * Device and app environment sent as a request's envData. The getter names are the JSON keys.
 */
public class EnvDataBean {
    private String apdid;
    private String apdidToken;
    private String appName;
    private String appVersion;
    private String deviceModel;
    private String deviceType;
    private String manufacturer;
    private String osVersion;
    private String adtoken;
    private String viSdkVersion;
    private String tid;
    private String sdkVersion;

    /**
     * A key is formed from the getter name without "get" and with a lowercase first letter:
     * getApdidToken gives apdidToken and getViSdkVersion gives viSdkVersion. Renaming a getter
     * therefore renames the key that is sent.
     */
    public String getApdid() {
        return apdid;
    }

    /**
     * Setters store the value as given; null and empty strings are accepted.
     */
    public void setApdid(String apdid) {
        this.apdid = apdid;
    }

    public String getApdidToken() {
        return apdidToken;
    }

    public void setApdidToken(String apdidToken) {
        this.apdidToken = apdidToken;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAdtoken() {
        return adtoken;
    }

    public void setAdtoken(String adtoken) {
        this.adtoken = adtoken;
    }

    public String getViSdkVersion() {
        return viSdkVersion;
    }

    public void setViSdkVersion(String viSdkVersion) {
        this.viSdkVersion = viSdkVersion;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
