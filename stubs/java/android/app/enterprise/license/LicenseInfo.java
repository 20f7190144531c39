// Stand-in for the older platform licence SDK's licence record (package, version, instance id).
package android.app.enterprise.license;

import android.os.Parcel;
import android.os.Parcelable;

public class LicenseInfo implements Parcelable {
    private final String packageName;
    private final String packageVersion;
    private final String instanceId;

    public LicenseInfo(String packageName, String packageVersion, String instanceId) {
        this.packageName = packageName;
        this.packageVersion = packageVersion;
        this.instanceId = instanceId;
    }

    public String getPackageName() { return packageName; }
    public String getPackageVersion() { return packageVersion; }
    public String getInstanceId() { return instanceId; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(packageVersion);
        dest.writeString(instanceId);
    }

    public static final Creator<LicenseInfo> CREATOR = new Creator<LicenseInfo>() {
        public LicenseInfo createFromParcel(Parcel in) {
            return new LicenseInfo(in.readString(), in.readString(), in.readString());
        }

        public LicenseInfo[] newArray(int size) {
            return new LicenseInfo[size];
        }
    };
}
