/*
 * Holds the device record that AuthenticatorManager serializes and builds or parses its '#'-joined
 * bio string. One constructor takes every field directly. The other takes a bio string and fills
 * the eight bio fields from it when it splits into at least eight parts, otherwise keeping the
 * defaults. getBIOInfo rebuilds the string in the same field order and returns empty for an
 * UNSUPPORT record.
 */
package com.zenletra.sdk.api;

public class BICDataModel {

	/**
	 * 0x14 is 20, so the bio string carries 20 in its protocol-version position.
	 */
	private static final int PROTOCOL_VERSION_2 = 0x14;
	private static final int PROTOCOL_TYPE_IFAA = 0x2;
	private String dataVersion="1";// 必须
	// authenticatorId-->deviceId 必须
	private String deviceId;// 必须
	private int vendor=100;// 必须
	private String phoneModel;// 必须
	private String deviceModel;// 必须
	private int rootStatus;// 必须
	private String packageName;// 必须
	private int	authType;// 认证类型：1:指纹
	private int clientStatus;// 用户状态
	// bio格式为：authenticator认证类型#用户状态#协议类型#协议版本号#设备类型#enroll状态#权限状态#硬件类型
	private int protocolType = PROTOCOL_TYPE_IFAA;
	private int protocolVersion = PROTOCOL_VERSION_2;
	private int deviceType = 1;
	private int enrollStatus;
	private int permissionStatus = 1;// 权限状态，默认为 1
	private  final int BI_LENGTH = 8;
	private int hardwareType;// 指纹硬件类型
	private String bioInfo;
	
	static class BioModel{
		
	}

	/**
	 * Leaves bioInfo null, so getBIOInfo builds the string from these fields.
	 */
	public BICDataModel(String i_deviceId,String i_phoneModel,String i_deviceModel,int i_rootStatus,String i_packageName,int i_authType,int i_clientStatus,int i_enrollStatus,int hardwareType) {
		this.deviceId=i_deviceId;
		this.phoneModel=i_phoneModel;
		this.deviceModel=i_deviceModel;
		this.rootStatus=i_rootStatus;
		this.packageName=i_packageName;
		this.authType=i_authType;
		this.clientStatus=i_clientStatus;
		this.enrollStatus=i_enrollStatus;
		this.hardwareType = hardwareType;
	}
	
	public BICDataModel(String i_bio,String i_deviceId,String i_phoneModel,String i_deviceModel,int i_rootStatus,String i_packageName) {
		this.deviceId=i_deviceId;
		this.phoneModel=i_phoneModel;
		this.deviceModel=i_deviceModel;
		this.rootStatus=i_rootStatus;
		this.packageName=i_packageName;
		bioInfo=i_bio;
		// Fewer than eight parts, such as the single part of UNSUPPORT, keep every bio field at
		// its default; parts beyond the eighth are ignored, and a non-numeric part throws
		// NumberFormatException out of the constructor.
		String[] bis=i_bio.split("#");
		if(bis.length>=BI_LENGTH) {
			this.authType=Integer.parseInt(bis[0]);
			this.clientStatus=Integer.parseInt(bis[1]);
			this.protocolType = Integer.parseInt(bis[2]);
			this.protocolVersion = Integer.parseInt(bis[3]);
			this.deviceType = Integer.parseInt(bis[4]);
			this.enrollStatus = Integer.parseInt(bis[5]);
			this.permissionStatus = Integer.parseInt(bis[6]);
			this.hardwareType = Integer.parseInt(bis[7]);
		}
	}
	
	final String getBIOInfo() {
		String result="";
		// 不支持认证时返回空
		if("UNSUPPORT".equalsIgnoreCase(bioInfo)) {
			return "";
		}
		 	 // Example: authType 1, status 2, the defaults 2, 20 and 1, enroll 1, permission 1 and
		 	 // hardware 0 give 1#2#2#20#1#1#1#0.
		 	 result +=authType+ "#"
				+ clientStatus + "#"
				+ protocolType + "#"
				+ protocolVersion + "#"
				+ deviceType + "#"
				+ enrollStatus + "#"
				+ permissionStatus + "#"
				+  hardwareType;
		 return result;
	}

	public String getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(String dataVersion) {
		this.dataVersion = dataVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getVendor() {
		return vendor;
	}

	public void setVendor(int vendor) {
		this.vendor = vendor;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public int getRootStatus() {
		return rootStatus;
	}

	public void setRootStatus(int rootStatus) {
		this.rootStatus = rootStatus;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public int getClientStatus() {
		return clientStatus;
	}

	public void setClientStatus(int clientStatus) {
		this.clientStatus = clientStatus;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getEnrollStatus() {
		return enrollStatus;
	}

	public void setEnrollStatus(int enrollStatus) {
		this.enrollStatus = enrollStatus;
	}

	public int getPermissionStatus() {
		return permissionStatus;
	}

	public void setPermissionStatus(int permissionStatus) {
		this.permissionStatus = permissionStatus;
	}

	public int getHardwareType() { return hardwareType; }

	public void setHardwareType(int hardwareType) {
		this.hardwareType = hardwareType;
	}

	public String getBioInfo() {
		return bioInfo;
	}

	public void setBioInfo(String bioInfo) {
		this.bioInfo = bioInfo;
	}

	@Override
	public String toString() {
		// Returns Object's default class-and-hash text, not the field values.
		return super.toString();
	}

}
