package com.samsung.klmsagent.bean.klm;

import android.app.enterprise.license.RightsObject;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Deactivation response. ResponseCode is -1 and the strings are null until assigned, so an
 * untouched bean parcels as -1, null, null.
 */
public class KLMDeactivationResponseBean implements Parcelable {

    private int ResponseCode = -1;
    private String PackageName = null;
    private String TrackerId = null;

    public KLMDeactivationResponseBean() {
    }

    /**
     * The argument order matches the parcel order: code, package, tracker id.
     */
    public KLMDeactivationResponseBean(int responseCode, String pkgName, String trackerId) {
        ResponseCode = responseCode;
        PackageName = pkgName;
        TrackerId = trackerId;
    }

    public KLMDeactivationResponseBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int is written first here, unlike the activation response, which writes its strings
        // first. readFromParcel must keep this order.
        dest.writeInt(ResponseCode);
        dest.writeString(PackageName);
        dest.writeString(TrackerId);
    }

    public void readFromParcel(Parcel in) {
        ResponseCode = in.readInt();
        PackageName = in.readString();
        TrackerId = in.readString();
    }

    /**
     * This method is to set the response code details
     * 
     * @param responseCode
     */
    public void setResponseCode(int responseCode) {
        ResponseCode = responseCode;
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
     * This method is to set the tracker Id details
     * 
     * @param trackerId
     */
    public void setTrackerId(String trackerId) {
        TrackerId = trackerId;
    }

    /**
     * This method is to get the tracker Id details
     * 
     * @return TrackerId as String
     */
    public String getTrackerId() {
        return TrackerId;
    }

    /**
     * This method is to set the PackageName details
     * 
     * @param pkgName
     */
    public void setPackageName(String pkgName) {
        PackageName = pkgName;
    }

    /**
     * This method is to get the Package Name details
     * 
     * @return PackageName as String
     */
    public String getPackageName() {
        return PackageName;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMDeactivationResponseBean createFromParcel(Parcel in) {
            return new KLMDeactivationResponseBean(in);
        }

        public KLMDeactivationResponseBean[] newArray(int size) {
            return new KLMDeactivationResponseBean[size];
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
