/*
 * Holds the integer result of an attribution request and carries it through a Parcel as a single
 * int. ResponseCode is -1 until the constructor, the setter or readFromParcel supplies a value.
 */
package com.samsung.klmsagent.bean.attribution;

import android.os.Parcel;
import android.os.Parcelable;

public class AttributionResponseBean implements Parcelable {

    private int ResponseCode = -1;

    public AttributionResponseBean() {
    }

    public AttributionResponseBean(int responseCode) {
        this.ResponseCode = responseCode;
    }

    public AttributionResponseBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One int is written and one is read back, so a code of 5 returns as 5 and an unset bean
        // returns -1.
        dest.writeInt(this.ResponseCode);
    }

    public void readFromParcel(Parcel in) {
        this.ResponseCode = in.readInt();
    }

    public int getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(int responseCode) {
        this.ResponseCode = responseCode;
    }

    /**
     * Android finds this field by its name CREATOR when it reads the response back.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public AttributionResponseBean createFromParcel(Parcel in) {
                    return new AttributionResponseBean(in);
                }

                @Override
                public AttributionResponseBean[] newArray(int size) {
                    return new AttributionResponseBean[size];
                }
            };

}
