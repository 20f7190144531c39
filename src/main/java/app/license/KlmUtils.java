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
     * The record's time must be epoch milliseconds as a decimal string. A null or unparsable value
     * leaves the activation date unset but still returns the object.
     */
    public static ActivationInfo toActivationInfo(DeviceInfoRecord deviceInfoRecord) {
        ActivationInfo activationInfo = new ActivationInfo();
        activationInfo.setPackageName(deviceInfoRecord.packageName);
        activationInfo.setState(ActivationInfo.State.fromInt(deviceInfoRecord.licenseStatus));
        activationInfo.setMaskedLicenseKey(deviceInfoRecord.licenseKey);
        activationInfo.setSku(deviceInfoRecord.sku);
        activationInfo.setProductType(deviceInfoRecord.productType);
        try {
            activationInfo.setActivationDate(new Date(Long.parseLong(deviceInfoRecord.time)));
        } catch (NumberFormatException e) {
            Log.e("ENTM:KLMUtils", "Exception while parsing activation date", e);
        }
        return activationInfo;
    }

    // Mapped calls are allowed unless the stored policy turns them off; a missing or corrupt policy allows them.
    public static boolean isPolicyEnabled(String str) {
        Log.d("ENTM:KLMUtils", "Checking the rights object.");
        // Only these three names can pass. Each maps to itself, so the name is also the JSON key
        // looked up in the policy.
        if (LicenseAgentUtils.beanMap == null) {
            HashMap<String, String> hashMap = new HashMap<>();
            LicenseAgentUtils.beanMap = hashMap;
            hashMap.put("enrollDevice", "enrollDevice");
            LicenseAgentUtils.beanMap.put("validateTrackKey", "validateTrackKey");
            LicenseAgentUtils.beanMap.put("uninstallLicense", "uninstallLicense");
        }
        if (!LicenseAgentUtils.beanMap.containsKey(str)) {
            Log.d("ENTM:KLMUtils", "url not mapped.");
            return false;
        }
        KlmsDataStore instance = KlmsDataStore.getInstance();
        String string2 = ((SharedPreferences) instance.storage).getString("klms_policy_key", null);
        // With no stored policy but an on-premise GSLB value, this default turns every mapped call
        // off.
        if (string2 == null && ((SharedPreferences) instance.storage).getString("on_premise_gslb", null) != null) {
            string2 = "{\"validateTrackKey\": \"off\",\"enrollDevice\": \"off\",\"uninstallLicense\": \"off\",\"enrollContainer\": \"off\",\"uninstallContainer\": \"off\",\"notifyTrackKey\": \"off\"}";
        }
        if (string2 != null) {
            boolean enabled;
            try {
                // Any value other than "on" (case-insensitive) denies. A policy without this key
                // throws and therefore allows.
                enabled = "on".equalsIgnoreCase(new JSONObject(string2).getString((String) LicenseAgentUtils.beanMap.get(str)));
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
     * The device owner takes precedence. Otherwise this uses the profile owner of user i (-1 for
     * any user). Returns "" when neither exists.
     */
    public static String getAdminPackage(int i) {
        String str;
        String str2;
        Log.i("ENTM:KLMUtils", "getAdminPackage().START");
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "getDoPackageName().START");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) LicenseUtils.getAppContext().getSystemService("device_policy");
        if (devicePolicyManager != null) {
            str = devicePolicyManager.getDeviceOwner();
        } else {
            str = "";
        }
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "getDoPackageName().END");
        PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "getDoPackageName: " + str);
        if (!TextUtils.isEmpty(str)) {
            str2 = str;
        } else {
            Log.i("ENTM:KLMUtils", "getPoPackageName().START");
            KlmsMessage profileOwnerComponent = getProfileOwnerComponent(LicenseUtils.getAppContext(), i);
            str2 = "";
            if (profileOwnerComponent != null) {
                ComponentName componentName = (ComponentName) profileOwnerComponent.payload;
                if (componentName != null) {
                    str2 = componentName.getPackageName();
                }
            }
            Log.i("ENTM:KLMUtils", "getPoPackageName().END");
            PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "getPoPackageName: " + str2);
        }
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "getAdminPackage().END");
        return str2;
    }

    /**
     * An active bean uses the on-premise address. Each branch returns null when its preference is
     * unset.
     */
    public static String getServerAddress(ElmBean elmBean) {
        String str;
        if (!elmBean.isActive()) {
            KlmsDataStore instance = KlmsDataStore.getInstance();
            // Non-user builds may point at a development server.
            if (!"user".equals(Build.TYPE) && !TextUtils.isEmpty(((SharedPreferences) instance.storage).getString("ELM_DEV_SERVER_ADDR", null))) {
                str = ((SharedPreferences) instance.storage).getString("ELM_DEV_SERVER_ADDR", null);
                return str;
            }
            str = ((SharedPreferences) instance.storage).getString("ELM_SERVER_ADDR", null);
            return str;
        }
        return ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("ELM_ONPREMISE_SERVER_ADDR", null);
    }

    /**
     * Base64 (flag 2, no line wrap) of the SHA-256 of the UTF-8 bytes, always 44 characters.
     * Returns null for null or empty input or on any exception.
     */
    public static String getHash(String str) {
        String str2 = null;
        if (TextUtils.isEmpty(str)) {
            Log.d("ENTM:KLMUtils", "getHash() for null data");
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
            str2 = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Log.e("ENTM:KLMUtils", "getHash() has NoSuchAlgorithmException().");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.e("ENTM:KLMUtils", "getHash() has Exception().");
            e2.printStackTrace();
        }
        Log.d("ENTM:KLMUtils", "getHash().result : " + str2);
        return str2;
    }

    /**
     * A null or empty package name leaves the selection null, so every stored activation is
     * returned. Database errors give an empty list, never null, and null rows are skipped.
     */
    public static ArrayList<ActivationInfo> getActivations(String str) {
        Log.d("ENTM:KLMUtils", "getKLMActivations()");
        LicenseAgentUtils.initManager();
        KlmsDataStore manager = LicenseAgentUtils.getManager();
        DeviceInfoRecord deviceInfoRecord = new DeviceInfoRecord();
        String[] strArr = null;
        String selection = null;
        if (!TextUtils.isEmpty(str)) {
            strArr = new String[]{str};
            selection = "PACKAGE_NAME = ?";
        }
        ArrayList<ActivationInfo> arrayList = new ArrayList<>();
        try {
            ArrayList<?> fetchDataWithArgs = manager.fetchDataWithArgs(selection, deviceInfoRecord, strArr);
            if (!fetchDataWithArgs.isEmpty()) {
                Iterator<?> it = fetchDataWithArgs.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (next != null) {
                        arrayList.add(toActivationInfo((DeviceInfoRecord) next));
                    }
                }
            }
        } catch (IllegalStateException | SQLiteException e) {
            Log.e("ENTM:KLMUtils", "getActivations() exception occurred", e);
        }
        return arrayList;
    }

    /**
     * True selects the on-premise address. Otherwise a development address is used on non-user
     * builds when set.
     */
    public static String getKlmsServerAddress(boolean z) {
        String str;
        if (z) {
            return ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("ON_PREM_KLMS_SERVER_ADDR", null);
        }
        KlmsDataStore instance = KlmsDataStore.getInstance();
        // Non-user builds may point at a development server.
        if (!"user".equals(Build.TYPE) && !TextUtils.isEmpty(((SharedPreferences) instance.storage).getString("KLMS_DEV_SERVER_ADDR", null))) {
            str = ((SharedPreferences) instance.storage).getString("KLMS_DEV_SERVER_ADDR", null);
            return str;
        }
        str = ((SharedPreferences) instance.storage).getString("KLMS_SERVER_ADDR", null);
        return str;
    }

    /**
     * Keeps the first and last i characters and puts str2 in between. Strings of length 2*i or
     * less, null or empty, come back unchanged. Example: ("ABCDEFGH", "**", 2) gives "AB**GH".
     */
    public static String maskMiddle(String str, String str2, int i) {
        if (TextUtils.isEmpty(str) || str.length() <= i * 2) {
            return str;
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(str.substring(0, i)).append(str2).append(str.substring(str.length() - i));
        return stringBuffer.toString();
    }

    /**
     * Null or empty gives "". Already masked keys are returned in the "*****-*****" form.
     * Otherwise everything from the first '#' is dropped. Keys with fewer than six dash groups are
     * returned unmasked. Groups beyond the sixth are discarded.
     */
    public static String maskLicenseKey(String str) {
        String str3 = "";
        if (TextUtils.isEmpty(str)) {
            return str3;
        }
        if (!TextUtils.isEmpty(str) && str.contains("-***********************-")) {
            // Rewrites the long star run so the check below returns it as already masked.
            str = maskMiddle(str, "*****-*****", 12);
        }
        if (!TextUtils.isEmpty(str) && str.contains("*****-*****")) {
            return str;
        }
        String str4 = str.split("#")[0];
        String[] split = str4.split("-");
        if (split.length < 6) {
            str3 = str4;
            return str3;
        }
        // Keeping 12 characters on each side preserves the group shape. Example:
        // "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z1234" (35 characters) becomes
        // "ABCDE-FGHIJ-*****-*****-UVWXY-Z1234".
        return maskMiddle(String.join("-", new String[]{split[0], split[1], split[2], split[3], split[4], split[5]}), "*****-*****", 12);
    }

    /**
     * Union of the package names of the ELM licenses and the KLM deviceinfo rows, with duplicates
     * removed and EULA passlist entries excluded. Order is unspecified. A failure in either source
     * is logged and that source adds nothing.
     */
    public static ArrayList<String> getPackageNamesFromAllActivations() {
        ArrayList<String> arrayList = new ArrayList<>();
        Log.d("ENTM:DataBaseUtils", "getPackageNameFromAllActivations()");
        LicenseAgentUtils.initManager();
        KlmsDataStore manager = LicenseAgentUtils.getManager();
        HashSet<String> hashSet = new HashSet<>();
        ArrayList<String> elmPackageNames;
        // Each source is read while holding the data store's lock.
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
        hashSet.addAll(elmPackageNames);
        ArrayList<String> klmPackageNames;
        synchronized (manager) {
            klmPackageNames = new ArrayList<>();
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
        hashSet.addAll(klmPackageNames);
        Log.d("ENTM:DataBaseUtils", "getPackageNameFromAllActivations(): " + hashSet.size());
        for (String str : new ArrayList<>(hashSet)) {
            KlmsDataStore.getLicenseEngine();
            if (!KlmsDataStore.isInEulaPasslist(str, str)) {
                arrayList.add(str);
            }
        }
        Log.d("ENTM:KLMUtils", "getPackageNameFromAllActivationsNotInAllowList(): " + arrayList.size());
        return arrayList;
    }

    // A user id of -1 searches every user for a profile owner.
    public static KlmsMessage getProfileOwnerComponent(Context context, int i) {
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "getProfileOwnerComponent().START");
        UserManager userManager = (UserManager) context.getSystemService("user");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService("device_policy");
        try {
            if (i == -1) {
                PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "getProfileOwnerComponent in all users");
                Iterator it = userManager.getUsers().iterator();
                while (it.hasNext()) {
                    UserInfo semUserInfo = (UserInfo) it.next();
                    ComponentName componentName = (ComponentName) LicenseUtils.invokeMethodReflectively(devicePolicyManager, "getProfileOwnerAsUser", Integer.valueOf(semUserInfo.getUserHandle().getIdentifier()));
                    if (componentName != null) {
                        PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "PO found in user" + semUserInfo.getUserHandle().getIdentifier() + " for package " + componentName.getPackageName());
                        return new KlmsMessage(componentName, semUserInfo.getUserHandle().getIdentifier());
                    }
                }
            } else {
                PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "getProfileOwnerComponent in user" + i);
                ComponentName componentName = (ComponentName) LicenseUtils.invokeMethodReflectively(devicePolicyManager, "getProfileOwnerAsUser", Integer.valueOf(i));
                if (componentName != null) {
                    PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", "PO found in user" + i + " for package " + componentName.getPackageName());
                    return new KlmsMessage(componentName, i);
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
     * for the given package, or, when str is empty, for any licensed package.
     */
    public static boolean isOnPremiseLicenseActive(String str) {
        if (!isOnPremiseLicense(str)) {
            if (TextUtils.isEmpty(str)) {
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
            RightsObject rightsObjectByAdmin2 = LicenseBridge.getRightsObjectByAdmin(str);
            if (rightsObjectByAdmin2 == null || !"ON".equals(rightsObjectByAdmin2.getLicenseType()) && !"ON1".equals(rightsObjectByAdmin2.getLicenseType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Licenses whose instance id is "-1" never count.
     */
    public static boolean hasLicenseForPackage(String str) {
        LicenseInfo[] allLicenseInfo = LicenseBridge.getInstance().getAllLicenseInfo();
        if (allLicenseInfo != null) {
            for (LicenseInfo licenseInfo : allLicenseInfo) {
                if (!"-1".equals(licenseInfo.getInstanceId()) && licenseInfo.getPackageName().equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasActivation(String str) {
        LicenseAgentUtils.initManager();
        KlmsDataStore manager = LicenseAgentUtils.getManager();
        String[] strArr = {str};
        // A null manager counts as no activation.
        if (manager != null && !manager.fetchDataWithArgs("PACKAGE_NAME = ?", new DeviceInfoRecord(), strArr).isEmpty()) {
            return true;
        }
        Log.d("ENTM:KLMUtils", "hasKLMLicenseActivated() could not find any activations for package " + str);
        return false;
    }

    /**
     * With a package name, checks for license type 1. Without one, any stored activation with
     * onpremInfo 1 is enough.
     */
    public static boolean isOnPremiseLicense(String str) {
        if (!TextUtils.isEmpty(str)) {
            return 1 == LicenseUtils.getLicenseTypeByPkgName(str);
        }
        for (DeviceInfoRecord deviceInfoRecord : (ArrayList<DeviceInfoRecord>) LicenseAgentUtils.getManager().fetchData(null, new DeviceInfoRecord())) {
            if (1 == deviceInfoRecord.onpremInfo) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks stored KLM activations first, then ELM licenses. An empty name is never active.
     */
    public static boolean isKnoxLicenseActive(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        if (hasActivation(str) || hasLicenseForPackage(str)) {
            Log.d("ENTM:KLMUtils", "Active Knox license found for package: " + str);
            return true;
        }
        Log.d("ENTM:KLMUtils", "Could not find any activations for package " + str);
        return false;
    }

    public static boolean isPackageInstalled(String str) {
        return new PackageInfoCollector(str).getCachedPackageInfo() != null;
    }

    /**
     * str must be non-null. A null message searches all users for a profile owner. True when str
     * is the owner's package or is installed in the owner's user.
     */
    public static boolean isAppInProfileOwner(Context context, String str, KlmsMessage klmsMessage) {
        Log.i("ENTM:KLMUtils", "isProfileOwnerOrIsAppInProfileOwner().START");
        if (klmsMessage == null) {
            klmsMessage = getProfileOwnerComponent(context, -1);
        }
        boolean z = false;
        if (klmsMessage != null) {
            ComponentName componentName = (ComponentName) klmsMessage.payload;
            if (componentName != null) {
                if (str.equals(componentName.getPackageName())) {
                    z = true;
                } else {
                    int i = klmsMessage.state;
                    PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "isAppInPO().START");
                    try {
                        // A missing package throws NameNotFoundException, which leaves the result
                        // false.
                        if (context.getPackageManager().getPackageInfoAsUser(str, 0, i) != null) {
                            PrivacyPolicyUtils.logDebug("ENTM:KLMUtils", str.concat("  isAppInPO(True)  "));
                            z = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (!z) {
                        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", str.concat("  isAppInPO(False)  "));
                    }
                }
            }
        }
        PrivacyPolicyUtils.logInfo("ENTM:KLMUtils", "isProfileOwnerOrIsAppInProfileOwner().END:" + z);
        return z;
    }
}
