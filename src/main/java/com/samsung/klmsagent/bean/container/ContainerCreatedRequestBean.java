/*
 * Holds one container-created request, made of three strings and two ints, and carries it through
 * a Parcel. The fields start as null or -1 and are set by the five-argument constructor, the
 * setters or readFromParcel. writeToParcel and readFromParcel list the fields in the same order,
 * and that order must be kept when fields change.
 */
package com.samsung.klmsagent.bean.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ContainerCreatedRequestBean implements Parcelable {

    private String PackageName = null;
    /**
     * Both int fields start at -1 until they are set.
     */
    private int ContainerID = -1;
    private String RequestID = null;
    private int RequestType = -1;
    private String RequestData = null;

    public ContainerCreatedRequestBean() {
    }

    public ContainerCreatedRequestBean(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The arguments follow the parcel order. For example, ("pkg", 3, "r1", 2, "d") sets
     * ContainerID to 3 and RequestType to 2.
     */
    public ContainerCreatedRequestBean(String mPackageName, int mContainerID, String mRequestID,
                                       int mRequestType, String mRequestData) {
        this.PackageName = mPackageName;
        this.ContainerID = mContainerID;
        this.RequestID = mRequestID;
        this.RequestType = mRequestType;
        this.RequestData = mRequestData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings and ints alternate here. If the order moved in only one of the two parcel
        // methods, a read would consume the wrong kind of data and every later field would be
        // misread. Null strings are allowed and come back as null.
        dest.writeString(this.PackageName);
        dest.writeInt(this.ContainerID);
        dest.writeString(this.RequestID);
        dest.writeInt(this.RequestType);
        dest.writeString(this.RequestData);
    }

    /**
     * Reads each field with the same type and at the same position as writeToParcel wrote it.
     */
    public void readFromParcel(Parcel in) {
        this.PackageName = in.readString();
        this.ContainerID = in.readInt();
        this.RequestID = in.readString();
        this.RequestType = in.readInt();
        this.RequestData = in.readString();
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String mPackageName) {
        this.PackageName = mPackageName;
    }

    public int getContainerID() {
        return ContainerID;
    }

    public void setContainerID(int mContainerID) {
        this.ContainerID = mContainerID;
    }

    public String getRequestID() {
        return RequestID;
    }

    public void setRequestID(String mRequestID) {
        this.RequestID = mRequestID;
    }

    public int getRequestType() {
        return RequestType;
    }

    public void setRequestType(int mRequestType) {
        this.RequestType = mRequestType;
    }

    public String getRequestData() {
        return RequestData;
    }

    public void setRequestData(String mRequestData) {
        this.RequestData = mRequestData;
    }

    /**
     * Android finds this field by the name CREATOR when the request is read as a nested value.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public ContainerCreatedRequestBean createFromParcel(Parcel in) {
                    return new ContainerCreatedRequestBean(in);
                }

                @Override
                public ContainerCreatedRequestBean[] newArray(int size) {
                    return new ContainerCreatedRequestBean[size];
                }
            };

}
