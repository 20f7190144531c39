/*
 * Maps one container's license record to and from the "containerinfo" table. getContentValue
 * writes six columns, and extractData reads them back one column at a time by name. getDeleteQuery
 * and getDeleteQueryArgs together select rows by tracker ID. The deviceTracker field appears in
 * none of these three paths.
 */
package com.samsung.klmsagent.bean;

import android.content.ContentValues;

/**
 *
 * <p>
 * Title:ContainerData
 * </p>
 * <p>
 * Description:It is having details related to all container details.
 * </p>
 *
 */
public final class ContainerData extends KLMSComponent {

    /** ID of activated container */
    private String containerID;
    /** ID used to track the KLM License state change of activated container */
    private String trackerID;
    /** Time of KLM license is validated last time */
    private String timestamp;
    /** Expiry of KLM license */
    private String expiry;
    /** Package Name of KLM license */
    private String packageName;
    /** Tracker ID used to track the device's license change. */
    private String deviceTracker;
    /** License status of the container */
    private Integer containerStatus;

    /**
     * licKey, devId and model are not written by getContentValue or read by extractData, so their
     * values do not survive a save and reload through the table.
     */
    private String licKey;
    private String devId;
    private String model;

	/**
     * Constructor used to initiate container object
     */
    public ContainerData(){

    }

    public ContainerData(String containerID){
        this.containerID=containerID;
    }

    public String getContainerID() {
        return containerID;
    }

    public void setContainerID(String containerID) {
        this.containerID = containerID;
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
        // Keys here must match the names in getColumns and extractData, or a stored column would
        // never be read back into the object.
        cv.put("CONTAINER_ID",containerID);
        cv.put("TRACKER_ID",trackerID);
        cv.put("TIME",timestamp);
        cv.put("EXPIRY",this.expiry);
        cv.put("CONTAINER_STATUS",this.containerStatus);
        cv.put("PACKAGE_NAME",this.packageName);
        return cv;

    }

    @Override
    public String getID() {
        // Concatenating with "" turns a null containerID into the string "null" instead of
        // returning null.
        return ""+containerID;
    }

    @Override
    public String[] getColumns() {

        // The order of these names does not matter to extractData, which matches each name
        // case-insensitively.
        return new String[] {"CONTAINER_ID","TIME","TRACKER_ID","EXPIRY","CONTAINER_STATUS","PACKAGE_NAME"};
    }

    @Override
    public void extractData(String columnName, Object value) {


        // A null column value returns early and leaves the field as it was, so a SQL NULL never
        // clears a value already held.
        if(value ==null) return;

        if("CONTAINER_ID".equalsIgnoreCase(columnName)) {
            setContainerID(""+value);
        }
        else if("TIME".equalsIgnoreCase(columnName)) {
            setTimestamp(String.valueOf(""+value));
        }
        else if("TRACKER_ID".equalsIgnoreCase(columnName)) {
            setTrackerID(String.valueOf(value));
        }  else if("EXPIRY".equalsIgnoreCase(columnName)) {
            setExpiry(String.valueOf(""+value));
        }  else if("CONTAINER_STATUS".equalsIgnoreCase(columnName)) {
            // Integer.valueOf parses the text form of the value, so a stored "2" becomes 2, while
            // any non-numeric text throws NumberFormatException out of this method.
            setContainerStatus(Integer.valueOf(""+value));
        }  else if("PACKAGE_NAME".equalsIgnoreCase(columnName)) {
        setPackageName(String.valueOf(""+value));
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

        // Rows are matched on TRACKER_ID rather than CONTAINER_ID, so every row sharing this
        // tracker ID is deleted together.
        return "TRACKER_ID=?";
    }

    @Override
    public String[] getDeleteQueryArgs() {

        // The single argument binds to the one placeholder in getDeleteQuery, so both methods must
        // change together.
        return new String[]{trackerID};
    }

    public  String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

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
