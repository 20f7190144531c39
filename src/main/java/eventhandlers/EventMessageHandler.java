/*
 * Runs on the service's looper and routes each license event by its msg.what code, handing the
 * work to LicenseRequestHandler, LicenseBridge, KlmsDataStore and LicenseUtils. Every message
 * first cancels any pending IdleServiceChecker post on the service's handler. IdleCheckHandler
 * posts it again when the queue goes idle, so the checker runs only after a quiet spell. Codes 0
 * to 13 cover activation, deactivation and validation requests, package removal, container checks,
 * reboot and clock changes, and any other code only logs. Cases that open the data store from
 * LicenseAgentUtils.getManager close it in a finally block.
 */
package eventhandlers;

import app.license.KlmUtils;
import app.license.KlmsMessage;
import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;
import license.DeviceInfoRecord;
import license.LicenseAgentUtils;
import license.agent.LicenseRequestHandler;
import license.bean.ElmActivationBean;
import license.bean.KlmActivationBean;
import license.bean.KlmValidationBean;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.klmsagent.core.EventListenerService;

import idle.IdleServiceChecker;

import java.util.ArrayList;
import java.util.Date;

public final class EventMessageHandler extends Handler {

    public final EventListenerService service;

    public EventMessageHandler(EventListenerService idleService, Looper looper) {
        super(looper);
        this.service = idleService;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Parameters come only from msg.getData(); arg1, arg2 and obj are never read.
        Bundle extras = msg.getData();
        Log.i("ENTM:EventListenerService", "handle message " + msg.what);
        Handler handler = service.handler;
        IdleServiceChecker checker = service.idleServiceChecker;
        if (handler.hasCallbacks(checker)) {
            Log.d("ENTM:EventListenerService", "cancelIdleServiceChecker()");
            service.handler.removeCallbacks(checker);
        }
        switch (msg.what) {
            case 0:
                LicenseRequestHandler.getAltInstance();
                LicenseRequestHandler.handleLicenseActivationRequest(extras);
                break;
            case 1:
                LicenseRequestHandler.getAltInstance();
                LicenseRequestHandler.handleLicenseDeactivationRequest(extras);
                break;
            // KLM validation is handled inline here, with the activation id from the extras as the
            // key into the stored device records.
            case 2: {
                LicenseRequestHandler.getAltInstance();
                if (extras == null) {
                    Log.e("ENTM:KLMprocess", "extras should not be null");
                    break;
                }
                // Bundle.getInt returns 0 when "_id" is absent, so a missing id looks up row 0.
                int id = extras.getInt("_id");
                Log.i("ENTM:KLMprocess", "handleLicenseValidationRequest.START - _id: " + id);
                KlmsDataStore dataStore = LicenseAgentUtils.getManager();
                try {
                    DeviceInfoRecord query = new DeviceInfoRecord();
                    query.rowId = id;
                    // Only the first matching record is used. Its package decides among three
                    // outcomes: reschedule the alarm, clean up an uninstalled package, or send a
                    // validation message.
                    ArrayList<DeviceInfoRecord> records = dataStore.fetchData("_id=?", query);
                    if (!records.isEmpty()) {
                        String pkgName = records.get(0).packageName;
                        Log.d("ENTM:KLMprocess", "Will check if allowed to call validate");
                        // An active on-premise license without the validateTrackKey policy is not
                        // validated now. Its alarm is pushed out and re-enabled instead, so the
                        // check comes round again.
                        if (KlmUtils.isOnPremiseLicenseActive(pkgName) && !KlmUtils.isPolicyEnabled("validateTrackKey")) {
                            Log.d("ENTM:KLMprocess", "No authorized to call validateTrackKey");
                            // Retry in one day
                            LicenseUtils.setNextValidationAlarmByActivationId(id, 86400000L);
                            LicenseUtils.enableKlmValidationAlarm(id);
                        } else if (!KlmUtils.isPackageInstalled(pkgName)) {
                            Log.i("ENTM:KLMprocess",
                                    "handleLicenseValidationRequest() will skip validation, " + pkgName
                                    + " not installed");
                            LicenseRequestHandler.getInstance();
                            LicenseRequestHandler.handlePackageRemovedKlm(pkgName);
                            LicenseRequestHandler.getInstance();
                            LicenseRequestHandler.handlePackageRemovedElm(pkgName);
                        } else {
                            KlmValidationBean validationBean = new KlmValidationBean();
                            validationBean.licenseKey = records.get(0).licenseKey;
                            validationBean.packageName = pkgName;
                            validationBean.deviceTrackerId = records.get(0).trackerId;
                            // When the record has no requester package, the bean keeps its own value.
                            if (records.get(0).requesterPackageName != null) {
                                validationBean.requesterPackageName = records.get(0).requesterPackageName;
                            }
                            validationBean.activationId = id;
                            KlmsMessage validationMessage = new KlmsMessage(11, validationBean);
                            KlmsDataStore.getLicenseEngine();
                            KlmsDataStore.processKlmsMessage(validationMessage);
                            Log.d("ENTM:KLMprocess", "handleLicenseValidationRequest().msg: " + validationMessage);
                        }
                    } else {
                        Log.d("ENTM:KLMprocess", "handleLicenseValidationRequest(): No Device data");
                    }
                } catch (Exception e) {
                    Log.e("ENTM:KLMprocess", "handleLicenseValidationRequest() has Exception.");
                    e.printStackTrace();
                } finally {
                    // Closes the store on every path, including when fetchData or the engine call
                    // throws, which the catch above has already logged.
                    dataStore.close();
                    Log.i("ENTM:KLMprocess", "handleLicenseValidationRequest().END");
                }
                break;
            }
            case 3:
                LicenseBridge.getElmInstance();
                LicenseBridge.handleElmActivationRequest(extras);
                break;
            case 4:
                LicenseBridge.getElmInstance();
                Log.i("ENTM:ELMprocess", "handleLicenseValidation().START");
                if (extras == null) {
                    Log.e("ENTM:ELMprocess", "extras should not be null");
                    break;
                }
                // A missing INSTANCE_ID reaches handleElmValidationRequest as null.
                LicenseBridge.handleElmValidationRequest(extras.getString("INSTANCE_ID"));
                Log.i("ENTM:ELMprocess", "handleLicenseValidation().END");
                break;
            case 5: {
                LicenseRequestHandler.getInstance();
                Context applicationContext = service.getApplicationContext();
                // Passes the message extras on; the reboot codes call the same method with null
                // extras instead.
                LicenseRequestHandler.triggerLicensesValidation(applicationContext, extras);
                break;
            }
            case 6:
                // Codes 6 and 7 both send a code 1 message. They differ in the bean type and in
                // the keys read for requester and package names: KNOX_LICENSE_DATA_ here,
                // LICENSE_DATA_ in case 7. The UUID, license key and LICENSE_TYPE keys are shared,
                // and Bundle.getString gives null for any absent key.
                KlmsMessage msg1 = new KlmsMessage(1);
                KlmActivationBean klmBean = new KlmActivationBean();
                klmBean.processUuid = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID");
                klmBean.requesterPackageName = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_REQUEST_PACKAGENAME");
                klmBean.licenseKey = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY");
                klmBean.packageName = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_PACKAGENAME");
                klmBean.licenseType = extras.getString("LICENSE_TYPE");
                msg1.payload = klmBean;
                KlmsDataStore.getLicenseEngine();
                KlmsDataStore.processKlmsMessage(msg1);
                break;
            case 7:
                KlmsMessage msg2 = new KlmsMessage(1);
                ElmActivationBean bean = new ElmActivationBean();
                bean.processUuid = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID");
                bean.requesterPackageName = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_REQUEST_PACKAGENAME");
                bean.licenseKey = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY");
                bean.packageName = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_PACKAGENAME");
                bean.licenseType = extras.getString("LICENSE_TYPE");
                msg2.payload = bean;
                KlmsDataStore.getLicenseEngine();
                KlmsDataStore.processKlmsMessage(msg2);
                break;
            case 8: {
                LicenseRequestHandler.getInstance();
                Log.i("ENTM:Systemprocess", "handlePackageRemoved().START");
                if (extras == null) {
                    Log.e("ENTM:Systemprocess", "extras is empty. Skipping.");
                    break;
                }
                String pkgName = extras.getString("packageName");
                // TextUtils.isEmpty rejects both null and "" before any cleanup runs.
                if (TextUtils.isEmpty(pkgName)) {
                    Log.e("ENTM:Systemprocess", "pkgName is empty. Skipping.");
                    break;
                }
                Log.i("ENTM:Systemprocess", "handlePackageRemoved().pkgName: " + pkgName);
                LicenseRequestHandler.handlePackageRemovedKlm(pkgName);
                LicenseRequestHandler.handlePackageRemovedElm(pkgName);
                Log.i("ENTM:Systemprocess", "handlePackageRemoved().END");
                break;
            }
            case 9: {
                // Makes sure the static LicenseRequestHandler.handler exists before the calls
                // below; an existing one is kept.
                if (LicenseRequestHandler.handler == null) {
                    LicenseRequestHandler.handler = new LicenseRequestHandler();
                }
                Log.i("ENTM:ContainerProcess", "handleDoPoRemoved().START");
                KlmsDataStore dataStore = LicenseAgentUtils.getManager();
                try {
                    // A null selection fetches every stored record, and each record's package gets
                    // only the ELM removal, not the KLM one. There is no catch here, so an
                    // exception leaves handleMessage after the store is closed and the END line is
                    // logged.
                    ArrayList<DeviceInfoRecord> records = dataStore.fetchData(null, new DeviceInfoRecord());
                    if (!records.isEmpty()) {
                        for (DeviceInfoRecord record : records) {
                            LicenseRequestHandler.getInstance();
                            LicenseRequestHandler.handlePackageRemovedElm(record.packageName);
                        }
                    }
                } finally {
                    dataStore.close();
                    Log.i("ENTM:ContainerProcess", "handleDoPoRemoved().END");
                }
                break;
            }
            case 10: {
                if (LicenseRequestHandler.handler == null) {
                    LicenseRequestHandler.handler = new LicenseRequestHandler();
                }
                Log.i("ENTM:ContainerProcess", "checkContainerPermissionAndTriggerLicenseValidation().START");
                if (extras == null) {
                    Log.e("ENTM:ContainerProcess", "extras is NULL. Stop process.");
                    break;
                }
                try {
                    // getInt yields 0 when container_id is missing. An empty admin package is
                    // turned into an exception so it reaches the same logging catch as other
                    // failures. Validation is requested only when hasContainerPermission is false
                    // for that package.
                    String pkgName = KlmUtils.getAdminPackage(extras.getInt("container_id"));
                    Log.i("ENTM:ContainerProcess",
                            "checkContainerPermissionAndTriggerLicenseValidation().getAdminPackageName: " + pkgName);
                    if (TextUtils.isEmpty(pkgName)) {
                        throw new Exception("ENTM:ContainerProcessCan't find package name for Container.");
                    }
                    if (!LicenseRequestHandler.hasContainerPermission(pkgName)) {
                        LicenseRequestHandler.getAltInstance();
                        LicenseRequestHandler.handleKlmValidationRequest(pkgName);
                    }
                } catch (Exception e) {
                    Log.e("ENTM:ContainerProcess",
                            "checkContainerPermissionAndTriggerLicenseValidation() has Exception.");
                    e.printStackTrace();
                } finally {
                    Log.i("ENTM:ContainerProcess", "checkContainerPermissionAndTriggerLicenseValidation().END");
                }
                break;
            }
            // Both codes run the same reboot path: stored preferences are migrated first, then
            // every license is validated with no extras.
            case 11:
            case 12: {
                LicenseRequestHandler.getInstance();
                Context applicationContext = service.getApplicationContext();
                Log.i("ENTM:Systemprocess", "handleDeviceReboot() for Device API level: " + DeviceInfoCollector.getFirstApiLevel());
                try {
                    LicenseRequestHandler.migrateSharedPreferences();
                    LicenseRequestHandler.triggerLicensesValidation(applicationContext, null);
                    // With an on-premise license active, checked here with an empty package name,
                    // elm_skey_activation_state is forced to 1. elm_skey_activation is the inverse
                    // of S_ELM_SPD: true or absent gives 0, false gives 1.
                    if (KlmUtils.isOnPremiseLicenseActive("")) {
                        ContentResolver contentResolver = LicenseUtils.getAppContext().getContentResolver();
                        Settings.System.putInt(contentResolver, "elm_skey_activation_state", 1);
                        if (((SharedPreferences) KlmsDataStore.getInstance().storage).getBoolean("S_ELM_SPD", true)) {
                            Settings.System.putInt(contentResolver, "elm_skey_activation", 0);
                        } else {
                            Settings.System.putInt(contentResolver, "elm_skey_activation", 1);
                        }
                    }
                } catch (Exception e) {
                    Log.e("ENTM:Systemprocess", "handleDeviceReboot() has Exception.");
                    e.printStackTrace();
                } finally {
                    Log.i("ENTM:Systemprocess", "handleDeviceReboot().END");
                }
                break;
            }
            // Reacts to a clock change by re-arming KLM validation alarms from the stored records,
            // then ELM alarms through LicenseUtils.
            case 13: {
                LicenseRequestHandler.getInstance();
                Log.i("ENTM:Systemprocess",
                        "handleDeviceTimeChanged().START : " + new Date(System.currentTimeMillis()));
                // Holds the LicenseUtils class monitor while re-arming KLM alarms, so any code
                // synchronized on that class waits. The ELM alarm update after the block runs
                // without the monitor.
                synchronized (LicenseUtils.class) {
                    Log.i("ENTM:KLMAlarmManager", "modifyKLMValidationAlarm().START");
                    KlmsDataStore dataStore = LicenseAgentUtils.getManager();
                    try {
                        // A null selection fetches all records; an empty table goes straight to
                        // the finally block.
                        ArrayList<DeviceInfoRecord> records = dataStore.fetchData(null, new DeviceInfoRecord());
                        if (!records.isEmpty()) {
                            // One timestamp taken before the loop serves as "now" for every
                            // record.
                            long currentTimeMillis = System.currentTimeMillis();
                            Log.d("ENTM:KLMAlarmManager",
                                    "modifyKLMValidationAlarm().Current Time: " + new Date(currentTimeMillis));
                            for (DeviceInfoRecord record : records) {
                                // A perpetual license carries this fixed expiry value
                                boolean perpetual;
                                // A null or non-numeric nextValidation makes parseLong throw. That
                                // is caught and counts as not perpetual, so the record still has
                                // its alarm checked.
                                try {
                                    perpetual = Long.parseLong(record.nextValidation) == 3154000000000L;
                                } catch (NumberFormatException e) {
                                    Log.e("ENTM:KLMUtils", "isPerpetualLicense exception");
                                    e.printStackTrace();
                                    perpetual = false;
                                }
                                if (perpetual) {
                                    Log.d("ENTM:KLMAlarmManager", "Perpetual license - No alarm to modify");
                                    continue;
                                }
                                String alarmTime = record.alarmTime;
                                // A future alarm time is registered again by a disable-then-enable
                                // pair, while a past one is left as is. For example, with now at
                                // 5000, alarmTime "9000" is re-armed and "3000" is left alone. A
                                // non-numeric alarmTime throws into the outer catch and ends the
                                // loop for all remaining records.
                                if (alarmTime != null && !alarmTime.isEmpty()) {
                                    if (currentTimeMillis < Long.parseLong(record.alarmTime)) {
                                        Log.d("ENTM:KLMAlarmManager",
                                                "Set alarm _id: " + record.rowId + " | Alarm time: "
                                                + new Date(Long.parseLong(record.alarmTime)));
                                        LicenseUtils.disableKlmValidationAlarm(record.rowId);
                                        LicenseUtils.enableKlmValidationAlarm(record.rowId);
                                        continue;
                                    }
                                    Log.d("ENTM:KLMAlarmManager",
                                            "No need to change alarm for activation " + record.rowId
                                            + ". Current alarm was schedule to trigger on "
                                            + new Date(Long.parseLong(record.alarmTime)));
                                    continue;
                                }
                                // A record with no alarm time gets a fresh alarm through the same
                                // disable-then-enable pair.
                                Log.d("ENTM:KLMAlarmManager", "After Fota update. Setting alarm");
                                LicenseUtils.disableKlmValidationAlarm(record.rowId);
                                LicenseUtils.enableKlmValidationAlarm(record.rowId);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ENTM:KLMAlarmManager", "modifyKLMValidationAlarm() has Exception.");
                        e.printStackTrace();
                    } finally {
                        dataStore.close();
                        Log.i("ENTM:KLMAlarmManager", "modifyKLMValidationAlarm().END");
                    }
                }
                LicenseUtils.modifyElmValidationAlarm();
                break;
            }
        }

        // Logged for every code, including those the switch does not handle.
        Log.d("ENTM:EventListenerService", "end() of handleMessage");
    }
}
