/*
 * Holds the result of a container-created request: a package name, a tracker id, a container id, a
 * response code and two long values. It is filled by the six-argument constructor, the setters or
 * readFromParcel. It crosses a Parcel in one fixed order that both parcel methods share. The int
 * and long fields are -1 until they are set.
 */
package com.samsung.klmsagent.bean.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ContainerCreatedResponseBean implements Parcelable {

    private String PackageName = null;
    private String ContainerTrackerId = null;
    private int ContainerID = -1;
    private int ResponseCode = -1;
    /**
     * These two fields are longs, written with writeLong, so values beyond the int range survive
     * the parcel intact. Both start at -1.
     */
    private long NextValidation = -1;
    private long Expiry = -1;

    public ContainerCreatedResponseBean() {
    }

    public ContainerCreatedResponseBean(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The arguments follow the parcel order: two strings, two ints, then two longs.
     */
    public ContainerCreatedResponseBean(
            String mPackageName, String mContainerTrackerId,
            int mContainerID, int mResponseCode,
            long mNextValidation, long mExpiry
    ) {
        this.PackageName = mPackageName;
        this.ContainerTrackerId = mContainerTrackerId;
        this.ContainerID = mContainerID;
        this.ResponseCode = mResponseCode;
        this.NextValidation = mNextValidation;
        this.Expiry = mExpiry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence string, string, int, int, long, long is the contract with readFromParcel.
        // Changing a type or a position on one side only misreads every field after it.
        dest.writeString(this.PackageName);
        dest.writeString(this.ContainerTrackerId);
        dest.writeInt(this.ContainerID);
        dest.writeInt(this.ResponseCode);
        dest.writeLong(this.NextValidation);
        dest.writeLong(this.Expiry);
    }

    /**
     * Reads back each field with the same type and at the same position as writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        this.PackageName = in.readString();
        this.ContainerTrackerId = in.readString();
        this.ContainerID = in.readInt();
        this.ResponseCode = in.readInt();
        this.NextValidation = in.readLong();
        this.Expiry = in.readLong();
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

    public long getExpiry() {
        return Expiry;
    }

    public void setExpiry(long mExpiry) {
        this.Expiry = mExpiry;
    }

    public long getNextValidation() {
        return NextValidation;
    }

    public void setNextValidation(long mNextValidation) {
        this.NextValidation = mNextValidation;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String mPackageName) {
        this.PackageName = mPackageName;
    }

    /**
     * Android locates this field by the name CREATOR to rebuild the response.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public ContainerCreatedResponseBean createFromParcel(Parcel in) {
                    return new ContainerCreatedResponseBean(in);
                }

                @Override
                public ContainerCreatedResponseBean[] newArray(int size) {
                    return new ContainerCreatedResponseBean[size];
                }
            };

}
