/*
 * Holds the four strings of a license activation request (key, package name, install type and key
 * type) and flattens them into a Parcel for transfer. Every field starts as null, and the
 * three-argument constructor leaves the install type null, so callers that need one use the
 * four-argument form.
 */
package com.samsung.klmsagent.bean.klm;

import android.os.Parcel;
import android.os.Parcelable;

public class KLMActivationRequestBean implements Parcelable {

    private String LicenseKey = null;
    private String InstallType = null;
    private String LicenseKeyType = null;
    private String PackageName = null;

    public KLMActivationRequestBean() {
    }

    public KLMActivationRequestBean(Parcel in) {
        readFromParcel(in);
    }

    public KLMActivationRequestBean(String licenseKey, String pkgName, String iLicenseKeyType) {
        LicenseKey = licenseKey;
        PackageName = pkgName;
        InstallType = null;
        LicenseKeyType = iLicenseKeyType;
    }

    public KLMActivationRequestBean(String licenseKey, String pkgName, String installType, String iLicenseKeyType) {
        LicenseKey = licenseKey;
        PackageName = pkgName;
        InstallType = installType;
        LicenseKeyType = iLicenseKeyType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is key, package, install type, key type, which differs from the field
        // declaration order. readFromParcel follows the same sequence, and swapping either side
        // would put values into the wrong fields.
        dest.writeString(LicenseKey);
        dest.writeString(PackageName);
        dest.writeString(InstallType);
        dest.writeString(LicenseKeyType);
    }

    public void readFromParcel(Parcel in) {
        LicenseKey = in.readString();
        PackageName = in.readString();
        InstallType = in.readString();
        LicenseKeyType = in.readString();
    }

    public String getLicenseKey() {
        return LicenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        LicenseKey = licenseKey;
    }

    public void setLicenseKeyType(String iLicenseKeyType) {
        LicenseKeyType = iLicenseKeyType;
    }

    public String getLicenseKeyType() {
        return LicenseKeyType;
    }

    /**
     * Android finds this creator by its field name when a KLMActivationRequestBean is read back
     * with readValue or readParcelable.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMActivationRequestBean createFromParcel(Parcel in) {
            return new KLMActivationRequestBean(in);
        }

        public KLMActivationRequestBean[] newArray(int size) {
            return new KLMActivationRequestBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPackageName(String pkgName) {
        PackageName = pkgName;
    }

    public String getPackageName() {
        return PackageName;
    }

}
