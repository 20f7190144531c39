/*
 * Drives the agent's reactions to boot, clock changes and package removal for two license paths,
 * device activation records kept in a local database and licenses reported by MDMBridge, by
 * re-arming validation alarms, migrating older stored data and starting validation or
 * deactivation. At boot, the database records are migrated where needed and each gets its alarm
 * rebuilt by disableAlarm then setUpAlarm, followed by the MDMBridge licenses and then storing the
 * current agent version. A clock change re-arms only records whose stored alarm is still ahead,
 * then reschedules MDMBridge repeat alarms through ModifySetAlarm. Package removal first cleans up
 * MDMBridge licenses, then requests deactivation through LicenseEngine when no other record shares
 * the tracker id.
 */
package com.samsung.klmsagent.process;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.enterprise.IEnterpriseDeviceManager;
import android.app.enterprise.license.LicenseInfo;
import android.app.enterprise.license.RightsObject;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.SELinux;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;

import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.bean.klm.KLMDeactivationBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.datamanager.KLMConstant;
import com.samsung.klmsagent.module.AttributionModule;
import com.samsung.klmsagent.module.ModuleBase;
import com.samsung.klmsagent.service.ProtectService;
import com.samsung.klmsagent.util.CallotherLicense;
import com.samsung.klmsagent.util.DataBaseUtils;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Systemprocess {

    private static final String TAG = "Systemprocess(): ";

    /**
     * Lazily created single instance; getInstance and ModifySetAlarm are both static synchronized,
     * so they share the lock on the class object.
     */
    private static Systemprocess mSystemprocess = null;

    public static synchronized Systemprocess getInstance() {
        if (null == mSystemprocess)
            mSystemprocess = new Systemprocess();

        return mSystemprocess;

    }

    /**
     * Listener for BootComplete event
     */

    public void bootCompleteListener() {
        // Order matters: the ELM step calls IsAgentUpgrade, which compares the stored version with
        // the running one, so the version must be written only after it, on the next line.
        bootCompleteListenerForKLM();
        bootCompleteListenerForELM();
        // Stores the running version even when the ELM step returned early, so a later
        // IsAgentUpgrade reports no upgrade until the version changes again.
        KLMSSharedPreferences.getInstance().setAgentVersion(KLMSUtility.getVersionName());
    }

    /**
     * Any exception thrown while walking the records skips the remaining records, the ELM
     * migration and the attribution retry, but the finally block still closes the data source.
     */
    private void bootCompleteListenerForKLM() {

        KLMSLogger.i(TAG + "bootCompleteListenerForKLM().STRAT");

        DataSource dataSource = DataSourceManager.getDataSource();

        try {
            // A null selection fetches every device record, one per activation id.
            List<DeviceData> list = dataSource.fetchData(null, new DeviceData());
            if (list != null && !list.isEmpty()) {

                for (DeviceData deviceData : list) {
                    KLMSLogger.d(TAG + "setting alarm for activation id: " + deviceData.get_id());

                    // A record with no alarm time is filled from the single-license values held in
                    // the "klmsagent.preferences" file before its alarm is built.
                    if (deviceData.getAlarmTime() == null || deviceData.getAlarmTime().isEmpty()) {
                        KLMSLogger.d(TAG + " FOTA case : Set Up DB for Multi License");

                        SharedPreferences pref = KLMSContextManager.getContext().getSharedPreferences(
                                "klmsagent.preferences", Context.MODE_PRIVATE);
                        // KLMS_LICENSE_STATUS false, also the default when absent, maps to ACTIVE;
                        // true maps to EXPIRED.
                        if (!pref.getBoolean("KLMS_LICENSE_STATUS", false)) {
                            migrationforKLM(deviceData.get_id(), EnumSeries.LicenseStatus.ACTIVE.getCode());
                        } else {
                            migrationforKLM(deviceData.get_id(), EnumSeries.LicenseStatus.EXPIRED.getCode());
                        }
                    }

                    // Cancelling before arming leaves at most one pending alarm per id, because
                    // both methods build the same broadcast with request code _id.
                    disableAlarm(deviceData.get_id());
                    setUpAlarm(deviceData.get_id());

                }
            }

            KLMSSharedPreferences mPrefrences = KLMSSharedPreferences.getInstance();

            // The migration only runs while the stored flag is false and the ELM package is
            // installed; without that package the flag is set so the check is skipped on later
            // boots.
            if (!mPrefrences.getELMMigrationstate()) {
                if (KLMSUtility.IsPackageExistInDevice("com.sec.esdk.elm")) {
                    migrationforSharedPreferenc();
                    migrationforLogDataBase();
                } else {
                    mPrefrences.setELMMigrationstate(true);
                }
            }

            // For Attribution

            List<RequestLog> listRequest = dataSource.fetchData(null, new RequestLog());
            // Any leftover request log row means an attribution request is still pending, so a
            // retry alarm is scheduled.
            if ((listRequest != null) && (!listRequest.isEmpty())){
                AttributionModule.setAttributionRetryAlarm();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "bootCompleteListenerForKLM() has Exception.", e);
        } finally {
            dataSource.close();
            KLMSLogger.i(TAG + "bootCompleteListenerForKLM().END");
        }
    }

    /**
     * Converts each stored server address that is still a JSON array into the form built by
     * KLMSUtility.makeAddress, then asks the ELM package to run its own migration.
     */
    private void migrationforSharedPreferenc() throws JSONException {
        KLMSLogger.i(TAG + "migrationforSharedPreferenc().START");

        try {
            KLMSSharedPreferences mPrefrences = KLMSSharedPreferences.getInstance();

            // For KLMServer
            if (null != mPrefrences.getKLMSServerAddr() &&
                    mPrefrences.getKLMSServerAddr().length() > 0) {


                try {
                    // A value that does not parse as a JSON array throws here and is treated as
                    // already converted, which makes this step safe to repeat.
                    JSONArray jArray = new JSONArray(mPrefrences.getKLMSServerAddr());

                    mPrefrences.setKLMSServerAddr(KLMSUtility.makeAddress(jArray));
                } catch (Exception e) {
                    KLMSLogger.d(TAG + "migrationforSharedPreferenc(): Already Migrated KLMSServerAddr()");
                }
            }

            // For B2CKLMServer
            if (null != mPrefrences.getB2CKLMSServerAddr() &&
                    mPrefrences.getB2CKLMSServerAddr().length() > 0) {


                try {
                    JSONArray jArray = new JSONArray(mPrefrences.getB2CKLMSServerAddr());

                    mPrefrences.setB2CKLMSServerAddr(KLMSUtility.makeAddress(jArray));
                } catch (Exception e) {
                    KLMSLogger.d(TAG + "migrationforSharedPreferenc(): Already Migrated KLMSB2CServerAddr()");
                }
            }

            // For OnPremise
            if (null != mPrefrences.getKLMOnPremServerAddr() &&
                    mPrefrences.getKLMOnPremServerAddr().length() > 0) {


                try {
                    // The on-premise address is written into the KLMS server address key,
                    // replacing whatever the first step stored there, and its own key is removed
                    // only after the conversion succeeded.
                    JSONArray jArray = new JSONArray(mPrefrences.getKLMOnPremServerAddr());

                    mPrefrences.setKLMSServerAddr(KLMSUtility.makeAddress(jArray));

                    mPrefrences.removeKLMOnPremServerAddr();

                } catch (Exception e) {
                    KLMSLogger.d(TAG + "migrationforSharedPreferenc(): Already Migrated KLMOnPremServerAddr()");
                }
            }

            Intent intent = new Intent("com.sec.esdk.elm.action.CALL_ELM_MIGRATION");
            intent.setPackage("com.sec.esdk.elm");
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the ELM package even if it
            // has never been started; the permission argument limits delivery to receivers holding
            // it.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            KLMSContextManager.getContext().sendBroadcast(intent,
                    "com.sec.esdk.elm.permission.ELM_INTENT_RECEIVE");

        } catch (Exception e) {
            KLMSLogger.e(TAG + "migrationforSharedPreferenc() has Exception.", e);
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "migrationforSharedPreferenc().END");
        }
    }

    /**
     * Rewrites request log rows from the older request-type codes into ProcessStates codes, oldest
     * first, and returns early when the table is empty.
     */
    private void migrationforLogDataBase() {
        KLMSLogger.i(TAG + "migrationforLogDataBase().START");

        DataSource dataSource = DataSourceManager.getDataSource();

        try {

            List<RequestLog> list = dataSource.fetchData(null, new RequestLog(), "TIME ASC", null);

            if (list == null || list.isEmpty()) {
                KLMSLogger.d(TAG + "migrationforLogDataBase(): Log DB is null.");
                return;
            }

            for (RequestLog log : list) {
                KLMSLogger.v(TAG + "migrationforLogDataBase().log => " + log.toString());

                // Codes at or above the number of KLMSRequestType values are taken as already
                // converted, so a converted row would be handled again only if its ProcessStates
                // ordinal were below that count.
                if (log.getRequestType() >= EnumSeries.KLMSRequestType.values().length) continue; // new format already
                JSONObject jason_data = new JSONObject(log.getJsonRequest());
                RequestLog mLog;

                // Jsonpacking for new DataBase Format
                switch (EnumSeries.KLMSRequestType.values()[log.getRequestType()]) {
                    // Registration and uninstall rows are updated in place: the same _id is kept,
                    // the JSON is unchanged, and the time is reset to now.
                    case CONTAINER_REGISTER:
                        // update
                        mLog = new RequestLog(jason_data.toString(),
                                ProcessStates.CONTAINER_CREATED_REQUEST.ordinal(), System.currentTimeMillis());
                        mLog.setId(log.getId());

                        KLMSLogger.d(TAG + "migrationforLogDataBase().updateData(log): "
                                + "CONTAINER_CREATED_REQUEST: "
                                + dataSource.updateData("_id=?", mLog));

                        break;
                    case CONTAINER_UNINSTALL:
                        mLog = new RequestLog(jason_data.toString(),
                                ProcessStates.CONTAINER_REMOVED_REQUEST.ordinal(), System.currentTimeMillis());
                        mLog.setId(log.getId());
                        KLMSLogger.d(TAG + "migrationforLogDataBase().updateData(log): " + "CONTAINER_REMOVED_REQUEST: "
                                + dataSource.updateData("_id=?", mLog));
                        break;
                    // One legacy attribution row holds a "params" array inside "payLoad", stored
                    // as a string; each entry becomes its own row with only type, state and
                    // packageName, and the original row is deleted afterward.
                    case KNOX_ATTRIBUTION:
                        JSONObject payLoad = (JSONObject) jason_data.get("payLoad");
                        // A missing "payLoad" or "params" key throws, which ends the loop for all
                        // later rows while leaving earlier rows converted.
                        JSONArray params = new JSONArray(payLoad.getString("params"));

                        for (int i = 0; i < params.length(); i++) {
                            JSONObject param = params.getJSONObject(i);

                            JSONObject TempJason_data = new JSONObject();
                            TempJason_data.put("type", param.getString("type"));
                            TempJason_data.put("state", param.getString("state"));
                            TempJason_data.put("packageName", param.getString("packageName"));
                            mLog = new RequestLog(TempJason_data.toString(),
                                    ProcessStates.ATTRIBUTION_REQUEST.ordinal(), System.currentTimeMillis());
                            KLMSLogger.d(TAG + "test().saveData(log): " + "ATTRIBUTION_REQUEST: "
                                    + dataSource.saveData(mLog));
                        }
                        KLMSLogger.d(TAG + "test().deleteData(log): " + dataSource.deleteData(log));

                        break;
                    // Unknown legacy codes are logged and left as they are.
                    default:
                        KLMSLogger.e(TAG + "migrationforLogDataBase(): No mapping for this handler.");
                        // unsupported
                }

            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "migrationforLogDataBase() has Exception.");
            e.printStackTrace();
        } finally {
            dataSource.close();
            KLMSLogger.i(TAG + "migrationforLogDataBase().END ");
        }
    }




    /**
     * Copies the single-license timing values from shared preferences onto the device record with
     * this _id and sets its license status; when a key is missing the stored string becomes "0".
     */
    public void migrationforKLM(int _id, int status) {
        KLMSLogger.i(TAG + "migrationforKLM().START");

        SharedPreferences mSharedPreferences = KLMSContextManager.getContext().getSharedPreferences(
                "klmsagent.preferences", Context.MODE_PRIVATE);

        DataSource dataSource = DataSourceManager.getDataSource();

        long nextValidationInterval = mSharedPreferences.getLong(
                "KLMS_NEXT_VALIDATION_INTERVAL", 0);

        long alarmTime = mSharedPreferences.getLong("KLMS_ALARM_TIME", 0);

        long expiry = mSharedPreferences.getLong("KLMS_ALARM_TIME", 0);

        DeviceData deviceData = new DeviceData();
        deviceData.set_id(_id);

        try {
            // Only the first matching row is updated; when there is no matching row, the method
            // returns and the finally block still closes the data source.
            List<DeviceData> list = dataSource.fetchData("_id=?", deviceData);

            if (list == null || list.isEmpty()) {
                return;
            }

            list.get(0).setAlarmTime(Long.toString(alarmTime));
            list.get(0).setLicenseStatus(status); // active or expired
            list.get(0).setNextValidation(Long.toString(nextValidationInterval));
            list.get(0).setExpiry(Long.toString(expiry));

            dataSource.updateData("_id=?", list.get(0));
        } catch (Exception e) {
            KLMSLogger.e(TAG + "upgradeData() has Exception.");
            e.printStackTrace();
        } finally {
            dataSource.close();
            KLMSLogger.i(TAG + "migrationforKLM().END");
        }
    }

    /**
     * Validates MDMBridge licenses at boot, but only when isONSELMActivated is false and the
     * rights check for "validateTrackKey" passes.
     */
    private void bootCompleteListenerForELM() {

        KLMSLogger.i(TAG + "bootCompleteListenerForELM().STRAT");

        if (!ModuleBase.isONSELMActivated() && KLMSUtility.checkRightsToCallUrl("validateTrackKey")) {

            try {
                // Secondary users return here without validating and without the END log line,
                // since no finally block follows.
                if (UserHandle.OWNER.getIdentifier() != UserHandle.myUserId()) {
                    return;
                }
                LicenseInfo[] arrayLicenseInfo = MDMBridge.getAllLicenseInfoFromSDK();

                if (null != arrayLicenseInfo) {
                    EnumSeries.PushPointOfValidation mPushPoint = EnumSeries.PushPointOfValidation.INNER_INTENT;
                    // After an upgrade, KLM_Status_Change_Process runs instead of per-license
                    // validation; IsAgentUpgrade also records the new version at this point.
                    if (IsAgentUpgrade()) {
                        KLMSLogger.d(TAG + "bootCompleteListenerForELM(). IsAgentUpgrade is true.");
                        CallotherLicense.getInstance().KLM_Status_Change_Process();
                    } else {
                        for (int i = 0; i < arrayLicenseInfo.length; i++) {
                            // A license missing its instance id, package name or package version
                            // is skipped, as is one whose rights object cannot be fetched.
                            if (arrayLicenseInfo[i].getInstanceId() != null
                                    && arrayLicenseInfo[i].getPackageName() != null
                                    && arrayLicenseInfo[i].getPackageVersion() != null) {
                                RightsObject mRo = MDMBridge.getRightsObject(arrayLicenseInfo[i].getInstanceId());

                                if (mRo != null) {
                                    ELMprocess.getInstance().startValidation(arrayLicenseInfo[i].getInstanceId(),
                                            mRo.getLicenseType(), mPushPoint);
                                }
                            }
                        }
                        KLMSLogger.d(TAG + "Get License : " + arrayLicenseInfo.length);
                    }

                } else {
                    KLMSLogger.d("Get License : 0");
                }
            } catch (NullPointerException e) {
                KLMSLogger.e(TAG + "bootCompleteListenerForELM() has NullPointerException.");
                e.printStackTrace();
            } catch (RuntimeException e) {
                KLMSLogger.e(TAG + "bootCompleteListenerForELM() has RuntimeException.");
                e.printStackTrace();
            } catch (Exception e) {
                KLMSLogger.i(TAG + "bootCompleteListenerForELM() has Exception.");
                e.printStackTrace();
            }
            KLMSLogger.i(TAG + "bootCompleteListenerForELM().END");
        } else {
            KLMSLogger.i(TAG + "bootCompleteListenerForELM().isONSELMActivated() : S is set");
        }
    }

    /**
     * Method to check whether agent is upgraded or not
     *
     * @return true : agent is upgraded and false : agent is not upgraded
     */
    public boolean IsAgentUpgrade() {
        KLMSLogger.i(TAG + "IsAgentUpgrade().START");

        boolean bRet = false;

        try {

            KLMSSharedPreferences mPreferences = KLMSSharedPreferences.getInstance();

            String currentVersion = KLMSUtility.getVersionName();

            String preAgentVersion = mPreferences.getAgentVersion();

            if (null == currentVersion) {
                throw new Exception(TAG + "IsAgentUpgrade(): Current Version is null.");
            }

            // A stored version of null, as on a first run, differs from any running version, so
            // that case counts as an upgrade.
            if (!currentVersion.equalsIgnoreCase(preAgentVersion)) {
                KLMSLogger.d(TAG + "Agent has Upgrade. " + preAgentVersion + " -> " + currentVersion);

                bRet = true;

                mPreferences.setAgentVersion(KLMSUtility.getVersionName()) ;

                /*
                 * If Agent upgraded, then need to set SKeyActivation and SKeyActivationState only when SELM is activated
                 */
                if (mPreferences.getSELMActivated()) {
                    ContentResolver cr = KLMSContextManager.getContext().getContentResolver();
                    android.provider.Settings.System.putInt(cr, "elm_skey_activation_state", 1);
                    if(mPreferences.getSPDOption()){
                        android.provider.Settings.System.putInt(cr, "elm_skey_activation", 0);
                    }else{
                        android.provider.Settings.System.putInt(cr, "elm_skey_activation", 1);
                    }
                }

            }

        } catch (NullPointerException e) {
            KLMSLogger.e(TAG + "IsAgentUpgrade() has NullPointerException.");
            e.printStackTrace();
        } catch (RuntimeException e) {
            KLMSLogger.e(TAG + "IsAgentUpgrade() has RuntimeException.");
            e.printStackTrace();
        } catch (Exception e) {
            KLMSLogger.e(TAG + "IsAgentUpgrade() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "IsAgentUpgrade().END");
        }
        return bRet;
    }

    /**
     * Re-arms the periodic alarm for each MDMBridge license whose upload time is still ahead,
     * unless isONSELMActivated is true, in which case nothing is scheduled.
     */
    public synchronized static void ModifySetAlarm() {
        KLMSLogger.i(TAG + "ModifySetAlarm().START");
        MDMBridge.getInstance();
        if (ModuleBase.isONSELMActivated()) {
            KLMSLogger.i("ELMAgentService.onStartCommand() : ValidateOption is false.");
        } else {
            try {
                LicenseInfo[] MDMInfoArray = MDMBridge.getAllLicenseInfoFromSDK();
                if (null == MDMInfoArray) {
                    return;
                }
                int result = MDMInfoArray.length;
                for (int i = 0; i < result; i++) {
                    String instanceID = MDMInfoArray[i].getInstanceId();
                    RightsObject mRO = MDMBridge.getRightsObject(instanceID);

                    if (mRO == null) {
                        continue;
                    }

                    long upload_time = mRO.getUploadTime();

                    // Licenses whose upload time has already passed are skipped and keep whatever
                    // alarm they had.
                    if (System.currentTimeMillis() < upload_time) {
                        long intervalMilis = mRO.getUploadFrequencyTime();

                        // Because of the guard above, the ternary is always false here and the
                        // start passed is upload_time minus the interval; for example, an upload
                        // time of 10,000 and an interval of 3,000 give 7,000.
                        ModuleBase.setRepeatAlarm(instanceID,
                                System.currentTimeMillis() > upload_time ? System.currentTimeMillis() : upload_time
                                        - intervalMilis, intervalMilis);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                KLMSLogger.i(TAG + "ModifySetAlarm().END");
            }
        }
    }


    /**
     * Called after a clock change; records whose stored alarm is now in the past are left alone,
     * while future or missing alarms are rebuilt against the new clock.
     */
    public void dateTimeChangeListener(Context context) {

        long mCurrentTimeMillis = System.currentTimeMillis();

        KLMSLogger.i(TAG + "dateTimeChanged().START : " + new Date(mCurrentTimeMillis));
        DataSource dataSource = DataSourceManager.getDataSource();
        try {

            List<DeviceData> list = dataSource.fetchData(null, new DeviceData());
            if (list != null && !list.isEmpty()) {

                for (DeviceData deviceData : list) {

                    if (deviceData.getAlarmTime() != null && !deviceData.getAlarmTime().isEmpty()) {
                        // A stored alarm time that is not a number throws NumberFormatException,
                        // which stops the loop and skips ModifySetAlarm.
                        if (mCurrentTimeMillis < Long.parseLong(deviceData.getAlarmTime())) {
                            KLMSLogger.d(TAG + " set alarm: " + deviceData.get_id() + " | Alarm time: "
                                    + new Date(Long.parseLong(deviceData.getAlarmTime())) + " | Current Time: "
                                    + new Date(mCurrentTimeMillis));
                            disableAlarm(deviceData.get_id());
                            setUpAlarm(deviceData.get_id());
                        } else {
                            KLMSLogger.d(TAG + " No need to set alarm: " + deviceData.get_id() + " | Alarm time: "
                                    + new Date(Long.parseLong(deviceData.getAlarmTime())) + " | Current Time: "
                                    + new Date(mCurrentTimeMillis));
                        }
                    } else {
                        // A record with no alarm time is armed by setUpAlarm, which treats it as a
                        // first activation.
                        KLMSLogger.i(TAG + " dateTimeChanged(): after Fota update. Setting alarm");
                        disableAlarm(deviceData.get_id());
                        setUpAlarm(deviceData.get_id());
                    }
                }
            }

            // MDMBridge licenses are rescheduled even when there are no device records.
            ModifySetAlarm();

        } catch (Exception e) {
            KLMSLogger.e(TAG + "dateTimeChanged() has Exception.", e);
        } finally {
            dataSource.close();
            KLMSLogger.i(TAG + "dateTimeChanged().END");
        }
    }

    /**
     * Arms one wake-up alarm for activation _id and stores the chosen time, using NEXT_VALIDATION
     * as the period; does nothing when DataBaseUtils has no row for the id.
     */
    public static void setUpAlarm(int _id) {
        KLMSLogger.i(TAG + "setUpAlarm().activationId: " + _id + "");
        final Map<String, String> resultMap = DataBaseUtils.getAlarmTime(_id);
        if (resultMap == null) {
            KLMSLogger.i(TAG + "No activation record for id: " + _id + ". Not setting alaram.");
            return;
        }
        AlarmManager mAlarmManager = (AlarmManager) KLMSContextManager.getContext().getSystemService(
                Context.ALARM_SERVICE);

        Intent intent = new Intent("com.samsung.klmsagent.alarm.intent");
        intent.setPackage(KLMSContextManager.getContext().getPackageName());
        intent.putExtra("_id", _id);
        // Request code _id keeps one PendingIntent per activation, since extras are ignored when
        // matching intents, and FLAG_UPDATE_CURRENT refreshes the existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(KLMSContextManager.getContext(), _id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Epoch milliseconds do not depend on the time zone, so this equals
        // System.currentTimeMillis().
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

        // A missing NEXT_VALIDATION value throws NumberFormatException here, before any alarm is
        // set.
        long nextValidationTime = Long.parseLong(resultMap.get("NEXT_VALIDATION"));

        if (resultMap.get("ALARM_TIME") == null) {
            KLMSLogger.d(TAG + "It's the first time activation.");
            // First activation: with now = 1,000,000 and a period of 86,400,000, the alarm goes to
            // 87,400,000.
            DataBaseUtils.setAlarmTime(_id, currentTime + nextValidationTime);
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, currentTime + nextValidationTime, pendingIntent);
            KLMSLogger.d(TAG + "Next Alarm : " + new Date(currentTime + nextValidationTime));

        } else if (resultMap.get("ALARM_TIME") != null) {
            // The gap is taken as an absolute value, so stored times in the past and in the future
            // are measured the same way.
            long duration = Math.abs(Long.parseLong(resultMap.get("ALARM_TIME")) - currentTime);

            KLMSLogger.d(TAG + "Checking Time Diff between Alarm Time and Current Time : " + duration + "");

            // A gap longer than one period fires at once; for example, an alarm stored two days
            // away or two days ago, with a one-day period, is set to now.
            if (duration > nextValidationTime) {
                KLMSLogger.d(TAG + "The duration elasped is more than nextValidation time.");
                DataBaseUtils.setAlarmTime(_id, currentTime);
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, currentTime, pendingIntent);
                KLMSLogger.d(TAG + "Next Alarm : " + new Date(currentTime));
            } else {
                KLMSLogger.d(TAG + "The duration elasped is less than nextValidation time.");
                // Otherwise the alarm is set one gap from now; an alarm due in one hour stays one
                // hour away, and one that passed an hour ago is also set one hour ahead.
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, currentTime + duration, pendingIntent);
                DataBaseUtils.setAlarmTime(_id, currentTime + duration);
                KLMSLogger.d(TAG + "Next Alarm : " + new Date(currentTime + duration));
            }
        }
    }

    /**
     * Builds the same action, package, extra and request code as setUpAlarm so that cancel matches
     * its PendingIntent; the stored alarm time is left unchanged.
     */
    public static void disableAlarm(int _id) {
        KLMSLogger.i(TAG + "disableAlarm().activationID: " + _id);

        Intent intent = new Intent("com.samsung.klmsagent.alarm.intent");
        intent.setPackage(KLMSContextManager.getContext().getPackageName());

        intent.putExtra("_id", _id);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(KLMSContextManager.getContext(), _id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mAlarmManager = (AlarmManager) KLMSContextManager.getContext().getSystemService(
                Context.ALARM_SERVICE);

        mAlarmManager.cancel(pendingIntent);
    }

    // Package Removed broadcast listener
    public void listeningToPackageRemoved(Context context, Intent intent) {
        KLMSLogger.i(TAG + "listeningToPackageRemoved().START");

        // When REPLACING is true the package is being updated rather than removed, so no license
        // cleanup happens and only the stored agent version is refreshed.
        if (!intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            KLMSLogger.i(TAG + "listeningToPackageRemoved().packageName: " + packageName);
            listeningToPackageRemovedforELM(context, packageName);
            listeningToPackageRemovedforKLM(context, packageName);
        } else {
            KLMSSharedPreferences.getInstance().setAgentVersion(KLMSUtility.getVersionName()) ;
        }

        KLMSLogger.i(TAG + "listeningToPackageRemoved().END");
    }

    /**
     * For the first MDMBridge license whose package matches case-insensitively and is no longer
     * installed, stops its periodic alarm, resets it, deletes its API call data and deletes it;
     * later matches are not examined.
     */
    public void listeningToPackageRemovedforELM(Context context, String packageName) {
        KLMSLogger.i(TAG + "listeningToPackageRemovedforELM().START - " + packageName);
        try {
            String instanceId = null;
            RightsObject rightsObject = null;
            MDMBridge.getInstance();
            LicenseInfo[] arrayLicenseInfo = MDMBridge.getAllLicenseInfoFromSDK();
            int preONSCount = 0;

            if (null != arrayLicenseInfo) {
                for (int i = 0; i < arrayLicenseInfo.length; i++) {
                    // A license with a null package name throws here, which ends the whole method
                    // through the outer catch.
                    if (arrayLicenseInfo[i].getPackageName().equalsIgnoreCase(packageName)) {
                        KLMSLogger.d(TAG + "listeningToPackageRemovedforELM(). Registered "
                                + " getInstanceId:" + arrayLicenseInfo[i].getInstanceId() + ","
                                + " getPackageName:" + arrayLicenseInfo[i].getPackageName() + ","
                                + " getPackageVersion:" + arrayLicenseInfo[i].getPackageVersion());
                        packageName = arrayLicenseInfo[i].getPackageName();

                        // A match whose package is still installed is kept, and the search moves
                        // on to the next license.
                        if (!KLMSUtility.IsPackageExistInDevice(packageName)) {
                            instanceId = arrayLicenseInfo[i].getInstanceId();

                            rightsObject = MDMBridge.getRightsObject(instanceId);

                            // Counts only when the rights object's license type starts with the
                            // LICENSE_TYPE_ONS_STR value; because of the break, the count never
                            // exceeds one.
                            if(rightsObject != null && rightsObject.getLicenseType().startsWith(EnumSeries.LicenseKeyType.LICENSE_TYPE_ONS_STR.toString())){
                                preONSCount ++;
                            }
                            // Stop Periodic Validatation Alarm
                            ModuleBase.removeAlarm(instanceId);
                            // Stop Flasg Reset
                            MDMBridge.resetLicense(instanceId);
                            MDMBridge.deleteApiCallData("success", instanceId, null);
                            // Delete License
                            MDMBridge.deleteLicense(instanceId);
                            break;
                        } else {
                            KLMSLogger.d(TAG + "listeningToPackageRemovedforELM(). " + packageName + " is exist.");
                            continue;
                        }

                    }
                }

            } else {
                // When MDMBridge reports no licenses, B2B mode is turned on, but only if SELinux
                // is enforcing and the agent is not in test mode.
                if (SELinux.isSELinuxEnforced() && !KLMSUtility.isTestMode()) {
                    IEnterpriseDeviceManager mService = IEnterpriseDeviceManager.Stub.asInterface(ServiceManager
                            .getService("enterprise_policy"));
                    if (mService != null) {
                        mService.setB2BMode(true);
                    }
                }
            }

            // Fetched again so the EULA check sees the state after the deletion.
            arrayLicenseInfo = MDMBridge.getAllLicenseInfoFromSDK();
            if (arrayLicenseInfo == null)
                KLMSLogger.d(TAG + "arrayLicenseInfo is null");
            else
                KLMSLogger.d(TAG + "arrayLicenseInfo size : " + arrayLicenseInfo.length);
            // Clearing EULA Acceptance if all the licenses are deleted.
            if ((arrayLicenseInfo == null || arrayLicenseInfo.length == 0) && !DataBaseUtils.checkKnoxLicenseActivationRecord()) {
                KLMSSharedPreferences.getInstance().setEula(false);// klm_eula_shown to false
                Settings.Secure.putInt(KLMSContextManager.getContext().getContentResolver(), "klm_eula_shown", 0);
            }
            if(preONSCount > 0){
                MDMBridge.RecoverySKeyStatusProcessing();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "listeningToPackageRemovedforELM() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "listeningToPackageRemovedforELM().END");
        }
    }

    /**
     * Runs only when the package is no longer installed: it drops the package from the
     * notification list, cancels the stacked notification once the list is empty, and requests
     * deactivation when IsTrackerIDExistInDeviceDB allows it.
     */
    public void listeningToPackageRemovedforKLM(Context context, String packageName) {
        KLMSLogger.i(TAG + "listeningToPackageRemovedforKLM().START - " + packageName);
        try {
            if (!KLMSUtility.IsPackageExistInDevice(packageName)) {
                KLMSSharedPreferences.getInstance().deleteNotificationAppList(packageName);
                if (KLMSSharedPreferences.getInstance().getNotificationAppList() == null
                        || KLMSSharedPreferences.getInstance().getNotificationAppList().isEmpty()) {
                    KLMSLogger.d(TAG + "Notification App List is Null. Remove Notification.");
                    KLMSUtility.getNotificationManager().cancel(KLMConstant.NOTIFICATION_STACK_ID);
                }
                if (IsTrackerIDExistInDeviceDB(packageName)) {
                    // ProtectService is started before the deactivation message is posted to
                    // LicenseEngine.
                    context.startService(new Intent(context, ProtectService.class));
                    Message msg = LicenseEngine.getInstance().getObtainMessage(
                            ProcessStates.KLM_DEACTIVATION_REQUEST.ordinal());
                    KLMDeactivationBean klmDeactivationBean = new KLMDeactivationBean();
                    klmDeactivationBean.getDeactivationRequestBean().setPackageName(packageName);
                    // The deactivation request carries only the package name and initiator -1.
                    klmDeactivationBean.getDeactivationRequestBean().setInitiator(-1);
                    msg.obj = klmDeactivationBean;
                    KLMSLogger.v(TAG + "listeningToPackageRemovedforKLM().msg: " + msg.toString());
                    LicenseEngine.getInstance().SendMessageHandler(msg);
                }
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "listeningToPackageRemovedforKLM() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "listeningToPackageRemovedforKLM().END");
        }
    }

    /**
     * Returns true only when the package's tracker id is used by at most one record, meaning the
     * caller should deactivate; when other records share it, the package's row is deleted instead
     * and false is returned. A missing package or any exception also returns false.
     */
    public boolean IsTrackerIDExistInDeviceDB(String pkgName) {

        KLMSLogger.i(TAG + "IsTrackerIDExistInDeviceDB().START: " + pkgName);

        DataSource dataSourceCheck = DataSourceManager.getDataSource();

        boolean bExist = false;

        String[] pkgNameArg = { pkgName };
        try {
            List<DeviceData> list = dataSourceCheck.fetchData("PACKAGE_NAME=?", new DeviceData(),
                    pkgNameArg);
            if (list == null || list.isEmpty()) {
                KLMSLogger.d(TAG + "PackageName is not Exist.");

            } else {
                // Only the first row for the package is used to find its tracker id.
                String[] trackArg = { list.get(0).getTrackerId() };
                KLMSLogger.v(TAG + "IsTrackerIDExistInDeviceDB().TrackID: " + trackArg);
                list = dataSourceCheck.fetchData("TRACKER_ID=?", new DeviceData(), trackArg);
                // A size of 1 means only this package's own record holds the id.
                if (list.size() <= 1) {
                    bExist = true;
                    KLMSLogger.d(TAG + "Same TrackerID is not Exsit. Go ahead Deactivation");
                } else {
                    KLMSLogger.d(TAG + "Same TrackerID is Exsit. Delete PackageName in DB");
                    dataSourceCheck.deleteTables("deviceinfo", "PACKAGE_NAME=?",
                            pkgNameArg);
                    bExist = false;
                }
            }

        } catch (Exception e) {
            KLMSLogger.e(TAG + "IsTrackerIDExistInDeviceDB() has Exception.");
            e.printStackTrace();
            bExist = false;
        } finally {
            dataSourceCheck.close();
            KLMSLogger.i(TAG + "IsTrackerIDExistInDeviceDB().END");
        }
        return (bExist);
    }
}
