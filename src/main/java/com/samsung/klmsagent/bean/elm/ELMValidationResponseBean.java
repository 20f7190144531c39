/*
 * Holds the server's answer to an ELM validation as a Parcelable: an instance id, a status and a
 * server time as strings, plus a permission group, a RightsObject and an Error. The permission
 * group is not a constructor argument. Both ordinary constructors set it to UNKNOWN_GROUP, and
 * only setLicensePermissionGroup or a parcel changes it. readFromParcel mirrors writeToParcel
 * field by field.
 */
package com.samsung.klmsagent.bean.elm;

import android.app.enterprise.license.Error;
import android.app.enterprise.license.RightsObject;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.datamanager.EnumSeries.LicensePermissionGroup;

public class ELMValidationResponseBean  implements Parcelable {
	
	private String InstanceId = null;
	private String Status = null;
	private String ServerTime = null;
	/**
	 * After the Parcel constructor this holds whatever was written, which is null only if null had
	 * been set before writing.
	 */
	private LicensePermissionGroup  mPermissionGroup = null;
	private RightsObject RO = null;
	private Error Error = null;
	
	public ELMValidationResponseBean() {
		super();
		this.mPermissionGroup = LicensePermissionGroup.UNKNOWN_GROUP;
	}

	public ELMValidationResponseBean(String instanceId,
			String status, 
			String serverTime, 
			RightsObject rO, 
			Error error) {
		super();
		InstanceId = instanceId;
		Status = status;
		ServerTime = serverTime;
		RO = rO;
		Error = error;	
		this.mPermissionGroup = LicensePermissionGroup.UNKNOWN_GROUP;
	}
	
	/**
	 * Skips the UNKNOWN_GROUP default, since every field, including the permission group, is read
	 * from the parcel.
	 */
	public ELMValidationResponseBean(Parcel parcel) {
		  readFromParcel(parcel);
	}
	

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() { 
		public ELMValidationResponseBean createFromParcel(Parcel in) {
			return new ELMValidationResponseBean(in); 
			} 
			public ELMValidationResponseBean[] newArray(int size) { 
			return new ELMValidationResponseBean[size]; 
			} 
		};
	 
	public int describeContents() { 
		return 0; 
	}
	
	/**
	 * Strings go first through writeString. The group, RO and Error follow through writeValue,
	 * each with a type marker so that a null and an object can be told apart on reading.
	 */
	public void writeToParcel(Parcel paramParcel, int paramInt) {
			paramParcel.writeString(this.InstanceId);
			paramParcel.writeString(this.Status);
			paramParcel.writeString(this.ServerTime);
			paramParcel.writeValue(this.mPermissionGroup);
			paramParcel.writeValue(this.RO);
			paramParcel.writeValue(this.Error);
			
	}
	
	public void readFromParcel(Parcel paramParcel) {
		this.InstanceId = paramParcel.readString();
		this.Status = paramParcel.readString();
		this.ServerTime = paramParcel.readString();
		// Class loaders are passed so readValue can resolve the classes named in the parcel; each
		// value is cast back to its field type.
		this.mPermissionGroup = (LicensePermissionGroup) paramParcel.readValue(LicensePermissionGroup.class.getClassLoader());
		this.RO = (RightsObject) paramParcel.readValue(RightsObject.class.getClassLoader());
		this.Error = (Error) paramParcel.readValue(Error.class.getClassLoader());
		
	}
	
	public String getInstanceId() {
		return InstanceId;
	}

	public void setInstanceId(String instanceId) {
		InstanceId = instanceId;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getServerTime() {
		return ServerTime;
	}

	public void setServerTime(String serverTime) {
		ServerTime = serverTime;
	}

	public RightsObject getRO() {
		return RO;
	}

	public void setRO(RightsObject rO) {
		RO = rO;
	}

	public Error getError() {
		return Error;
	}

	public void setError(Error error) {
		Error = error;
	}

	public LicensePermissionGroup getLicensePermissionGroup(){
		return mPermissionGroup;
	}
	
	public void setLicensePermissionGroup(LicensePermissionGroup mLicensePermissionGroup){
		mPermissionGroup = mLicensePermissionGroup;
	}

}
