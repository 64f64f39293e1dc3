/*
 * Holds an id, an OTP seed and a token together with a mobile number, an image url and an account
 * name, and can report whether any of the OTP-related values is present.
 */
package com.zenletra.authclient.moudle;

import android.text.TextUtils;

public class UnifyIDBean {
    private String unify_id;
    private String otp_seed;
    private String otp_token;
    private String mobile;
    private String account_image_url;
    private String nacAccount;

    /**
     * True when at least one of unify_id, otp_seed and otp_token is neither null nor empty;
     * mobile, account_image_url and nacAccount are not consulted. For example, with only otp_seed
     * set to "x" the result is true, while all three null or "" gives false. TextUtils comes from
     * the Android framework, so this check needs the Android runtime.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(unify_id) || !TextUtils.isEmpty(otp_seed) || !TextUtils.isEmpty(otp_token);
    }

    public String getUnify_id() {
        return unify_id;
    }

    public void setUnify_id(String unify_id) {
        this.unify_id = unify_id;
    }

    public String getOtp_seed() {
        return otp_seed;
    }

    public void setOtp_seed(String otp_seed) {
        this.otp_seed = otp_seed;
    }

    public String getOtp_token() {
        return otp_token;
    }

    public void setOtp_token(String otp_token) {
        this.otp_token = otp_token;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAccount_image_url() {
        return account_image_url;
    }

    public void setAccount_image_url(String account_image_url) {
        this.account_image_url = account_image_url;
    }

    public String getNacAccount() {
        return nacAccount;
    }

    public void setNacAccount(String nacAccount) {
        this.nacAccount = nacAccount;
    }

}
