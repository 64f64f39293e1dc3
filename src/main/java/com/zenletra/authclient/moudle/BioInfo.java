package com.zenletra.authclient.moudle;

/**
 * isFingerOpen in BioInfoManager looks for FINGERPRINT_PAY inside url together with registered.
 */
public class BioInfo {
    /**
     * true for open
     * false for close
     */
    public boolean registered;
    public String title;
    public String desc;
    public String dialogOpenTip;
    public String dialogCloseTip;
    public String url;
}
