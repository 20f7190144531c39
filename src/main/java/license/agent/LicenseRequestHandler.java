/*
 * Turns license requests arriving as Bundle extras into license-engine messages, failure reports,
 * or a privacy-policy screen, and runs maintenance tasks for package removal, agent version
 * changes and periodic validation. Activation requests go through handleLicenseActivationRequest,
 * which reads the extras with getRequiredExtra and then hands off to checkEula; checkEula either
 * posts an activation message or opens PrivacyPolicyActivity. Deactivation and validation build
 * beans that KlmsDataStore.processKlmsMessage handles. Each failure is reported through
 * LicenseBridge.sendResultToMdm with a status code chosen by the type of exception caught. The
 * static handlers share no fields; the singleton instances only serve as the
 * ProfileInstallerCallback that logs profile install results.
 */
package license.agent;

import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;
import app.device.OnPremiseActivatedException;
import app.device.PackageInfoCollector;
import app.device.ValueMapper;
import app.license.KlmUtils;
import app.license.KlmsMessage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.license.LicenseInfo;
import com.samsung.android.knox.license.RightsObject;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

import profile.ProfileInstallerCallback;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import license.DeviceInfoRecord;
import license.LicenseAgentUtils;
import license.bean.KlmActivationBean;
import license.bean.KlmDeactivationBean;
import license.bean.KlmValidationBean;

import privacy.policy.util.PrivacyPolicyUtils;

public final class LicenseRequestHandler implements ProfileInstallerCallback {
    /**
     * Lazily created by the synchronized getInstance. All request handling is static, so this
     * object only matters as a ProfileInstallerCallback.
     */
    public static LicenseRequestHandler instance;
    public static LicenseRequestHandler handler;
    /**
     * A second instance kept apart from the one returned by getInstance. Two callers that use
     * different accessors get different objects.
     */
    public static LicenseRequestHandler altInstance;

    /**
     * Synchronized, so concurrent first calls create exactly one instance, and every later call
     * returns that same object.
     */
    public static synchronized LicenseRequestHandler getInstance() {
        if (instance == null) {
            instance = new LicenseRequestHandler();
        }
        return instance;
    }

    /**
     * Lazily creates a separate instance. It does not share the lock used by getInstance.
     */
    public static LicenseRequestHandler getAltInstance() {
        if (altInstance == null) {
            altInstance = new LicenseRequestHandler();
        }
        return altInstance;
    }

    /**
     * Returns "" for a null bundle, so callers must check for null themselves to treat a missing
     * bundle as an error. A non-empty value is returned as is. An empty or absent value throws:
     * InvalidKeyException for the license-key extra, and the unchecked InvalidParameterException
     * for any other key. The handlers map these to different failure codes, 3103 and 101.
     */
    public static String getRequiredExtra(Bundle bundle, String key) throws InvalidKeyException {
        if (bundle == null) {
            return "";
        }
        String value = bundle.getString(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        // Only the license key gets the checked exception. This lets callers report a missing key
        // with the same code as a malformed one.
        if (key.equals("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY")) {
            throw new InvalidKeyException("ENTM:KLMprocess - Invalid " + key);
        }
        throw new InvalidParameterException("ENTM:KLMprocessInvalid " + key);
    }

    /**
     * Reads four extras in a fixed order: uuid, package, requester, key. A missing extra aborts
     * the reads that follow, so the failure report carries the values already read and null for
     * the rest. For example, if the requester extra is missing, the report has the uuid and the
     * package name, and the requester and key are null. Success posts a deactivation message and
     * sends no reply here.
     */
    public static void handleLicenseDeactivationRequest(Bundle extras) {
        Log.i("ENTM:KLMprocess", "handleLicenseDeactivationRequest().START");
        String uuid = null;
        String packageName = null;
        String licenseKey = null;
        String requesterPkgName = null;
        try {
            // A null bundle would make getRequiredExtra return empty strings, so it is rejected up
            // front. This ends up in the code-101 branch.
            if (extras == null) {
                throw new InvalidParameterException("ENTM:KLMprocessextras is null");
            }
            uuid = getRequiredExtra(extras, "com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID");
            packageName = getRequiredExtra(extras, "com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_PACKAGENAME");
            requesterPkgName = getRequiredExtra(extras, "com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_REQUEST_PACKAGENAME");
            licenseKey = getRequiredExtra(extras, "com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY");
            StringBuilder outb = new StringBuilder();
            outb.append("requesterPkgName: ").append(requesterPkgName).append(", targetPkgName: ").append(packageName);
            Log.d("ENTM:KLMprocess", outb.toString());
            // Only keys with the "KLM" prefix are deactivated here. Any other key falls through to
            // the InvalidKeyException below and is reported with 3103.
            if (licenseKey.startsWith("KLM")) {
                KlmDeactivationBean bean = new KlmDeactivationBean();
                bean.processUuid = uuid;
                bean.licenseKey = licenseKey;
                bean.packageName = packageName;
                bean.requesterPackageName = requesterPkgName;
                // The value 900 separates a requested deactivation from the one posted on package
                // removal, which uses -1.
                bean.deactivationType = 900;
                KlmsMessage msg = new KlmsMessage(13, bean);
                Log.d("ENTM:KLMprocess", "handleLicenseDeactivationRequest().msg: " + msg);
                // The engine getter is called for its side effect before the static
                // processKlmsMessage. The same pair of calls appears before each message post in
                // this class.
                KlmsDataStore.getLicenseEngine();
                KlmsDataStore.processKlmsMessage(msg);
                return;
            }
            throw new InvalidKeyException("ENTM:KLMprocessLicenseKey is WRONG");
        } catch (InvalidParameterException e) {
            Log.e("ENTM:KLMprocess", "handleLicenseDeactivationRequest() has InvalidParameterException.");
            LicenseBridge.getInstance();
            LicenseBridge.sendResultToMdm(0, 101, 802, "fail", uuid, packageName, requesterPkgName, null, licenseKey);
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            Log.e("ENTM:KLMprocess", "handleLicenseDeactivationRequest() has InvalidKeyException.");
            LicenseBridge.getInstance();
            LicenseBridge.sendResultToMdm(0, 3103, 802, "fail", uuid, packageName, requesterPkgName, null, licenseKey);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("ENTM:KLMprocess", "handleLicenseDeactivationRequest() has Exception.");
            LicenseBridge.getInstance();
            // This branch alone passes 200 as the first argument. The InvalidParameterException
            // and InvalidKeyException branches pass 0.
            LicenseBridge.sendResultToMdm(200, 3103, 802, "fail", uuid, packageName, requesterPkgName, null, licenseKey);
            e.printStackTrace();
        } finally {
            Log.i("ENTM:KLMprocess", "handleLicenseDeactivationRequest().END");
        }
    }

    /**
     * Either starts activation straight away or opens the privacy-policy screen first, depending
     * on the engine's EULA check for this license type, target and requester. This method catches
     * all of its own exceptions, so failures are reported here with code 800 and never reach
     * handleLicenseActivationRequest.
     */
    public static void checkEula(String processUuid, String klmLicenseKey, String targetPkgName, String licenseType, String requesterPkgName) {
        Log.i("ENTM:KLMprocess", "checkEULA().START");
        try {
            // Only the target and requester are null-checked. A null uuid or key is passed on
            // unchanged.
            if (targetPkgName == null || requesterPkgName == null) {
                throw new InvalidParameterException("ENTM:KLMprocesscheckEULA(): Some Value is null.");
            }
            if (KlmsDataStore.getLicenseEngine().checkEulaAcceptance(licenseType, targetPkgName, requesterPkgName)) {
                Log.d("ENTM:KLMprocess", "checkEULA(): EULA won't be displayed.");
                // Message code 1 carries the full activation bean, including the license type
                // chosen by the caller (KNOX_ONS or KNOX_NOR).
                KlmActivationBean bean = new KlmActivationBean();
                bean.processUuid = processUuid;
                bean.requesterPackageName = requesterPkgName;
                bean.licenseKey = klmLicenseKey;
                bean.packageName = targetPkgName;
                bean.licenseType = licenseType;
                KlmsMessage msg = new KlmsMessage(1, bean);
                Log.d("ENTM:KLMprocess", "activeLicenseWithoutEULA().msg = " + msg);
                KlmsDataStore.getLicenseEngine();
                KlmsDataStore.processKlmsMessage(msg);
            } else {
                Log.d("ENTM:KLMprocess", "checkEULA(): EULA will be displayed.");
                // The bundle reuses the same extra keys that handleLicenseActivationRequest reads,
                // and adds LICENSE_TYPE and TASK. This lets the screen resume activation with the
                // same data.
                Bundle bundle = new Bundle();
                bundle.putString("com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID", processUuid);
                bundle.putString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_PACKAGENAME", targetPkgName);
                bundle.putString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY", klmLicenseKey);
                bundle.putString("LICENSE_TYPE", licenseType);
                bundle.putString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_REQUEST_PACKAGENAME", requesterPkgName);
                bundle.putString("TASK", "KLM");
                Intent intent = new Intent(LicenseUtils.getAppContext(), PrivacyPolicyActivity.class);
                // The application context is not an Activity, and Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from it. CLEAR_TOP reuses an
                // existing instance of the screen instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                LicenseUtils.getAppContext().startActivity(intent);
            }
        } catch (InvalidParameterException e) {
            Log.e("ENTM:KLMprocess", "checkEULA() has InvalidParameterException.");
            e.printStackTrace();
            LicenseBridge.getInstance();
            // Code 101 marks the null-argument case. Every other failure in this method, including
            // engine or startActivity errors, is reported as 301.
            LicenseBridge.sendResultToMdm(0, 101, 800, "fail", processUuid, targetPkgName, requesterPkgName, null, klmLicenseKey);
        } catch (Exception exception) {
            Log.e("ENTM:KLMprocess", "checkEULA() has Exception.");
            exception.printStackTrace();
            LicenseBridge.getInstance();
            LicenseBridge.sendResultToMdm(0, 301, 800, "fail", processUuid, targetPkgName, requesterPkgName, null, klmLicenseKey);
        } finally {
            Log.i("ENTM:KLMprocess", "checkEULA().END");
        }
    }

    /**
     * Validates the extras, then sends the request down one of two paths. A key containing '#' is
     * on-premise: the part after the first '#' is stored as the server address, and the license
     * type is KNOX_ONS. Any other key takes the normal path with KNOX_NOR. Both paths end in
     * checkEula, which does the actual activation or shows the EULA.
     */
    public static void handleLicenseActivationRequest(Bundle extras) {
        String uuid = null;
        String packageName = null;
        String requesterPkgName = null;
        String klmLicenseKey = null;
        Log.i("ENTM:KLMprocess", "handleLicenseActivationRequest().START ");
        KlmsDataStore dataStore = KlmsDataStore.getInstance();
        try {
            if (extras == null) {
                throw new InvalidParameterException("ENTM:KLMprocessextras is null");
            }
            uuid = getRequiredExtra(extras, "com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID");
            packageName = getRequiredExtra(extras, "com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_PACKAGENAME");
            requesterPkgName = getRequiredExtra(extras, "com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_REQUEST_PACKAGENAME");
            klmLicenseKey = getRequiredExtra(extras, "com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY");
            StringBuilder outb = new StringBuilder();
            outb.append("requesterPkgName: ").append(requesterPkgName).append(", targetPkgName: ").append(packageName).append(" processUuid: ").append(uuid);
            Log.d("ENTM:KLMprocess", outb.toString());
            // an on-premise license key carries the server address after '#'
            if (klmLicenseKey.contains("#")) {
                Log.d("ENTM:KLMprocess", "OnPremise KLM License Pushed.");
                // Given "KEY#server", split yields ["KEY", "server"], so the address is "server".
                // For a key that ends in '#', split drops the trailing empty string, index 1 is
                // out of range, and the generic Exception branch reports 301.
                String onpremiseURL = klmLicenseKey.split("#")[1];
                if (onpremiseURL != null) {
                    // The current address is copied to the rollback key before it is overwritten.
                    // The two writes are separate apply() calls, and their order decides which
                    // value ends up in each key.
                    String gslbBefore = ((SharedPreferences) dataStore.storage).getString("on_premise_gslb", null);
                    ((SharedPreferences) dataStore.storage).edit().putString("on_premise_rollback_gslb", gslbBefore).apply();
                    ((SharedPreferences) dataStore.storage).edit().putString("on_premise_gslb", onpremiseURL).apply();
                    checkEula(uuid, klmLicenseKey, packageName, "KNOX_ONS", requesterPkgName);
                } else {
                    throw new InvalidKeyException("ENTM:KLMprocessonpremiseURL is null");
                }
            } else {
                Log.d("ENTM:KLMprocess", "Normal KLM License Pushed.");
                // Two checks run in sequence. Only when the first call, made with an empty string,
                // returns true is the target package checked. A true result there aborts with
                // OnPremiseActivatedException, which is reported with 3103.
                if (KlmUtils.isOnPremiseLicenseActive("")) {
                    Log.d("ENTM:KLMprocess", "Activating normal KLM with OnPremise already active.");
                    if (KlmUtils.isOnPremiseLicenseActive(packageName)) {
                        Log.e("ENTM:KLMprocess", "Package already has onprem KLM/ELM active.");
                        throw new OnPremiseActivatedException();
                    }
                }
                checkEula(uuid, klmLicenseKey, packageName, "KNOX_NOR", requesterPkgName);
            }
        } catch (InvalidParameterException e) {
            Log.e("ENTM:KLMprocess", "handleLicenseActivationRequest() has InvalidParameterException.");
            LicenseBridge.getInstance();
            LicenseBridge.sendResultToMdm(0, 101, 800, "fail", uuid, packageName, requesterPkgName, null, klmLicenseKey);
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            Log.e("ENTM:KLMprocess", "handleLicenseActivationRequest() has InvalidKeyException.");
            LicenseBridge.getInstance();
            LicenseBridge.sendResultToMdm(0, 3103, 800, "fail", uuid, packageName, requesterPkgName, null, klmLicenseKey);
            e.printStackTrace();
        } catch (OnPremiseActivatedException e) {
            Log.e("ENTM:KLMprocess", "On premise license is already activated.");
            LicenseBridge.getInstance();
            LicenseBridge.sendResultToMdm(0, 3103, 800, "fail", uuid, packageName, requesterPkgName, null, klmLicenseKey);
        } catch (Exception e) {
            Log.e("ENTM:KLMprocess", "handleLicenseActivationRequest() has Exception.");
            LicenseBridge.getInstance();
            LicenseBridge.sendResultToMdm(0, 301, 800, "fail", uuid, packageName, requesterPkgName, null, klmLicenseKey);
            e.printStackTrace();
        } finally {
            Log.i("ENTM:KLMprocess", "handleLicenseActivationRequest().END");
        }
    }

    /**
     * Validates a single package. It looks up the device records for the package and posts message
     * 11 built from the first record only. When no record exists, it only logs. The lookup uses
     * the store from LicenseAgentUtils.getManager(), which is closed in finally whether the lookup
     * succeeds or fails.
     */
    public static void handleKlmValidationRequest(String targetPkgName) {
        Log.i("ENTM:KLMprocess", "handleLicenseValidationRequest.START - " + targetPkgName);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            String[] values = new String[1];
            values[0] = targetPkgName;
            DeviceInfoRecord deviceInfoRecord = new DeviceInfoRecord();
            deviceInfoRecord.packageName = targetPkgName;
            ArrayList<DeviceInfoRecord> deviceInfoRecords = dataStore.queryDeviceInfo("PACKAGE_NAME=?", deviceInfoRecord, values);
            if (deviceInfoRecords.isEmpty()) {
                Log.d("ENTM:KLMprocess", "handleLicenseValidationRequest(): No Device data");
            } else if (!KlmUtils.isOnPremiseLicenseActive(targetPkgName) || KlmUtils.isPolicyEnabled("validateTrackKey")) {
                Log.d("ENTM:KLMprocess", "Device Data is present : " + deviceInfoRecords.size());
                KlmValidationBean bean = new KlmValidationBean();
                bean.deviceTrackerId = deviceInfoRecords.get(0).trackerId;
                bean.packageName = deviceInfoRecords.get(0).packageName;
                bean.licenseKey = deviceInfoRecords.get(0).licenseKey;
                // The record's rowId becomes the activation id, which links the validation back to
                // the stored activation.
                bean.activationId = deviceInfoRecords.get(0).rowId;
                KlmsMessage msg = new KlmsMessage(11, bean);
                Log.d("ENTM:KLMprocess", "handleLicenseValidationRequest().msg: " + msg);
                KlmsDataStore.getLicenseEngine();
                KlmsDataStore.processKlmsMessage(msg);
            } else {
                Log.d("ENTM:KLMprocess", "No authorized to call validateTrackKey");
            }
        } catch (Exception e) {
            Log.e("ENTM:KLMprocess", "handleLicenseValidationRequest() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
            Log.i("ENTM:KLMprocess", "handleLicenseValidationRequest().END");
        }
    }

    /**
     * Makes sure every package that holds a license is in the EULA-accepted set. It gathers
     * package names from license infos whose instance id is not "-1", and adds the values that
     * ValueMapper(1) takes from every stored device record. The set is saved only when the merge
     * actually added something, so a repeat run with no new packages writes nothing.
     */
    public static void addMissingEulaPackages(KlmsDataStore dataStore) {
        Log.d("ENTM:Systemprocess", "checkMissingEulaAcceptedPackages().START");
        HashSet<String> packages = new HashSet<>();
        LicenseInfo[] licenseInfos = LicenseBridge.getInstance().getAllLicenseInfo();
        if (licenseInfos != null && licenseInfos.length > 0) {
            for (LicenseInfo li : licenseInfos) {
                if (!"-1".equals(li.getInstanceId())) {
                    packages.add(li.getPackageName());
                }
            }
        }
        DeviceInfoRecord condition = new DeviceInfoRecord();
        // The fetch uses an empty condition record, so all stored records are included. The
        // HashSet removes names that appear in both sources.
        packages.addAll((List) LicenseAgentUtils.getManager().fetchData(null, condition).stream().map(new ValueMapper(1)).collect(Collectors.toList()));
        if (!packages.isEmpty()) {
            HashSet<String> eulaAccepted = dataStore.getEulaAcceptedPackages();
            // HashSet.addAll returns true only when at least one new element was added. That
            // result is the only trigger for the save.
            if (eulaAccepted.addAll(packages)) {
                dataStore.saveEulaAcceptedPackages(eulaAccepted);
                Log.d("ENTM:KLMSharedPreferences", "addEulaAcceptedPackages: " + packages);
            }
        }
        Log.d("ENTM:Systemprocess", "checkMissingEulaAcceptedPackages().END");
    }

    /**
     * Returns true only when PackageManager.checkPermission returns 0, which is
     * PERMISSION_GRANTED. Any other result, or any exception such as a missing context, returns
     * false.
     */
    public static boolean hasContainerPermission(String packageName) {
        boolean granted = true;
        Log.i("ENTM:ContainerProcess", "checkContainerPermission().START");
        try {
            if (LicenseUtils.getAppContext().getPackageManager().checkPermission("com.samsung.android.knox.permission.KNOX_CONTAINER", packageName) == 0) {
                Log.d("ENTM:ContainerProcess", "CONTAINER_PERMISSION >> TRUE : " + packageName);
            } else {
                granted = false;
            }
            return granted;
        } catch (Exception e) {
            Log.d("ENTM:ContainerProcess", "CONTAINER_PERMISSION >> FALSE : " + packageName);
            e.printStackTrace();
            return false;
        } finally {
            Log.i("ENTM:ContainerProcess", "checkContainerPermission().END");
        }
    }

    /**
     * Sends one KLM_VALIDATION event for each stored record that is not perpetual, and one
     * ELM_VALIDATION event for each license info with a real instance id. With no package extra,
     * or an empty one, it covers all packages. Otherwise it covers only the named package, whose
     * license info is fetched by admin. An exception stops any events that have not been sent yet,
     * and it is only logged.
     */
    public static void triggerLicensesValidation(Context context, Bundle extras) {
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        String targetPkgName = "";
        if (extras != null && extras.containsKey("com.samsung.android.knox.intent.extra.LICENSE_DATA_PACKAGENAME")) {
            targetPkgName = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_PACKAGENAME");
        }
        try {
            List<DeviceInfoRecord> deviceInfoRecords;
            LicenseInfo[] licenseInfo;
            if (TextUtils.isEmpty(targetPkgName)) {
                Log.d("ENTM:Systemprocess", "triggerLicensesValidation for all packages");
                DeviceInfoRecord deviceInfoRecord = new DeviceInfoRecord();
                deviceInfoRecords = dataStore.fetchData(null, deviceInfoRecord);
                licenseInfo = LicenseBridge.getInstance().getAllLicenseInfo();
            } else {
                Log.d("ENTM:Systemprocess", "triggerLicensesValidation for single package " + targetPkgName);
                deviceInfoRecords = dataStore.queryDeviceInfo("PACKAGE_NAME=?", new DeviceInfoRecord(), targetPkgName);
                // A one-element array lets both cases share the ELM loop below. If the lookup
                // returns null, that element is null, and reading its instance id throws into the
                // catch.
                licenseInfo = new LicenseInfo[1];
                licenseInfo[0] = LicenseBridge.getInstance().getLicenseInfoByAdmin(targetPkgName);
            }
            if (!deviceInfoRecords.isEmpty()) {
                for (DeviceInfoRecord record : deviceInfoRecords) {
                    // a perpetual license is marked by this fixed value
                    boolean perpetual;
                    try {
                        // Long.parseLong throws NumberFormatException for both null and
                        // non-numeric text, so a record with no usable value counts as
                        // non-perpetual and is still validated.
                        perpetual = Long.parseLong(record.nextValidation) == 3154000000000L;
                    } catch (NumberFormatException e) {
                        Log.e("ENTM:KLMUtils", "isPerpetualLicense exception");
                        e.printStackTrace();
                        perpetual = false;
                    }
                    if (perpetual) {
                        Log.d("ENTM:Systemprocess", "Skip Validation for perpetual license");
                    } else {
                        Log.d("ENTM:Systemprocess", "triggerLicensesValidation(KLM Validation)._id: " + record.rowId);
                        Bundle bundle = new Bundle();
                        // Only the row id travels in the event. The receiver has to look the
                        // record up again from its id.
                        bundle.putInt("_id", record.rowId);
                        LicenseAgentUtils.sendEvent(context, "com.samsung.android.knox.klmsagent.intent.action.KLM_VALIDATION", bundle);
                    }
                }
            }
            if (licenseInfo != null && licenseInfo.length > 0) {
                for (LicenseInfo info : licenseInfo) {
                    String instanceId = info.getInstanceId();
                    // Instance ids that are null or equal to "-1" (compared without regard to
                    // case) are skipped, the same rule addMissingEulaPackages uses to ignore
                    // entries.
                    if (instanceId != null && !instanceId.equalsIgnoreCase("-1")) {
                        Log.d("ENTM:Systemprocess", "triggerLicensesValidation(ELM Validation).instanceId: " + instanceId);
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("INSTANCE_ID", instanceId);
                        LicenseAgentUtils.sendEvent(context, "com.samsung.android.knox.klmsagent.intent.action.ELM_VALIDATION", bundle2);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ENTM:Systemprocess", "triggerLicensesValidation() has Exception.");
            e.printStackTrace();
        } finally {
            Log.i("ENTM:Systemprocess", "triggerLicensesValidation().END");
        }
    }

    /**
     * Runs on agent start-up to bring stored state up to date. It records a changed agent version
     * and, on devices whose first API level is below 31, backfills EULA-accepted packages through
     * addMissingEulaPackages. A null data store is turned into an exception, which is only logged.
     */
    public static void migrateSharedPreferences() {
        Log.i("ENTM:Systemprocess", "migrationforSharedPreference().START");
        try {
            KlmsDataStore dataStore = KlmsDataStore.getInstance();
            if (dataStore != null) {
                PackageInfo packageInfo = PackageInfoCollector.getPackageInfoForAllUsers(0, "com.samsung.klmsagent");
                // When the package info is not found, "0.0" stands in as the installed version for
                // the comparison.
                String nversion = packageInfo != null ? packageInfo.versionName : "0.0";
                String oversion = ((SharedPreferences) dataStore.storage).getString("AGENT_VERSION", null);
                Log.d("ENTM:Systemprocess", "KLMSAgent - oldVersion: " + oversion + " | newVersion: " + nversion);
                // The version is written only when an old value exists and differs
                // case-insensitively. For example, stored "1.2" with installed "1.3" writes "1.3".
                // When no version is stored, nothing is written at all.
                if (!TextUtils.isEmpty(oversion) && !oversion.equalsIgnoreCase(nversion)) {
                    dataStore.setAgentVersion(nversion);
                }
                if (DeviceInfoCollector.getFirstApiLevel() < 31) {
                    addMissingEulaPackages(dataStore);
                }
                return;
            }
            throw new Exception("ENTM:SystemprocessmigrationforSharedPreference(): mPrefrences is null");
        } catch (Exception e) {
            Log.e("ENTM:Systemprocess", "migrationforSharedPreference() has Exception.");
            e.printStackTrace();
        } finally {
            Log.i("ENTM:Systemprocess", "migrationforSharedPreference().END");
        }
    }

    /**
     * Posts deactivation message 13 for a removed package. The bean carries only the package name
     * and type -1: no uuid, key or requester, unlike the requested deactivation that uses 900. If
     * the package still reports as installed, nothing is posted.
     */
    public static void handlePackageRemovedKlm(String targetPkgName) {
        Log.i("ENTM:Systemprocess", "checkKLMActivationForPackageRemoved().START - " + targetPkgName);
        try {
            if (KlmUtils.isPackageInstalled(targetPkgName)) {
                Log.d("ENTM:Systemprocess", "Skipping license deactivation for " + targetPkgName);
                return;
            }
            KlmDeactivationBean bean = new KlmDeactivationBean();
            bean.packageName = targetPkgName;
            bean.deactivationType = -1;
            KlmsMessage msg = new KlmsMessage(13, bean);
            Log.d("ENTM:Systemprocess", "checkKLMActivationForPackageRemoved().msg: " + msg);
            KlmsDataStore.getLicenseEngine();
            KlmsDataStore.processKlmsMessage(msg);
        } catch (Exception e) {
            Log.e("ENTM:Systemprocess", "checkKLMActivationForPackageRemoved() has Exception.");
            e.printStackTrace();
        } finally {
            Log.i("ENTM:Systemprocess", "checkKLMActivationForPackageRemoved().END");
        }
    }

    /**
     * Cleans up the ELM license of a removed package. It finds the first license info whose
     * package name matches without regard to case. If the package is no longer installed, it
     * disables the validation alarm, resets and deletes the license, unenrolls the package and
     * stops looking. If any matched license's rights object has a type starting with "ON", the
     * on-premise license status is recovered after the loop.
     */
    public static void handlePackageRemovedElm(String targetPkgName) {
        Log.i("ENTM:Systemprocess", "checkELMActivationForPackageRemoved().START - " + targetPkgName);
        boolean isRegisterdELMLicense = false;
        try {
            LicenseInfo[] licenseInfo = LicenseBridge.getInstance().getAllLicenseInfo();
            if (licenseInfo != null && licenseInfo.length > 0) {
                for (LicenseInfo info : licenseInfo) {
                    if (info.getPackageName().equalsIgnoreCase(targetPkgName)) {
                        StringBuilder outb = new StringBuilder();
                        outb.append("checkELMActivationForPackageRemoved(). Registered ").append(" getInstanceId:").append(info.getInstanceId()).append(", getPackageName:").append(info.getPackageName()).append(", getPackageVersion:").append(info.getPackageVersion());
                        Log.d("ENTM:Systemprocess", outb.toString());
                        if (!KlmUtils.isPackageInstalled(targetPkgName)) {
                            // The rights object is read before the reset and delete calls that
                            // follow, so its license type still reflects the removed package.
                            RightsObject rightsObject = LicenseBridge.getInstance().getRightsObjectByAdmin(targetPkgName);
                            if (rightsObject != null && rightsObject.getLicenseType().startsWith("ON")) {
                                isRegisterdELMLicense = true;
                            }
                            String currentInstanceId = info.getInstanceId();
                            LicenseUtils.disableElmValidationAlarm(currentInstanceId);
                            LicenseBridge.getInstance().resetLicenseByAdmin(targetPkgName);
                            LicenseBridge.getInstance().deleteLicenseByAdmin(targetPkgName);
                            PrivacyPolicyUtils.unenrollPackage(targetPkgName);
                            // A log entry is saved only for real instance ids. A "-1" entry is
                            // cleaned up without a log record.
                            if (!currentInstanceId.equalsIgnoreCase("-1")) {
                                LicenseUtils.saveLogData(LicenseUtils.buildElmLog(targetPkgName, null, "Permissions removed by uninstallation", null));
                            }
                            // Only the first uninstalled match is cleaned up. A match whose
                            // package is still installed does not stop the loop.
                            break;
                        } else {
                            Log.d("ENTM:Systemprocess", "checkELMActivationForPackageRemoved(). " + targetPkgName + " is exist.");
                        }
                    }
                }
            }
            if (isRegisterdELMLicense) {
                LicenseBridge.getInstance().recoverOnPremiseLicenseStatus();
            }
        } catch (Exception e) {
            Log.e("ENTM:Systemprocess", "checkELMActivationForPackageRemoved() has Exception.");
            e.printStackTrace();
        } finally {
            Log.i("ENTM:Systemprocess", "checkELMActivationForPackageRemoved().END");
        }
    }

    @Override // profile.ProfileInstallerCallback
    public void onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override // profile.ProfileInstallerCallback
    public void onResultCode(int resultCode, Serializable data) {
        String RESULT_CODE_NAME = "";
        switch (resultCode) {
            case 1:
                RESULT_CODE_NAME = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                RESULT_CODE_NAME = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                RESULT_CODE_NAME = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                RESULT_CODE_NAME = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                RESULT_CODE_NAME = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                RESULT_CODE_NAME = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                RESULT_CODE_NAME = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                RESULT_CODE_NAME = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                RESULT_CODE_NAME = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                RESULT_CODE_NAME = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", RESULT_CODE_NAME, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", RESULT_CODE_NAME);
        }
    }
}
