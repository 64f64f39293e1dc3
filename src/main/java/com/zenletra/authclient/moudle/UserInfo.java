/*
 * Maps one row of the child_info table through the xUtils database annotations. Each row stores
 * the tokens, device ids, masked mobile number and gesture, fingerprint and extra string values
 * for one account. The fields are public and their accessors add no logic, so code can read or
 * write a field either directly or through its getter and setter.
 */
package com.zenletra.authclient.moudle;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "child_info")
public class UserInfo {
    /**
     * isId = true marks nacAccount as the table's id column, so each account value identifies one
     * row.
     */
    @Column(name = "nacAccount", isId = true)
    public String nacAccount;
    @Column(name = "tntInstId")
    public String tntInstId;
    @Column(name = "nacToken")
    public String nacToken;
    @Column(name = "apdid")
    public String apdid;
    @Column(name = "apdidToken")
    public String apdidToken;
    @Column(name = "mobileNoMask")
    public String mobileNoMask;
    @Column(name = "gesture")
    public String gesture;
    @Column(name = "fingerprints")
    public String fingerprints;
    /**
     * The column name is written out in the annotation, so renaming the Java field alone leaves
     * the stored column name as it is.
     */
    @Column(name = "uninfyString")
    public String uninfyString;
    /**
     * Has no Column annotation, so it is not mapped to the table, and its value is not kept when
     * the object is stored and read back.
     */
    public String tempTitle;

    public String getUninfyString() {
        return uninfyString;
    }

    public void setUninfyString(String uninfyString) {
        this.uninfyString = uninfyString;
    }

    public String getMobileNoMask() {
        return mobileNoMask;
    }

    public void setMobileNoMask(String mobileNoMask) {
        this.mobileNoMask = mobileNoMask;
    }

    public String getApdid() {
        return apdid;
    }

    public void setApdid(String apdid) {
        this.apdid = apdid;
    }

    public String getApdidToken() {
        return apdidToken;
    }

    public void setApdidToken(String apdidToken) {
        this.apdidToken = apdidToken;
    }

    public String getGesture() {
        return gesture;
    }

    public void setGesture(String gesture) {
        this.gesture = gesture;
    }

    public String getFingerprints() {
        return fingerprints;
    }

    public void setFingerprints(String fingerprints) {
        this.fingerprints = fingerprints;
    }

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

    public String getTntInstId() {
        return tntInstId;
    }

    public void setTntInstId(String tntInstId) {
        this.tntInstId = tntInstId;
    }


    public String getTempTitle() {
        return tempTitle;
    }

    public void setTempTitle(String tempTitle) {
        this.tempTitle = tempTitle;
    }

    /**
     * Prints the nine mapped columns in declaration order and leaves out tempTitle; a null field
     * prints as the text null, so an unset gesture appears as gesture='null'.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
            "nacAccount='" + nacAccount + '\'' +
            ", tntInstId='" + tntInstId + '\'' +
            ", nacToken='" + nacToken + '\'' +
            ", apdid='" + apdid + '\'' +
            ", apdidToken='" + apdidToken + '\'' +
            ", mobileNoMask='" + mobileNoMask + '\'' +
            ", gesture='" + gesture + '\'' +
            ", fingerprints='" + fingerprints + '\'' +
            ", uninfyString='" + uninfyString + '\'' +
            '}';
    }
}
