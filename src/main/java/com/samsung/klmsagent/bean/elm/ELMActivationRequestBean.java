/*
 * Carries the fields of an ELM activation request (license key, its type, package name and
 * version, and an APK hash) and moves them across an Android Parcel as five strings. Any field may
 * be null, since writeString and readString carry null through unchanged.
 */
package com.samsung.klmsagent.bean.elm;

import android.os.Parcel;
import android.os.Parcelable;

public class ELMActivationRequestBean implements Parcelable {
    // ELMActivationRequestBean attributes
    private String LicenseKeyType = null;
    private String LicenseKey = null;
    private String PakcageName = null;
    private String PakcageVer = null;
    private String ApkHash = null;

    public ELMActivationRequestBean() {
    }
    
    public ELMActivationRequestBean(Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * Leaves the key type null. Use the five-argument form or setLicenseKeyType to supply it.
     */
    public ELMActivationRequestBean(String LicenseKey, String PakcageName, String PakcageVer, String ApkHash){
        this.LicenseKey = LicenseKey;
        this.PakcageName = PakcageName;
        this.PakcageVer = PakcageVer;
        this.ApkHash = ApkHash;
        this.LicenseKeyType = null;
    }

    public ELMActivationRequestBean(String LicenseKey, String PakcageName, String PakcageVer, String ApkHash, String iLicenseKeyType){
        this.LicenseKey = LicenseKey;
        this.PakcageName = PakcageName;
        this.PakcageVer = PakcageVer;
        this.ApkHash = ApkHash;
        this.LicenseKeyType = iLicenseKeyType;
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public ELMActivationRequestBean createFromParcel(Parcel in)
        {
            return new ELMActivationRequestBean(in);
        }

        public ELMActivationRequestBean[] newArray(int size)
        {
            return new ELMActivationRequestBean[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        // LicenseKeyType is written first, then key, package name, version and hash.
        // readFromParcel must read in this same order, or each value lands in the wrong field.
        dest.writeString(LicenseKeyType);
        dest.writeString(LicenseKey);
        dest.writeString(PakcageName);
        dest.writeString(PakcageVer);
        dest.writeString(ApkHash);
    }

    public void readFromParcel(Parcel in) {
        
        LicenseKeyType = in.readString();
        LicenseKey = in.readString();
        PakcageName = in.readString();
        PakcageVer = in.readString();
        ApkHash = in.readString();        
        
    }
    
    public String getLicenseKey() {
        return LicenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        LicenseKey = licenseKey;
    }

    public String getPakcageName() {
        return PakcageName;
    }

    public void setPakcageName(String pakcageName) {
        PakcageName = pakcageName;
    }

    public String getPakcageVer() {
        return PakcageVer;
    }

    public void setPakcageVer(String pakcageVer) {
        PakcageVer = pakcageVer;
    }

    public String getApkHash() {
        return ApkHash;
    }

    public void setApkHash(String apkHash) {
        ApkHash = apkHash;
    }

    public void setLicenseKeyType(String iLicenseKeyType) {
        this.LicenseKeyType = iLicenseKeyType;
    }
    
    public String getLicenseKeyType() {
        return LicenseKeyType;
    }
}
