/*
 * Flat, mutable holder for the values of one RPC reply: result and error codes, account and
 * tokens, texts for forms and headers, menu data, a digest, a url and a signature. Every field is
 * a String with a getter and setter that store or return the value unchanged, so values such as
 * forceDownload or pullLogConnectSwitch stay as text and callers must parse them. The accessors
 * are not written in field order, but each one reads or writes only its own field. toString gives
 * a readable one-line view of most fields.
 */
package com.zenletra.authclient.moudle;

public class RpcResultData {

    private String verifyid;
    private String gwurlValue;
    private String code;
    private String resultreferCode;
    private String nacToken;
    private String nacAccount;
    private String errorMsg;
    /**
     * Unlike the other fields this name is upper case, and the accessor names repeat it as
     * getOTP_CHECK_TOKEN and setOTP_CHECK_TOKEN, so renaming the field means renaming both
     * accessors too.
     */
    private String OTP_CHECK_TOKEN;
    private String topShowMsg;
    private String myMenuConfig;
    private String msg;
    /**
     * Stored as text, so comparing two values with compareTo orders them as strings unless the
     * caller parses them first; for example "10" sorts before "9" because '1' comes before '9'.
     */
    private String vercode;
    /**
     * Held only as text: no digest is computed or compared anywhere in this class.
     */
    private String md5;
    private String url;
    /**
     * A String, not a boolean, so any text is accepted, and reading it as a flag is up to the
     * caller.
     */
    private String forceDownload;
    private String pullLogConnectSwitch;
    private String mobileNo;
    private String formTitle;
    private String headTitle;
    private String formInputTipLow;
    private String nowLoginEnv;
    private String readme;
    private String sign;
    /**
     * This field and the two after it are not printed by toString, so their values do not appear
     * wherever this object is turned into text.
     */
    private String tntBizId;
    private String authPage;
    private String menuData;

    public String getPullLogConnectSwitch() {
        return pullLogConnectSwitch;
    }

    public void setPullLogConnectSwitch(String pullLogConnectSwitch) {
        this.pullLogConnectSwitch = pullLogConnectSwitch;
    }

    public String getVercode() {
        return vercode;
    }

    public void setVercode(String vercode) {
        this.vercode = vercode;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReadme() {
        return readme;
    }

    public void setReadme(String readme) {
        this.readme = readme;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMyMenuConfig() {
        return myMenuConfig;
    }

    public void setMyMenuConfig(String myMenuConfig) {
        this.myMenuConfig = myMenuConfig;
    }

    public String getMenuData() {
        return menuData;
    }

    public void setMenuData(String menuData) {
        this.menuData = menuData;
    }

    public String getOTP_CHECK_TOKEN() {
        return OTP_CHECK_TOKEN;
    }

    public void setOTP_CHECK_TOKEN(String OTP_CHECK_TOKEN) {
        this.OTP_CHECK_TOKEN = OTP_CHECK_TOKEN;
    }

    public String getTopShowMsg() {
        return topShowMsg;
    }

    public void setTopShowMsg(String topShowMsg) {
        this.topShowMsg = topShowMsg;
    }

    public String getVerifyid() {
        return verifyid;
    }

    public void setVerifyid(String verifyid) {
        this.verifyid = verifyid;
    }

    public String getGwurlValue() {
        return gwurlValue;
    }

    public void setGwurlValue(String gwurlValue) {
        this.gwurlValue = gwurlValue;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getResultreferCode() {
        return resultreferCode;
    }

    public void setResultreferCode(String resultreferCode) {
        this.resultreferCode = resultreferCode;
    }

    public String getTntBizId() {
        return tntBizId;
    }

    public void setTntBizId(String tntBizId) {
        this.tntBizId = tntBizId;
    }

    public String getAuthPage() {
        return authPage;
    }

    public void setAuthPage(String authPage) {
        this.authPage = authPage;
    }

    public String getNacToken() {
        return nacToken;
    }

    public void setNacToken(String nacToken) {
        this.nacToken = nacToken;
    }

    public String getNacAccount() {
        return nacAccount;
    }

    public void setNacAccount(String nacAccount) {
        this.nacAccount = nacAccount;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getForceDownload() {
        return forceDownload;
    }

    public void setForceDownload(String forceDownload) {
        this.forceDownload = forceDownload;
    }

    public String getNowLoginEnv() {
        return nowLoginEnv;
    }

    public void setNowLoginEnv(String nowLoginEnv) {
        this.nowLoginEnv = nowLoginEnv;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public void setFormTitle(String formTitle) {
        this.formTitle = formTitle;
    }

    public String getHeadTitle() {
        return headTitle;
    }

    public void setHeadTitle(String headTitle) {
        this.headTitle = headTitle;
    }

    public String getFormInputTipLow() {
        return formInputTipLow;
    }

    public void setFormInputTipLow(String formInputTipLow) {
        this.formInputTipLow = formInputTipLow;
    }

    /**
     * Lists 23 of the 26 fields in declaration order, each value in single quotes; tntBizId,
     * authPage and menuData are left out, and any new field must be added here by hand. A null
     * field prints as the text null, so an unset code appears as code='null'.
     */
    @Override
    public String toString() {
        return "RpcResultData{" +
            "verifyid='" + verifyid + '\'' +
            ", gwurlValue='" + gwurlValue + '\'' +
            ", code='" + code + '\'' +
            ", resultreferCode='" + resultreferCode + '\'' +
            ", nacToken='" + nacToken + '\'' +
            ", nacAccount='" + nacAccount + '\'' +
            ", errorMsg='" + errorMsg + '\'' +
            ", OTP_CHECK_TOKEN='" + OTP_CHECK_TOKEN + '\'' +
            ", topShowMsg='" + topShowMsg + '\'' +
            ", myMenuConfig='" + myMenuConfig + '\'' +
            ", msg='" + msg + '\'' +
            ", vercode='" + vercode + '\'' +
            ", md5='" + md5 + '\'' +
            ", url='" + url + '\'' +
            ", forceDownload='" + forceDownload + '\'' +
            ", pullLogConnectSwitch='" + pullLogConnectSwitch + '\'' +
            ", mobileNo='" + mobileNo + '\'' +
            ", formTitle='" + formTitle + '\'' +
            ", headTitle='" + headTitle + '\'' +
            ", formInputTipLow='" + formInputTipLow + '\'' +
            ", nowLoginEnv='" + nowLoginEnv + '\'' +
            ", readme='" + readme + '\'' +
            ", sign='" + sign + '\'' +
            '}';
    }
}
