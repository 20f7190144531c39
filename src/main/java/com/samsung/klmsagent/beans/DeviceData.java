/*
 * Maps one row of the deviceinfo table to and from an object, using the same KLMSComponent
 * contract as the other beans: getContentValue for writes, and getColumns with extractData for
 * reads. _id, licenseStatus and onPremInfo are read back as ints. ContainerStateImpl uses
 * licenseStatus to choose which license state to report. Deletes match on PACKAGE_NAME.
 */
package com.samsung.klmsagent.beans;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * POJO class to store information related to device
 */
public final class DeviceData extends KLMSComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String trackerId = null;

	private String time;

	private String packageName;

	/**
	 * Not in getContentValue or getColumns, so it is never stored in or loaded from the table by
	 * this class.
	 */
	private String licenseKey;

	private String expiry;

	/**
	 * Primitive, so it stays 0 until a non-null LICENSE_STATUS is extracted; 0 is the status
	 * ContainerStateImpl treats as its FOTA case.
	 */
	private int licenseStatus;

	private String nextValidation;
	
	private String alarmTime;

	/**
	 * Read from the "_id" column but not written by getContentValue, so an insert never sets it
	 * from this object.
	 */
	private int _id;

	private int onPremInfo;

	@Override
	public ContentValues getContentValue() {
		ContentValues cv = new ContentValues();
		cv.put("TRACKER_ID", this.trackerId);
		cv.put("TIME", this.time);
		cv.put("PACKAGE_NAME", this.packageName);

		cv.put("LICENSE_STATUS", this.licenseStatus);
		cv.put("LICENSE_EXPIRY", this.expiry);
		cv.put("NEXT_VALIDATION", this.nextValidation);
		cv.put("ALARM_TIME", this.alarmTime);
		cv.put("ONPREM_INFO", this.onPremInfo);

		return cv;
	}

	@Override
	public String getID() {
		// Returns "0" for an object whose _id was never loaded.
		return _id + "";
	}

	@Override
	public String getTableName() {
		return "deviceinfo";
	}

	@Override
	public String[] getColumns() {
		return new String[] { "TIME", "TRACKER_ID",
		"PACKAGE_NAME", "_id",
		"LICENSE_EXPIRY", "LICENSE_STATUS",
		"NEXT_VALIDATION", "ALARM_TIME" ,
		"ONPREM_INFO" };
	}

	@Override
	public void extractData(String key, Object value) {
		// Null values are skipped, which leaves ints at 0 and strings at their previous value.
		if (value == null) {
			return;
		}
		if ("TIME".equalsIgnoreCase(key)) {
			this.setTime(value + "");
		} else if ("TRACKER_ID".equalsIgnoreCase(key)) {
			setTrackerId(value + "");
		} else if ("PACKAGE_NAME".equalsIgnoreCase(key)) {
			setPackageName(value + "");
		} else if ("_id".equalsIgnoreCase(key)) {
			// _id, LICENSE_STATUS and ONPREM_INFO are parsed from their string form; a non-numeric
			// value throws NumberFormatException.
			this.set_id(Integer.valueOf(value + ""));
		} else if ("LICENSE_STATUS".equalsIgnoreCase(key)) {
			setLicenseStatus(Integer.valueOf(value + ""));
		} else if ("LICENSE_EXPIRY".equalsIgnoreCase(key)) {
			setExpiry(value + "");
		} else if ("NEXT_VALIDATION".equalsIgnoreCase(key)) {
			setNextValidation(value + "");
		} else if ("ALARM_TIME".equalsIgnoreCase(key)) {
			setAlarmTime(value + "");
		} else if ("ONPREM_INFO".equalsIgnoreCase(key)) {
			setOnPremInfo(Integer.valueOf(value + ""));
		}

	}

	public int getOnPremInfo() {
		return onPremInfo;
	}

	public void setOnPremInfo(int onPremInfo) {
		this.onPremInfo = onPremInfo;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public int getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(int licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public String getNextValidation() {
		return nextValidation;
	}

	public void setNextValidation(String nextValidation) {
		this.nextValidation = nextValidation;
	}
	
	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	@Override
	public String getDeleteQuery() {
		// Matches by package name, so every row with that package name is removed.
		return "PACKAGE_NAME" + "=?";
	}

	@Override
	public String[] getDeleteQueryArgs() {
		return new String[] { this.packageName };
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

}
