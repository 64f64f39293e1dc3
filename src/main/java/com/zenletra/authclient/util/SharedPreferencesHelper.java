/*
 * Keeps app settings in one private SharedPreferences file named "config", reached through a
 * single instance that is created on first use and kept for the life of the process. Call
 * getSingleton first. Every getter then reads through the shared sp, and every setter writes
 * through the one editor made with it. A string key that was never written reads back as "",
 * except agreement and timeStampDiff, which read back as "0". Each boolean flag has its own fixed
 * default.
 */
package com.zenletra.authclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferencesHelper {
    /**
     * Set by the first getSingleton call and never reset, so every caller in the process shares
     * it.
     */
    private static SharedPreferencesHelper sharedPreferencesHelper;
    private SharedPreferences sp;
    /**
     * One editor serves every setter. Some setters flush with apply, which writes to disk
     * asynchronously, and others with commit, which writes before returning on the calling thread.
     */
    private SharedPreferences.Editor editor;
    private String apdid;

    private SharedPreferencesHelper(SharedPreferences sp, SharedPreferences.Editor editor) {
        this.sp = sp;
        this.editor = editor;
    }

    /**
     * Only the first call builds the instance. Later calls ignore their context and get the same
     * object bound to the first context's file.
     */
    public static SharedPreferencesHelper getSingleton(Context context) {
        //单例模式
        if (sharedPreferencesHelper == null) {
            SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            sharedPreferencesHelper = new SharedPreferencesHelper(sp, editor);
        }
        return sharedPreferencesHelper;
    }

    public void setHasTransformDb() {
        // A one-way flag: no method in this class sets it back to false.
        editor.putBoolean("transformdb", true);
        editor.apply();
    }

    public boolean hasTransformDb() {
        return sp.getBoolean("transformdb", false);
    }

    public void setHottime(String hottime) {
        editor.putString("hottime", hottime);
        editor.apply();
    }

    private String getHottime() {
        return sp.getString("hottime", "");
    }


    public String getString(String key) {
        return sp.getString(key, "");
    }

    /**
     * @param seconds 有效时长（秒）
     * @return 距上次记录时间是否已超过给定秒数
     */
    public boolean justiceHottimeNeedGes(int seconds) {
        String hottime = getHottime();
        // A missing or blank stored time counts as now. The elapsed time is then 0, so the result
        // is false for any non-negative seconds.
        if (StringUtil.isBlank(hottime)) {
            hottime = String.valueOf(System.currentTimeMillis() / 1000);
        }
        // hottime holds epoch seconds as text. A stored value that is not a number makes parseLong
        // throw NumberFormatException.
        long lastRecordTime = Long.parseLong(hottime);
        long nowTime = System.currentTimeMillis() / 1000;
        // The test is strictly greater than. With hottime 1000 and seconds 300, now 1300 gives a
        // difference of 300 and returns false, while 1301 returns true.
        return (nowTime - lastRecordTime) > seconds;

    }

    public void setNacAccount(String nacAccount) {
        editor.putString("nacAccount", nacAccount);
        editor.apply();
    }

    public String getNacAccount() {
        return sp.getString("nacAccount", "");
    }

    public void setGwUrl(String nacToken, String gwUrl) {
        // Per-token values use the token as a key prefix. Token "abc" stores under "abc_gwUrl",
        // and setGw under "abc_gw". commit writes before returning.
        editor.putString(nacToken + "_gwUrl", gwUrl);
        editor.commit();
    }

    public void setGw(String nacToken, String gw) {
        editor.putString(nacToken + "_gw", gw);
        editor.commit();
    }

    public String getGwUrl(String nacToken) {
        return sp.getString(nacToken + "_gwUrl", "");
    }

    public String getGw(String nacToken) {
        return sp.getString(nacToken + "_gw", "");
    }

    public void setAdtoken(String adtoken) {
        editor.putString("adtoken", adtoken);
        editor.apply();
    }

    public String getAdtoken() {
        return sp.getString("adtoken", "");
    }

    public void setApdidToken(String apdidToken) {
        editor.putString("apdidToken", apdidToken);
        editor.apply();
    }

    public String getApdidToken() {
        return sp.getString("apdidToken", "");
    }

    public void setApdid(String apdid) {
        // A null or empty apdid is ignored, so the value stored earlier is kept.
        if (!TextUtils.isEmpty(apdid)) {
            editor.putString("apdid", apdid);
            editor.apply();
        }
    }

    public String getApdid() {
        return sp.getString("apdid", "");
    }

    public void setUmidToken(String umidToken) {
        editor.putString("umidToken", umidToken);
        editor.apply();
    }

    public String getUmidToken() {
        return sp.getString("umidToken", "");
    }

    public String getApdidtokenGenerateCost() {
        return sp.getString("apdidtokenGenerateCost", "");
    }

    public void setSessionCookie(String sessioncookie) {
        editor.putString("sessionCookie", sessioncookie);
        editor.commit();
    }

    public String getSessionCookie() {
        return sp.getString("sessionCookie", "");
    }

    public void setPushMsg(String pushMsg) {
        editor.putString("pushMsg", pushMsg);
        editor.apply();
    }

    public String getPushMsg() {
        return sp.getString("pushMsg", "");
    }

    public void setAgreement(String agreement) {
        editor.putString("agreement", agreement);
        editor.apply();
    }

    public String getAgreement() {
        // Returns "0" rather than "" until a value is stored.
        return sp.getString("agreement", "0");
    }

    public void setTimeStampDiff(String timeStampDiff) {
        editor.putString("timeStampDiff", timeStampDiff);
        editor.apply();
    }

    public String getTimeStampDiff() {
        // Returns "0" until an offset is saved, so Utils.getotp can always parse it as a long
        // number of milliseconds.
        return sp.getString("timeStampDiff", "0");
    }

    public void setProfileLog(String log) {
        editor.putString("profileLog", log);
        editor.apply();
    }

    public String getprofileLog() {
        return sp.getString("profileLog", "");
    }

    public void setGwUrl(String gwUrl) {
        // Unlike setGwUrl(String, String), this writes the plain "gwUrl" key, which no token
        // prefix scopes.
        editor.putString("gwUrl", gwUrl);
        editor.commit();
    }

    public String getGwurl() {
        return sp.getString("gwUrl", "");
    }

    public void setOnline(boolean online) {
        editor.putBoolean("online", online);
        editor.commit();
    }

    public boolean getOnline() {
        // Reads true until setOnline stores a value.
        return sp.getBoolean("online", true);
    }

    public boolean isBioVerifyNotify() {
        // Starts true. bioVerifyNotified stores false and nothing here restores it, so the notice
        // condition holds only until that call.
        return sp.getBoolean("bio_verify_notify", true);
    }

    public void bioVerifyNotified() {
        editor.putBoolean("bio_verify_notify", false);
        editor.apply();
    }

}
