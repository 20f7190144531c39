// Stand-in for the older platform licence SDK's error value (http code, error code, description).
package android.app.enterprise.license;

import android.os.Parcel;
import android.os.Parcelable;

public class Error implements Parcelable {
    private final int httpResponseCode;
    private final int errorCode;
    private final String errorDescription;

    public Error(int httpResponseCode, int errorCode, String errorDescription) {
        this.httpResponseCode = httpResponseCode;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return httpResponseCode + "/" + errorCode + "/" + errorDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(httpResponseCode);
        dest.writeInt(errorCode);
        dest.writeString(errorDescription);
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
