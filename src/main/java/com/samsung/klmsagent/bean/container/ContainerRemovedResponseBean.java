/*
 * Holds the result of a container-removed request, made of a package name, a tracker id, a
 * container id and a response code, and carries it through a Parcel. The int fields are -1 until
 * they are set. The four-argument constructor takes its values in a different order from the one
 * both parcel methods use.
 */
package com.samsung.klmsagent.bean.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ContainerRemovedResponseBean implements Parcelable {

    private String PackageName = null;
    private String ContainerTrackerId = null;
    private int ContainerID = -1;
    private int ResponseCode = -1;

    public ContainerRemovedResponseBean() {
    }

    public ContainerRemovedResponseBean(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The argument order is package, response code, container id, tracker id, which differs from
     * the parcel order. For example, ("pkg", 0, 7, "t1") sets ResponseCode 0 and ContainerID 7,
     * and the parcel then holds "pkg", "t1", 7, 0.
     */
    public ContainerRemovedResponseBean(
            String mPackageName, int mResponseCode,
            int mContainerID, String mContainerTrackerId
    ) {
        this.PackageName = mPackageName;
        this.ResponseCode = mResponseCode;
        this.ContainerID = mContainerID;
        this.ContainerTrackerId = mContainerTrackerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel order is package, tracker id, container id, response code. readFromParcel
        // must repeat it, since the two ints are told apart only by position.
        dest.writeString(this.PackageName);
        dest.writeString(this.ContainerTrackerId);
        dest.writeInt(this.ContainerID);
        dest.writeInt(this.ResponseCode);
    }

    /**
     * Reads back each field with the same type and at the same position as writeToParcel wrote it.
     */
    public void readFromParcel(Parcel in) {
        this.PackageName = in.readString();
        this.ContainerTrackerId = in.readString();
        this.ContainerID = in.readInt();
        this.ResponseCode = in.readInt();
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String mPackageName) {
        this.PackageName = mPackageName;
    }

    public int getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(int mResponseCode) {
        this.ResponseCode = mResponseCode;
    }

    public int getContainerID() {
        return ContainerID;
    }

    public void setContainerID(int mContainerID) {
        this.ContainerID = mContainerID;
    }

    public String getContainerTrackerId() {
        return ContainerTrackerId;
    }

    public void setContainerTrackerId(String mContainerTrackerId) {
        this.ContainerTrackerId = mContainerTrackerId;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild the response.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public ContainerRemovedResponseBean createFromParcel(Parcel in) {
                    return new ContainerRemovedResponseBean(in);
                }

                @Override
                public ContainerRemovedResponseBean[] newArray(int size) {
                    return new ContainerRemovedResponseBean[size];
                }
            };

}
