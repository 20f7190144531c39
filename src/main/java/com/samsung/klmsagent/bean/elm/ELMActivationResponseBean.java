/*
 * Holds the result of an ELM activation (instance id, package name and version, status text,
 * server time, a permission group, a RightsObject and an Error) and copies them across an Android
 * Parcel. The five strings are written first with writeString, then the three object fields with
 * writeValue, and readFromParcel reads them back in that same order. The two ordinary constructors
 * set the permission group to UNKNOWN_GROUP, so it is null only if set that way or read back as
 * null from a parcel.
 */
package com.samsung.klmsagent.bean.elm;

import android.app.enterprise.license.Error;
import android.app.enterprise.license.RightsObject;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.datamanager.EnumSeries;

public class ELMActivationResponseBean implements Parcelable {
    // ELMActivationResponseBean attributes
    private String InstanceId = null;
    private String PackageName = null;
    private String PackageVer = null;
    private String Status = null;
    private String ServerTime = null;
    /**
     * Starts as UNKNOWN_GROUP in both non-parcel constructors rather than null.
     */
    private EnumSeries.LicensePermissionGroup mPermissionGroup = null;
    private RightsObject RO = null;
    private Error Error = null;
    
    public ELMActivationResponseBean() {
        mPermissionGroup = EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP;
    }
    
    public ELMActivationResponseBean(Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * Stores RO and Error exactly as passed; pass null when the reply has none, which the getters
     * then return.
     */
    public ELMActivationResponseBean(String InstanceId, String PackageName, String PackageVer, String Status, RightsObject RO, String ServerTime, Error Error) {
        this.InstanceId = InstanceId;
        this.PackageName = PackageName;
        this.PackageVer = PackageVer;
        this.Status = Status;
        this.RO = RO;
        this.ServerTime = ServerTime;
        this.Error = Error;
        this.mPermissionGroup = EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public ELMActivationResponseBean createFromParcel(Parcel in)
        {
            return new ELMActivationResponseBean(in);
        }

        public ELMActivationResponseBean[] newArray(int size)
        {
            return new ELMActivationResponseBean[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(InstanceId);
        dest.writeString(PackageName);
        dest.writeString(PackageVer);
        dest.writeString(Status);
        dest.writeString(ServerTime);
        // writeValue tags each value with its type, so a null here is written and read back as
        // null rather than breaking the read.
        dest.writeValue(mPermissionGroup);
        dest.writeValue(RO);
        dest.writeValue(Error);
        
    }

    public void readFromParcel(Parcel in) {

        InstanceId = in.readString();
        PackageName = in.readString();
        PackageVer = in.readString();
        Status = in.readString();
        ServerTime = in.readString();
        // Each readValue is given the class loader of the type it expects, which lets the Parcel
        // rebuild that class. The casts throw ClassCastException if the parcel was written in a
        // different order.
        mPermissionGroup = (EnumSeries.LicensePermissionGroup) in.readValue(EnumSeries.LicensePermissionGroup.class.getClassLoader());
        RO = (RightsObject) in.readValue(RightsObject.class.getClassLoader());
        Error = (Error) in.readValue(Error.class.getClassLoader());
        
    }
    

    public String getInstanceId() {
        return InstanceId;
    }

    public void setInstanceId(String instanceId) {
        InstanceId = instanceId;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        PackageName = packageName;
    }

    public String getPackageVer() {
        return PackageVer;
    }

    public void setPackageVer(String packageVer) {
        PackageVer = packageVer;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public RightsObject getRO() {
        return RO;
    }

    public void setRO(RightsObject rO) {
        RO = rO;
    }
    
    public String getServerTime() {
        return ServerTime;
    }

    public void setServerTime(String serverTime) {
        ServerTime = serverTime;
    }

    public Error getError() {
        return Error;
    }

    public void setError(Error error) {
        Error = error;
    }
    
    public EnumSeries.LicensePermissionGroup getLicensePermissionGroup() {
        return mPermissionGroup;
    }

    public void setLicensePermissionGroup(EnumSeries.LicensePermissionGroup mLicensePermissionGroup) {
        this.mPermissionGroup = mLicensePermissionGroup;
    }
}
