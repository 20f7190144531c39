package com.samsung.klmsagent.bean.klm;

import android.app.enterprise.license.RightsObject;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Activation response. Numeric fields start at -1 and strings at null until a constructor, setter
 * or parcel read assigns them, so -1 can show that a value was never filled in.
 */
public class KLMActivationResponseBean implements Parcelable {

    /**
     * Expiry date of license as received from KLM activation response.
     */
    private long Expiry = -1L;
    /**
     * NextValidation date of activated license as received from KLM activation
     * response
     */
    private long NextValidation = -1L;
    /**
     * Tracker id of device as received from KLM activation response
     */
    private String DeviceTrackerId = null;
    /**
     * PackageName as received from KLM activation response
     */
    private String PackageName = null;
    /**
     * ResponseCode of KLM activation request status as received from KLM
     * activation response
     */
    private int ResponseCode = -1;

    public KLMActivationResponseBean() {

    }

    public KLMActivationResponseBean(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The argument order is tracker id, package, expiry, next validation, code, which is also the
     * parcel order. The two long arguments sit side by side and swap without a compile error.
     */
    public KLMActivationResponseBean(String deviceTrackerId, String pkgName, long expiry, long nextValidation,
            int responseCode) {
        DeviceTrackerId = deviceTrackerId;
        PackageName = pkgName;
        Expiry = expiry;
        NextValidation = nextValidation;
        ResponseCode = responseCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings come first, then the two longs, then the int. readFromParcel mirrors this
        // exactly, so a new field must go at the same position in both methods.
        dest.writeString(DeviceTrackerId);
        dest.writeString(PackageName);
        dest.writeLong(Expiry);
        dest.writeLong(NextValidation);
        dest.writeInt(ResponseCode);
    }

    public void readFromParcel(Parcel in) {
        DeviceTrackerId = in.readString();
        PackageName = in.readString();
        Expiry = in.readLong();
        NextValidation = in.readLong();
        ResponseCode = in.readInt();
    }

    /**
     * This method is to get the device tracker id
     * 
     * @return device Tracker Id as string
     */
    public String getDeviceTrackerId() {
        return DeviceTrackerId;
    }

    /**
     * This method is to set the deviceTrackerId
     * 
     * @param deviceTrackerId
     */
    public void setgetDeviceTrackerId(String deviceTrackerId) {
        DeviceTrackerId = deviceTrackerId;
    }

    /**
     * This method is to set the package name
     * 
     * @param pkgName
     */
    public void setPakcageName(String pkgName) {
        PackageName = pkgName;
    }

    /**
     * This method is to get the package name
     * 
     * @return PackageName as string
     */
    public String getPakcageName() {
        return PackageName;
    }

    /**
     * This method is to get the expiry details
     * 
     * @return Expiry as long
     */
    public long getExpiry() {
        return Expiry;
    }

    /**
     * This method is to set the expiry details
     * 
     * @param expiry
     */
    public void setExpiry(long expiry) {
        Expiry = expiry;
    }

    /**
     * This method is to get the next validation details
     * 
     * @return NextValidation as long
     */
    public long getNextValidation() {
        return NextValidation;
    }

    /**
     * This method is to set the next validation details
     * 
     * @param nextValidation
     */
    public void setNextValidation(long nextValidation) {
        NextValidation = nextValidation;
    }

    /**
     * This method is to get the response code details
     * 
     * @return ResponseCode as int
     */
    public int getResponseCode() {
        return ResponseCode;
    }

    /**
     * This method is to set the response code details
     * 
     * @param responseCode
     */
    public void setResponseCode(int responseCode) {
        ResponseCode = responseCode;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMActivationResponseBean createFromParcel(Parcel in) {
            return new KLMActivationResponseBean(in);
        }

        public KLMActivationResponseBean[] newArray(int size) {
            return new KLMActivationResponseBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always returns null; no RightsObject is built from this response.
     */
    public RightsObject getRegisterResponseContainer() {
        return null;
    }

}
