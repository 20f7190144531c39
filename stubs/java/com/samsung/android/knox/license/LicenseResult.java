// Stand-in for the platform licence SDK's result sent to licence observers.
package com.samsung.android.knox.license;

import java.util.List;

public class LicenseResult {
    public enum Status { SUCCESS }

    public enum Type { KLM_DEACTIVATION }

    private final String packageName;
    private final Status status;
    private final int errorCode;
    private final Type type;
    private final List<String> permissions;
    private final String licenseKey;

    public LicenseResult(String packageName, Status status, int errorCode, Type type, List<String> permissions, String licenseKey) {
        this.packageName = packageName;
        this.status = status;
        this.errorCode = errorCode;
        this.type = type;
        this.permissions = permissions;
        this.licenseKey = licenseKey;
    }

    @Override
    public String toString() {
        return "{pkg=" + packageName + ", status=" + status + ", errorCode=" + errorCode + ", type=" + type
                + ", permissions=" + permissions + ", licenseKey=" + licenseKey + "}";
    }
}
