// Stand-in for the older platform's KLM licence manager: answers the keys held in PlatformLicenseStore and records the agent's results there.
package com.sec.enterprise.knox.license;

import android.app.enterprise.license.Error;
import android.content.Context;
import com.samsung.android.knox.license.PlatformLicenseStore;

public class KnoxEnterpriseLicenseManager {
    private static final KnoxEnterpriseLicenseManager INSTANCE = new KnoxEnterpriseLicenseManager();

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return INSTANCE;
    }

    public String getKLMLicenseKey(String pkgName) {
        return PlatformLicenseStore.klmKey(pkgName);
    }

    public String getKLMLicenseKeyForDeactivation(String pkgName) {
        return PlatformLicenseStore.klmKey(pkgName);
    }

    public boolean processLicenseResponse(String pkgName, String status, Error error, int initiator, int resultType) {
        return PlatformLicenseStore.record("KLM initiator=" + initiator + " type=" + resultType, pkgName, status, error, null);
    }

    public boolean processLicenseResponse(String pkgName, String status, Error error, int initiator, int resultType, String requesterPkgName) {
        return PlatformLicenseStore.record("KLM initiator=" + initiator + " type=" + resultType + " requester=" + requesterPkgName,
                pkgName, status, error, null);
    }

    public boolean processLicenseResponseForUMC(String pkgName, String status, Error error, int initiator, int resultType) {
        return PlatformLicenseStore.record("KLM UMC initiator=" + initiator + " type=" + resultType, pkgName, status, error, null);
    }
}
