package com.samsung.klmsagent.bean;

/**
 *
 * <p>Title:DeviceInfo</p>
 *  <p>Description:It will holds the device information.</p>
 *
 */
public class DeviceInfo {

    /**
     * Every field starts null, and its getter returns null until it is set.
     */
    private String mIMEI = null;
    private String mModel = null;
    private String mAndroidVersion = null;
    private String mBuildNumber = null;
    private String mMCC = null;
    private String mEsdkVer = null;
    private String mDeviceCarrier = null;
    private String mSimCarrier1 = null;
    private String mSimCarrier2 = null;
    private String mClientTimeZone = null;


    /**
     * Constructor used to initiate DeviceInfo object.
     */
    public DeviceInfo()
    {

    }

    /**
     * Constructor used to initiate DeviceInfo object.
     * @param imei
     * @param model
     * @param androidVersion
     * @param buildNumber
     * @param mcc
     * @param deviceCarrier
     * @param simCarrier1
     * @param simCarrier2
     * @param cilentTimeZone
     */
    public DeviceInfo(String imei,String model,String androidVersion,String buildNumber,String mcc,String deviceCarrier,String simCarrier1,String simCarrier2,String cilentTimeZone)
    {
        // This constructor sets every field except mEsdkVer, which only setEsdkVer fills. All nine
        // parameters are Strings, so swapped arguments, for example mcc and deviceCarrier, still
        // compile. Keep the order: imei, model, androidVersion, buildNumber, mcc, deviceCarrier,
        // simCarrier1, simCarrier2, time zone.
        mIMEI = imei;
        mModel = model;
        mAndroidVersion = androidVersion;
        mBuildNumber = buildNumber;
        mMCC = mcc;
        mDeviceCarrier = deviceCarrier;
        mSimCarrier1 = simCarrier1;
        mSimCarrier2 = simCarrier2;
        mClientTimeZone = cilentTimeZone;
    }
    /**
     * Used to set device cilent time zone.
     * @param cilentTimeZone
     */
    public void setCilentTimeZone(String cilentTimeZone)
    {
        // The time zone is stored as given. Its format is not checked here.
        mClientTimeZone = cilentTimeZone;
    }

    /**
     * Used to get device cilent time zone.
     * @return
     */
    public String getCilentTimeZone()
    {
        return mClientTimeZone;
    }

    /**
     * Setters store values as given, with no checks. Passing null clears a field.
     */
    public void setIMEI(String IMEI)
    {
        mIMEI = IMEI;
    }

    public void setModel(String model)
    {
        mModel = model;
    }

    public void setAndroidVersion(String androidVersion)
    {
        mAndroidVersion = androidVersion;
    }

    public void setBuildNumber(String buildNumber)
    {
        mBuildNumber = buildNumber;
    }

    public void setMCC(String MCC)
    {
        mMCC = MCC;
    }

    public void setEsdkVer(String esdkVer)
    {
        mEsdkVer = esdkVer;
    }

    public void setDeviceCarrier(String deviceCarrier)
    {
        mDeviceCarrier = deviceCarrier;
    }
    public void setSimCarrier1(String simCarrier)
    {
        mSimCarrier1 = simCarrier;
    }

    public void setSimCarrier2(String simCarrier)
    {
        mSimCarrier2 = simCarrier;
    }

    /**
     * Retrieve IMEI identifier.
     * @return IMEI identifier
     */
    public String getIMEI()
    {
        return mIMEI;
    }

    /**
     * Retrieve device model
     * @return device model
     */
    public String getModel()
    {
        return mModel;
    }

    /**
     * Retrieve Android platform version of the device
     * @return Android platform version
     */
    public String getAndroidVersion()
    {
        return mAndroidVersion;
    }

    /**
     * Retrieve device build number
     * @return device build number
     */
    public String getBuildNumber()
    {
        return mBuildNumber;
    }

    /**
     * Retrieve Mobile Country Code(MCC) used for device.
     * @return device MCC
     */
    public String getMCC()
    {
        return mMCC;
    }

    /**
     * Retrieve Enterprise SDK version.
     * @return Enterprise SDK version
     */
    public String getEsdkVer()
    {
        return mEsdkVer;
    }
    /**
     * Retrieve device carrier.
     * @return device carrier
     */
    public String getDeviceCarrier()
    {
        return mDeviceCarrier;
    }
    /**
     * Retrieve SIM(slot1) carrier.
     * @return SIM(slot1) carrier
     */
    public String getSimCarrier1()
    {
        return mSimCarrier1;
    }

    /**
     * Retrieve SIM(slot2) carrier.
     * @return SIM(slot2) carrier
     */
    public String getSimCarrier2()
    {
        return mSimCarrier2;
    }

}
