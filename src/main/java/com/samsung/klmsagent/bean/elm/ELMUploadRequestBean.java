/*
 * Carries the five string fields of an upload request across process boundaries as an Android
 * Parcelable. The Parcel constructor and CREATOR rebuild an object through readFromParcel, which
 * must read the strings in exactly the order writeToParcel wrote them.
 */
package com.samsung.klmsagent.bean.elm;

import android.os.Parcel;
import android.os.Parcelable;

public class ELMUploadRequestBean implements Parcelable {
	
	/**
	 * All five fields start as null; Parcel.writeString accepts null and readString returns it as
	 * null, so unset fields survive a round trip.
	 */
	private String InstanceId = null;
	private String PackageName = null;
	private String PackageVersion = null;
	private String ApkHash = null;
	private String ClientTimezone = null;
	
	/**
	 * Constructor
	 */
	public ELMUploadRequestBean() {		
	}
	
	/**
	 * Constructor for creating object from parcelable
	 * @param parcel
	 */
	public ELMUploadRequestBean(Parcel parcel) {
	  readFromParcel(parcel);
	}

	/**
	 * Parameter order differs from parcel order: here clientTimezone comes before apkHash, while
	 * the parcel stores ApkHash before ClientTimezone.
	 */
	public ELMUploadRequestBean( String instanceId,
			String packageName,
			String packageVersion,
			String clientTimezone,
			String apkHash) {	
		InstanceId = instanceId;
		PackageName = packageName;
		PackageVersion = packageVersion;
		ClientTimezone = clientTimezone;
		ApkHash = apkHash;
	}
	
	
	/**
	 * Android uses this to rebuild beans from a Parcel; newArray only allocates an array of null
	 * slots.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() { 
		public ELMUploadRequestBean createFromParcel(Parcel in) {
			return new ELMUploadRequestBean(in); 
			} 
			public ELMUploadRequestBean[] newArray(int size) { 
			return new ELMUploadRequestBean[size]; 
			} };
			public int describeContents() { 
			return 0; }
			
	public void writeToParcel(Parcel paramParcel, int paramInt) {
			paramParcel.writeString(this.InstanceId);
			paramParcel.writeString(this.PackageName);
			paramParcel.writeString(this.PackageVersion);
			paramParcel.writeString(this.ApkHash);
			paramParcel.writeString(this.ClientTimezone);
	}
	
	
	/**
	 * Reads the sequence writeToParcel writes: InstanceId, PackageName, PackageVersion, ApkHash,
	 * ClientTimezone. Adding or reordering a field in one method but not the other shifts every
	 * later value into the wrong field.
	 */
	public void readFromParcel(Parcel paramParcel) {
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
	
}
