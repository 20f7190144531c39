/*
 * Maps one row of the containerinfo table to and from an object. getContentValue builds the values
 * written on insert, getColumns names the columns read back, and extractData fills fields one
 * column at a time. Rows are deleted by TRACKER_ID through getDeleteQuery and getDeleteQueryArgs.
 * devId, model, licKey and deviceTracker appear in neither getContentValue nor getColumns, so they
 * are held only in memory.
 */
package com.samsung.klmsagent.beans;

import android.content.ContentValues;

/**
 * POJO class to store container information
 */
public final class ContainerData extends KLMSComponent {

	/**
	 * Boxed so it can be null; ContentValues.put stores a null Integer as SQL NULL.
	 */
	private Integer containerStatus;
	
	private String containerID;	//UNIQUE ID

	private String trackerID;

	private String devId;

	private String model;

	private String licKey;
	
	private String deviceTracker;

	private String timestamp;

	private String packageName;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	private String expiry;

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public Integer getContainerStatus() {
		return containerStatus;
	}

	public void setContainerStatus(Integer containerStatus) {
		this.containerStatus = containerStatus;
	}

	public ContainerData() {

	}

	public ContainerData(String uniq) {
		this.containerID = uniq;
	}

	public String getContainerID() {
		return containerID;
	}

	public void setContainerID(String uniq) {
		this.containerID = uniq;
	}

	public String getTrackerID() {
		return trackerID;
	}

	public void setTrackerID(String trackerID) {
		this.trackerID = trackerID;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public ContentValues getContentValue() {
		ContentValues cv = new ContentValues();
		cv.put("CONTAINER_ID", containerID);
		cv.put("TRACKER_ID", trackerID);
		cv.put("TIME", timestamp);
		cv.put("EXPIRY", expiry);

		cv.put("CONTAINER_STATUS", containerStatus);
		cv.put("PACKAGE_NAME", packageName);

		return cv;
	}

	@Override
	public String getID() {
		// Concatenation turns an unset id into the string "null" rather than returning null.
		return containerID + ""; // string type
	}

	@Override
	public String[] getColumns() {
		return new String[] {"CONTAINER_ID", 
				"TIME", 
				"TRACKER_ID", 
				"EXPIRY",
				"CONTAINER_STATUS",
				"PACKAGE_NAME"};
	}

	@Override
	public void extractData(String key, Object value) {
		// Null column values are skipped, so the field keeps whatever value it held before.
		if(value == null) {
			return;
		}
		if("CONTAINER_ID".equalsIgnoreCase(key)) {
			setContainerID(value + "");
		} else if("TIME".equalsIgnoreCase(key)) {
			this.setTimestamp(value + "");
		} else if("TRACKER_ID".equalsIgnoreCase(key)) {
			setTrackerID(value + "");
		} else if("EXPIRY".equalsIgnoreCase(key)) {
			setExpiry(value + "");
		} else if("CONTAINER_STATUS".equalsIgnoreCase(key)) {
			// Parsed from the value's string form; a non-numeric value throws
			// NumberFormatException to the caller.
			setContainerStatus(Integer.valueOf(value + ""));
		} else if("PACKAGE_NAME".equalsIgnoreCase(key)) {
			setPackageName(value + "");
		}
	}

	@Override
	public String getTableName() {
		return "containerinfo";
	}

	public String getDeviceTracker() {
		return deviceTracker;
	}

	public void setDeviceTracker(String deviceTracker) {
		this.deviceTracker = deviceTracker;
	}

	@Override
	public String getDeleteQuery() {
		// Deletes every row with this tracker id, so trackerID must be set before a delete.
		return "TRACKER_ID" + "=?";
	}
	@Override
	public String[] getDeleteQueryArgs() {
		return new String[] {trackerID};
	}

	public String getLicKey() {
		return licKey;
	}

	public void setLicKey(String licKey) {
		this.licKey = licKey;
	}

	public String getDevId() {
		return devId;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
