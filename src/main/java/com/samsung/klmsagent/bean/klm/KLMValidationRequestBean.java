package com.samsung.klmsagent.bean.klm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Validation request: a tracker id plus two int fields that stay -1 until assigned. The fields are
 * package-private, so classes in this package can write them without the setters.
 */
public class KLMValidationRequestBean implements Parcelable {

    String trackId = null;
    int activationId = -1;
    int onPremInfo = -1;

    public KLMValidationRequestBean() {
    }

    public KLMValidationRequestBean(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The argument order matches the parcel order: track id, activation id, on-prem info. The two
     * ints share a type, so swapping them still compiles.
     */
    public KLMValidationRequestBean(String trackId, int activationId, int onPremInfo) {
        this.trackId = trackId;
        this.activationId = activationId;
        this.onPremInfo = onPremInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read a string, an int and an int in this same order.
        dest.writeString(trackId);
        dest.writeInt(activationId);
        dest.writeInt(onPremInfo);
    }

    public void readFromParcel(Parcel in) {
        this.trackId = in.readString();
        this.activationId = in.readInt();
        this.onPremInfo = in.readInt();
    }

    /**
     * This method is to set the track id
     * 
     * @param trackId
     */
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    /**
     * This method is to get the track id
     * 
     * @return trackId as string
     */
    public String getTrackId() {
        return trackId;
    }

    /**
     * This method is to set the activation id
     * 
     * @param activationId
     */
    public void setActivationId(int activationId) {
        this.activationId = activationId;
    }

    /**
     * This method is to get the activation id
     * 
     * @return activationId as int
     */

    public int getActivationId() {
        return activationId;
    }

    /**
     * This method is to set the on-premise info
     * 
     * @param onPremInfo
     */
    public void setOnPremInfo(int onPremInfo) {
        this.onPremInfo = onPremInfo;
    }

    /**
     * This method is to get the on-premise info
     * 
     * @return onPremInfo as int
     */

    public int getOnPremInfo() {
        return onPremInfo;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMValidationRequestBean createFromParcel(Parcel in) {
            return new KLMValidationRequestBean(in);
        }

        public KLMValidationRequestBean[] newArray(int size) {
            return new KLMValidationRequestBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
