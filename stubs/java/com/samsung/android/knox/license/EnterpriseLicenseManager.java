// Stand-in for the platform's ELM licence manager: keeps the licences the agent reports and records each result in PlatformLicenseStore.
package com.samsung.android.knox.license;

import android.content.Context;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class EnterpriseLicenseManager {
    private static final EnterpriseLicenseManager INSTANCE = new EnterpriseLicenseManager();
    private final Map<String, LicenseInfo> licenses = new LinkedHashMap<>();
    private final Map<String, RightsObject> rightsObjects = new LinkedHashMap<>();

    public static EnterpriseLicenseManager getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized String getInstanceId(String pkgName) {
        for (LicenseInfo info : licenses.values()) {
            if (info.getPackageName().equals(pkgName)) {
                return info.getInstanceId();
            }
        }
        return null;
    }

    public synchronized LicenseInfo[] getAllLicenseInfo() {
        return licenses.isEmpty() ? null : licenses.values().toArray(new LicenseInfo[0]);
    }

    public synchronized LicenseInfo getLicenseInfo(String instanceId) {
        return licenses.get(instanceId);
    }

    public synchronized LicenseInfo getLicenseInfoByAdmin(String pkgName) {
        return licenses.get(getInstanceId(pkgName));
    }

    public synchronized RightsObject getRightsObject(String instanceId) {
        return rightsObjects.get(instanceId);
    }

    public synchronized RightsObject getRightsObjectByAdmin(String pkgName) {
        return rightsObjects.get(getInstanceId(pkgName));
    }

    public synchronized boolean resetLicenseByAdmin(String pkgName) {
        return rightsObjects.remove(getInstanceId(pkgName)) != null;
    }

    public synchronized boolean deleteLicenseByAdmin(String pkgName) {
        String instanceId = getInstanceId(pkgName);
        rightsObjects.remove(instanceId);
        return licenses.remove(instanceId) != null;
    }

    public boolean isEulaBypassAllowed(String pkgName) {
        return PlatformLicenseStore.eulaBypass(pkgName);
    }

    public String getELMLicenseKey(String pkgName) {
        return PlatformLicenseStore.elmKey(pkgName);
    }

    public void notifyKlmObservers(String pkgName, LicenseResult result) {
        PlatformLicenseStore.record("KLM observers", pkgName, String.valueOf(result), null, null);
    }

    public synchronized boolean processLicenseActivationResponse(String processUuid, String pkgName, String versionName,
            ArrayList<String> signatureHashes, String status, String instanceId, RightsObject rightsObject, Error error,
            String permGroup, String requesterPkgName) {
        if ("success".equalsIgnoreCase(status) && instanceId != null) {
            licenses.put(instanceId, new LicenseInfo(pkgName, versionName, instanceId));
            rightsObjects.put(instanceId, rightsObject);
        }
        return PlatformLicenseStore.record("ELM activation requester=" + requesterPkgName, pkgName, status, error, rightsObject);
    }

    public synchronized boolean processLicenseValidationResult(String status, RightsObject rightsObject, Error error,
            String permGroup, String pkgName, String versionName, ArrayList<String> signatureHashes) {
        String instanceId = getInstanceId(pkgName);
        if (instanceId != null && rightsObject != null) {
            rightsObjects.put(instanceId, rightsObject);
        }
        return PlatformLicenseStore.record("ELM validation", pkgName, status, error, rightsObject);
    }
}
