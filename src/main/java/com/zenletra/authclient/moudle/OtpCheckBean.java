/*
 * Holds an id, a seed and a token for an OTP check as nullable strings, with no checks in its
 * accessors; UnifyIDBean carries the same three fields.
 */
package com.zenletra.authclient.moudle;

public class OtpCheckBean {
    private String unify_id;
    private String otp_seed;
    private String otp_token;

    public String getOtp_token() {
        return otp_token;
    }

    public void setOtp_token(String otp_token) {
        this.otp_token = otp_token;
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
}
