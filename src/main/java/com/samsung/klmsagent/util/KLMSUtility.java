/*
 * Static helpers used across the agent, all reading the app-wide context from KLMSContextManager:
 * retry delays, notifications, license-app labels, URL-to-policy permission checks, transaction
 * ids, package and network checks, test-mode detection, EULA home-button detection, broadcasts to
 * listening apps and server-address building. State is shared only through KLMSSharedPreferences
 * and the static KLMConstant.isLogEnable flag, which isTestMode rewrites. On-premise key parsing
 * is handed to LicenseKeyUtil, whose checked exception is turned into a null result here. No
 * method needs another to have been called first, but each assumes the context manager already
 * holds a context.
 */
package com.samsung.klmsagent.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.app.enterprise.license.LicenseInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.activities.TransparentActivity;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.datamanager.KLMConstant;
import com.samsung.klmsagent.deviceinfo.DeviceInfoCollector;
import com.samsung.klmsagent.deviceinfo.SystemProperties;
import com.samsung.klmsagent.service.KLMSIntentService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not instantiable, as the private constructor shows; all members are static.
 */
public class KLMSUtility {

    private static final String TAG = "KLMSUtility(): ";

    /**
     * Intent action queried in HomeButton to find the recents (long-press home) handler, next to
     * the regular home launchers.
     */
    public static final String TOGGLE_RECENTS_INTENT = "com.android.systemui.TOGGLE_RECENTS";

    private KLMSUtility() {

    }

    /**
     * Maps a retry frequency to a delay in milliseconds, e.g. THREE_MIN gives 180000; any unmapped
     * value falls to default and returns 0, while a null argument throws in the switch.
     */
    public static long getDelayedTimeInMillis(EnumSeries.HttpRetryFrequency failFrequency) {

        long timeInMillis = 0;

        switch (failFrequency) {
            case FIVE_SEC:
                timeInMillis = 5000;
                KLMSLogger.d("time delay: " + timeInMillis);
                break;
            case FIFTEEN_SEC:
                timeInMillis = 15000;
                KLMSLogger.d("time delay: " + timeInMillis);
                break;
            case THREE_MIN:
                timeInMillis = 180000;
                KLMSLogger.d("time delay: " + timeInMillis);
                break;
            default:
                KLMSLogger.d(TAG + "No mapping for this time delay.");
                break;
        }
        return timeInMillis;
    }


    public static boolean hasText(String str) {
        // Only null and the exact empty string count as no text; a string of spaces still returns
        // true.
        return str != null && !"".equalsIgnoreCase(str);
    }

    /**
     * Looks only at the single top task, so this is true only when this package owns the
     * foreground task's base activity; the package compare ignores case.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        boolean isRunning = false;
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                    isRunning = true;
            }
        }

        return isRunning;
    }

    public static NotificationManager getNotificationManager() {
        KLMSContextManager.getContext();
        return (NotificationManager) KLMSContextManager.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Posts nothing unless the stored notification app list is non-null and non-empty, so callers
     * can call this unconditionally.
     */
    public static void showNotification(String msgText) {
        KLMSLogger.d(TAG + "showNotification().START");
        if (KLMSSharedPreferences.getInstance().getNotificationAppList() != null
                && !KLMSSharedPreferences.getInstance().getNotificationAppList().isEmpty()) {

            // Tapping the notification opens TransparentActivity; FLAG_IMMUTABLE keeps receivers
            // from altering the wrapped intent.
            Intent pendingIntent = new Intent(KLMSContextManager.getContext(), TransparentActivity.class);
            PendingIntent pi = PendingIntent.getActivity(KLMSContextManager.getContext(), 0, pendingIntent, PendingIntent.FLAG_IMMUTABLE);
		
            // Cancels any earlier notification with the same id first, so only one agent
            // notification is shown at a time.
            getNotificationManager().cancel(KLMConstant.NOTIFICATION_STACK_ID);

            NotificationManager notificationManager = getNotificationManager();

            // The channel is created on every call before building; the builder below must use the
            // same "KLMS" channel id or the notification would not be shown.
            notificationManager.createNotificationChannel(new android.app.NotificationChannel("KLMS",
                    KLMSContextManager.getContext().getString(R.string.notification_title), NotificationManager.IMPORTANCE_HIGH));
            Notification.Builder builder = new Notification.Builder(KLMSContextManager.getContext(), "KLMS");
            builder.setContentTitle(KLMSContextManager.getContext().getString(R.string.notification_title))

                    .setContentText(msgText).setSmallIcon(android.R.drawable.stat_sys_warning)

                    // hide the notification after its selected
                    .setAutoCancel(true).setContentIntent(pi).setPriority(Notification.PRIORITY_HIGH);

            // BigTextStyle repeats msgText so long messages are fully readable when expanded.
            Notification notification = new Notification.BigTextStyle(builder)
                    .bigText(msgText).build();

            notificationManager.notify(KLMConstant.NOTIFICATION_STACK_ID, notification);


        }


    }

    /*Get the labels of licensed apps using the Knox SDK*/

    public static List<String> getAppListUsingKnoxSdk() {

        // Each license with a non-null instance id and rights object adds its app's label; a
        // package holding two such licenses is listed twice. Returns an empty list when no license
        // qualifies.
        LicenseInfo[] arrayLicenseInfo;
        List<String> mList = new ArrayList<String>();
        EnterpriseLicenseManager mESDKLicenseManager = EnterpriseLicenseManager.getInstance(KLMSContextManager.getContext());
        arrayLicenseInfo = mESDKLicenseManager.getAllLicenseInfo();
        String sInstanceId;
        if (arrayLicenseInfo != null) {
            for (int i = 0; i < arrayLicenseInfo.length; i++) {
                ApplicationInfo mAppInfo = null;
                sInstanceId = arrayLicenseInfo[i].getInstanceId();
                if (sInstanceId != null) {
                    // Licenses without a rights object are skipped before any package lookup.
                    if (mESDKLicenseManager.getRightsObject(sInstanceId) == null) {
                        KLMSLogger.d(TAG + "rightObject is null");
                        continue;
                    }
                    PackageManager mPackageManager = KLMSContextManager.getContext().getPackageManager();

                    try {
                        mAppInfo = mPackageManager.getApplicationInfo(
							arrayLicenseInfo[i].getPackageName(), 0);
                        KLMSLogger.d(TAG + "Fetched package name : " + mAppInfo.name);
                    } catch (PackageManager.NameNotFoundException e) {
                        mAppInfo = null;
                        e.printStackTrace();
                    }

                    if (mAppInfo != null) {
                        mList.add(mPackageManager.getApplicationLabel(mAppInfo).toString());
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
        }
        return mList;
    }

    /* @description To check the priviledge to call a particular webservice using url passed.
     */
    public static boolean checkRightsToCallUrl(String url) {

        // The mapper turns a URL into a policy key, which is looked up in the stored on-premise
        // policy JSON. Example: mapper {u -> "p"}, policy {"p":"ON"} gives true; {"p":"off"} gives
        // false.
        Boolean hasRights = false;

        KLMSLogger.d(TAG + "Checking the rights object.");
        if (url != null) {
            Map<String, String> authorization = KLMSIntentService.getUrlToPolicyMapper();

            if (authorization != null) {
                if (authorization.containsKey(url)) {
                    String policy = KLMSSharedPreferences.getInstance().getOnPremisePolicy();

                    if (policy != null) {
                        try {
                            JSONObject policyJson = new JSONObject(policy);
                            String value = policyJson.getString(authorization.get(url));
                            // Only the value "on", in any case, grants the call.
                            hasRights = "on".equalsIgnoreCase(value) ? true : false;
                        } catch (JSONException e) {

                            KLMSLogger.e("Json object corrupted.", e);
                            // A policy that cannot be parsed, or lacks the mapped key (getString
                            // throws), grants the call.
                            hasRights = true;
                        }

                    } else {
                        KLMSLogger.d(TAG + "No policy set.");
                        // With no stored policy every mapped URL is allowed; unmapped URLs, a null
                        // URL or a missing mapper are refused.
                        hasRights = true;
                    }

                } else {
                    KLMSLogger.d(TAG + "url not mapped.");
                    hasRights = false;
                }
            } else {
                KLMSLogger.d(TAG + "Url Mapper not created.");
                hasRights = false;
            }

        } else {
            KLMSLogger.d(TAG + "Malformed url sent.");
            hasRights = false;
        }

        return hasRights;
    }

    public static String getTransactionId() {
        String transactionId;
        byte[] signature = null;
        try {
            DeviceInfoCollector dic = new DeviceInfoCollector(KLMSContextManager.getContext());

            long timeStamp = System.currentTimeMillis();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Digest input joins the collector's random number, the device id and the current
            // time, so repeated calls give different ids.
            signature = md5.digest((dic.getRandomNumber() +
                    dic.getDeviceId() + timeStamp).getBytes("UTF-8"));

            // Signum 1 makes the digest read as a positive number, so the hex has no minus sign.
            transactionId = new BigInteger(1, signature).toString(16);

            // BigInteger drops leading zero digits; a digest starting with byte 0x0A prints 31 hex
            // chars and gets one "0" here, so ids are always 32 chars.
            while (transactionId.length() < 32) {
                transactionId = "0" + transactionId;
            }

            KLMSLogger.d(TAG + "getTransactionId(): " + transactionId.length());


        } catch (Exception e) {
            KLMSLogger.e("getTransactionId() has Exception.");
            e.printStackTrace();
            // Any failure, such as a missing digest algorithm or device-id error, yields null,
            // which callers must handle.
            transactionId = null;
        }

        return transactionId;
    }

    public static boolean IsPackageExistInDevice(String pkgName) {

        boolean result = false;
        List<PackageInfo> mPackageInfo = null;

        try {
            // GET_UNINSTALLED_PACKAGES also lists packages removed while keeping their data, so
            // those count as existing.
            mPackageInfo = KLMSContextManager.getContext()
                    .getPackageManager().getInstalledPackages(
                            PackageManager.GET_UNINSTALLED_PACKAGES);

            if (mPackageInfo == null) {
                KLMSLogger.d(TAG + "IsPackageExistInDevice().mAppInfoList: Null");
                return result;
            }

            KLMSLogger.d(TAG + "IsPackageExistInDevice().mAppInfoList: " + mPackageInfo.size());

            for (PackageInfo appInfo : mPackageInfo) {
                // Compare ignores case; a null pkgName matches nothing and gives false.
                if (appInfo.packageName.equalsIgnoreCase(pkgName)) {
                    result = true;
                    KLMSLogger.d(TAG + "IsPackageExistInDevice: " + pkgName + " exist.");
                    return result;
                }
            }

        } catch (Exception e) {
            KLMSLogger.e("TAG + IsPackageExistInDevice() has Exception.", e);
            result = false;
        }

        return result;
    }

    /**
     * Test mode holds when ro.product_ship is false or either test package is installed; as a side
     * effect this sets KLMConstant.isLogEnable to the same answer.
     */
    public static boolean isTestMode() {

        boolean product_ship = false;
        boolean isTestApk = false;

        boolean isTest = false;

        try {
            /*check the system property - product ship*/
            product_ship =
                    SystemProperties.getBoolean(KLMSContextManager.getContext(), "ro.product_ship", true);

            /*check whether a test package exists*/
            isTestApk = isTestAppExsit(KLMSContextManager.getContext());

            KLMSLogger.i(TAG + "isTestMode(): product_ship: " + product_ship + " | testApk: " + isTestApk);

        } catch (Exception e) {
            // If the property read throws, product_ship keeps its initial false, so the check
            // below reports test mode.
            KLMSLogger.e("isTestMode() has Exception", e);
        }

        /*master mode(test mode)*/
        if (product_ship != true || isTestApk == true) {
            isTest = true;
            KLMConstant.isLogEnable = true;
        } else {
            KLMConstant.isLogEnable = false;
        }

        return isTest;
    }

    /**
     * Passes true as the fallback, so a missing property reads as a ship build.
     */
    public static boolean isProduct_Ship(Context mContext) {
        return SystemProperties.getBoolean(mContext, "ro.product_ship", true);
    }

    /*check if the test app is exist in the device */
    public static boolean isTestAppExsit(Context context) {

        boolean elmAgentApp1 = false;
        boolean elmAgentApp2 = false;

        // Each lookup sits in its own try, so a missing first package (NameNotFoundException) does
        // not skip the check of the second.
        try {
            if (context.getPackageManager().
                    getPackageInfo("com.sec.esdk.elmagenttest", 0) != null) {
                elmAgentApp1 = true;
            }
        } catch (Exception e) {


        }
        try {

            if (context.getPackageManager().
                    getPackageInfo("com.sec.esdk.elmagenttest2", 0) != null) {
                elmAgentApp2 = true;
            }
        } catch (Exception e) {
        }

        return elmAgentApp1 | elmAgentApp2;
    }

    /*Get random number from secure random generator*/
    public static String getRandomNumber() {

        String newAndroidIdValue = null;
        SecureRandom random = new SecureRandom();
        if (random != null) {
            // Long.toHexString reads the value as unsigned, so results are 1 to 16 hex chars
            // without leading zeros; nextLong -1 gives "ffffffffffffffff". The null check on
            // random never fails.
            newAndroidIdValue = Long.toHexString((random.nextLong()));
        }
        return newAndroidIdValue;
    }

    /*Get Version Name*/
    public static String getVersionName() {

        String VersionName;
        try {

            VersionName = KLMSContextManager.getContext().getPackageManager().
                    getPackageInfo(KLMSContextManager.getContext().
                            getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            VersionName = null;
            e.printStackTrace();
        } catch (Exception e) {
            VersionName = null;
            e.printStackTrace();
        }

        // Returns null when this package's info cannot be read.
        return VersionName;
    }

    /*Network connection check*/
    public static boolean isPossibleNetwork() {

        ConnectivityManager cm = (ConnectivityManager) KLMSContextManager
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Uses the active network only; with no service, no active network, or a network not
            // yet connected the answer is false.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                KLMSLogger.d(TAG + "isPossibleNetwork() - ActiveNetwork : "
                        + activeNetwork.getTypeName());
                KLMSLogger.d(TAG + "isPossibleNetwork() - Network connect check : "
                        + activeNetwork.isConnected());
                return activeNetwork.isConnected();
            }
        }
        KLMSLogger.d(TAG + "isPossibleNetwork() - ActiveNetwork : No active Network");
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Ignores its argument and uses the shared context through isPossibleNetwork.
        return isPossibleNetwork();
    }

    /**
     * Besides returning the parsed map, this updates stored on-premise settings through
     * LicenseKeyUtil; a null key returns null instead of throwing.
     */
    public static Map<String, String> checkForOnPremiseDetails(String licenseKey) {
        try {
            return new LicenseKeyUtil().checkForOnPremiseDetails(licenseKey);
        } catch (java.security.InvalidKeyException e) {
            return null;
        }
    }

    /*Home button Clicked */
    public static boolean HomeButton() {

        // Home detection runs only when none of the EULA back, cancel or accepted flags is set;
        // any set flag means the stop came from the EULA screen itself.
        if ((KLMSSharedPreferences.getInstance().isEulaBackButtonPress() == false) &&
                (KLMSSharedPreferences.getInstance().isEulaCancelButtonPress() == false) &&
                (KLMSSharedPreferences.getInstance().isEulaAccepted() == false)) {

            ActivityManager am = (ActivityManager) KLMSContextManager.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pm = KLMSContextManager.getContext().getPackageManager();
            List<ActivityManager.RunningTaskInfo> runningList = am.getRunningTasks(1);

            String TopActivity = "";
            // Keeps the base package of the single top task; with no tasks it stays empty and
            // matches neither list below.
            for (ActivityManager.RunningTaskInfo info : runningList) {
                TopActivity = info.baseActivity.getPackageName();
            }

            Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);


            Intent systemToggleRecents = new Intent(TOGGLE_RECENTS_INTENT);

            /*query intent*/
            List<ResolveInfo> homeApps = pm.queryIntentActivities(homeIntent, PackageManager.GET_ACTIVITIES);
            List<ResolveInfo> toggleApps = pm.queryIntentActivities(systemToggleRecents, PackageManager.GET_ACTIVITIES);

            // Top package equal to a home launcher means home was pressed; equal to a recents
            // handler means home was long-pressed.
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
        } else {

            KLMSLogger.i(TAG + "onStop() called during BACK or CANCEL or Agree button pressed");
            // Back and cancel flags are cleared so the next stop is judged afresh; the accepted
            // flag is left as is, so after acceptance this always returns false.
            KLMSSharedPreferences.getInstance().setEulaBackButtonPress(false);
            KLMSSharedPreferences.getInstance().setEulaCancelButtonPress(false);

            return false;
        }

    }

    public static void SendIntentToKAP(int notiTrigger, boolean licenseStatus) {

        Intent intent = new Intent("com.samsung.action.knox.klms.KLMS_RP_NOTIFICATION");
        KLMSLogger.d(TAG + "SendIntentToKAP().licenseStatus: " + licenseStatus);

        intent.putExtra("KAP_LICENSE_NOTIFICATION_TRIGGER",
                notiTrigger);
        intent.putExtra("KLMS_LICENSE_STATUS", licenseStatus);

        // Only receivers holding the named permission get this broadcast, carrying the trigger
        // code and license status extras.
        KLMSContextManager
                .getContext()
                .sendBroadcast(intent, "com.sec.enterprise.knox.permission.MDM_ENTERPRISE_TIMA_NOTIFICATION");
        KLMSLogger.d(TAG + "SendIntentToKAP().done: " + intent + ", "
                + intent.getExtras());
    }


    /*Broadcast only for licensetest*/
    public static void SendIntentToLicenseTest(String rpmode_status,
                                               int rpmode_result) {

        KLMSLogger.d(TAG + "SendIntentToLicenseTest().");
        KLMSLogger.d(TAG + "rpmode_status = " + rpmode_status + ", rpmode_result = "
                + rpmode_result);
        // Two separate intents are sent, each limited by setPackage to one test package, so only
        // those apps receive the result.
        Intent intent = new Intent("com.samsung.klmsagent.action.rpmode");

        intent.putExtra("RPMODE_RESULT", rpmode_result);

        intent.putExtra("RPMODE_STATUS", rpmode_status);

        /*broadcast for licensetest*/
        intent.setPackage("com.sec.esdk.elmagenttest");

        Intent intent2 = new Intent("com.samsung.klmsagent.action.rpmode");
        intent2.putExtra("RPMODE_RESULT", rpmode_result);
        intent2.putExtra("RPMODE_STATUS", rpmode_status);
        intent2.setPackage("com.sec.esdk.elmagenttest2");

        KLMSContextManager.getContext().sendBroadcast(intent);
        KLMSContextManager.getContext().sendBroadcast(intent2);
        KLMSLogger.d(TAG + "SendIntentToLicenseTest().done: " + intent + ", "
                + intent.getExtras());
    }

    /*make server address*/
    public static String makeAddress(JSONArray endpoint) throws JSONException {

        String Address = null;
        JSONObject ELMServerAddrObject;

        int ELMServerAddrSize = endpoint.length();
        String port;

        for (int idx = 0; idx < ELMServerAddrSize; idx++) {
            // A non-object entry or a missing protocol, url or port key throws JSONException to
            // the caller.
            ELMServerAddrObject = endpoint.getJSONObject(idx);
            if (ELMServerAddrObject.getString("protocol")
                    .equalsIgnoreCase("https")) {
                Address = ELMServerAddrObject.getString("url");
                port = ELMServerAddrObject.getString("port");
                Address = "https://" + Address + ":" + port;

                return Address;
            }

        }

        return Address;
    }


}
