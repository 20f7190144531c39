/*
 * Carries the strings of an ELM validation request as a Parcelable: the upload fields plus an
 * optional license key type. The two constructors differ only in whether the key type is given. In
 * the parcel the key type comes first, ahead of the other five fields, and readFromParcel must
 * match that order.
 */
package com.samsung.klmsagent.bean.elm;

import android.os.Parcel;
import android.os.Parcelable;

public class ELMValidationRequestBean  implements Parcelable {
	
	/**
	 * Stays null unless the six-argument constructor or setLicenseKeyType sets it; writeString and
	 * readString carry the null through unchanged.
	 */
	private String LicenseKeyType = null;
	private String InstanceId = null;
	private String PackageName = null;
	private String PackageVersion = null;
	private String ApkHash = null;
	private String ClientTimezone = null;	
	
	public ELMValidationRequestBean() {
		super();		
	}
	
	public ELMValidationRequestBean(Parcel parcel) {
			readFromParcel(parcel);
	}
	  
	/**
	 * In the five-argument form the license key type is explicitly left null. Unlike
	 * ELMUploadRequestBean's constructor, apkHash comes before clientTimezone here, matching the
	 * parcel order of those two.
	 */
	public ELMValidationRequestBean(String instanceId,
			String packageName,
			String packageVersion,
			String apkHash,
			String clientTimezone) {
			super();		
			InstanceId = instanceId;
			PackageName = packageName;
			PackageVersion = packageVersion;
			ApkHash = apkHash;
			ClientTimezone = clientTimezone;	
			LicenseKeyType = null;
	}
	
	/**
	 * Same as the five-argument form, with iLicenseKeyType stored as the license key type.
	 */
	public ELMValidationRequestBean(String instanceId,
			String packageName,
			String packageVersion,
			String apkHash,
			String clientTimezone,
			String iLicenseKeyType) {
			super();		
			InstanceId = instanceId;
			PackageName = packageName;
			PackageVersion = packageVersion;
			ApkHash = apkHash;
			ClientTimezone = clientTimezone;	
			LicenseKeyType = iLicenseKeyType;
	}
	
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() { 
		public ELMValidationRequestBean createFromParcel(Parcel in) {
			return new ELMValidationRequestBean(in); 
			} 
			public ELMValidationRequestBean[] newArray(int size) { 
			return new ELMValidationRequestBean[size]; 
			} 
		};
	 
	public int describeContents() { 
		return 0; 
	}
	
	/**
	 * LicenseKeyType is written first although it is the last constructor argument; moving it
	 * would shift every string read by readFromParcel.
	 */
	public void writeToParcel(Parcel paramParcel, int paramInt) {
		paramParcel.writeString(this.LicenseKeyType);
		paramParcel.writeString(this.InstanceId);
		paramParcel.writeString(this.PackageName);
		paramParcel.writeString(this.PackageVersion);
		paramParcel.writeString(this.ApkHash);
		paramParcel.writeString(this.ClientTimezone);
	}
	

	/**
	 * Mirror of writeToParcel: LicenseKeyType, InstanceId, PackageName, PackageVersion, ApkHash,
	 * ClientTimezone.
	 */
	public void readFromParcel(Parcel paramParcel) {
		this.LicenseKeyType = paramParcel.readString();
		this.InstanceId = paramParcel.readString();
		this.PackageName = paramParcel.readString();
		this.PackageVersion = paramParcel.readString();
		this.ApkHash = paramParcel.readString();
		this.ClientTimezone = paramParcel.readString();
	}
	
	public String getApkHash() {
		return ApkHash;
	}
	
	public void setApkHash(String apkHash) {
		ApkHash = apkHash;
	}
	
	public String getInstanceId() {
		return InstanceId;
	}
	
	public void setInstanceId(String instanceId) {
		InstanceId = instanceId;
	}
	
	public String getPackageName() {
		return PackageName;
	}
	
	public void setPackageName(String packageName) {
		PackageName = packageName;
	}
	
	public String getPackageVersion() {
		return PackageVersion;
	}
	
	public void setPackageVersion(String packageVersion) {
		PackageVersion = packageVersion;
	}
	
	public String getClientTimezone() {
		return ClientTimezone;
	}
	
	public void setClientTimezone(String clientTimezone) {
		ClientTimezone = clientTimezone;
	}

	public void setLicenseKeyType(String iLicenseKeyType) {
		this.LicenseKeyType = iLicenseKeyType;
	}

	public String getLicenseKeyType() {
		return LicenseKeyType;
	}
	
}
