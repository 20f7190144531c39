/*
 * Carries what a license deactivation request needs (the package name, an initiator code and, when
 * known, the license key) and writes them to a Parcel. The two-argument constructor leaves the
 * license key null, and the initiator stays -1 until a constructor or setInitiator sets it.
 */
package com.samsung.klmsagent.bean.klm;

import android.os.Parcel;
import android.os.Parcelable;

public class KLMDeactivationRequestBean implements Parcelable {

    /**
     * -1 is the value a default-constructed request carries before any initiator is set.
     */
    private int Initiator = -1;
    private String LicenseKey = null;
    private String PackageName = null;

    public KLMDeactivationRequestBean() {
    }

    public KLMDeactivationRequestBean(Parcel in) {
        readFromParcel(in);
    }

    public KLMDeactivationRequestBean(String pkgName, int initiator) {
        PackageName = pkgName;
        Initiator = initiator;
    }

    public KLMDeactivationRequestBean(String licenseKey, String pkgName, int initiator) {
        LicenseKey = licenseKey;
        PackageName = pkgName;
        Initiator = initiator;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key and package name go first as strings and the initiator goes last as an int.
        // readFromParcel reads them back in this order, so the two methods must change together.
        dest.writeString(LicenseKey);
        dest.writeString(PackageName);
        dest.writeInt(Initiator);
    }

    public void readFromParcel(Parcel in) {
        LicenseKey = in.readString();
        PackageName = in.readString();
        Initiator = in.readInt();
    }

    public String getLicenseKey() {
        return LicenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        LicenseKey = licenseKey;
    }

    /**
     * This method is to set the package name
     * 
     * @param pkgName
     */
    public void setPackageName(String pkgName) {
        PackageName = pkgName;
    }

    /**
     * This method is to get the package name
     * 
     * @return PackageName as string
     */
    public String getPackageName() {
        return PackageName;
    }

    /**
     * This method is to set the Initiator
     * 
     * @param initiator
     */
    public void setInitiator(int initiator) {
        Initiator = initiator;
    }

    /**
     * This method is to get the Initiator
     * 
     * @return Initiator as int
     */
    public int getInitiator() {
        return Initiator;
    }

    /**
     * Android finds this creator by name to rebuild the request when it is read from a Parcel
     * through readValue.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMDeactivationRequestBean createFromParcel(Parcel in) {
            return new KLMDeactivationRequestBean(in);
        }

        public KLMDeactivationRequestBean[] newArray(int size) {
            return new KLMDeactivationRequestBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
