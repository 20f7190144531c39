package com.samsung.klmsagent.bean;

import android.content.ContentValues;

import java.io.Serializable;

/**
 *
 * <p>
 * Title:DeviceData
 * </p>
 * <p>
 * Description: Bean object representing all entities related to device data.
 * </p>
 *
 */
public final class DeviceData extends KLMSComponent implements Serializable{

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unique identifier of object
     */
    private int _id;
    /**
     * Time of KLM license is validated last time
     */
    private String time;
    /**
     * Tracker ID used to track the device's license change.
     */
    private String trackerId = null;
    /**
     * Name of the client package name
     */
    private String packageName;
    /**
     * License key
     */
    private String licenseKey;
    /**
     * License status
     */
    private int licenseStatus;
    /**
     * License expiry date of device
     */
    private String expiry;
    /**
     * Next validation alarm date of device
     */
    private String nextValidation;
    /**
     * The time to active alarm at next validation time
     */
    private String alarmTime;

    /**
     * Indicator which denoted that onprem license validated or not.
     */
    private int onPremInfo;



	/**
     * {@inheritDoc}
     */
    @Override
    public ContentValues getContentValue() {

        // Used to store key and value pair.
        ContentValues cv = new ContentValues();
        // put key and value
        cv.put("TRACKER_ID", trackerId);
        // Together with TRACKER_ID above, these columns make up the row. _id and licenseKey are
        // never written here. _id is only read back, and licenseKey is kept in memory only.
        cv.put("TIME", time);
        cv.put("PACKAGE_NAME", packageName);
        cv.put("LICENSE_EXPIRY", expiry);
        // licenseStatus and onPremInfo are ints, so they are stored as 0 when never set, never as
        // null.
        cv.put("LICENSE_STATUS", licenseStatus);
        cv.put("NEXT_VALIDATION", nextValidation);
        cv.put("ALARM_TIME", alarmTime);
        cv.put("ONPREM_INFO", onPremInfo);
        return cv;
    }

    @Override
    public String getID() {

        // An object whose _id was never read back gives "0".
        return "" + _id;
    }

    @Override
    public String getTableName() {

        return "deviceinfo";
    }

    @Override
    public String[] getColumns() {

        // _id is read here but never written by getContentValue, so a new object keeps _id 0 until
        // it is loaded from a row.
        return new String[] {"TIME", "TRACKER_ID", "PACKAGE_NAME", "_id", "LICENSE_EXPIRY", "LICENSE_STATUS", "NEXT_VALIDATION", "ALARM_TIME","ONPREM_INFO"};
    }

    @Override
    public void extractData(String columnName, Object value) {

        // A null value keeps the current field value. For int fields that is 0 unless set earlier.
        if (value == null)
            return;

        if ("TIME".equalsIgnoreCase(columnName)) {
            setTime(String.valueOf("" + value));
        } else if ("TRACKER_ID".equalsIgnoreCase(columnName)) {
            setTrackerId(String.valueOf(value));
        } else if ("PACKAGE_NAME".equalsIgnoreCase(columnName)) {
            setPackageName(String.valueOf(value));
        } else if ("_id".equalsIgnoreCase(columnName)) {
            // The value is parsed from its text form and unboxed into an int. Text such as "1.5"
            // throws NumberFormatException.
            set_id(Integer.valueOf("" + value));
        } else if ("LICENSE_STATUS".equalsIgnoreCase(columnName)) {
            setLicenseStatus(Integer.valueOf("" + value));
        } else if ("LICENSE_EXPIRY".equalsIgnoreCase(columnName)) {
            setExpiry(String.valueOf(value));
        } else if ("NEXT_VALIDATION".equalsIgnoreCase(columnName)) {
            setNextValidation(String.valueOf(value));
        } else if ("ALARM_TIME".equalsIgnoreCase(columnName)) {
            setAlarmTime(String.valueOf(value));
        } else if ("ONPREM_INFO".equalsIgnoreCase(columnName)) {
            setOnPremInfo(Integer.valueOf("" + value));
        }

    }

    /**
     * Gets the onPremInfo
     * @return
     */
    public int getOnPremInfo() {
        return onPremInfo;
    }

    /**
     * Sets the onPremInfo
     * @param onPremInfo
     */
    public void setOnPremInfo(int onPremInfo) {
        this.onPremInfo = onPremInfo;
    }

    /**
     * Gets the packageName.
     * @return packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Sets the packageName.
     * @param packageName
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Gets the trackerId
     * @return
     */
    public String getTrackerId() {
        return trackerId;
    }

    /**
     * Sets the trackerId
     * @param trackerId
     */
    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    /**
     * Gets the time
     * @return
     */
    public String getTime() {
        return time;
    }

    /**
     * Sets the time
     * @param time
     */
    public void setTime(String time) {

        this.time = time;
    }

    /**
     * Gets the license key
     * @return
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Sets the license key
     * @param licenseKey
     */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Gets the license status
     * @return
     */
    public int getLicenseStatus() {
        return licenseStatus;
    }

    /**
     * Sets the license status
     * @param licenseStatus
     */
    public void setLicenseStatus(int licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    /**
     * Gets the expiry
     * @return
     */
    public String getExpiry() {
        return expiry;
    }

    /**
     * Sets the expiry
     * @param expiry
     */
    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    /**
     * Gets the next validation
     * @return nextValidation
     */
    public String getNextValidation() {
        return nextValidation;
    }

    /**
     * Sets the next validation
     * @param nextValidation
     */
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

        // This removes every row with this package name, whatever its _id.
        return "PACKAGE_NAME=?";
    }

    @Override
    public String[] getDeleteQueryArgs() {
        // There is one argument for the single '?', and it is null when packageName is unset.
        return new String[]{packageName};
    }

    /**
     * Gets the Unique identifier of object
     * @return
     */
    public int get_id() {
        return _id;
    }

    /**
     * Sets the Unique identifier of object
     * @param _id
     */
    public void set_id(int _id) {
        this._id = _id;
    }

}
