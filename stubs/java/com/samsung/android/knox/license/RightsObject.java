// Stand-in for the platform licence SDK's rights object (the licence's state, dates, type and permissions).
package com.samsung.android.knox.license;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

public class RightsObject implements Parcelable {
    private String instanceId;
    private String state;
    private String licenseType;
    private long issueDate;
    private long expiryDate;
    private long uploadFrequencyTime;
    private long uploadTime;
    private List<String> permissions;

    public RightsObject() {
    }

    protected RightsObject(Parcel in) {
        instanceId = in.readString();
        state = in.readString();
        licenseType = in.readString();
        issueDate = in.readLong();
        expiryDate = in.readLong();
        uploadFrequencyTime = in.readLong();
        uploadTime = in.readLong();
        permissions = in.createStringArrayList();
    }

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getLicenseType() { return licenseType; }
    public void setLicenseType(String licenseType) { this.licenseType = licenseType; }
    public long getIssueDate() { return issueDate; }
    public void setIssueDate(long issueDate) { this.issueDate = issueDate; }
    public long getExpiryDate() { return expiryDate; }
    public void setExpiryDate(long expiryDate) { this.expiryDate = expiryDate; }
    public long getUploadFrequencyTime() { return uploadFrequencyTime; }
    public void setUploadFrequencyTime(long uploadFrequencyTime) { this.uploadFrequencyTime = uploadFrequencyTime; }
    public long getUploadTime() { return uploadTime; }
    public void setUploadTime(long uploadTime) { this.uploadTime = uploadTime; }
    public List<String> getPermissions() { return permissions; }
    public void setPermissions(List<String> permissions) { this.permissions = permissions; }

    @Override
    public String toString() {
        return "{instanceId=" + instanceId + ", state=" + state + ", licenseType=" + licenseType + ", issueDate=" + issueDate
                + ", expiryDate=" + expiryDate + ", permissions=" + permissions + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(instanceId);
        dest.writeString(state);
        dest.writeString(licenseType);
        dest.writeLong(issueDate);
        dest.writeLong(expiryDate);
        dest.writeLong(uploadFrequencyTime);
        dest.writeLong(uploadTime);
        dest.writeStringList(permissions);
    }

    public static final Creator<RightsObject> CREATOR = new Creator<RightsObject>() {
        public RightsObject createFromParcel(Parcel in) {
            return new RightsObject(in);
        }

        public RightsObject[] newArray(int size) {
            return new RightsObject[size];
        }
    };
}
