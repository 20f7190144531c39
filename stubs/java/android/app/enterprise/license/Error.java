// Stand-in for the older platform licence SDK's error value: the same value as the newer SDK's.
package android.app.enterprise.license;

import android.os.Parcel;

public class Error extends com.samsung.android.knox.license.Error {
    public Error(int httpResponseCode, int errorCode, String errorDescription) {
        super(httpResponseCode, errorCode, errorDescription);
    }

    public static final Creator<Error> CREATOR = new Creator<Error>() {
        public Error createFromParcel(Parcel in) {
            return new Error(in.readInt(), in.readInt(), in.readString());
        }

        public Error[] newArray(int size) {
            return new Error[size];
        }
    };
}
