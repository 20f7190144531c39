package com.samsung.klmsagent.bean;

/**
 *
 * <p>Title:RedirectionRequestInfo</p>
 * <p> Description:It keep tracking of the request message related to redirection.</p>
 *
 */
public class RedirectionRequestInfo {

    /**
     *该设备的设备ID
     */
    private String mDeviceID = null;

    /**
     * Country format letter code of the device
     */
    private String mCountryISO = null;

    /**
     * Sales code of the OS
     */
    private String mSalesCode = null;

    /**
     * Mobile Country Code of the device
     */
    private String mMCC = null;

    /**
     * Constructor used to initiate RedirectionRequestInfo
     */
    public RedirectionRequestInfo()
    {

    }

    /**
     * Constructor used to initiate RedirectionRequestInfo
     * @param deviceID
     * @param countryISO
     * @param salesCode
     * @param MCC
     */
    public RedirectionRequestInfo(String deviceID,String countryISO,String salesCode,String MCC)
    {
        // All four parameters are Strings in the order deviceID, countryISO, salesCode, MCC, so
        // swapped arguments still compile. The no-argument constructor leaves every field null.
        mDeviceID = deviceID;
        mCountryISO = countryISO;
        mSalesCode = salesCode;
        mMCC = MCC;
    }

    /**
     * Is used to set the device id of the device.
     * @param deviceID
     */
    public void setDeviceID(String deviceID)
    {
        // Setters store values unchecked, and getters return null for any field never set.
        mDeviceID = deviceID;
    }

    /**
     * Is used to set the country format letter code of the device.
     * @param countryISO
     */
    public void setCountryISO(String countryISO)
    {
        mCountryISO = countryISO;
    }

    /**
     * Is used to set the sales code of the device.
     * @param salesCode
     */
    public void setSalesCode(String salesCode)
    {
        mSalesCode = salesCode;
    }
    /**
     * Is used to set the Mobile Country Code of the device.
     * @param MCC
     */
    public void setMCC(String MCC)
    {
        mMCC = MCC;
    }
    /**
     * Is used to get the device id of the device.
     * @return device id of the device
     */
    public String getDeviceID()
    {
        return mDeviceID;
    }
    /**
     * Is used to get the country format letter code of the device.
     * @return country format letter code of the device
     */
    public String getCountryISO()
    {
        return mCountryISO;
    }
    /**
     * Is used to get the sales code of the device.
     * @return sales code of the device
     */
    public String getSalesCode()
    {
        return mSalesCode;
    }
    /**
     * Is used to get the Mobile Country Code of the device.
     * @return MCC
     */
    public String getMCC()
    {
        return mMCC;
    }


}
