// Stand-in for the platform licence SDK's activation record, handed back to callers through the provider.
package com.samsung.android.knox.license;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Date;

public class ActivationInfo implements Parcelable {
    private String packageName;
    private State state;
    private String maskedLicenseKey;
    private String sku;
    private String productType;
    private Date activationDate;

    public static final class State {
        private final int value;

        private State(int value) {
            this.value = value;
        }

        public static State fromInt(int value) {
            return new State(value);
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public ActivationInfo() {
    }

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setState(State state) { this.state = state; }
    public void setMaskedLicenseKey(String maskedLicenseKey) { this.maskedLicenseKey = maskedLicenseKey; }
    public void setSku(String sku) { this.sku = sku; }
    public void setProductType(String productType) { this.productType = productType; }
    public void setActivationDate(Date activationDate) { this.activationDate = activationDate; }

    @Override
    public String toString() {
        return "{packageName=" + packageName + ", state=" + state + ", licenseKey=" + maskedLicenseKey + ", sku=" + sku
                + ", productType=" + productType + ", activationDate=" + activationDate + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(state == null ? Integer.MIN_VALUE : state.value);
        dest.writeString(maskedLicenseKey);
        dest.writeString(sku);
        dest.writeString(productType);
        dest.writeLong(activationDate == null ? Long.MIN_VALUE : activationDate.getTime());
    }

    public static final Creator<ActivationInfo> CREATOR = new Creator<ActivationInfo>() {
        public ActivationInfo createFromParcel(Parcel in) {
            ActivationInfo info = new ActivationInfo();
            info.packageName = in.readString();
            int state = in.readInt();
            info.state = state == Integer.MIN_VALUE ? null : State.fromInt(state);
            info.maskedLicenseKey = in.readString();
            info.sku = in.readString();
            info.productType = in.readString();
            long date = in.readLong();
            info.activationDate = date == Long.MIN_VALUE ? null : new Date(date);
            return info;
        }

        public ActivationInfo[] newArray(int size) {
            return new ActivationInfo[size];
        }
    };
}
