/*
 * Stores one account's saved login data as a table row through ORMLite annotations. Each annotated
 * field becomes a column, the database generates the id, and nacAccount must be unique across
 * rows. tempTitle has no annotation, so it exists only in memory and is not present on an object
 * read back from the table. The getters and setters just read and write the public fields.
 */
package com.zenletra.authclient.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class UserInfo {

	/**
	 * The database assigns this key on insert and ORMLite writes it back into the object, so a new
	 * object should leave it at 0 before being created.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * Unique column: inserting a second row with an account already present fails at the database
	 * instead of replacing the old row.
	 */
	@DatabaseField(unique = true)
	public String nacAccount;
	
	@DatabaseField
	public String tntInstId;
	
	@DatabaseField
	public String nacToken;
	
	@DatabaseField
	public String apdid;
    
	@DatabaseField
    public String apdidToken;
	
	@DatabaseField
    public String mobileNoMask;
	
	@DatabaseField
	public String gesture; //手势
	
	@DatabaseField
	public String fingerprints; //指纹

	@DatabaseField
	public String uninfyString; //UNINFY Key

	/**
	 * Not persisted; a value set here is lost once the object is discarded and the row is loaded
	 * again.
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

	@Override
	public String toString() {
		// Lists every field, stored or not, on one line; a null field prints as 'null' inside the
		// quotes.
		return "UserInfo{" +
				"id=" + id +
				", nacAccount='" + nacAccount + '\'' +
				", tntInstId='" + tntInstId + '\'' +
				", nacToken='" + nacToken + '\'' +
				", apdid='" + apdid + '\'' +
				", apdidToken='" + apdidToken + '\'' +
				", mobileNoMask='" + mobileNoMask + '\'' +
				", gesture='" + gesture + '\'' +
				", fingerprints='" + fingerprints + '\'' +
				", uninfyString='" + uninfyString + '\'' +
				", tempTitle='" + tempTitle + '\'' +
				'}';
	}
}
