// Stand-in for the older platform licence SDK's licence record: the same record as the newer SDK's.
package android.app.enterprise.license;

import android.os.Parcel;

public class LicenseInfo extends com.samsung.android.knox.license.LicenseInfo {
    public LicenseInfo(String packageName, String packageVersion, String instanceId) {
        super(packageName, packageVersion, instanceId);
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
