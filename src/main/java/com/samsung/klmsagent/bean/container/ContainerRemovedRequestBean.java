/*
 * Holds one container-removed request, made of four strings and two ints, and carries it through a
 * Parcel. The fields start as null or -1 and are set by the six-argument constructor, the setters
 * or readFromParcel. It matches the container-created request, with a tracker id added after the
 * package name. Both parcel methods must list the fields in the same order.
 */
package com.samsung.klmsagent.bean.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ContainerRemovedRequestBean implements Parcelable {

    private String PackageName = null;
    private String TrackerId = null;
    /**
     * The int fields start at -1 until they are set.
     */
    private int ContainerID = -1;
    private String RequestID = null;
    private int RequestType = -1;
    private String RequestData = null;

    public ContainerRemovedRequestBean() {
    }

    public ContainerRemovedRequestBean(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The arguments follow the parcel order. For example, ("pkg", "t1", 4, "r1", 2, "d") sets
     * TrackerId to "t1", ContainerID to 4 and RequestType to 2.
     */
    public ContainerRemovedRequestBean(String mPackageName, String
            mTrackerId, int mContainerID, String mRequestID,
                                       int mRequestType, String mRequestData) {
        this.PackageName = mPackageName;
        this.TrackerId = mTrackerId;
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
        // The order is string, string, int, string, int, string, and readFromParcel repeats it
        // exactly. Any change on one side only shifts every later field. Null strings are allowed
        // and read back as null.
        dest.writeString(this.PackageName);
        dest.writeString(this.TrackerId);
        dest.writeInt(this.ContainerID);
        dest.writeString(this.RequestID);
        dest.writeInt(this.RequestType);
        dest.writeString(this.RequestData);
    }

    /**
     * Reads back each field with the same type and at the same position as writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        this.PackageName = in.readString();
        this.TrackerId = in.readString();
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

    public String getTrackerId() {
        return TrackerId;
    }

    public void setTrackerId(String mTrackerId) {
        this.TrackerId = mTrackerId;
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
     * Android locates this field by the name CREATOR when the request is read as a nested value.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public ContainerRemovedRequestBean createFromParcel(Parcel in) {
                    return new ContainerRemovedRequestBean(in);
                }

                @Override
                public ContainerRemovedRequestBean[] newArray(int size) {
                    return new ContainerRemovedRequestBean[size];
                }
            };

}
