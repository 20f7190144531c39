/*
 * Holds one attribution request as seven strings and carries them through a Parcel. Callers fill
 * it through one of the three value constructors or the setters, and any field that is not given
 * stays null. writeToParcel emits the seven strings in a fixed order and readFromParcel reads them
 * back by position, so the two lists must change together.
 */
package com.samsung.klmsagent.bean.attribution;

import android.os.Parcel;
import android.os.Parcelable;

public class AttributionRequestBean implements Parcelable {

    /**
     * These six fields are package-private, unlike RequestID, so other classes in this package can
     * reach them without the accessors.
     */
    String Type = null;
    String Mode_Status = null;
    String PackageName = null;
    String Gear_Platform = null;
    String Gear_Model = null;
    String Gear_DeviceId = null;
    private String RequestID = null;

    public AttributionRequestBean() {
    }

    /**
     * PackageName and the three Gear fields stay null with this constructor.
     */
    public AttributionRequestBean(String type, String mode, String mSRequestId) {
        Type = type;
        Mode_Status = mode;
        RequestID = mSRequestId;
    }

    /**
     * The three Gear fields stay null with this constructor.
     */
    public AttributionRequestBean(String type, String mode, String packageName, String mSRequestId) {
        Type = type;
        Mode_Status = mode;
        PackageName = packageName;
        RequestID = mSRequestId;
    }

    /**
     * The argument order here is the same as the parcel order: type, mode, package, the three Gear
     * values, then the request id.
     */
    public AttributionRequestBean(String type, String mode, String packageName, String gear_Platform, String gear_Model, String gear_DeviceId, String requestId) {
        Type = type;
        Mode_Status = mode;
        PackageName = packageName;
        Gear_Platform = gear_Platform;
        Gear_Model = gear_Model;
        Gear_DeviceId = gear_DeviceId;
        RequestID = requestId;
    }

    /**
     * The fields are filled only from the parcel, in writeToParcel's order.
     */
    public AttributionRequestBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString then returns null, so unset fields come back as
        // null. For example, a bean built by the three-argument constructor returns with
        // PackageName and the Gear fields still null.
        dest.writeString(this.Type);
        dest.writeString(this.Mode_Status);
        dest.writeString(this.PackageName);
        dest.writeString(this.Gear_Platform);
        dest.writeString(this.Gear_Model);
        dest.writeString(this.Gear_DeviceId);
        dest.writeString(this.RequestID);
    }

    /**
     * Because all seven fields are strings, swapping two lines here or in writeToParcel raises no
     * error; it just puts each value into the other field.
     */
    public void readFromParcel(Parcel in) {
        this.Type = in.readString();
        this.Mode_Status = in.readString();
        this.PackageName = in.readString();
        this.Gear_Platform = in.readString();
        this.Gear_Model = in.readString();
        this.Gear_DeviceId = in.readString();
        this.RequestID = in.readString();
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        this.Type = type;
    }

    public String getMode_Status() {
        return Mode_Status;
    }

    public void setMode_Status(String mode) {
        this.Mode_Status = mode;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        this.PackageName = packageName;
    }

    public String getGear_Platform() {
        return Gear_Platform;
    }

    public void setGear_Platform(String gearPlatform) {
        this.Gear_Platform = gearPlatform;
    }

    public String getGear_Model() {
        return Gear_Model;
    }

    public void setGear_Model(String gearModel) {
        this.Gear_Model = gearModel;
    }

    public String getGear_DeviceId() {
        return Gear_DeviceId;
    }

    public void setGear_DeviceId(String gearDeviceId) {
        this.Gear_DeviceId = gearDeviceId;
    }

    public String getRequestID() {
        return RequestID;
    }

    public void setRequestID(String requestId) {
        this.RequestID = requestId;
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild the request when it is read back
     * as a nested value.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public AttributionRequestBean createFromParcel(Parcel in) {
                    return new AttributionRequestBean(in);
                }

                @Override
                public AttributionRequestBean[] newArray(int size) {
                    return new AttributionRequestBean[size];
                }
            };

}
