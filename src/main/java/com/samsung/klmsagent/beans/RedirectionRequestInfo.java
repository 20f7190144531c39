/*
 * Holds the four values of a redirection request (device id, country ISO code, sales code and MCC)
 * as plain strings with getters and setters. None of them is validated.
 */
package com.samsung.klmsagent.beans;

/**
 * Contains information for a redirection request
 */

public class RedirectionRequestInfo {

    private String mDeviceID;

    private String mCountryISO;

    private String mSalesCode;

    private String mMCC;

    /**
     * The explicit nulls match the values Java already gives these fields, so the no-argument
     * object starts with all four unset.
     */
    public RedirectionRequestInfo() {
        mDeviceID = null;
        mCountryISO = null;
        mSalesCode = null;
        mMCC = null;
    }

    public RedirectionRequestInfo(String deviceID, String countryISO, String salesCode, String MCC) {
        this.mDeviceID = deviceID;
        this.mCountryISO = countryISO;
        this.mSalesCode = salesCode;
        this.mMCC = MCC;
    }

    public void setDeviceID(String deviceID) {
        this.mDeviceID = deviceID;
    }

    public void setCountryISO(String countryISO) {
        this.mCountryISO = countryISO;
    }

    public void setSalesCode(String salesCode) {
        this.mSalesCode = salesCode;
    }

    public void setMCC(String MCC) {
        this.mMCC = MCC;
    }

    public String getDeviceID() {
        return this.mDeviceID;
    }

    public String getCountryISO() {
        return this.mCountryISO;
    }

    public String getSalesCode() {
        return this.mSalesCode;
    }

    public String getMCC() {
        return this.mMCC;
    }

}
