/*
 * Validates the stored license key on a worker thread for each intent the service receives, and
 * processes the server's reply. onHandleIntent calls init first, which registers the context, sets
 * up the data source and builds a DeviceServices handler, before the database is read. It then
 * clears the stored alarm time, loads the stored device records and asks the handler to validate
 * the first one with the stored expiry flag. The static postProcessResponseTrackerId handles the
 * reply. A usable reply stores the next-validation interval and expiry, re-arms the alarm through
 * StateImplV2.setUpAlarm and runs the State action for the reported status, while an unusable
 * reply or an exception stores an interval of 0 and re-arms the alarm.
 */
package com.samsung.klmsagent.cronjob;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.context.State;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.exceptions.DataBaseOperationException;
import com.samsung.klmsagent.listner.KLMSAbstractReciever;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.services.i.DeviceServices;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.services.i.StateImplV2;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.util.List;

import org.apache.http.MethodNotSupportedException;
import org.json.JSONObject;

/**
 * CronJobService is a service to run CRON JOB to validate the device.
 */
public class CronJobService extends IntentService {
    private static String TAG = "CronJobService() : ";
    /**
     * Rebuilt by each init call with a non-null context; a null context leaves the previous value,
     * possibly null.
     */
    private KLMSServices<DeviceData> mDeviceStateHandler;

    /**
     * Default Constructor
     */
    public CronJobService() {
        super("CronJobService");
        // The result is discarded; if the static mHandler is null when the service is constructed,
        // this throws NullPointerException.
        KLMSAbstractReciever.mHandler.getLooper();
    }

    /**
     * Initializes the context, the data source and the device handler.
     * @param context Context Information.
     */
    private void init(Context context) {
        // A null context skips all three steps, leaving the context holder, data source and
        // handler as they were.
        if (context != null) {
            KLMSContextManager.setContext(context);
            DataSourceManager.setDataSource();
            mDeviceStateHandler = new DeviceServices();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init(getApplicationContext());
        // Clears the stored alarm time to 0 before the new validation starts.
        KLMSSharedPreferences.getInstance().setAlarmTime(0L);//resetting.
        KLMSLogger.u(TAG + "onHandleIntent() : Starting to validate the KNOX License.");
        try {
            //Getting the device data from data base.
            List<DeviceData> tempDeviceLst = DataSourceManager.getDataSource().fetchData(null, new DeviceData());
            if (tempDeviceLst != null && !tempDeviceLst.isEmpty()) {
                KLMSLogger.u(TAG + "Device Data is present : " + tempDeviceLst.size());
                DeviceData deviceData = tempDeviceLst.get(0);
                mDeviceStateHandler.validateTrackKey(deviceData, KLMSSharedPreferences.getInstance().getExpiryStatus());
            } else {
                KLMSLogger.e(TAG + "No Device data present, still cron job called.");
            }
        } catch (DataBaseOperationException dboe) {
            KLMSLogger.e("Error Occured in accessing the data base.", dboe);
        } catch (MethodNotSupportedException mnse) {
            KLMSLogger.e("Error Occured in accessing the method.", mnse);
        }
    }

    /**
     * Processes the server response of the tracker id validation.
     * @param result Response from Server to be parsed.
     * @param reqObj The Request Object
     */
    public static void postProcessResponseTrackerId(String result, Message reqObj) throws RuntimeException, NullPointerException {
        // Never changed below, so every fallback path stores a next-validation interval of 0.
        long expirylong = 0L;
        // Read before parsing and used only when the reply is unusable.
        boolean isExpired = KLMSSharedPreferences.getInstance().getExpiryStatus();
        try {
            //Valid Response from Server.
            if (result != null && !"".equalsIgnoreCase(result) && KLMSValidator.checkTransactionId(result, reqObj)) {
                JSONObject message = new JSONObject(result);
                // A missing payLoad key or a non-object value throws, which the outer catch
                // handles.
                JSONObject payLoad = (JSONObject) message.get("payLoad");
                int responseCode = payLoad.getInt("responseCode");
                KLMSLogger.u(TAG + "postProcessResponseTrackerId().responseCode : " + responseCode + "");
                // Both branches run the same steps, so code 1000 and any other code are treated
                // alike; a payload lacking licenseStatus, expiry or nextValidation throws into the
                // catch.
                switch (responseCode) {
                    case 1000: {
                        Integer ckeyStatus = payLoad.getInt("licenseStatus");
                        Long ckeyExpiry = payLoad.getLong("expiry");
                        Long ckeyNextVal = payLoad.getLong("nextValidation");
                        // Values are stored as received, before setUpAlarm is called, e.g.
                        // nextValidation 86400 is stored as 86400.
                        KLMSSharedPreferences.getInstance().setNextValidationInterval(ckeyNextVal);
                        KLMSSharedPreferences.getInstance().setLicenseExpireDate(ckeyExpiry);
                        StateImplV2.setUpAlarm(KLMSContextManager.getContext()); // creates the Alarm Object
                        // fromInt maps the numeric status to a LicenseStatus, and takeAction runs
                        // the behaviour of that State.
                        State s = new State(KLMSContextManager.LicenseStatus.fromInt(Integer.valueOf(ckeyStatus.toString())));
                        s.takeAction();
                        break;
                    }

                    default: {
                        Integer keyStatus = payLoad.getInt("licenseStatus");
                        Long keyExpiry = payLoad.getLong("expiry");
                        Long nextValidation = payLoad.getLong("nextValidation");
                        KLMSSharedPreferences.getInstance().setNextValidationInterval(nextValidation);
                        KLMSSharedPreferences.getInstance().setLicenseExpireDate(keyExpiry);
                        StateImplV2.setUpAlarm(KLMSContextManager.getContext()); // creates the Alarm Object
                        State s = new State(KLMSContextManager.LicenseStatus.fromInt(Integer.valueOf(keyStatus.toString())));
                        s.takeAction();
                        break;
                    }
                }
            } else {
                // Invalid result from server or null, altogether.
                KLMSLogger.u(TAG + "postProcessResponseTrackerId() : Result from Server is null.");
                // When this first read was false, the flag is read again below, so an expiry
                // recorded in the meantime still yields EXPIRED.
                if (isExpired) {
                    // Knox is already expired.
                    State s = new State(KLMSContextManager.LicenseStatus.EXPIRED);
                    s.takeAction();
                } else {
                    //Perform the check, and not consider the conditions.
                    KLMSContextManager.LicenseStatus lCondition = KLMSContextManager.LicenseStatus.ACTIVE;

                    if (KLMSSharedPreferences.getInstance().getExpiryStatus()) {
                        lCondition = KLMSContextManager.LicenseStatus.EXPIRED;
                    }
                    State s = new State(lCondition);
                    s.takeAction();
                }
                KLMSLogger.d(TAG + "Setting the next validation period.");
                // expirylong is still 0 here, so the interval becomes 0 before the alarm is
                // re-armed.
                KLMSSharedPreferences.getInstance().setNextValidationInterval(expirylong);
                StateImplV2.setUpAlarm(KLMSContextManager.getContext());
            }
        } catch (Exception err) {
            KLMSLogger.e("common UnKnown Error in parsing the response.");
            KLMSLogger.d(TAG + "Setting the next validation period.");
            KLMSSharedPreferences.getInstance().setNextValidationInterval(expirylong);
            StateImplV2.setUpAlarm(KLMSContextManager.getContext());
        }
    }
}
