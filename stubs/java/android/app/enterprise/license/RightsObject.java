// Stand-in for the older platform licence SDK's rights object: the same value as the newer SDK's.
package android.app.enterprise.license;

import android.os.Parcel;

public class RightsObject extends com.samsung.android.knox.license.RightsObject {
    public RightsObject() {
    }

    protected RightsObject(Parcel in) {
        super(in);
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
