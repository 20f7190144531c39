/*
 * Static helpers for the license agent that read activation records from the local device-info
 * database and license data from LicenseBridge, and turn them into answers such as whether a
 * package holds an active or on-premise license. Other helpers choose server addresses and read
 * the policy JSON from the preferences behind KlmsDataStore, hash and mask values for display, and
 * find the device or profile owner package. getActivations, hasActivation and
 * getPackageNamesFromAllActivations call LicenseAgentUtils.initManager before getManager.
 * getAdminPackage and isAppInProfileOwner both build on getProfileOwnerComponent, whose
 * KlmsMessage carries the owner component and its user id.
 */
package app.license;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.knox.license.ActivationInfo;
import com.samsung.android.knox.license.LicenseInfo;
import com.samsung.android.knox.license.RightsObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;
import app.device.PackageInfoCollector;
import license.DeviceInfoRecord;
import license.KlmsDatabaseHelper;
import license.LicenseAgentUtils;
import license.bean.ElmBean;
import privacy.policy.util.PrivacyPolicyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KlmUtils {
    /**
     * Copies a device-info record into an ActivationInfo. The record's licenseStatus becomes the
     * state through State.fromInt, and its stored key is passed through as the masked key with no
     * further masking here.
     */
    public static ActivationInfo toActivationInfo(DeviceInfoRecord deviceInfoRecord) {
        ActivationInfo activationInfo = new ActivationInfo();
        activationInfo.setPackageName(deviceInfoRecord.packageName);
        activationInfo.setState(ActivationInfo.State.fromInt(deviceInfoRecord.licenseStatus));
        activationInfo.setMaskedLicenseKey(deviceInfoRecord.licenseKey);
        activationInfo.setSku(deviceInfoRecord.sku);
        activationInfo.setProductType(deviceInfoRecord.productType);
        try {
            // time holds epoch milliseconds as a decimal string; for example, "1000" becomes one
            // second after the epoch. A non-numeric or null value raises NumberFormatException,
            // which is logged, and the activation date is then not set.
            activationInfo.setActivationDate(new Date(Long.parseLong(deviceInfoRecord.time)));
        } catch (NumberFormatException e) {
            Log.e("ENTM:KLMUtils", "Exception while parsing activation date", e);
        }
        return activationInfo;
    }

    // Mapped calls are allowed unless the stored policy turns them off; a missing or corrupt policy allows them.
    public static boolean isPolicyEnabled(String policyName) {
        Log.d("ENTM:KLMUtils", "Checking the rights object.");
        // The map is filled once and shared through LicenseAgentUtils. Each of its three policy
        // names maps to the same key in the policy JSON.
        if (LicenseAgentUtils.beanMap == null) {
            HashMap<String, String> hashMap = new HashMap<>();
            LicenseAgentUtils.beanMap = hashMap;
            hashMap.put("enrollDevice", "enrollDevice");
            LicenseAgentUtils.beanMap.put("validateTrackKey", "validateTrackKey");
            LicenseAgentUtils.beanMap.put("uninstallLicense", "uninstallLicense");
        }
        // Names outside the map are reported disabled before any stored policy is read.
        if (!LicenseAgentUtils.beanMap.containsKey(policyName)) {
            Log.d("ENTM:KLMUtils", "url not mapped.");
            return false;
        }
        KlmsDataStore instance = KlmsDataStore.getInstance();
        String policyJson = ((SharedPreferences) instance.storage).getString("klms_policy_key", null);
        // With no stored policy but an on-premise GSLB value saved, a default policy with every
        // call turned off is used, so every mapped call returns false.
        if (policyJson == null && ((SharedPreferences) instance.storage).getString("on_premise_gslb", null) != null) {
            policyJson = "{\"validateTrackKey\": \"off\",\"enrollDevice\": \"off\",\"uninstallLicense\": \"off\",\"enrollContainer\": \"off\",\"uninstallContainer\": \"off\",\"notifyTrackKey\": \"off\"}";
        }
        if (policyJson != null) {
            boolean enabled;
            try {
                // Only the value "on", in any case, enables the call. Example:
                // {"enrollDevice":"ON"} enables enrollDevice, and {"enrollDevice":"disabled"}
                // disables it. A policy that parses but lacks the key makes getString throw
                // JSONException, which leads to the allow branch below.
                enabled = "on".equalsIgnoreCase(new JSONObject(policyJson).getString((String) LicenseAgentUtils.beanMap.get(policyName)));
            } catch (JSONException e) {
                Log.e("ENTM:KLMUtils", "Json object corrupted.", e);
                return true;
            }
            return enabled;
        }
        Log.d("ENTM:KLMUtils", "No policy set.");
        return true;
    }

    /**
     * The device owner takes precedence. Otherwise this uses the profile owner of user userId (-1 for
     * any user). Returns "" when neither exists.
     */
    public static String getAdminPackage(int userId) {
        String deviceOwnerPkg;
        String adminPkg;
        Log.i("ENTM:KLMUtils", "getAdminPackage().START");
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "getDoPackageName().START");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) LicenseUtils.getAppContext().getSystemService("device_policy");
        // Without a DevicePolicyManager, the device owner counts as absent and the profile owner
        // lookup runs instead.
        if (devicePolicyManager != null) {
            deviceOwnerPkg = devicePolicyManager.getDeviceOwner();
        } else {
            deviceOwnerPkg = "";
        }
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "getDoPackageName().END");
        PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "getDoPackageName: " + deviceOwnerPkg);
        if (!TextUtils.isEmpty(deviceOwnerPkg)) {
            adminPkg = deviceOwnerPkg;
        } else {
            Log.i("ENTM:KLMUtils", "getPoPackageName().START");
            // The profile owner is looked up only when there is no device owner. An absent owner
            // or a null component leaves the result as "".
            KlmsMessage profileOwnerComponent = getProfileOwnerComponent(LicenseUtils.getAppContext(), userId);
            adminPkg = "";
            if (profileOwnerComponent != null) {
                ComponentName componentName = (ComponentName) profileOwnerComponent.payload;
                if (componentName != null) {
                    adminPkg = componentName.getPackageName();
                }
            }
            Log.i("ENTM:KLMUtils", "getPoPackageName().END");
            PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "getPoPackageName: " + adminPkg);
        }
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "getAdminPackage().END");
        return adminPkg;
    }

    public static String getServerAddress(ElmBean elmBean) {
        String serverAddress;
        // An active bean selects the on-premise ELM address, and an inactive one selects the cloud
        // or development address. Any of these can be null when the preference was never stored.
        if (!elmBean.isActive()) {
            KlmsDataStore instance = KlmsDataStore.getInstance();
            // Non-user builds may point at a development server.
            if (!"user".equals(Build.TYPE) && !TextUtils.isEmpty(((SharedPreferences) instance.storage).getString("ELM_DEV_SERVER_ADDR", null))) {
                serverAddress = ((SharedPreferences) instance.storage).getString("ELM_DEV_SERVER_ADDR", null);
                return serverAddress;
            }
            serverAddress = ((SharedPreferences) instance.storage).getString("ELM_SERVER_ADDR", null);
            return serverAddress;
        }
        return ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("ELM_ONPREMISE_SERVER_ADDR", null);
    }

    /**
     * Returns the Base64 text, without line breaks, of the SHA-256 digest of the UTF-8 bytes; the
     * 32-byte digest always encodes to 44 characters. Null or empty input, or any exception while
     * hashing, returns null.
     */
    public static String getHash(String value) {
        String hash = null;
        if (TextUtils.isEmpty(value)) {
            Log.d("ENTM:KLMUtils", "getHash() for null data");
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            messageDigest.update(value.getBytes(StandardCharsets.UTF_8));
            hash = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Log.e("ENTM:KLMUtils", "getHash() has NoSuchAlgorithmException().");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.e("ENTM:KLMUtils", "getHash() has Exception().");
            e2.printStackTrace();
        }
        // The computed hash, or null, is written to the debug log.
        Log.d("ENTM:KLMUtils", "getHash().result : " + hash);
        return hash;
    }

    /**
     * A null or empty packageName runs the query with no selection, so every stored activation is
     * returned. The result is never null: errors of the two caught kinds are logged, and the list
     * built so far is returned.
     */
    public static ArrayList<ActivationInfo> getActivations(String packageName) {
        Log.d("ENTM:KLMUtils", "getKLMActivations()");
        LicenseAgentUtils.initManager();
        KlmsDataStore manager = LicenseAgentUtils.getManager();
        DeviceInfoRecord deviceInfoRecord = new DeviceInfoRecord();
        String[] selectionArgs = null;
        String selection = null;
        if (!TextUtils.isEmpty(packageName)) {
            selectionArgs = new String[]{packageName};
            selection = "PACKAGE_NAME = ?";
        }
        ArrayList<ActivationInfo> activations = new ArrayList<>();
        try {
            ArrayList<?> records = manager.fetchDataWithArgs(selection, deviceInfoRecord, selectionArgs);
            if (!records.isEmpty()) {
                Iterator<?> it = records.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    // Null entries are skipped rather than converted.
                    if (next != null) {
                        activations.add(toActivationInfo((DeviceInfoRecord) next));
                    }
                }
            }
        } catch (IllegalStateException | SQLiteException e) {
            Log.e("ENTM:KLMUtils", "getActivations() exception occurred", e);
        }
        return activations;
    }

    /**
     * onPremise selects the on-premise KLMS address directly. Otherwise the lookup works like
     * getServerAddress and prefers a development address on non-user builds. The result is null
     * when the chosen preference is unset.
     */
    public static String getKlmsServerAddress(boolean onPremise) {
        String serverAddress;
        if (onPremise) {
            return ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("ON_PREM_KLMS_SERVER_ADDR", null);
        }
        KlmsDataStore instance = KlmsDataStore.getInstance();
        // Non-user builds may point at a development server.
        if (!"user".equals(Build.TYPE) && !TextUtils.isEmpty(((SharedPreferences) instance.storage).getString("KLMS_DEV_SERVER_ADDR", null))) {
            serverAddress = ((SharedPreferences) instance.storage).getString("KLMS_DEV_SERVER_ADDR", null);
            return serverAddress;
        }
        serverAddress = ((SharedPreferences) instance.storage).getString("KLMS_SERVER_ADDR", null);
        return serverAddress;
    }

    /**
     * Keeps the first and last keepChars characters and puts mask in between. Strings of length 2*keepChars or
     * less, null or empty, come back unchanged. Example: ("ABCDEFGH", "**", 2) gives "AB**GH".
     */
    public static String maskMiddle(String value, String mask, int keepChars) {
        if (TextUtils.isEmpty(value) || value.length() <= keepChars * 2) {
            return value;
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(value.substring(0, keepChars)).append(mask).append(value.substring(value.length() - keepChars));
        return stringBuffer.toString();
    }

    /**
     * Produces a display form of a license key. Example: "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE-FFFFF#7"
     * loses the part after '#', keeps its six groups (35 characters) and becomes
     * "AAAAA-BBBBB-*****-*****-EEEEE-FFFFF". Null or empty input gives "".
     */
    public static String maskLicenseKey(String licenseKey) {
        String result = "";
        if (TextUtils.isEmpty(licenseKey)) {
            return result;
        }
        // A key that already carries the long run of stars is remasked to the standard shape, with
        // maskMiddle keeping 12 characters at each end.
        if (!TextUtils.isEmpty(licenseKey) && licenseKey.contains("-***********************-")) {
            licenseKey = maskMiddle(licenseKey, "*****-*****", 12);
        }
        // Keys already in the masked shape come back unchanged, so passing this method's own
        // output through it again returns it as is.
        if (!TextUtils.isEmpty(licenseKey) && licenseKey.contains("*****-*****")) {
            return licenseKey;
        }
        String keyWithoutSuffix = licenseKey.split("#")[0];
        String[] groups = keyWithoutSuffix.split("-");
        // With fewer than six dash-separated groups, the key minus any '#' suffix is returned
        // unmasked; for example, "AB-CD#1" gives "AB-CD". Groups after the sixth are dropped
        // before masking.
        if (groups.length < 6) {
            result = keyWithoutSuffix;
            return result;
        }
        return maskMiddle(String.join("-", new String[]{groups[0], groups[1], groups[2], groups[3], groups[4], groups[5]}), "*****-*****", 12);
    }

    /**
     * Merges package names from LicenseBridge license info and from the PACKAGE_NAME column of the
     * deviceinfo table, removes duplicates, then drops names on the EULA pass list. Each source is
     * read under the manager's lock, and a failure in one is logged without stopping the other.
     * The order of the result follows HashSet iteration and is not defined.
     */
    public static ArrayList<String> getPackageNamesFromAllActivations() {
        ArrayList<String> packageNames = new ArrayList<>();
        Log.d("ENTM:DataBaseUtils", "getPackageNameFromAllActivations()");
        LicenseAgentUtils.initManager();
        KlmsDataStore manager = LicenseAgentUtils.getManager();
        HashSet<String> uniquePackageNames = new HashSet<>();
        ArrayList<String> elmPackageNames;
        synchronized (manager) {
            elmPackageNames = new ArrayList<>();
            try {
                LicenseInfo[] allLicenseInfo = LicenseBridge.getInstance().getAllLicenseInfo();
                if (allLicenseInfo != null && allLicenseInfo.length > 0) {
                    for (LicenseInfo licenseInfo : allLicenseInfo) {
                        elmPackageNames.add(licenseInfo.getPackageName());
                    }
                }
            } catch (Exception e) {
                Log.e("ENTM:DataSource",
                        "Exception trying to get package name from all elm activations." + e.getMessage());
            }
            Log.d("ENTM:DataSource", "getPackageNameFromElmActivations: " + elmPackageNames.size());
        }
        uniquePackageNames.addAll(elmPackageNames);
        ArrayList<String> klmPackageNames;
        synchronized (manager) {
            klmPackageNames = new ArrayList<>();
            // The readable database is closed in the finally block below, whether or not the query
            // succeeds.
            SQLiteDatabase readableDatabase = ((KlmsDatabaseHelper) manager.storage).getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.query("deviceinfo", new String[]{"PACKAGE_NAME"}, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    klmPackageNames.add(cursor.getString(cursor.getColumnIndexOrThrow("PACKAGE_NAME")));
                }
            } catch (Exception e) {
                Log.e("ENTM:DataSource",
                        "Exception trying to get package name from all klm activations." + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                readableDatabase.close();
            }
            Log.d("ENTM:DataSource", "getPackageNameFromAllKLMActivations: " + klmPackageNames.size());
        }
        uniquePackageNames.addAll(klmPackageNames);
        Log.d("ENTM:DataBaseUtils", "getPackageNameFromAllActivations(): " + uniquePackageNames.size());
        for (String packageName : new ArrayList<>(uniquePackageNames)) {
            KlmsDataStore.getLicenseEngine();
            if (!KlmsDataStore.isInEulaPasslist(packageName, packageName)) {
                packageNames.add(packageName);
            }
        }
        Log.d("ENTM:KLMUtils", "getPackageNameFromAllActivationsNotInAllowList(): " + packageNames.size());
        return packageNames;
    }

    // A user id of -1 searches every user for a profile owner.
    public static KlmsMessage getProfileOwnerComponent(Context context, int userId) {
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "getProfileOwnerComponent().START");
        UserManager userManager = (UserManager) context.getSystemService("user");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService("device_policy");
        try {
            // Users are scanned in getUsers order and the first one with a profile owner is
            // returned, so at most one owner is reported.
            if (userId == -1) {
                PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "getProfileOwnerComponent in all users");
                Iterator it = userManager.getUsers().iterator();
                while (it.hasNext()) {
                    UserInfo semUserInfo = (UserInfo) it.next();
                    // getProfileOwnerAsUser is reached through reflection, with the user id boxed
                    // as an Integer, and the returned object is cast to ComponentName.
                    ComponentName componentName = (ComponentName) LicenseUtils.invokeMethodReflectively(devicePolicyManager, "getProfileOwnerAsUser", Integer.valueOf(semUserInfo.getUserHandle().getIdentifier()));
                    if (componentName != null) {
                        PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "PO found in user" + semUserInfo.getUserHandle().getIdentifier() + " for package " + componentName.getPackageName());
                        // The message payload is the owner component and its state is the user id,
                        // which isAppInProfileOwner later reads as the user to query.
                        return new KlmsMessage(componentName, semUserInfo.getUserHandle().getIdentifier());
                    }
                }
            } else {
                PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "getProfileOwnerComponent in user" + userId);
                ComponentName componentName = (ComponentName) LicenseUtils.invokeMethodReflectively(devicePolicyManager, "getProfileOwnerAsUser", Integer.valueOf(userId));
                if (componentName != null) {
                    PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "PO found in user" + userId + " for package " + componentName.getPackageName());
                    return new KlmsMessage(componentName, userId);
                }
            }
        } catch (Exception e) {
            PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", " Exception() - No Profile Owner App found.");
            e.printStackTrace();
            return null;
        }
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", " No Profile Owner App found.");
        return null;
    }

    /**
     * True when isOnPremiseLicense holds. Otherwise a rights object of type "ON" or "ON1" is required:
     * for the given package, or, when pkgName is empty, for any licensed package.
     */
    public static boolean isOnPremiseLicenseActive(String pkgName) {
        if (!isOnPremiseLicense(pkgName)) {
            if (TextUtils.isEmpty(pkgName)) {
                LicenseInfo[] allLicenseInfo = LicenseBridge.getInstance().getAllLicenseInfo();
                if (allLicenseInfo != null && allLicenseInfo.length > 0) {
                    for (LicenseInfo licenseInfo : allLicenseInfo) {
                        LicenseBridge.getInstance();
                        String packageName = licenseInfo.getPackageName();
                        RightsObject rightsObjectByAdmin = LicenseBridge.getRightsObjectByAdmin(packageName);
                        if (rightsObjectByAdmin != null
                                && ("ON".equals(rightsObjectByAdmin.getLicenseType()) || "ON1".equals(rightsObjectByAdmin.getLicenseType()))) {
                            return true;
                        }
                    }
                }
                return false;
            }
            LicenseBridge.getInstance();
            RightsObject rightsObject = LicenseBridge.getRightsObjectByAdmin(pkgName);
            // A missing rights object, or one of any license type other than ON or ON1, means not
            // active.
            if (rightsObject == null || !"ON".equals(rightsObject.getLicenseType()) && !"ON1".equals(rightsObject.getLicenseType())) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasLicenseForPackage(String packageName) {
        LicenseInfo[] allLicenseInfo = LicenseBridge.getInstance().getAllLicenseInfo();
        if (allLicenseInfo != null) {
            for (LicenseInfo licenseInfo : allLicenseInfo) {
                // Entries with instance id "-1" do not count as licenses; the first other entry
                // whose package matches returns true. A null array gives false.
                if (!"-1".equals(licenseInfo.getInstanceId()) && licenseInfo.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasActivation(String packageName) {
        LicenseAgentUtils.initManager();
        KlmsDataStore manager = LicenseAgentUtils.getManager();
        String[] selectionArgs = {packageName};
        // A null manager, or no matching row in the device-info table, means no activation.
        if (manager != null && !manager.fetchDataWithArgs("PACKAGE_NAME = ?", new DeviceInfoRecord(), selectionArgs).isEmpty()) {
            return true;
        }
        Log.d("ENTM:KLMUtils", "hasKLMLicenseActivated() could not find any activations for package " + packageName);
        return false;
    }

    public static boolean isOnPremiseLicense(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            // With a package name, the license type from LicenseUtils decides and only type 1
            // counts. With an empty name, any stored record whose onpremInfo is 1 makes the answer
            // true.
            return 1 == LicenseUtils.getLicenseTypeByPkgName(packageName);
        }
        for (DeviceInfoRecord deviceInfoRecord : (ArrayList<DeviceInfoRecord>) LicenseAgentUtils.getManager().fetchData(null, new DeviceInfoRecord())) {
            if (1 == deviceInfoRecord.onpremInfo) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKnoxLicenseActive(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // Local activation records are checked first; LicenseBridge is consulted only when the
        // package has none.
        if (hasActivation(packageName) || hasLicenseForPackage(packageName)) {
            Log.d("ENTM:KLMUtils", "Active Knox license found for package: " + packageName);
            return true;
        }
        Log.d("ENTM:KLMUtils", "Could not find any activations for package " + packageName);
        return false;
    }

    public static boolean isPackageInstalled(String packageName) {
        // A null result from the collector counts as not installed.
        return new PackageInfoCollector(packageName).getCachedPackageInfo() != null;
    }

    /**
     * packageName must be non-null. A null message searches all users for a profile owner. True when packageName
     * is the owner's package or is installed in the owner's user.
     */
    public static boolean isAppInProfileOwner(Context context, String packageName, KlmsMessage klmsMessage) {
        Log.i("ENTM:KLMUtils", "isProfileOwnerOrIsAppInProfileOwner().START");
        if (klmsMessage == null) {
            klmsMessage = getProfileOwnerComponent(context, -1);
        }
        boolean inProfileOwner = false;
        if (klmsMessage != null) {
            ComponentName componentName = (ComponentName) klmsMessage.payload;
            if (componentName != null) {
                if (packageName.equals(componentName.getPackageName())) {
                    inProfileOwner = true;
                } else {
                    // state holds the profile owner's user id as set by getProfileOwnerComponent,
                    // and the package is checked in that user only.
                    int userId = klmsMessage.state;
                    PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "isAppInPO().START");
                    try {
                        if (context.getPackageManager().getPackageInfoAsUser(packageName, 0, userId) != null) {
                            PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", packageName.concat("  isAppInPO(True)  "));
                            inProfileOwner = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (!inProfileOwner) {
                        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", packageName.concat("  isAppInPO(False)  "));
                    }
                }
            }
        }
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "isProfileOwnerOrIsAppInProfileOwner().END:" + inProfileOwner);
        return inProfileOwner;
    }
}
