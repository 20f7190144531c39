/*
 * Static helpers that save EULA and KLM log rows, read and update DeviceInfoRecord rows by row id
 * or package name, schedule and cancel wake-up alarms for ELM and KLM validation, format log
 * lines, and call DevicePolicyManager methods by reflection. The database helpers each take a
 * KlmsDataStore from LicenseAgentUtils. They catch exceptions and return a default such as null,
 * -1 or false, and they close the store in a finally block. KLM alarm scheduling reads the stored
 * next-validation interval through getNextValidationByActivationId, sets the alarm, and then
 * writes the absolute fire time back to the same row through setAlarmTimeByActivationId. The
 * application context is cached in a static field that the alarm methods share through
 * getAppContext.
 */
package app.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.gslb.ServiceLookup;
import app.license.KlmUtils;
import com.samsung.android.knox.license.LicenseInfo;
import com.samsung.android.knox.license.RightsObject;
import com.samsung.klmsagent.common.KLMSApplication;
import license.DeviceInfoRecord;
import license.EulaLogRecord;
import license.KlmLogRecord;
import license.LicenseAgentUtils;
import license.bean.KlmValidationBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public abstract class LicenseUtils {
    /**
     * Holds the context cached by getAppContext; it stays null until that method is first called.
     */
    public static Context appContext;
    public static long lastAlarmTime;
    public static Method reflectMethod;

    /**
     * Logging
     */
    public static String createLog(Object... parts) {
        // Appends each part with " | " after it and then cuts the last three characters, which are
        // the trailing separator, so ("KLM", "Validation") becomes "KLM | Validation". Parts are
        // appended through their string form, so StringBuilders from packageLog are inlined as
        // text.
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part).append(" | ");
        }
        // remove trailing separator
        return sb.substring(0, sb.length() - 3);
    }

    /**
     * EULA log
     */
    public static void saveEulaLog(int sortCode, String pkgName) {
        // Maps the numeric sort code to the action name stored in the record; for example 3
        // becomes EULA_BYPASSED_BY_ALLOW_LIST, and any code outside 1 to 8 leaves the name null.
        String sortCodeString;
        switch (sortCode) {
            case 1:
                sortCodeString = "EULA_ACCEPTED";
                break;
            case 2:
                sortCodeString = "EULA_DENIED";
                break;
            case 3:
                sortCodeString = "EULA_BYPASSED_BY_ALLOW_LIST";
                break;
            case 4:
                sortCodeString = "EULA_BYPASSED_BY_DOPO_WITH_LICENSE";
                break;
            case 5:
                sortCodeString = "EULA_BYPASSED_BY_DOPO";
                break;
            case 6:
                sortCodeString = "EULA_BYPASSED_BY_FRAMEWORK";
                break;
            case 7:
                sortCodeString = "EULA_ALREADY_ACCEPTED";
                break;
            case 8:
                sortCodeString = "EULA_REMOVED";
                break;
            default:
                sortCodeString = null;
                break;
        }

        // This log runs before the null check below, so an unknown code still appears as
        // "saveEULALog: null" just before the exception is thrown.
        Log.d("ENTM:DataBaseUtils", "saveEULALog: " + sortCodeString);
        EulaLogRecord e = new EulaLogRecord();
        if (sortCodeString == null) {
            // an unknown sort code has no EULA action
            throw new NullPointerException();
        }
        e.eulaAction = sortCodeString;
        e.eulaPkg = pkgName;

        // The store is initialised and then fetched here, and the insert and the trim share it; it
        // is closed in the finally block even when either step fails, and a failure is only
        // printed.
        LicenseAgentUtils.initManager();
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            // The row is inserted before the trim so the trim counts it: the subquery keeps the
            // 5000 rows with the highest _id, so the 5001st insert removes the row with the lowest
            // _id.
            dataStore.saveData(e);

            // delete the old logs
            dataStore.deleteData("eulalog",
                    "_id not in (SELECT _id FROM eulalog order by _id DESC LIMIT 5000)",
                    null);
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (dataStore != null) {
                dataStore.close();
            }
        }
    }

    /**
     * KLM log
     */
    public static void saveLogData(String klmLogData) {
        // Follows the same insert-then-trim pattern as saveEulaLog, on the klmlog table, so only
        // the newest 5000 rows by _id remain.
        Log.i("ENTM:DataBaseUtils", "saveLogData: " + klmLogData);
        KlmLogRecord e = new KlmLogRecord();
        e.klmLogData = klmLogData;
        LicenseAgentUtils.initManager();
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            dataStore.saveData(e);

            // delete the old logs
            dataStore.deleteData("klmlog",
                    "_id not in (SELECT _id FROM klmlog order by _id DESC LIMIT 5000)",
                    null);
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (dataStore != null) {
                dataStore.close();
            }
        }
    }
    /**
     * Calls methodName on dpm with args, choosing a public method from the runtime types of the
     * arguments. An exception thrown by the target comes back wrapped in
     * InvocationTargetException. NoSuchMethodException is thrown when neither lookup below finds a
     * match.
     */
    public static Object invokeMethodReflectively(DevicePolicyManager dpm, String methodName, Object... args)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method foundMethod = null;

        Class<?> className = (dpm == null) ? Class.forName(null) : dpm.getClass();
        // Boxed numbers, characters and booleans are mapped to their primitive classes, so an
        // Integer argument looks up a method declared with int, as getMethod needs an exact
        // signature; other arguments use their runtime class.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; ++i) {
            Object arg = args[i];
            if (arg instanceof Integer) {
                types[i] = Integer.TYPE;
            } else if (arg instanceof Long) {
                types[i] = Long.TYPE;
            } else if (arg instanceof Short) {
                types[i] = Short.TYPE;
            } else if (arg instanceof Byte) {
                types[i] = Byte.TYPE;
            } else if (arg instanceof Character) {
                types[i] = Character.TYPE;
            } else if (arg instanceof Boolean) {
                types[i] = Boolean.TYPE;
            } else if (arg instanceof Float) {
                types[i] = Float.TYPE;
            } else if (arg instanceof Double) {
                types[i] = Double.TYPE;
            } else {
                types[i] = arg.getClass();
            }
        }

        try {
            // The exact lookup fails whenever a declared parameter is a supertype of the
            // argument's class, which sends control to the scan below.
            foundMethod = className.getMethod(methodName, types);

        } catch (NoSuchMethodException e) {
            // Check for any assignable methods
            nextMethod:
            for (Method method : className.getMethods()) {
                // The scan only takes public methods with the same name and parameter count. A
                // primitive parameter must have exactly the primitive name derived above, while a
                // reference parameter accepts any instance of its type. For example, an Integer
                // argument passes against a parameter of type Object but fails against long,
                // because int differs from long. The first method that passes, in getMethods
                // order, is used.
                if (methodName.equals(method.getName())) {
                    Class<?>[] methodTypes = method.getParameterTypes();
                    if (methodTypes.length == args.length) {
                        for (int i = 0; i < methodTypes.length; ++i) {
                            if (methodTypes[i].isPrimitive()) {
                                if (!methodTypes[i].getName().equals(types[i].getName())) continue nextMethod;
                            } else if (args[i] != null && !methodTypes[i].isInstance(args[i])) {
                                continue nextMethod;
                            }
                        }
                        foundMethod = method;
                        break;
                    }
                }
            }
        }

        if (foundMethod == null) {
            throw new NoSuchMethodException("Could not find " + className.getName() + "." + methodName + "() method");
        }


        // The method is invoked with dpm as receiver, and reflection unboxes the arguments for
        // primitive parameters.
        return foundMethod.invoke(dpm, args);
    }

    /**
     * Resolves the application context from the KLMSApplication instance on the first call and
     * returns the cached value on later calls.
     */
    public static Context getAppContext() {
        if (appContext == null) {
            Log.d("ENTM:KLMSApplication", "getAppContext");
            appContext = KLMSApplication.getInstance().getApplicationContext();
        }
        return appContext;
    }

    /**
     * Returns the nextValidation string of the first row whose _id matches, or null when no row
     * matches or the query throws.
     */
    public static String getNextValidationByActivationId(int _id) {
        Log.d("ENTM:DataBaseUtils", "getNextValidationByActivationId(): _id = " + _id);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord records = new DeviceInfoRecord();
            records.rowId = _id;

            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchData("_id=?", records);
            if (searchList.isEmpty()) {
                return null;
            }
            return searchList.get(0).nextValidation;
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "getNextValidationByActivationId() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
        }
        return null;
    }

    /**
     * Returns onpremInfo of the first row whose PACKAGE_NAME equals pkgName, or -1 when none
     * exists or the lookup throws; isOnpremiseLicenseActivated treats the value 1 as an on-premise
     * activation.
     */
    public static int getLicenseTypeByPkgName(String pkgName) {
        Log.d("ENTM:DataBaseUtils", "getLicenseTypeByPkgName().pkgName: " + pkgName);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord records = new DeviceInfoRecord();
            String selection = "PACKAGE_NAME=?";
            String[] args = { pkgName };
            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchDataWithArgs(selection, records, args);
            if (searchList.isEmpty()) {
                return -1;
            }
            Log.d("ENTM:DataBaseUtils", "getLicenseTypeByPkgName().LicenseType: " + searchList.get(0).onpremInfo);
            return searchList.get(0).onpremInfo;
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "getLicenseTypeByPkgName() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
        }
        return -1;
    }

    /**
     * ELM Alarm
     */
    public static synchronized void disableElmValidationAlarm(String instanceID) {
        Log.i("ENTM:KLMAlarmManager", "disableELMValidationAlarm(): instanceID:" + instanceID);
        // The request code starts at 0 and stays 0 when instanceID is not a decimal int, so all
        // such instances share one alarm slot.
        int reqRID = 0;
        Intent intent = new Intent("com.samsung.android.knox.intent.action.ELM_VALIDATION_ALARM");
        intent.setPackage("com.samsung.klmsagent");
        intent.putExtra("INSTANCE_ID", instanceID);
        AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        try {
            reqRID = Integer.parseInt(instanceID);
        } catch (Exception e) {
            Log.e("ENTM:KLMAlarmManager", "disableELMValidationAlarm() has Exception.");
            e.printStackTrace();
        }
        // A cancel only matches an alarm whose PendingIntent has the same request code and the
        // same action and package. Extras such as INSTANCE_ID are not part of that match, which is
        // why the parsed instance ID serves as the request code.
        pendingIntent = PendingIntent.getBroadcast(getAppContext(), reqRID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pendingIntent);
        Log.i("ENTM:KLMAlarmManager", "disableELMValidationAlarm().END");
    }

    /**
     * Schedules the alarm one interval from now; for example an interval of 3600000 ms fires one
     * hour after the call.
     */
    public static synchronized void enableElmValidationAlarm(String instanceID, long intervalMilis) {
        enableElmValidationAlarmAt(instanceID, System.currentTimeMillis(), intervalMilis);
    }

    public static synchronized void enableElmValidationAlarmAt(String instanceID, long alarmTimeMillis, long intervalMilis) {
        Log.i("ENTM:KLMAlarmManager", "enableELMValidationAlarm(): instanceID: " + instanceID + " |intervalMilis: " + intervalMilis);
        int i = 0;
        Intent intent = new Intent("com.samsung.android.knox.intent.action.ELM_VALIDATION_ALARM");
        intent.setPackage("com.samsung.klmsagent");
        intent.putExtra("INSTANCE_ID", instanceID);
        AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        try {
            i = Integer.parseInt(instanceID);
        } catch (Exception e) {
            Log.e("ENTM:KLMAlarmManager", "enableELMValidationAlarm() has Exception.");
            e.printStackTrace();
        }
        // The request code is derived from instanceID in the same way as in
        // disableElmValidationAlarm. A later enable for the same instance therefore replaces the
        // earlier alarm, and disable can cancel it. FLAG_UPDATE_CURRENT refreshes the extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), i, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The alarm fires at alarmTimeMillis plus the interval, not at alarmTimeMillis itself, and
        // RTC_WAKEUP uses wall-clock time and wakes the device.
        long alarmTime = alarmTimeMillis + intervalMilis;
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        Log.i("ENTM:KLMAlarmManager", "enableELMValidationAlarm().NextAlarm: " + new Date(alarmTime));
    }

    synchronized public static void modifyElmValidationAlarm() {
        Log.i("ENTM:KLMAlarmManager", "modifyELMValidationAlarm().START");
        // One try block wraps the whole loop, so an exception on one license skips every license
        // after it.
        try {
            LicenseInfo[] licensesInfos = LicenseBridge.getInstance().getAllLicenseInfo();
            if (licensesInfos != null && licensesInfos.length > 0) {
                for (int i = 0; i < licensesInfos.length; i++) {
                    String pkgName = licensesInfos[i].getPackageName();
                    String instanceID = licensesInfos[i].getInstanceId();
                    RightsObject rightsObject = LicenseBridge.getInstance().getRightsObjectByAdmin(pkgName);
                    // An alarm is armed only for a license that has a rights object, a package
                    // name and an instance ID other than -1, and only while its upload time is
                    // still in the future; a license whose upload time has passed gets no alarm
                    // here.
                    if (rightsObject != null && pkgName != null && !instanceID.equalsIgnoreCase("-1")) {
                        long nextUploadTimeInMilis = rightsObject.getUploadTime();
                        if (System.currentTimeMillis() < nextUploadTimeInMilis) {
                            long uploadFrequencyTime = rightsObject.getUploadFrequencyTime();
                            // Inside this branch the current time is before the upload time, so
                            // the start is the upload time minus the frequency, and
                            // enableElmValidationAlarmAt adds the frequency back. For upload time
                            // T and frequency F, the alarm therefore fires exactly at T.
                            long alarmStartTime = System.currentTimeMillis() > nextUploadTimeInMilis ? System
                                    .currentTimeMillis() : nextUploadTimeInMilis - uploadFrequencyTime;
                            LicenseUtils.enableElmValidationAlarmAt(instanceID, alarmStartTime, uploadFrequencyTime);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ENTM:KLMAlarmManager", "modifyELMValidationAlarm() has Exception.");
            e.printStackTrace();
        } finally {
            Log.i("ENTM:KLMAlarmManager", "modifyELMValidationAlarm().END");
        }
    }

    /**
     * KLM Alarm
     */
    public static void disableKlmValidationAlarm(int _id) {
        // Builds the same action, package and request code (the activation _id) that
        // enableKlmValidationAlarm uses, so the cancel matches that alarm.
        Log.i("ENTM:KLMAlarmManager", "disableKLMValidationAlarm().START - activationId: " + _id);
        Intent intent = new Intent("com.samsung.android.knox.intent.action.KLM_VALIDATION_ALARM");
        intent.setPackage("com.samsung.klmsagent");
        intent.putExtra("_id", _id);
        AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), _id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pendingIntent);
        Log.i("ENTM:KLMAlarmManager", "disableKLMValidationAlarm().END");
    }

    public static void enableKlmValidationAlarm(int _id) {
        Log.i("ENTM:KLMAlarmManager", "enableKLMValidationAlarm().START - activationId: " + _id);
        Intent intent = new Intent("com.samsung.android.knox.intent.action.KLM_VALIDATION_ALARM");
        intent.setPackage("com.samsung.klmsagent");
        intent.putExtra("_id", _id);
        AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);

        // The default fire time is one day (86400000 ms) from now. It is kept when no
        // next-validation value is stored, when the value is empty, or when it fails to parse as a
        // long and the catch below runs.
        long alarmTime = System.currentTimeMillis() + 86400000L;
        try {
            String nextValidation = getNextValidationByActivationId(_id);
            Log.d("ENTM:KLMAlarmManager", "enableKLMValidationAlarm().nextValidation: " + nextValidation);
            if (nextValidation != null && !nextValidation.equalsIgnoreCase("")) {
                // The stored value is a relative interval in milliseconds: "3600000" fires one
                // hour from now, while zero or a negative value falls back to one day.
                long nextValidationMillis = Long.parseLong(nextValidation);
                if (nextValidationMillis <= 0) {
                    alarmTime = System.currentTimeMillis() + 86400000L;
                } else {
                    alarmTime = System.currentTimeMillis() + nextValidationMillis;
                }
            }
        } catch (Exception e) {
            Log.e("ENTM:KLMAlarmManager", "enableKLMValidationAlarm() has Exception.");
            e.printStackTrace();
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), _id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A repeat call with the same _id replaces the earlier alarm, because the PendingIntent
        // matches it.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        // save the alarm time on DB
        setAlarmTimeByActivationId(_id, alarmTime);
        Log.i("ENTM:KLMAlarmManager", "enableKLMValidationAlarm().NextAlarm: " + new Date(alarmTime));
    }

    /**
     * Writes newLicenseStatus to the row with the given _id and returns true only when the status
     * differs from the one read before. The row is written even when the status is unchanged, and
     * false comes back for a missing row or any exception.
     */
    public static boolean setLicenseStatusByActivationId(int _id, int newLicenseStatus) {
        Log.d("ENTM:DataBaseUtils", "setLicenseStatusByActivationId(): _id = " + _id);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        boolean isUpdated = false;
        try {
            DeviceInfoRecord newRecord = new DeviceInfoRecord();
            newRecord.rowId = _id;
            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchData("_id=?", newRecord);
            if (searchList.isEmpty()) {
                return false;
            }
            int oldStatus = searchList.get(0).licenseStatus;
            searchList.get(0).licenseStatus = newLicenseStatus;
            long result = dataStore.updateData(searchList.get(0));
            Log.d("ENTM:DataBaseUtils", "setLicenseStatusByActivationId().updateData(): " + result);
            Log.d("ENTM:DataBaseUtils", "oldStatus: " + oldStatus + " | newStatus: " + newLicenseStatus);
            if (oldStatus != newLicenseStatus) {
                isUpdated = true;
            }
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "setLicenseStatusByActivationId() has Exception " + Log.getStackTraceString(e));
            return false;
        } finally {
            dataStore.close();
        }
        return isUpdated;
    }

    /**
     * Works like getLicenseTypeByPkgName, but goes through queryDeviceInfo with packageName also
     * set on the record. It returns licenseStatus of the first match, or -1 when nothing matches
     * or the query throws.
     */
    public static int getLicenseStatusByPkgName(String pkgName) {
        Log.d("ENTM:DataBaseUtils", "getLicenseStatusByPkgName().pkgName: " + pkgName);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            String selection = "PACKAGE_NAME=?";
            String[] args = { pkgName };
            DeviceInfoRecord record = new DeviceInfoRecord();
            record.packageName = pkgName;
            ArrayList<DeviceInfoRecord> searchList = dataStore.queryDeviceInfo(selection, record, args);
            if (searchList.isEmpty()) {
                return -1;
            }
            return searchList.get(0).licenseStatus;
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "getLicenseStatusByPkgName() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
        }
        return -1;
    }

    /**
     * Helper for enableKlmValidationAlarm that stores the absolute alarm time as a decimal string
     * on the matching row; nothing is written when no row has that _id.
     */
    private static void setAlarmTimeByActivationId(int _id, long alarmTime) {
        Log.d("ENTM:DataBaseUtils", "setAlarmTimeByActivationId(): _id = " + _id);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord newRecord = new DeviceInfoRecord();
            newRecord.rowId = _id;
            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchData("_id=?", newRecord);
            if (searchList.isEmpty()) {
                return;
            }
            searchList.get(0).alarmTime = Long.toString(alarmTime);
            dataStore.updateData(searchList.get(0));
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "setAlarmTime() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
        }
    }

    /**
     * Chooses one of two lookup configurations. When DeviceInfoCollector.isChina() is true or
     * include_dns_switch is set, it uses the first path pair with the service and country_iso
     * parameter names and a final argument of 1. Otherwise it uses the gksl v1 paths with
     * serviceName, countryIso and 0.
     */
    public static ServiceLookup getServerConfig(boolean include_dns_switch) {
        ServiceLookup serviceConfig;
        if (DeviceInfoCollector.isChina() || include_dns_switch) {
            serviceConfig = new ServiceLookup("/KnoxGSLB/lookup/elm", "/KnoxGSLB/lookup/klms",
                    "service", "country_iso",
                    1);
        } else {
            serviceConfig =  new ServiceLookup("/gksl/v1/lookup/license/elm", "/gksl/v1/lookup/license/klms",
                    "serviceName", "countryIso",
                    0);
        }

        return serviceConfig;
    }

    /**
     * Returns trackerId of the row with the given _id, or null when the row is missing or the
     * query throws.
     */
    public static String getTrackerIdByActivationId(int _id) {
        Log.d("ENTM:DataBaseUtils", "getTrackerIdByActivationID(): _id = " + _id);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord records = new DeviceInfoRecord();
            records.rowId = _id;
            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchData("_id=?", records);
            if (searchList.isEmpty()) {
                return null;
            }
            return searchList.get(0).trackerId;
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "getTrackerIdByActivationID() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
        }
        return null;
    }

    /**
     * Scans every row and returns true at the first one whose onpremInfo equals 1; an empty table,
     * no such row or an exception gives false.
     */
    public static boolean isOnpremiseLicenseActivated() {
        Log.d("ENTM:DataBaseUtils", "isOnpremiseLicenseActivated()");
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord record = new DeviceInfoRecord();
            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchData(null, record);
            if (searchList.size() > 0) {
                for (int i = 0; i < searchList.size(); i++){
                    if (searchList.get(i).onpremInfo == 1) {
                        // On-premise license is activated.
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "isOnpremiseLicenseActivated() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
        }
        return false;
    }

    /**
     * Returns true only when the tracker ID of the package's first row is shared by more than one
     * row. For example, rows A and B both holding tracker T give a count of 2 and return true. A
     * package with no row, or a query failure, gives false.
     */
    public static boolean isSameTrackerIdInDeviceDB(String pkgName) {
        Log.i("ENTM:DataBaseUtils", "isSameTrackerIdInDeviceDB().START: " + pkgName);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        boolean isDuplicated = false;
        try {
            String[] args = { pkgName };
            DeviceInfoRecord record = new DeviceInfoRecord();
            ArrayList<DeviceInfoRecord> searchList = dataStore
                    .fetchDataWithArgs("PACKAGE_NAME=?", record, args);
            if (!searchList.isEmpty()) {
                String trackerID = searchList.get(0).trackerId;
                // The second query counts every row with that tracker ID, including the package's
                // own row, which is why the threshold is more than one.
                searchList = dataStore.fetchDataWithArgs("TRACKER_ID=?",
                        new DeviceInfoRecord(), new String[] { trackerID });
                if (searchList.size() > 1) {
                    isDuplicated = true;
                    Log.d("ENTM:DataBaseUtils", "Same TrackerID exists.");
                } else {
                    // There are no same trackerIDs in DB
                    isDuplicated = false;
                    Log.d("ENTM:DataBaseUtils", "Same TrackerID does not exist. Go ahead Deactivation");
                }
            } else {
                Log.d("ENTM:DataBaseUtils", "There is no pkgName in KLMS DB. Stop process");
            }
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "isSameTrackerIDExistInDeviceDB() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
            Log.i("ENTM:DataBaseUtils", "isSameTrackerIdInDeviceDB().END");
        }
        return isDuplicated;
    }

    public static String buildElmLog(String targetPkgName, String requestorPkgName, String eventText,
            com.samsung.android.knox.license.Error error) {
        // With an error the line reads "ELM | event | code | description | package part"; without
        // one, the error fields are left out.
        if (error != null) {
            return createLog("ELM", eventText,
                    error.getErrorCode() + " | " + error.getErrorDescription(),
                    packageLog(requestorPkgName, targetPkgName));
        }
        return createLog("ELM", eventText, packageLog(requestorPkgName, targetPkgName));
    }

    public static String buildKlmLog(String targetPkgName, String requestorPkgName, String licenseKey, int klmEventType,
            int resultCode, String resultMessage) {
        String eventText;
        // Event types 800 to 803 map to labels, and any other value is logged as Unknown.
        switch (klmEventType) {
            case 800:
                eventText = "Activation";
                break;
            case 801:
                eventText = "Validation";
                break;
            case 802:
                eventText = "Deactivation";
                break;
            case 803:
                eventText = "Deactivation by uninstall";
                break;
            default:
                eventText = "Unknown";
                break;
        }

        // The license key goes last in the line and only in masked form, and only when it is
        // non-empty; otherwise the line ends with the package part.
        if (TextUtils.isEmpty(licenseKey)) {
            return createLog("KLM", eventText,
                    resultCode + " | " + resultMessage, packageLog(requestorPkgName, targetPkgName));
        }

        return createLog("KLM", eventText, resultCode + " | " + resultMessage,
                packageLog(requestorPkgName, targetPkgName), KlmUtils.maskLicenseKey(licenseKey));
    }

    /**
     * Copies sku and productType from the bean into the row whose _id is the bean's activationId,
     * overwriting them even with null. The stored key changes only when the bean has a non-empty
     * key, and then only its masked form is stored. A null bean returns before any store is
     * fetched.
     */
    public static void updateDeviceData(KlmValidationBean klmValidationBean) {
        int _id;
        if (klmValidationBean == null) return;
        // The row to update is selected by the bean's activationId.
        _id = klmValidationBean.activationId;
        Log.d("ENTM:DataBaseUtils", "updateDeviceData(): _id = " + _id);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord newRecord = new DeviceInfoRecord();
            newRecord.rowId = _id;
            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchData("_id=?", newRecord);
            if (searchList.isEmpty()) {
                return;
            }
            if (!TextUtils.isEmpty(klmValidationBean.licenseKey)) {
                searchList.get(0).licenseKey = KlmUtils.maskLicenseKey(klmValidationBean.licenseKey);
            }
            searchList.get(0).sku = klmValidationBean.sku;
            searchList.get(0).productType = klmValidationBean.productType;
            long result = dataStore.updateData(searchList.get(0));
            Log.d("ENTM:DataBaseUtils", "updateDeviceData().updateData(): " + result);
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "updateDeviceData() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
        }
    }

    public static void setNextValidationAlarmByActivationId(int _id, long nextValidationInMilis) {
        Log.d("ENTM:DataBaseUtils", "setNextValidationAlarmByActivationId(): _id = " + _id);
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord newRecord = new DeviceInfoRecord();
            newRecord.rowId = _id;
            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchData("_id=?", newRecord);
            if (searchList.isEmpty()) {
                return;
            }
            // Stores the relative interval as nextValidation and the absolute time, now plus that
            // interval, as alarmTime; with 86400000 the row holds "86400000" and a time one day
            // ahead. No alarm is scheduled here; enableKlmValidationAlarm reads nextValidation
            // later.
            searchList.get(0).nextValidation = Long.toString(nextValidationInMilis);
            searchList.get(0).alarmTime = Long.toString(System.currentTimeMillis() + nextValidationInMilis);
            // updateData runs inside this log call, so removing the log line would also drop the
            // write.
            Log.d("ENTM:DataBaseUtils", "setNextValidationAlarmByActivationId().updateData(): " + dataStore.updateData(searchList.get(0)));
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "setNextValidationAlarmByActivationId() has Exception.");
            e.printStackTrace();
        } finally {
            dataStore.close();
        }
    }

    public static StringBuilder packageLog(String requestorPkgName, String targetPkgName) {
        StringBuilder sb = new StringBuilder();
        // When the requestor is null or equals the target, the result is just the target name;
        // otherwise both are tagged, as in "(r) com.a | (t) com.b".
        if (requestorPkgName == null || requestorPkgName.equals(targetPkgName)) {
            sb.append(targetPkgName); // no distinct requestor, log the target only
            return sb;
        }
        sb.append("(r) ").append(requestorPkgName);
        sb.append(" | ");
        sb.append("(t) ").append(targetPkgName);
        return sb;
    }

    /**
     * Returns true at the first row whose licenseStatus is 1. An empty table, no such row or an
     * exception gives false, and an exception is logged with its stack trace.
     */
    public static boolean isKnoxLicenseActivated() {
        Log.i("ENTM:DataBaseUtils", "checkKnoxLicenseActivationRecord()");
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord record = new DeviceInfoRecord();
            ArrayList<DeviceInfoRecord> searchList = dataStore.fetchData(null, record);
            if (searchList.size() > 0) {
                for (int i = 0; i < searchList.size(); i++){
                    if (searchList.get(i).licenseStatus == 1) {
                        // At least one knox license activated.
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "checkKnoxLicenseActivationRecord() has Exception.", e);
        } finally {
            dataStore.close();
        }
        return false;
    }
}
