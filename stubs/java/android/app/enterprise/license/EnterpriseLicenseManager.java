// Stand-in for the older platform's ELM licence manager: keeps the licences the agent reports and records each result in PlatformLicenseStore.
package android.app.enterprise.license;

import android.content.Context;
import com.samsung.android.knox.license.PlatformLicenseStore;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;

public class EnterpriseLicenseManager {
    private static final EnterpriseLicenseManager INSTANCE = new EnterpriseLicenseManager();
    private final Map<String, LicenseInfo> licenses = new LinkedHashMap<>();
    private final Map<String, RightsObject> rightsObjects = new LinkedHashMap<>();
    private final Map<String, JSONArray> apiCallData = new LinkedHashMap<>();

    public static EnterpriseLicenseManager getInstance(Context context) {
        return INSTANCE;
    }

    private String instanceIdOf(String pkgName) {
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

    public synchronized RightsObject getRightsObject(String instanceId) {
        return rightsObjects.get(instanceId);
    }

    public synchronized JSONArray getApiCallData(String instanceId) {
        return apiCallData.get(instanceId);
    }

    public synchronized boolean deleteApiCallData(String status, String instanceId, Error error) {
        PlatformLicenseStore.record("ELM upload instanceId=" + instanceId, null, status, error, null);
        return apiCallData.remove(instanceId) != null;
    }

    public String getELMLicenseKey(String pkgName) {
        return PlatformLicenseStore.elmKey(pkgName);
    }

    public synchronized boolean resetLicense(String instanceId) {
        return rightsObjects.remove(instanceId) != null;
    }

    public synchronized boolean resetLicenseByAdmin(String pkgName) {
        return resetLicense(instanceIdOf(pkgName));
    }

    public synchronized boolean deleteLicense(String instanceId) {
        rightsObjects.remove(instanceId);
        apiCallData.remove(instanceId);
        return licenses.remove(instanceId) != null;
    }

    public synchronized boolean deleteLicenseByAdmin(String pkgName) {
        return deleteLicense(instanceIdOf(pkgName));
    }

    public synchronized boolean processLicenseActivationResponse(String pkgName, String pkgVersion, String status, String instanceId,
            RightsObject rightsObject, Error error, String permGroup, String requesterPkgName) {
        if ("success".equalsIgnoreCase(status) && instanceId != null) {
            licenses.put(instanceId, new LicenseInfo(pkgName, pkgVersion, instanceId));
            rightsObjects.put(instanceId, rightsObject);
        }
        return PlatformLicenseStore.record("ELM activation requester=" + requesterPkgName, pkgName, status, error, rightsObject);
    }

    public synchronized boolean processLicenseValidationResult(String status, String instanceId, RightsObject rightsObject,
            Error error, String permGroup) {
        if (licenses.containsKey(instanceId) && rightsObject != null) {
            rightsObjects.put(instanceId, rightsObject);
        }
        LicenseInfo info = licenses.get(instanceId);
        return PlatformLicenseStore.record("ELM validation instanceId=" + instanceId, info == null ? null : info.getPackageName(),
                status, error, rightsObject);
    }
}
