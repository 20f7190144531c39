package com.samsung.klmsagent.bean.klm;

import android.app.enterprise.license.RightsObject;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Validation response. Int and long fields default to -1 and TrackerId to null, so an untouched
 * bean parcels as -1, null, -1, -1, -1, -1.
 */
public class KLMValidationResponseBean implements Parcelable {

    private int ResponseCode = -1;
    private String TrackerId = null;
    private int EnrollStatus = -1;
    private int LicenseStatus = -1;
    /**
     * Its accessors are getExpriry and setExpriry, not getExpiry and setExpiry as in the
     * activation response.
     */
    private long Expriry = -1L;
    private long NextValidation = -1L;

    public KLMValidationResponseBean() {

    }

    /**
     * The argument order is code, tracker id, enroll status, license status, expiry, next
     * validation, the same as the parcel order. The adjacent ints and longs swap without a compile
     * error.
     */
    public KLMValidationResponseBean(int responseCode, String trackerId, int enrollStatus, int licenseStatus,
            long expiry, long nextValidation) {
        ResponseCode = responseCode;
        TrackerId = trackerId;
        EnrollStatus = enrollStatus;
        LicenseStatus = licenseStatus;
        Expriry = expiry;
        NextValidation = nextValidation;
    }

    public KLMValidationResponseBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Six values in a fixed order: int, string, int, int, long, long. readFromParcel reads
        // them back the same way, so an added field must go in the same place in both methods.
        dest.writeInt(ResponseCode);
        dest.writeString(TrackerId);
        dest.writeInt(EnrollStatus);
        dest.writeInt(LicenseStatus);
        dest.writeLong(Expriry);
        dest.writeLong(NextValidation);
    }

    public void readFromParcel(Parcel in) {
        ResponseCode = in.readInt();
        TrackerId = in.readString();
        EnrollStatus = in.readInt();
        LicenseStatus = in.readInt();
        Expriry = in.readLong();
        NextValidation = in.readLong();
    }

    /**
     * This method is to get the response code details
     * 
     * @return ResponseCode as int
     */
    public int getResponseCode() {
        return ResponseCode;
    }

    /**
     * This method is to set the response code details
     * 
     * @param responseCode
     */
    public void setResponseCode(int responseCode) {
        ResponseCode = responseCode;
    }

    /**
     * This method is to get the tracker id details
     * 
     * @return trackerId as String
     */
    public String getTrackerId() {
        return TrackerId;
    }

    /**
     * This method is to set the tracker id details
     * 
     * @param trackerId
     */
    public void setTrackerId(String trackerId) {
        TrackerId = trackerId;
    }

    /**
     * This method is to get the enrollStatus code details
     * 
     * @return enrollStatus as int
     */
    public int getEnrollStatus() {
        return EnrollStatus;
    }

    /**
     * This method is to set the enrollStatus code details
     * 
     * @param enrollStatus
     */
    public void setEnrollStatus(int enrollStatus) {
        this.EnrollStatus = enrollStatus;
    }

    /**
     * This method is to get the licenseStatus code details
     * 
     * @return licenseStatus as int
     */
    public int getLicenseStatus() {
        return LicenseStatus;
    }

    /**
     * This method is to set the licenseStatus code details
     * 
     * @param licenseStatus
     */
    public void setLicenseStatus(int licenseStatus) {
        LicenseStatus = licenseStatus;
    }

    /**
     * This method is to get the expriry details
     * 
     * @return Expriry as long
     */
    public long getExpriry() {
        return Expriry;
    }

    /**
     * This method is to set the expriry details
     * 
     * @param expriry
     */
    public void setExpriry(long expriry) {
        Expriry = expriry;
    }

    /**
     * This method is to get the next validation details
     * 
     * @return NextValidation as long
     */
    public long getNextValidation() {
        return NextValidation;
    }

    /**
     * This method is to set the next validation details
     * 
     * @param nextValidation
     */
    public void setNextValidation(long nextValidation) {
        this.NextValidation = nextValidation;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMValidationResponseBean createFromParcel(Parcel in) {
            return new KLMValidationResponseBean(in);
        }

        public KLMValidationResponseBean[] newArray(int size) {
            return new KLMValidationResponseBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always returns null; no RightsObject is built from this response.
     */
    public RightsObject getRegisterResponseContainer() {
        return null;
    }
}
