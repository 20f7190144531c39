/*
 * Holds the result of an upload, which is an instance id, a status and a server time as strings
 * plus an optional Error object, packed into a Parcel in a fixed order. readFromParcel mirrors
 * writeToParcel, so the two must change together.
 */
package com.samsung.klmsagent.bean.elm;

import android.app.enterprise.license.Error;
import android.os.Parcel;
import android.os.Parcelable;

public class ELMUploadResponseBean  implements Parcelable {

	
	private String InstanceId = null;
	private String Status = null;
	private String ServerTime = null;	
	private Error Error = null;
	
	public ELMUploadResponseBean() {
		super();
	}
	
	public ELMUploadResponseBean(Parcel parcel) {
		readFromParcel(parcel);
	}

	public ELMUploadResponseBean(String instanceId, 
			String status, 
			String serverTime, 
			Error error) {
		super();
		this.InstanceId = instanceId;
		this.Status = status;
		this.ServerTime = serverTime;	
		this.Error = error;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() { 
		public ELMUploadResponseBean createFromParcel(Parcel in) {
			return new ELMUploadResponseBean(in); 
			} 
			public ELMUploadResponseBean[] newArray(int size) { 
			return new ELMUploadResponseBean[size]; 
			} 
		};
	 
	public int describeContents() { 
		return 0; 
	}
	
	/**
	 * The three strings go first. Error follows through writeValue, which records a type marker
	 * before the object, or a null marker when Error is unset.
	 */
	public void writeToParcel(Parcel paramParcel, int paramInt) {
			paramParcel.writeString(this.InstanceId);
			paramParcel.writeString(this.Status);
			paramParcel.writeString(this.ServerTime);
			paramParcel.writeValue(this.Error);
	}
	
	public void readFromParcel(Parcel paramParcel) {
		this.InstanceId = paramParcel.readString();
		this.Status = paramParcel.readString();
		this.ServerTime = paramParcel.readString();
		// Error's class loader is passed so readValue can find the class while unpacking; the
		// result is cast back and may be null.
		this.Error= (Error) paramParcel.readValue(Error.class.getClassLoader());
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

	public Error getError() {
		return Error;
	}

	public void setError(Error error) {
		Error = error;
	}

}
