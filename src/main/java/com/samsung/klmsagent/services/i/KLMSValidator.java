/*
 * Static helpers that read and update per-activation license rows and container rows through a
 * DataSource from DataSourceManager, report license results to the enterprise license manager,
 * inspect running tasks, and broadcast notification intents. Device rows are found by their _id,
 * which is the activation id, or by PACKAGE_NAME, and only the first match is used. Writers fetch
 * the row, change fields on the fetched object and pass it to updateData with the same _id
 * condition, so a row must already exist for any setter to take effect. processError ties the
 * pieces together: it maps the error, notifies one or both receivers, then stops ProtectService.
 */
package com.samsung.klmsagent.services.i;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Message;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.service.ProtectService;
import com.samsung.klmsagent.util.ErrorMapper;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KLMSValidator {

    private static final String TAG = "KLMSValidator(): ";
    /**
     * Action whose resolving activities HomeButton treats as the recents screen, so a top package
     * matching one of them counts as a long press of Home.
     */
    public static final String TOGGLE_RECENTS_INTENT = "com.android.systemui.TOGGLE_RECENTS";

    /**
     * Private constructor keeps the class static-only; every member is reached through the class
     * name.
     */
    private KLMSValidator() {
    }

    /**
     * Returns the tracker id of the device row whose _id equals activationId, or null when no row
     * matches or the query throws. The filter is given as a DeviceData probe with only _id set.
     */
    public static String getDeviceTrackerId(int activationId) {

        DataSource dataSource = DataSourceManager.getDataSource();
        try {

            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst != null && !deviceDataLst.isEmpty()) {
                return deviceDataLst.get(0).getTrackerId();
            }
            return null;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getDeviceTrackerId(activationId) has Exception.", e);
            dataSource.close();
        }
        return null;
    }

    /**
     * Same lookup keyed by PACKAGE_NAME instead of _id, with the package name passed as an
     * explicit where argument. If several rows share the package, the first one returned wins.
     */
    public static String getDeviceTrackerId(String packageName) {

        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            String[] whereArgs = {packageName};

            List<DeviceData> deviceLst = dataSource.fetchData("PACKAGE_NAME=?", new DeviceData(), whereArgs);
            if (deviceLst != null && !deviceLst.isEmpty()) {
                return deviceLst.get(0).getTrackerId();
            }
            return null;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getDeviceTrackerId(packageName) has Exception.", e);
            dataSource.close();
        }
        return null;
    }

    /**
     * Reads the tracker id from the first container row. A null selection fetches the whole
     * container table, so with more than one container the result depends on the order fetchData
     * returns.
     */
    public static String getContainerTrackerId() {

        DataSource dataSource = DataSourceManager.getDataSource();
        try {

            List<ContainerData> containerLst = dataSource.fetchData(null, new ContainerData());
            if (containerLst != null && !containerLst.isEmpty()) {
                return containerLst.get(0).getTrackerID();
            }
            return null;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getContainerTrackerId() has Exception.", e);
        }
        return null;
    }

    /**
     * Builds a two-key map from the matching device row. ALARM_TIME holds the stored alarm string,
     * or null when it is null or empty, and NEXT_VALIDATION holds the stored interval unchanged.
     * Example: a row with alarm "" and next validation "86400000" gives {ALARM_TIME=null,
     * NEXT_VALIDATION=86400000}.
     */
    public static Map<String, String> getAlarmTime(int activationId) {
        DataSource dataSource = DataSourceManager.getDataSource();
        Map<String, String> value = new HashMap<>();
        try {

            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst != null && !deviceDataLst.isEmpty()) {

                if (deviceDataLst.get(0).getAlarmTime() != null && !deviceDataLst.get(0).getAlarmTime().isEmpty()) {
                    value.put("ALARM_TIME", deviceDataLst.get(0).getAlarmTime());
                } else {
                    value.put("ALARM_TIME", null);
                }
                value.put("NEXT_VALIDATION", deviceDataLst.get(0).getNextValidation());
            } else {
                // Returning null rather than an empty map lets callers tell a missing row from a
                // row with no alarm set, so callers must check for null before reading keys.
                value = null;
            }
            return value;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getAlarmTime() has Exception.", e);
            dataSource.close();
        }

        return null;
    }

    /**
     * Returns the package name stored on the activation's device row, or null when no row matches
     * or the query throws.
     */
    public static String getMDMId(int activationId) {
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);

            if (deviceDataLst != null && !deviceDataLst.isEmpty()) {
                return deviceDataLst.get(0).getPackageName();
            }
            return null;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getMDMId() has Exception.", e);
            dataSource.close();
        }
        return null;
    }

    /**
     * Returns the stored license status of the activation. A missing row, a query error and a
     * stored 0 all give 0, so the result can't tell those cases apart.
     */
    public static int getLicenseStatus(int activationId) {
        int status = 0;
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);

            if (deviceDataLst != null && !deviceDataLst.isEmpty()) {
                status = deviceDataLst.get(0).getLicenseStatus();
            }
            return status;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getLicenseStatus() has Exception.", e);
            dataSource.close();
        }
        return 0;
    }

    /**
     * Stores alarmTime as its decimal string in the row's alarm field. A missing row makes this a
     * silent no-op. Only the alarm field of the fetched object is changed before it goes to
     * updateData.
     */
    public static void setAlarmTime(int activationId, long alarmTime) {
        KLMSLogger.d(TAG + "setAlarmTime().activationId: " + activationId);
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);

            if (deviceDataLst == null || deviceDataLst.isEmpty()) {
                return;
            }
            deviceDataLst.get(0).setAlarmTime(Long.toString(alarmTime));
            dataSource.updateData("_id=?", deviceDataLst.get(0));
        } catch (Exception e) {
            KLMSLogger.e(TAG + "setAlarmTime() has Exception.", e);
        }
        dataSource.close();
    }

    /**
     * Writes a new license status and, when the status crosses the licensed boundary defined by
     * isLicenseStatus, asks ELMServices to check whether to send its notification. Example: going
     * from 1 to 0 flips isLicenseStatus from true to false and triggers the call, while going from
     * 0 to 2 leaves both false and does not.
     */
    public static void setLicenseStatus(int activationId, int licenseStatus) {
        KLMSLogger.d(TAG + "setLicenseStatus().activationId: " + activationId);
        int currentlicenseStatus;
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst == null || deviceDataLst.isEmpty()) {
                return;
            }
            // The old status must be read before setLicenseStatus overwrites the field on the same
            // object. Otherwise the change check below would compare the new value with itself.
            currentlicenseStatus = deviceDataLst.get(0).getLicenseStatus();
            deviceDataLst.get(0).setLicenseStatus(licenseStatus);
            // A zero row count is only logged; the change check below still runs afterwards.
            int rowsUpdated = dataSource.updateData("_id=?", deviceDataLst.get(0));
            if (rowsUpdated != 0) {
                KLMSLogger.d(TAG + "successfully updated in setLicenseStatus()");
            } else {
                KLMSLogger.d(TAG + "error updating in setLicenseStatus()");
            }
            // ELMServices is told only when licensed-ness flips, not on a write that stays on the
            // same side.
            if (isLicenseStatus(currentlicenseStatus) != isLicenseStatus(licenseStatus)) {
                ELMServices.checkLicenseStatusToSendELM(200, "");
            }

        } catch (Exception e) {
            KLMSLogger.e(TAG + "setLicenseStatus() has Exception.", e);
        }


        dataSource.close();
    }

    /**
     * Only the value 1 counts as licensed. Any other status, including the 0 returned for a
     * missing row, is treated as not licensed.
     */
    public static boolean isLicenseStatus(int licenstStatus) {
        return (licenstStatus == 1);
    }

    /**
     * Saves nextValidation as the interval and schedules the alarm at now plus that interval, both
     * as decimal millisecond strings. Example: with nextValidation 3600000 and a current time of
     * 1000, the alarm becomes "3601000".
     */
    public static void resetCronSettings(int activationId, long nextValidation) {
        DataSource dataSource = DataSourceManager.getDataSource();
        KLMSLogger.d(TAG + " resetCronSettings(): " + activationId);
        try {

            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst == null || deviceDataLst.isEmpty()) {
                return;
            }
            deviceDataLst.get(0).setNextValidation(Long.toString(nextValidation));
            // The alarm is stored as absolute wall-clock time while NEXT_VALIDATION stays
            // relative; getAlarmTime hands back both forms.
            deviceDataLst.get(0).setAlarmTime(Long.toString(System.currentTimeMillis() + nextValidation));
            int rowsUpdated = dataSource.updateData("_id=?", deviceDataLst.get(0));
            if (rowsUpdated != 0) {
                KLMSLogger.d(TAG + "successfully updated in resetCronSettings()");
            } else {
                KLMSLogger.d(TAG + "error in updating resetCronSettings()");
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "resetCronSettings() has Exception.", e);
        }
        dataSource.close();
    }


    /**
     * Copies scheduling values from the klmsagent.preferences shared preferences into the
     * activation's device row, together with the given license status. Keys that were never
     * written read as 0, so such a device gets "0" in the alarm, interval and expiry fields.
     */
    public static void upgradeData(int activationId, int licenseStatus) {

        SharedPreferences mSharedPreferences = KLMSContextManager.getContext().getSharedPreferences("klmsagent.preferences", Context.MODE_PRIVATE);
        DataSource dataSource = DataSourceManager.getDataSource();
        long nextValidation = mSharedPreferences.getLong("KLMS_NEXT_VALIDATION_INTERVAL", 0);
        long alarmTime = mSharedPreferences.getLong("KLMS_ALARM_TIME", 0);
        // Expiry is read from the same KLMS_ALARM_TIME key as alarmTime, so the two fields receive
        // the same value.
        long expiry = mSharedPreferences.getLong("KLMS_ALARM_TIME", 0);

        DeviceData deviceData = new DeviceData();
        deviceData.set_id(activationId);
        try {
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst == null || deviceDataLst.isEmpty()) {
                return;
            }
            deviceDataLst.get(0).setAlarmTime(Long.toString(alarmTime));
            deviceDataLst.get(0).setLicenseStatus(licenseStatus);
            deviceDataLst.get(0).setNextValidation(Long.toString(nextValidation));
            deviceDataLst.get(0).setExpiry(Long.toString(expiry));
            dataSource.updateData("_id=?", deviceDataLst.get(0));
        } catch (Exception e) {
            KLMSLogger.e(TAG + "upgradeData() has Exception.", e);
        }

        dataSource.close();
    }

    /**
     * Returns the status of the first container row, or -1 when the table is empty or the query
     * throws. To callers, -1 means no container status is known.
     */
    public static int getContainerStatus() {
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            List<ContainerData> containerLst = dataSource.fetchData(null, new ContainerData());

            if (containerLst != null && !containerLst.isEmpty()) {
                return containerLst.get(0).getContainerStatus();
            }
            return -1;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getContainerStatus() has Exception.", e);
        }
        return -1;

    }

    /**
     * Same as above but limited to the container whose CONTAINER_ID matches. The int is turned
     * into a string because setContainerID takes a String.
     */
    public static int getContainerStatus(int containerid) {
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            ContainerData containerData = new ContainerData();
            containerData.setContainerID(String.valueOf(containerid));
            List<ContainerData> containerLst = dataSource.fetchData("CONTAINER_ID=?", containerData);

            if (containerLst != null && !containerLst.isEmpty()) {
                return containerLst.get(0).getContainerStatus();
            }
            return -1;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getContainerStatus() has Exception.", e);
        }
        return -1;
    }

    /**
     * Returns true only when some task whose base activity belongs to this app has
     * InputLicenseKeyV2 as its top activity, comparing the full component string without regard to
     * case. Up to Integer.MAX_VALUE tasks are requested, so every task the call reports is
     * scanned.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // The package check keeps out tasks of other apps. The top-activity check then
            // requires the license key screen to be in front of this app's task.
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                if (task.topActivity.toString().equalsIgnoreCase("com.samsung.klmsagent/com.samsung.klmsagent.activities.InputLicenseKeyV2")) {
                    KLMSLogger.d(TAG + "Top Activity=" + task.topActivity.toString());
                    return true;
                }
            }
        }
        KLMSLogger.d(TAG + "Top activity is not input license key");
        return false;
    }

    /**
     * Decides whether the EULA screen was left through Home or recents rather than through its own
     * buttons. If the back, cancel or accepted preference flag is set, the back and cancel flags
     * are cleared and false is returned, so each of those presses is consumed once, while the
     * accepted flag is left as is. Otherwise the top task's base package is compared with the home
     * and recents handlers.
     */
    public static boolean HomeButton() {
        if (KLMSSharedPreferences.getInstance().isEulaBackButtonPress() ||
                KLMSSharedPreferences.getInstance().isEulaCancelButtonPress() ||
                KLMSSharedPreferences.getInstance().isEulaAccepted()) {
            KLMSLogger.u(TAG + "onStop() called during BACK or CANCEL or Agree button pressed");
            KLMSSharedPreferences.getInstance().setEulaBackButtonPress(false);
            KLMSSharedPreferences.getInstance().setEulaCancelButtonPress(false);
            return false;
        } else {
            ActivityManager am = (ActivityManager) KLMSContextManager.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pm = KLMSContextManager.getContext().getPackageManager();
            // Only the most recent task is requested. The while loop runs at most once because of
            // the break and only guards against an empty list, in which case TopActivity stays
            // empty and no package can match it.
            List<ActivityManager.RunningTaskInfo> runningList = am.getRunningTasks(1);
            String TopActivity = "";
            while (!runningList.isEmpty()) {
                for (ActivityManager.RunningTaskInfo info : runningList) {
                    TopActivity = info.baseActivity.getPackageName();
                }
                break;
            }

            Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            Intent systemToggleRecents = new Intent(TOGGLE_RECENTS_INTENT);
            List<ResolveInfo> homeApps = pm.queryIntentActivities(homeIntent, 1);
            List<ResolveInfo> toggleApps = pm.queryIntentActivities(systemToggleRecents, 1);

            // A match with a home launcher package means the launcher is now in front, which is
            // read as a Home press. This check runs before the recents one, so a package in both
            // lists reports Home.
            for (int i = 0; i < homeApps.size(); i++) {
                ResolveInfo info = homeApps.get(i);
                KLMSLogger.d(TAG + "Package Name : " + info.activityInfo.packageName);
                if (TopActivity.equals(info.activityInfo.packageName)) {
                    KLMSLogger.d(TAG + "Home button pressed.");
                    return true;
                }
            }
            for (int i = 0; i < toggleApps.size(); i++) {
                ResolveInfo info = toggleApps.get(i);
                KLMSLogger.d(TAG + "Package Name : " + info.activityInfo.packageName);
                if (TopActivity.equals(info.activityInfo.packageName)) {
                    KLMSLogger.d(TAG + "Long pressed Home button.");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps the HTTP error and result code to a license Error and sends it with msg to the
     * receivers chosen by result_type. ProtectService is then stopped for every result type,
     * including one that matches no branch.
     */
    public static void processError(int http_err, int code, int initiator, int result_type, String msg, final String packageName) {
        KLMSLogger.u(TAG + "processError(): " + code + "|" + initiator + "|" + result_type + "|" + msg + "|" + packageName);
        android.app.enterprise.license.Error error = ErrorMapper.getKLMErrorDescription(http_err, code);
        // Activation result
        if (result_type == 800) {
            // For activation the result goes to exactly one receiver: the UMC path when the stored
            // push origin equals FROM_UMC, ignoring case, and otherwise the plain MDM path.
            if (KLMSSharedPreferences.getInstance().getMDMPUSHFrom().equalsIgnoreCase(KLMSConstant.MDMRequestPushPoint.FROM_UMC.toString())) {
                KLMSLogger.u(TAG + "Sending ACTIVATION Result to UMC");
                KLMSValidator.sendResultToMDMforUMC(packageName, msg, error, initiator, result_type);
            } else {
                KLMSLogger.u(TAG + "Sending ACTIVATION Result.");

                KLMSValidator.sendResultToMDM(packageName, msg, error, initiator, result_type);
            }
        } else if (result_type == 802) {
            KLMSLogger.u(TAG + "Sending DE-ACTIVATION Result.");
            KLMSValidator.sendResultToMDM(packageName, msg, error, initiator, result_type);
            if (KLMSSharedPreferences.getInstance().getMDMforUMCState()) {
                KLMSLogger.u(TAG + "Sending DE-ACTIVATION Result to UMC.");
                KLMSValidator.sendResultToMDMforUMC(packageName, msg, error, initiator, result_type);
            }

        } else if (result_type == 801) {
            KLMSLogger.u(TAG + "Sending VALIDATION Result.");
            KLMSValidator.sendResultToMDM(packageName, msg, error, initiator, result_type);
            if (KLMSSharedPreferences.getInstance().getMDMforUMCState()) {
                KLMSLogger.u(TAG + "Sending VALIDATION Result to UMC.");
                KLMSValidator.sendResultToMDMforUMC(packageName, msg, error, initiator, result_type);
            }

        }
        ProtectService.getInstance().stopProtect();
    }


    /**
     * Hands the result to the license manager's processLicenseResponse for pkgName and only logs
     * whether it reported success. A null package skips the call entirely.
     */
    public static void sendResultToMDM(String pkgName, String msg, android.app.enterprise.license.Error error, int initiator,
                                       int result_type) {
        KnoxEnterpriseLicenseManager knoxEnterpriseLicenseManager = KnoxEnterpriseLicenseManager.getInstance(KLMSContextManager.getContext());
        if (pkgName == null) {
            KLMSLogger.u(TAG + "PackageName is NULL. Cannot Notify to MDM.");
        } else if (knoxEnterpriseLicenseManager.processLicenseResponse(pkgName, msg, error, initiator, result_type)) {
            KLMSLogger.u(TAG + "sendResultToMDM(Success) : " + pkgName + " | " + msg);
        } else {
            KLMSLogger.u(TAG + "sendResultToMDM(Fail) : " + pkgName + " | " + msg);
        }
    }

    /**
     * Same flow as sendResultToMDM, but it goes through processLicenseResponseForUMC.
     */
    public static void sendResultToMDMforUMC(String pkgName, String msg, android.app.enterprise.license.Error error, int initiator,
                                             int result_type) {
        KnoxEnterpriseLicenseManager knoxEnterpriseLicenseManager = KnoxEnterpriseLicenseManager.getInstance(KLMSContextManager.getContext());
        if (pkgName == null) {
            KLMSLogger.u(TAG + "PackageName is NULL. Cannot Notify to UMC.");
        } else if (knoxEnterpriseLicenseManager.processLicenseResponseForUMC(pkgName, msg, error, initiator, result_type)) {
            KLMSLogger.u(TAG + "sendResultToMDMforUMC(Success) : " + pkgName + " | " + msg);
        } else {
            KLMSLogger.u(TAG + "sendResultToMDMforUMC(Fail) : " + pkgName + " | " + msg);
        }
    }


    /**
     * Returns true only when the message carries a transaction_id equal to the signature field of
     * the JSON in result. A missing id, unparsable JSON, a missing signature key or a mismatch all
     * give false. Example: result {"signature":"abc"} matches transaction_id "abc" but not "abd".
     */
    public static boolean checkTransactionId(String result, Message msg) {
        boolean match = false;
        // Without a transaction id in the message, no parsing is attempted and the result stays
        // false.
        if (msg.getData().getString("transaction_id") != null) {

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                KLMSLogger.i(TAG + jsonObject.getString("signature") + "|" + msg.getData().getString("transaction_id"));
                if (jsonObject.getString("signature").equals(msg.getData().getString("transaction_id"))) {
                    match = true;
                    KLMSLogger.u(TAG + "Transaction id of KLMS Server and Agent matched");
                } else {
                    KLMSLogger.u(TAG + "Transaction id of KLMS Server and Agent did not match");
                }
            } catch (JSONException e) {
                KLMSLogger.e("JSONException found", e);
            } catch (Exception e) {
                KLMSLogger.e(TAG + "checkTransactionId() has Exception.", e);
            }
        } else {
            KLMSLogger.u(TAG + "No transaction id present in request.");
        }
        return match;
    }


    /**
     * Reports whether any device row has this PACKAGE_NAME. A query error counts as not existing,
     * and the source is closed in finally on every path.
     */
    public static boolean IsPackageExistInDevice(String packageName) {
        boolean exsit = true;
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        try {
            String[] whereArgs = {packageName};
            List<DeviceData> deviceLst = dataSourceCheck.fetchData("PACKAGE_NAME=?", new DeviceData(), whereArgs);

            if (deviceLst != null && !deviceLst.isEmpty()) {
                KLMSLogger.u(TAG + "IsPackageExistInDevice().exsit: " + packageName);
                exsit = true;
            } else {
                KLMSLogger.u(TAG + "IsPackageExistInDevice().Not Exsit: " + packageName);
                exsit = false;
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "IsPackageExistInDevice() has Exception.", e);
            exsit = false;
        } finally {
            dataSourceCheck.close();
        }
        return exsit;
    }

    /**
     * Looks up the installed app's label. On any exception, such as a package that is not
     * installed or a label that is not a String and fails the cast, the package name itself is
     * returned, so callers always get a non-null value for a non-null name.
     */
    public static String convertFromPkgNameToAppName(String pkgName) {
        String appName = null;
        try {
            PackageManager pm = KLMSContextManager.getContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
            if (ai != null) {
                appName = (String) pm.getApplicationLabel(ai);
            }
            KLMSLogger.u(TAG + "convertFromPkgNameToAppName: " + pkgName + " >> " + appName);
        } catch (Exception e) {
            KLMSLogger.u(TAG + "convertFromPkgNameToAppName has Exception. >> " + pkgName);
            e.printStackTrace();
            appName = pkgName;
        }
        return appName;
    }

    /**
     * Returns true as soon as any device row has on-prem info equal to 1. An empty table or a
     * query error gives false, and finally closes the source even on the early returns.
     */
    public static boolean checkIfOnPrem() {
        boolean isOnPrem = false;
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        try {
            List<DeviceData> deviceLst = dataSourceCheck.fetchData(null, new DeviceData());

            // A null list would make size() throw; that lands in the catch and the method returns
            // false.
            if (deviceLst.size() > 0) {
                for (DeviceData deviceData : deviceLst) {
                    if (deviceData.getOnPremInfo() == 1) {
                        isOnPrem = true;
                        return isOnPrem;
                    }
                }

            } else {
                isOnPrem = false;
                return isOnPrem;
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "checkIfOnPrem() has Exception.", e);
        } finally {
            dataSourceCheck.close();
        }
        return isOnPrem;
    }


    /**
     * Returns the package name of the container row whose CONTAINER_ID equals containerId, or null
     * when none matches or the query fails. The source is closed in finally.
     */
    public static String getPackageNameUsingContainerId(int containerId) {
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            ContainerData containerData = new ContainerData();
            containerData.setContainerID(Integer.toString(containerId));
            List<ContainerData> containerDataLst = dataSource.fetchData("CONTAINER_ID=?", containerData);

            if (containerDataLst != null && !containerDataLst.isEmpty()) {
                return containerDataLst.get(0).getPackageName();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getPackageNameUsingContainerId() has Exception.", e);
        } finally {
            dataSource.close();
        }
        return null;
    }


    /**
     * Broadcasts the notification trigger and license status on the KLMS_RP_NOTIFICATION action.
     * Because a permission is passed to sendBroadcast, only receivers holding it get the intent.
     */
    public static void SendIntentToKAP(int notiTrigger, boolean licenseStatus) {
        KLMSLogger.d(TAG + "SendIntentToKAP().licenseStatus: " + licenseStatus);
        Intent intent = new Intent("com.samsung.action.knox.klms.KLMS_RP_NOTIFICATION");
        intent.putExtra("KAP_LICENSE_NOTIFICATION_TRIGGER", Integer.valueOf(notiTrigger));
        intent.putExtra("KLMS_LICENSE_STATUS", Boolean.valueOf(licenseStatus));
        KLMSContextManager.getContext().sendBroadcast(intent, "com.sec.enterprise.knox.permission.MDM_ENTERPRISE_TIMA_NOTIFICATION");
        KLMSLogger.d(TAG + "SendIntentToKAP().done: " + intent + ", " + intent.getExtras());
    }


    /**
     * Sends the same rpmode extras as two broadcasts, each limited by setPackage to one of two
     * test packages, so only those packages receive them. Two Intents are built because each
     * carries its own target package.
     */
    public static void SendIntentToLicenseTest(String rpmode_status, int rpmode_result, String type) {

        KLMSLogger.d(TAG + "SendIntentToLicenseTest().");
        KLMSLogger.d(TAG + "rpmode_status = " + rpmode_status + ", rpmode_result = " + rpmode_result);
        Intent intent = new Intent("com.samsung.klmsagent.action.rpmode");
        intent.putExtra("RPMODE_RESULT", rpmode_result);
        intent.putExtra("RPMODE_STATUS", rpmode_status);
        intent.putExtra("type", type);
        intent.setPackage("com.sec.esdk.elmagenttest");

        Intent intent2 = new Intent("com.samsung.klmsagent.action.rpmode");
        intent2.putExtra("RPMODE_RESULT", rpmode_result);
        intent2.putExtra("RPMODE_STATUS", rpmode_status);
        intent2.putExtra("type", type);
        intent2.setPackage("com.sec.esdk.elmagenttest2");


        KLMSContextManager.getContext().sendBroadcast(intent);
        KLMSContextManager.getContext().sendBroadcast(intent2);

        KLMSLogger.d(TAG + "SendIntentToLicenseTest().done: " + intent + ", " + intent.getExtras());

    }


}
