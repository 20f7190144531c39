// Stand-in for the platform's KLM licence manager: receives the agent's KLM results (recorded in PlatformLicenseStore).
package com.samsung.android.knox.license;

import android.content.Context;
import java.util.ArrayList;

public class KnoxEnterpriseLicenseManager {
    private static final KnoxEnterpriseLicenseManager INSTANCE = new KnoxEnterpriseLicenseManager();

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return INSTANCE;
    }

    public boolean processLicenseResponse(String processUuid, String pkgName, String versionName, ArrayList<String> signatureHashes,
            String status, Error error, int operation, String requesterPkgName, RightsObject rightsObject) {
        return PlatformLicenseStore.record("KLM op=" + operation + " requester=" + requesterPkgName, pkgName, status, error, rightsObject);
    }
}
