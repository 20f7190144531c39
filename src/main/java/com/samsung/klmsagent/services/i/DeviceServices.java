/*
 * Registers, validates and deactivates this device's license with a remote server for each MDM
 * package, keeping one DeviceData row per activation in the local database. validateRegister,
 * validateTrackKey and onDestroy each build a JSON request made of a payLoad object and a
 * signature transaction id, and they put routing values into the bundle of an Android Message
 * (onPrem, packageName, transaction_id, activation_id or initiator) before passing it to
 * KLMSHttpAsynchCall. The static postProcess handlers read that same bundle back when the response
 * arrives. They report outcomes to the MDM through KLMSValidator.processError and to the device
 * through State actions, and they schedule later validations through StateImplV2 alarms. The
 * static source field is shared by the instance methods and the static handlers, and most methods
 * close their data source in a finally block.
 */
package com.samsung.klmsagent.services.i;

import android.os.Bundle;
import android.os.Message;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.context.State;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.http.KLMSHttpAsynchCall;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.util.DeviceDetailsUtility;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.List;

import org.apache.http.MethodNotSupportedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DeviceData type argument is the database row type that every override and helper here reads,
 * saves or deletes.
 */
public class DeviceServices extends KLMSServices<DeviceData> {

    private static final String TAG = "DeviceServices(): ";

    /**
     * Shared by every instance and every static handler. The constructor and postProcessResponse
     * both reassign it, so it holds whichever DataSource was fetched last.
     */
    private static DataSource source;

    public DeviceServices() {
         // Each new instance replaces the shared static field, including the one the static
         // handlers read.
         source = DataSourceManager.getDataSource();

    }

    /**
     * Register device
     */
    @Override
    public void validateRegister(DeviceData obj, KLMSConstant.KLMSRequestType requestType,
            KLMSConstant.KeySource sourceInput) {

        // The method either stops early or sends one install request. It stops early when the
        // network is down or when the server address for the chosen mode is unknown. The request
        // carries the device details, the license key, an install type chosen from the existing
        // rows and, for a replacement, the old tracker id.
        KLMSLogger.u(TAG + "validateRegister().START");

        // With no network the request is not queued. The code raises State 9999 and reports error
        // 9999 with codes 900/800 and the package name to the MDM.
        if (!KLMSUtility.isNetworkAvailable(KLMSContextManager.getContext())) {
            KLMSLogger.u(TAG + "validateRegiser() : No Network.");
            new State(9999).takeActionGeneral();
            KLMSValidator.processError(200, 9999, 900, 800, "fail", obj.getPackageName());
        } else {

            try {
                // onPremInfo 1 is the on-premise mode, because postProcessResponse stores 1 when
                // the onPrem flag is set and 2 otherwise. The on-premise path checks the
                // on-premise GSLB URL and the normal path checks the stored server address, and
                // either missing value leads to the same deferral.
                if (obj.getOnPremInfo() == 1) {
                    String onPremGSLBUrl = KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl();
                    if (onPremGSLBUrl == null) {
                        KLMSLogger.u(TAG + "Onpremise GSLB not set, Calling GSLB to fetch KLM Server address.");
                        // The wait flag is set before the GSLB job starts. The three original
                        // arguments go in under the keys deviceData, requestType and keySource, so
                        // the same registration input is kept with the job.
                        KLMSSharedPreferences.getInstance().setWaitForGslbResponseForDeviceReg(true);
                        Bundle extras = new Bundle();
                        extras.putSerializable("deviceData", obj);
                        extras.putSerializable("requestType", requestType);
                        extras.putSerializable("keySource", sourceInput);
                        NetworkChangeOperations.doGSLBJob(extras);
                        // This return skips building the request, but the finally below still runs
                        // and closes the shared source.
                        return;
                    }

                } else {
                    if (KLMSSharedPreferences.getInstance().getKLMSServerAddr() == null) {
                        KLMSLogger.u(TAG + "Normal GSLB not set, Calling GSLB to fetch KLM Server address.");
                        KLMSSharedPreferences.getInstance().setWaitForGslbResponseForDeviceReg(true);
                        Bundle extras = new Bundle();
                        extras.putSerializable("deviceData", obj);
                        extras.putSerializable("requestType", requestType);
                        extras.putSerializable("keySource", sourceInput);
                        NetworkChangeOperations.doGSLBJob(extras);
                        return;
                    }
                }

                // The Message's bundle is the only state carried to postProcessResponse. Its
                // onPrem, packageName and transaction_id values are read back there.
                Message msg = new Message();
                String signature = null; // Generated below.
                JSONObject request = new JSONObject();
                JSONObject payLoad = new JSONObject();

                // Only the time field of this object is used; it becomes deviceEnrollTime as a
                // string of epoch milliseconds.
                DeviceData _data = getDeviceInformation(); // Holds the enroll time.
                // The same id is sent as the request signature and stored as transaction_id.
                // KLMSValidator.checkTransactionId later receives both the response and this
                // message.
                signature = KLMSUtility.getTransactionId();

                payLoad.put("deviceId", DeviceDetailsUtility.getDeviceId());
                payLoad.put("model", DeviceDetailsUtility.getModelName());
                payLoad.put("platform", DeviceDetailsUtility.getAndroidVersion());
                payLoad.put("deviceEnrollTime", _data.getTime());
                payLoad.put("licenseKey", obj.getLicenseKey());
                payLoad.put("mdmId", obj.getPackageName());

                // A null selection fetches every activation row, and the count decides whether
                // this is the device's first activation.
                List<DeviceData> deviceLst = source.fetchData(null, new DeviceData());

                // Install type: with no rows the code sends 1 if the KLAT status is true and 3
                // otherwise. With rows present it sends 2 plus oldDeviceTrackerId when this
                // package already has a row, and 1 when it does not. For example, a new package on
                // a device that has one row for another package gets 1.
                if (deviceLst.size() == 0) {
                    // this is the first activation
                    if (KLMSSharedPreferences.getInstance().getKnoxStatusFromKLAT()) {
                        KLMSLogger.u(TAG + "installType: UNION(for KLAT): 1");
                        payLoad.put("installType", 1);
                    } else {
                        KLMSLogger.u(TAG + "installType: RESET: 3");
                        payLoad.put("installType", 3);
                    }
                } else {
                    // Check if REPLACEMENT
                    DeviceData dataCheck = checkReplacementOrUnion(obj.getPackageName());
                    if (dataCheck != null) {
                        KLMSLogger.u(TAG + "installType: REPLACEMENT: 2");
                        payLoad.put("installType", 2);
                        payLoad.put("oldDeviceTrackerId", dataCheck.getTrackerId());
                    } else {
                        // No previous activation found. Default -- UNION.
                        KLMSLogger.u(TAG + "installType: UNION: 1");
                        payLoad.put("installType", 1);
                    }
                }

                // Add mcc and mnc to request
                if (null != DeviceDetailsUtility.getMCC() && !DeviceDetailsUtility.getMCC().isEmpty()) {
                    payLoad.put("mcc", DeviceDetailsUtility.getMCC());
                }
                if (null != DeviceDetailsUtility.getMNC1() && !DeviceDetailsUtility.getMNC1().isEmpty()) {
                    payLoad.put("mnc", DeviceDetailsUtility.getMNC1());
                }

                // The wire shape is {payLoad: {...}, signature: transactionId}, the same shape
                // used by the validation and deactivation requests.
                request.put("payLoad", payLoad);
                request.put("signature", signature);

                // Mark on-premise requests
                if (obj.getOnPremInfo() == 1) {
                    KLMSLogger.u(TAG + "validateRegister().ON_PREMISE");
                    msg.getData().putBoolean("onPrem", true);
                } else {
                    KLMSLogger.u(TAG + "validateRegister().NORMAL");
                    msg.getData().putBoolean("onPrem", false);
                }

                msg.getData().putString("packageName", obj.getPackageName());
                msg.getData().putString("transaction_id", signature);

                // what carries the request type ordinal, arg1 carries the key source ordinal and
                // obj carries the JSON request. None of these travel in the bundle.
                msg.what = requestType.ordinal();
                msg.obj = request;
                msg.arg1 = sourceInput.ordinal();

                // Start the device registration.
                KLMSLogger.u(TAG + "Starting enroll device");
                // Only the path is passed to execute; nothing here chooses the host.
                KLMSHttpAsynchCall task = new KLMSHttpAsynchCall(msg);
                task.execute("/klm-rest/v3/device/install.do");
            } catch (Exception e) {
                // Failures while building or sending are only logged. The MDM gets no error from
                // this path.
                KLMSLogger.e("DeviceComponentRegistration.register(): Exception", e);
            } finally {
                // The shared source is closed in every outcome, including the early GSLB returns
                // above.
                if (source != null) {
                    source.close();
                }

            }

        }

    }

    /**
     * Handles the server response to the device enroll request.
     * @param result response from the server
     * @param msg request message
     */
    public static void postProcessResponse(String result, Message msg) {
        // Checks run in this order: processInvalidResponse, then an empty result, then a missing
        // payLoad, then the response code. Success means response code 1000 or 3115. Any exception
        // is reported as State 8888 and error 8888.
        KLMSLogger.u(TAG + "postProcessResponse().START");
        boolean firstActivation = false;
        // notiTrigger 1 marks an activation for SendIntentToKAP; deactivationProcess uses 2 for
        // the last deactivation.
        int notiTrigger = 1;

        try {
            // validateRegister closes the shared source in its finally, so this handler fetches a
            // fresh one into the same static field before any database work.
            source = DataSourceManager.getDataSource();
            // processInvalidResponse returns false for a null result, so null falls through to the
            // next check. When it returns true, it has already done any reporting.
            if (processInvalidResponse(result, 900, 800, msg)) {
                return;
            }

            // A null or empty body raises State 8888 and reports error 5555 to the MDM.
            if (result == null || "".equalsIgnoreCase(result)) {
                KLMSLogger.u(TAG + "postProcessResponse() : Result from Server == NULL");
                new State(8888).takeActionGeneral();
                KLMSValidator.processError(400, 5555, 900, 800, "fail", msg
                        .getData().getString("packageName"));
                return;
            }

            JSONObject resultJOBJ = new JSONObject(result);

            DeviceData _data = getDeviceInformation();

            // opt returns null when the key is absent. That case raises State 1005 and reports
            // error 8888.
            if (resultJOBJ.opt("payLoad") == null) {
                KLMSLogger.u(TAG + "postProcessResponse() : Payload from Server == NULL");
                new State(1005).takeActionGeneral();
                KLMSValidator.processError(400, 8888, 900, 800, "fail", msg
                        .getData().getString("packageName"));
                return;
            }

            // If payLoad is present but is not an object, the cast throws ClassCastException. The
            // generic catch handles it as error 8888.
            JSONObject payLoadJOBJ = (JSONObject) resultJOBJ.get("payLoad");

            int responseCode = payLoadJOBJ.getInt("responseCode");
            KLMSLogger.u(TAG + "Response code in enroll device : " + responseCode);

            // Codes 1000 and 3115 take the same success path. Every other code is reported as a
            // failure with that code.
            if (responseCode == 1000 || responseCode == 3115) // Register
                                                              // Success or
                                                              // response code
                                                              // 3115
            {
                KLMSLogger.u(TAG + "Device enrolled successfully.");

                // getString("mdmId") throws when the key is missing. That lands in the JSON catch
                // before anything is saved, because the server's mdmId is only logged and never
                // compared.
                KLMSLogger.u(TAG + "pkgName from server: " + payLoadJOBJ.getString("mdmId") + " | pkgName on device: "
                        + msg.getData().getString("packageName"));

                // The server sends nextValidation and expiry as numbers, and they are stored as
                // decimal strings.
                _data.setNextValidation(Long.toString(payLoadJOBJ.getLong("nextValidation")));
                _data.setExpiry(Long.toString(payLoadJOBJ.getLong("expiry")));
                _data.setTrackerId(payLoadJOBJ.get("deviceTrackerId").toString());
                _data.setPackageName(msg.getData().getString("packageName"));
                _data.setLicenseStatus(KLMSConstant.LicenseStatus.ACTIVE.getCode());

                // On a successful on-premise enrollment, the alarms of every normal (onPremInfo 2)
                // activation are disabled. deactivationProcess turns them back on through
                // enableAlarm.
                if (msg.getData().getBoolean("onPrem")) {
                    KLMSLogger.u(TAG + "postProcessResponse().ON_PREMISE");
                    disableAlarm();
                    _data.setOnPremInfo(1);
                } else {
                    KLMSLogger.u(TAG + "postProcessResponse().NORMAL");
                    _data.setOnPremInfo(2);
                }

                KLMSLogger.d(TAG + "license status: " + KLMSConstant.LicenseStatus.ACTIVE.getCode());

                // The alarm time is cleared here, and StateImplV2.setUpAlarm is called for this
                // activation further down.
                _data.setAlarmTime("");

                int activation_id;
                String packageName = msg.getData().getString("packageName");
                String[] args = new String[]{packageName};
                // At most one activation per package is expected. Lookup is by package name, and
                // the first row in ascending order is the one used.
                List<DeviceData> deviceLst = source.fetchData("PACKAGE_NAME=?", _data, "ASC", args);

                // For a new package the row is saved and then fetched again, because the database
                // assigns _id and setUpAlarm needs it.
                if (deviceLst == null || deviceLst.isEmpty()) {
                    KLMSLogger.u(TAG + "Saved new activation data in database:");
                    source.saveData(_data);
                    firstActivation = true;
                    // Get the database id for data saved.
                    activation_id = source.fetchData("PACKAGE_NAME=?", _data, "ASC", args)
                            .get(0).get_id();
                    KLMSLogger.d(TAG + "activation id: " + activation_id);

                } else {
                    // Old activation data. Update the database.
                    activation_id = deviceLst.get(0).get_id();
                    KLMSLogger.u(TAG + "Updating TrackID1 for activation id: " + activation_id);
                    _data.set_id(deviceLst.get(0).get_id());
                    _data.setTime(System.currentTimeMillis() + ""); // Update
                                                                    // device
                                                                    // enroll
                                                                    // time.
                    source.updateData("_id=?", _data);
                }
                // The State action receives the server's success code, either 1000 or 3115.
                new State(payLoadJOBJ.getInt("responseCode")).takeActionGeneral();

                KLMSLogger.d(TAG + "LicenseExpireDate()= " + payLoadJOBJ.getLong("expiry") + " | "
                        + "ValidationInterval()= " + payLoadJOBJ.getLong("nextValidation"));
                // Remove package Name from List on successful enrollment
                KLMSSharedPreferences.getInstance().deleteNotificationAppList(msg.getData().getString("packageName"));

                // Remove the Notification Stack on Successful enroll
                KLMSUtility.getNotificationManager().cancel(KLMSConstant.NOTIFICATION_STACK_ID);

                // Setup alarm
                StateImplV2.setUpAlarm(activation_id);
                // After the alarm setup, ELMServices, the MDM and ContainerStateImpl are informed
                // in that order, with codes 100, success and 90.
                ELMServices.checkLicenseStatusToSendELM(100, "");
                // Send status to mdm
                KLMSValidator.processError(200, responseCode, 900, 800, "success",
                        msg.getData().getString("packageName"));

                ContainerStateImpl.checkLicenseStatusToSendContainer(90, packageName);

                // The intent is sent only when this call created a row and it is the sole row. For
                // example, the first package on a device gives a size of 1, while a second
                // package's new row gives a size of 2 and sends nothing.
                List<DeviceData> deviceLst2 = source.fetchData(null, new DeviceData());
                if (firstActivation && deviceLst2.size() == 1) {

                    KLMSValidator.SendIntentToKAP(notiTrigger, true);
                    KLMSLogger.d(TAG + "postProcessResponse().This is first Activation !");
                }

            } else // Register Failed
            {
                // Both the State action and the MDM error get the server's own response code.
                KLMSLogger.e(TAG + "Error in device enrollment. Payload response code is not valid:"
                        + payLoadJOBJ.getInt("responseCode"));
                new State(payLoadJOBJ.getInt("responseCode")).takeActionGeneral();

                // Notify that Registration Failed.
                KLMSValidator.processError(200, payLoadJOBJ.getInt("responseCode"),
                        900, 800, "fail", msg.getData().getString("packageName"));

            }
        } catch (JSONException e) {
            // JSON errors and other errors are handled the same way: State 8888 and error
            // 400/8888.
            KLMSLogger.e("json parser exception.", e);
            new State(8888).takeActionGeneral();
            KLMSValidator.processError(400, 8888, 900, 800, "fail", msg
                    .getData().getString("packageName"));
        } catch (Exception e) {
            KLMSLogger.e("unable to execute on db exception.", e);
            new State(8888).takeActionGeneral();
            KLMSValidator.processError(400, 8888, 900, 800, "fail", msg
                    .getData().getString("packageName"));
        }finally{
            // The data source is closed even after the early returns above.
            source.close();
        }
    }

    /**
     * Return DeviceData holding the current time.
     * @return new DeviceData
     */
    public static DeviceData getDeviceInformation() {

        // Only the time is set, as the current epoch milliseconds in string form. The try/finally
        // only makes sure the debug line is logged.
        DeviceData data = new DeviceData();
        try {
            data.setTime(System.currentTimeMillis() + "");
        } finally {
            KLMSLogger.d(TAG + "getDeviceInformation() gathered.");
        }
        return data;
    }

    @Override
    public boolean isAlreadyRegisterd(DeviceData obj) throws MethodNotSupportedException {
        // Always reports not registered; this class does no lookup here.
        return false;
    }

    /**
     * Validate track key with KLMS Server to confirm whether still the key is
     * active or not.
     * @param obj activation data
     * @param activation_id activation id in the database
     */
    @Override
    public void validateTrackKey(DeviceData obj, int licenseStatus, int activation_id) throws RuntimeException,
            NullPointerException {
        // There are three outcomes. Offline reports error 9999 and reschedules with 86400000.
        // Lacking the right to call the URL reschedules silently with 86400000. Otherwise a
        // validation request is sent. licenseStatus is only logged.
        KLMSLogger.u(TAG + "validateTrackKey().START");
        try {
            KLMSLogger.u(TAG + "validateRegiser(): licenseStatus = " + licenseStatus);

            if (!KLMSUtility.isNetworkAvailable(KLMSContextManager.getContext())) {
                // OFFLINE Mode. Setting these values. no state change. retry
                // later.
                KLMSLogger.u(TAG + "No Network. No state change");
                KLMSValidator.processError(200, 9999, -1, 801, "fail",
                        KLMSValidator.getMDMId(activation_id));
                // The cron settings are reset before setUpAlarm is called for the same
                // activation_id. The same pair is used on every retry path here and in
                // postProcessResponseforValidation.
                KLMSValidator.resetCronSettings(activation_id, 86400000L);
                StateImplV2.setUpAlarm(activation_id);
            } else {
                // When checkRightsToCallUrl refuses, the MDM is not told; only the retry is
                // rescheduled.
                if (!KLMSUtility.checkRightsToCallUrl("validateTrackKey")) {
                    KLMSLogger.u(TAG + "No authorized to call validateTrackKey");
                    KLMSValidator.resetCronSettings(activation_id, 86400000L);
                    StateImplV2.setUpAlarm(activation_id);
                    return;
                }

                KLMSLogger.u(TAG + "Network is available, Validating to KLMS Server.");

                JSONObject request = new JSONObject(); // Holds request info.
                JSONObject payLoad = new JSONObject();

                // The list holds exactly one tracker id, although the response handler loops over
                // whatever array the server returns.
                JSONArray trackIds = new JSONArray();
                trackIds.put(obj.getTrackerId());

                payLoad.put("trackerIdList", trackIds);

                payLoad.put("level", 0);

                request.put("payLoad", payLoad);
                String signature = KLMSUtility.getTransactionId();

                request.put("signature", signature);

                // The bundle carries activation_id but not packageName. The handler recovers the
                // MDM id through KLMSValidator.getMDMId(activation_id).
                Message message = new Message();

                message.what = KLMSConstant.KLMSRequestType.DEVICE_VALIDATION.ordinal();
                message.obj = request;

                if (obj.getOnPremInfo() == 1) {
                    KLMSLogger.u(TAG + "validateTrackKey().ON_PREMISE");
                    message.getData().putBoolean("onPrem", true);
                } else {
                    KLMSLogger.u(TAG + "validateTrackKey().NORMAL");
                    message.getData().putBoolean("onPrem", false);
                }

                // additional variables.
                message.getData().putInt("activation_id", activation_id);
                message.getData().putString("transaction_id", signature);

                KLMSHttpAsynchCall task = new KLMSHttpAsynchCall(message);
                String uri = "/klm-rest/v3/validateTrackKey.do";
                task.execute(uri);

            }

        } catch (Exception e) {
            // Exceptions are only logged, and no retry alarm is set on this path.
            KLMSLogger.e(TAG + "validateTrackKey(): Exception", e);
        } finally {
            KLMSLogger.u(TAG + "validateTrackKey().END");
        }
    }

    /**
     * This code block will trigger once the HTTP response received from KLMS
     * Server for validation request of tracker key. This block is called from
     * outside of this library as it uses a dedicate Asynch Thread.
     * @param reqObj Holds request data
     */
    public static void postProcessResponseforValidation(String result, Message reqObj) throws RuntimeException,
            NullPointerException {

        // activation_id is read before the try so that the catch can use it. Bundle.getInt gives 0
        // if the key is missing.
        int activation_id = reqObj.getData().getInt("activation_id");
        KLMSLogger.u(TAG + "postProcessResponseforValidation().START");
        try {

            // A null body, an empty body and a transaction id mismatch are handled the same way:
            // error 5555 to the MDM and a reschedule with 86400000.
            if (result == null || "".equalsIgnoreCase(result) || !KLMSValidator.checkTransactionId(result, reqObj)) {
                // KLM Cannot be Silent as Network Error / Transaction Id Error.
                // Retry...
                KLMSLogger.u(TAG + "postProcessResponseforValidation() : Result from Server is null.");
                KLMSValidator.processError(400, 5555, -1, 801, "fail",
                        KLMSValidator.getMDMId(activation_id));
                KLMSValidator.resetCronSettings(activation_id, 86400000L);
                StateImplV2.setUpAlarm(activation_id);
                return;
            }
            KLMSLogger.d(TAG + "Result from Server:" + result);

            JSONObject resultJOBJ = new JSONObject(result);

            JSONObject payLoadJOBJ = (JSONObject) resultJOBJ.get("payLoad");
            // This stays 0 if the server's trackIds array is empty.
            Integer responseLicenseStatus = 0;

            KLMSLogger.u(TAG + "postProcessResponseforValidation().responseCode : "
                    + payLoadJOBJ.getInt("responseCode"));

            // The trackIds value is read in its string form and parsed again into an array.
            JSONArray jsonArray = new JSONArray(payLoadJOBJ.getString("trackIds"));
            // Each entry overwrites responseLicenseStatus, so the last entry wins. For example,
            // entries with statuses 1 and then 3 leave 3. The local tracker id is only logged,
            // never compared.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObjectArr = jsonArray.getJSONObject(i);

                KLMSLogger.d("Device trackerId from server: " + jsonObjectArr.getString("trackerId"));
                KLMSLogger.d("License status from server: " + jsonObjectArr.getInt("licenseStatus"));

                String trackerID = KLMSValidator.getDeviceTrackerId(activation_id);
                KLMSLogger.d("Device trackerId on device: " + trackerID);

                responseLicenseStatus = jsonObjectArr.getInt("licenseStatus");
            }

            // The server's nextValidation replaces the fixed 86400000 used on the error paths.
            KLMSValidator.resetCronSettings(activation_id, payLoadJOBJ.getLong("nextValidation"));

            // Update State into Database.
            KLMSValidator.setLicenseStatus(activation_id, responseLicenseStatus);
            StateImplV2.setUpAlarm(activation_id);

            // The status is converted to a String and back to an Integer, then mapped through
            // LicenseStatus.fromInt to pick the State for this activation.
            State state = new State(KLMSConstant.LicenseStatus.fromInt(Integer.valueOf(responseLicenseStatus.toString())));
            state.takeAction(activation_id);

        } catch (Exception e) {
            // Any failure, including a missing payLoad or trackIds key, reports error 4444 and
            // reschedules with 86400000.
            KLMSLogger.e("postProcessResponseforValidation() has Exception.", e);
            // KLM Cannot be Silent when Exceptions
            KLMSValidator.processError(400, 4444, -1, 801, "fail",
                    KLMSValidator.getMDMId(activation_id));
            KLMSValidator.resetCronSettings(activation_id, 86400000L);
            StateImplV2.setUpAlarm(activation_id);
        } finally {
            KLMSLogger.u(TAG + "postProcessResponseforValidation().END");
        }
    }

    /**
     * On Application uninstall, this method will be triggered to clear all
     * resources.
     */
    @Override
    public void onDestroy(int initiator, String packageName) {
        // Sends a deactivation request for the package's activation, or handles the case locally.
        // Initiator 1000 first needs a license key from the license manager. Initiator -1 falls
        // back to local cleanup when offline.
        KLMSLogger.u(TAG + "onDestroy().START" + " - initiator: " + initiator + " | packageName: " + packageName);

        DataSource dataSource = DataSourceManager.getDataSource();
        String licenseKey = null;
        // For initiator 1000 a deactivation license key must be obtained for the package. A null
        // or empty key reports error 703 and stops before any network check.
        if (initiator == 1000) {
            KLMSLogger.u(TAG + "De-activation call by MDM. Try to get the KNOX License.");
            KnoxEnterpriseLicenseManager knoxEnterpriseLicenseManager = KnoxEnterpriseLicenseManager
                    .getInstance(KLMSContextManager.getContext());
            licenseKey = knoxEnterpriseLicenseManager.getKLMLicenseKeyForDeactivation(packageName);
            if (licenseKey == null || licenseKey.isEmpty()) {
                KLMSLogger.u(TAG + "Could not fetch KNOX License from MDM for De-ativation.");
                KLMSValidator.processError(200, 703, initiator, 802, "fail",
                        packageName);
                return;
            }
        }

        // When offline, initiator 1000 reports error 9999 and initiator -1 deactivates locally
        // without the server. Any other initiator does nothing.
        if (!KLMSUtility.isNetworkAvailable(KLMSContextManager.getContext())) {
            if (initiator == 1000) {
                KLMSLogger.u(TAG + "No Network while trying to deactivate license. Informing MDM");
                KLMSValidator.processError(200, 9999, initiator, 802, "fail",
                        packageName);

            } else if (initiator == -1) {
                KLMSLogger.u(TAG + "No Network while trying to package removed. deactivationProcess");
                deactivationProcess(initiator, packageName);

            }
        } else {
            try {
                String[] args = new String[]{packageName};
                DeviceData deviceDataObj = new DeviceData();
                deviceDataObj.setPackageName(packageName);
                // The rows are read through the shared static source, filtered by package name.
                List<DeviceData> deviceList = source.fetchData("PACKAGE_NAME=?", deviceDataObj, "ASC",
                        args);

                // With no row, only initiator 1000 is told (error 703). Other initiators return
                // quietly.
                if (deviceList == null || deviceList.isEmpty()) {

                    if (initiator == 1000) {
                        KLMSLogger.u(TAG + "sending error to MDM since no device info found on de activation");
                        KLMSValidator.processError(200, 703, initiator, 802, "fail",
                                packageName);
                    }

                } else {
                    for (DeviceData deviceData : deviceList) {

                        // The loop re-checks the package name, so only exact matches send a
                        // request.
                        if (deviceData.getPackageName().equals(packageName)) {

                            // A normal (onPremInfo 2) activation is not deactivated while
                            // KLMSValidator.checkIfOnPrem is true. The return still runs the
                            // finally, which closes dataSource.
                            if (deviceData.getOnPremInfo() == 2 && KLMSValidator.checkIfOnPrem()) {
                                KLMSLogger.u("Cannot call de-activate api return. As on premise activation is present");
                                return;
                            }
                            Message msg = new Message();
                            JSONObject request = new JSONObject();
                            JSONObject payLoad = new JSONObject();

                            String signature = KLMSUtility.getTransactionId();

                            payLoad.put("level", 0);

                            // The license key is sent only for initiator 1000. For other
                            // initiators licenseKey is null and no key is added.
                            if (initiator == 1000) {
                                payLoad.put("licenseKey", licenseKey);
                            }

                            payLoad.put("trackerId", deviceData.getTrackerId());
                            payLoad.put("mdmId", deviceData.getPackageName());
                            // timestamp is the current epoch milliseconds and id is the device id.
                            // Together with trackerId and mdmId they identify the activation.
                            payLoad.put("timestamp", System.currentTimeMillis());
                            payLoad.put("id", DeviceDetailsUtility.getDeviceId());

                            if (deviceData.getOnPremInfo() == 1) {
                                KLMSLogger.u(TAG + "onDestroy().ON_PREMISE");
                                msg.getData().putBoolean("onPrem", true);

                            } else {
                                KLMSLogger.u(TAG + "onDestroy().NORMAL");
                                msg.getData().putBoolean("onPrem", false);
                            }

                            request.put("payLoad", payLoad);
                            request.put("signature", signature);

                            msg.obj = request;
                            msg.what = KLMSConstant.KLMSRequestType.DEVICE_DEACTIVATION.ordinal();

                            msg.getData().putString("packageName", packageName);
                            // The initiator is stored so that postProcessResponseUninstall can
                            // choose between reporting to the MDM (1000) and local cleanup (-1).
                            msg.getData().putInt("initiator", initiator);

                            msg.getData().putString("transaction_id", signature);

                            KLMSHttpAsynchCall task = new KLMSHttpAsynchCall(msg);
                            String uri = "/klm-rest/v3/device/uninstall.do";

                            task.execute(uri);
                            // close DB
                            dataSource.close();
                        }// check Package
                    }// for loop
                }
            } catch (Exception e) {
                // Deactivation failed. Update MDM with failed Status
                if (initiator == 1000) {
                    // Only initiator 1000 is told of a failure (error 4444). Other initiators just
                    // log.
                    KLMSValidator.processError(200, 4444, initiator, 802, "fail",
                            packageName);
                }
                KLMSLogger.e("Exception happened" + e.toString());
            } finally {
                dataSource.close();
            }

        }

    }

    /**
     * This code block will trigger once the HTTP response received from KLMS
     * Server for De-Activation request of tracker key. This block is called
     * from outside of this library as it uses a dedicate Asynch Thread.
     * @param reqObj Holds request data
     */
    public static void postProcessResponseUninstall(String result, Message reqObj) {

        // Handles the server's answer to a deactivation request. For initiator -1 every outcome
        // ends in local cleanup. For initiator 1000 local cleanup happens only on response code
        // 1000, and every outcome is reported to the MDM.
        KLMSLogger.u(TAG + "postProcessResponseUninstall().START");

        // The initiator passed here is -1, so processInvalidResponse itself runs
        // deactivationProcess when it flags a problem and the bundle's initiator is also -1.
        if (processInvalidResponse(result, -1, 802, reqObj)) // initiator
                                                             // provided as
                                                             // -1.
        {
            return;
        }

        // This is the initiator stored by onDestroy; Bundle.getInt gives 0 if it is absent, which
        // matches neither branch below.
        int initiator = reqObj.getData().getInt("initiator");
        String packageName = reqObj.getData().getString("packageName");

        try {
            // processInvalidResponse returns false for null, so a null body reaches this branch.
            if (result == null) {
                KLMSLogger.u(TAG + "postProcessResponseUninstall() : Result from Server is Null.");
                if (initiator == 1000) {
                    KLMSValidator.processError(200, 5555, -1, 802, "fail",
                            packageName);
                } else if (initiator == -1) {
                    deactivationProcess(initiator, packageName);
                }
                return;
            }

            JSONObject resultJOBJ = new JSONObject(result);
            // Process Payload JOBJ from received JOBJ.
            if (resultJOBJ.opt("payLoad") == null) {
                KLMSLogger.u(TAG + "postProcessResponseUninstall() : payLoad from Server is Null.");
                if (initiator == 1000) {
                    KLMSValidator.processError(200, 8888, -1, 802, "fail",
                            packageName);
                } else if (initiator == -1) {
                    deactivationProcess(initiator, packageName);
                }
                return;
            }

            JSONObject PayLoadJOBJ = (JSONObject) resultJOBJ.get("payLoad");
            int responseCode = PayLoadJOBJ.getInt("responseCode");
            KLMSLogger.u(TAG + "postProcessResponseUninstall().responseCode: " + responseCode);

            // Only 1000 counts as success. Success deletes locally for every initiator and reports
            // to the MDM for 1000. Any other code reports that code for 1000 and still deletes
            // locally for -1.
            switch (responseCode) {
            case 1000: // Success
                KLMSLogger.u(TAG + "postProcessResponseUninstall().Response>>Success.");
                deactivationProcess(initiator, packageName);
                if (initiator == 1000) {
                    // The success report passes 1000 as its initiator argument, where the failure
                    // branches pass the stored initiator.
                    KLMSValidator.processError(200, responseCode,
                            1000, 802, "success", packageName);
                }
                break;
            default:
                KLMSLogger.u(TAG + "postProcessResponseUninstall().Response>>Failed.");
                if (initiator == 1000) {
                    KLMSValidator.processError(200, responseCode, initiator, 802,
                            "fail", packageName);
                } else if (initiator == -1) {
                    deactivationProcess(initiator, packageName);
                }
                break;
            }

        } catch (Exception e) {
            KLMSLogger.e("Common Unkown Exception.", e);
            if (initiator == 1000) {
                KLMSValidator.processError(200, 4444, initiator, 802, "fail",
                        packageName);
            } else if (initiator == -1) {
                deactivationProcess(initiator, packageName);
            }
        }

    }

    /**
     * Deletes the package's activation row and every other row with the same tracker id. It then
     * re-enables normal alarms if the deleted row was on-premise, and clears preferences and most
     * request logs once no rows remain. Finally it notifies ELM, the container, the user and, on
     * the last deactivation, KAP.
     */
    public static void deactivationProcess(int initiator, String packageName) {
        KLMSLogger.u(TAG + "deactivationProcess().START");
        int notiTrigger = 2;
        DataSource dataSource = DataSourceManager.getDataSource();

        try {
            String[] args = new String[]{packageName};

            DeviceData deviceData = new DeviceData();
            deviceData.setPackageName(packageName);
            List<DeviceData> deviceList = dataSource.fetchData("PACKAGE_NAME=?", deviceData, "ASC",
                    args);

                // If no row matches, get(0) throws and the catch only logs, so nothing is deleted
                // and no notification is sent.
                int activation_id = deviceList.get(0).get_id();
                String trackerId = deviceList.get(0).getTrackerId();
                // Deleting an on-premise activation clears the on-premise preferences and restores
                // the alarms of the normal activations that disableAlarm stopped.
                if (deviceList.get(0).getOnPremInfo() == 1) {
                    // Clear shared pref values
                    KLMSSharedPreferences.getInstance().clearOnPremData();
                    enableAlarm();
                }
                // Deactivation process
                StateImplV2.disableAlarm(activation_id);

                // Add to NotificationList on De-activation
                if (initiator == 1000) {
                    KLMSLogger.u(TAG + "deactivationProcess().addNotificationAppList: " + packageName);
                    KLMSSharedPreferences.getInstance().addNotificationAppList(packageName);

                }

                // delete from database.
                dataSource.deleteTables("deviceinfo", "PACKAGE_NAME=?", args);

                // check for same tracker id.
                String[] args1 = new String[]{trackerId};
                DeviceData deviceData1 = new DeviceData();
                deviceData1.setTrackerId(trackerId);
                // Each other row with this tracker id is treated as deactivated too. Its package
                // is added to the notification list, its alarm is disabled, its row is deleted and
                // the container is sent code 50.
                deviceList = dataSource.fetchData("TRACKER_ID=?", deviceData1, "ASC", args1);

                if (deviceList != null && !deviceList.isEmpty()) {
                    for (DeviceData dataDevice : deviceList) {
                        if (dataDevice.getTrackerId().equals(trackerId)) {
                            // Remove other packages activated with the same tracker id
                            KLMSLogger.u(TAG + "Same tracker ID Found. Add Notification and Show.");
                            KLMSSharedPreferences.getInstance().addNotificationAppList(dataDevice.getPackageName());
                            StateImplV2.disableAlarm(dataDevice.get_id());
                            // delete from database.
                            String[] args2 = new String[]{dataDevice.getPackageName()};
                            KLMSLogger
                                    .u(TAG
                                            + " Activation record is found with same tracker id. Deleting the record.");
                            dataSource.deleteTables("deviceinfo",
                                    "PACKAGE_NAME=?", args2);

                            ContainerStateImpl
                                    .checkLicenseStatusToSendContainer(50, dataDevice.getPackageName());

                        }
                    }
                }

                List<DeviceData> deviceLst = dataSource.fetchData(null, new DeviceData());

                // When no activation is left, the shared preferences are cleared. All request logs
                // are also deleted except those of type KNOX_ATTRIBUTION.
                if (deviceLst.size() == 0) {
                    KLMSLogger.u(TAG + " No activation record is found. reseting shared pref");
                    KLMSSharedPreferences.getInstance().clear();
                    List<RequestLog> requestLogs = dataSource.fetchData(null, new RequestLog());
                    if (requestLogs != null && !requestLogs.isEmpty()) {

                        KLMSLogger.u("removing all log data related to KLMS except RP log data.");
                        for (RequestLog log : requestLogs) {
                            int reqType = log.getRequestType();
                            if (reqType != KLMSConstant.KLMSRequestType.KNOX_ATTRIBUTION.ordinal()) {
                                dataSource.deleteData(log);

                            }
                        }
                    }
                }

                // The ELM check uses 200 here, against 100 after an activation, and the container
                // gets 50 for the main package.
                ELMServices.checkLicenseStatusToSendELM(200, "");

                ContainerStateImpl.checkLicenseStatusToSendContainer(50, packageName);

                // The notification is shown after every deactivation that gets this far, whatever
                // the initiator.
                KLMSUtility.showNotification(KLMSContextManager.getContext().getString(
                        R.string.notification_content));

            // An empty table at this point means this was the last activation, so SendIntentToKAP
            // is called with notiTrigger 2 and false.
            List<DeviceData> deviceLst2 = source.fetchData(null, new DeviceData());
            if (deviceLst2.size() == 0) {
                KLMSLogger.d(TAG + "deactivationProcess().This is last De-Activation !");
                KLMSValidator.SendIntentToKAP(notiTrigger, false);
            }

        } catch (Exception e) {
            KLMSLogger.e("Common Unkown Exception.", e);
        } finally {
            // The local dataSource is closed in every outcome, including the one where get(0)
            // throws.
            dataSource.close();
        }
    }

    /**
     * Checks the HTTP response for transaction id and server time issues and
     * notifies the MDM about them.
     * @param response HTTP response result.
     * @return false if the response is null or could not be checked, true otherwise.
     * @throws RuntimeException
     * @throws NullPointerException
     */
    public static boolean processInvalidResponse(String response, int initiator, int type, Message reqObj)
            throws RuntimeException, NullPointerException {
        // Returns false for a null response, and also when parsing throws or when a matching
        // transaction id comes with no top-level statusCode. Otherwise it returns true, whether or
        // not a problem was reported.
        boolean valid = true;

        if (response == null) {
            KLMSLogger.u(TAG + "processInvalidResponse() : Response from Server is null.");
            return false;
        }

        try {
            Boolean stateCheck = false;
            // The whole body is parsed here, so a non-JSON body throws and makes the result false.
            JSONObject payLoad = new JSONObject(response);

            // A transaction id mismatch reports error 4444 and skips the statusCode check
            // entirely.
            if (!KLMSValidator.checkTransactionId(response, reqObj)) // Check
                                                                     // whether
                                                                     // transaction
                                                                     // id is
                                                                     // from
                                                                     // KLMS
                                                                     // Server.
            {
                KLMSLogger.u(TAG + "processInvalidResponse() : KLMS Server Transaction id issue found. Notifying to MDM.");
                KLMSValidator.processError(200, 4444, initiator, type, "fail",
                        reqObj.getData().getString("packageName"));
                stateCheck = true;
            }

            else if (payLoad.getString("statusCode").equals("3001")) // Return
                                                                     // when
                                                                     // device
                                                                     // time is
                                                                     // off
                                                                     // sync.
            {
                KLMSLogger.u(TAG + "processInvalidResponse() : KLMS Server Time issue found. Notifying to MDM.");
                stateCheck = true;
                KLMSValidator.processError(200, 6001, initiator, type, "fail",
                        reqObj.getData().getString("packageName"));
                // stateCheck is always true here. Initiator 900 is the value the registration
                // handler passes, so only registration also raises State 6001.
                if (initiator == 900 && stateCheck) // NotifyClient only while
                                                    // processing
                                                    // validateRegister
                {
                    // Updating time issue notification to client.
                    State state = new State(6001);
                    state.takeActionGeneral();
                }
            }

            // Check whether KLM has to be disabled
            if ((initiator == -1) && stateCheck
                    && (reqObj.getData().getInt("initiator") == -1)) {
                deactivationProcess(reqObj.getData().getInt("initiator"), reqObj.getData().getString("packageName"));
            }

        } catch (Exception e) {
            KLMSLogger.u(TAG + "processInvalidResponse() : Checking for Wrong Date and Time.");
            valid = false;
        }

        return valid;
    }

    /**
     * Static method to find weather the incoming install request as
     * REPLACEMENT or UNION
     *
     * @param packageName package of the requesting MDM
     * @return existing DeviceData for a replacement, null for a union
     */
    public static DeviceData checkReplacementOrUnion(String packageName) {
        // Uses its own DataSource, closed in the finally. An exception returns null, which callers
        // treat the same as a union.
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        String[] args = new String[]{packageName};
        DeviceData data = new DeviceData();
        data.setPackageName(packageName);
        try {
            List<DeviceData> deviceLst = dataSourceCheck.fetchData("PACKAGE_NAME=?", data, "ASC",
                    args);

            // Any row for the package makes this a replacement, and the first row in ascending
            // order supplies the old tracker id.
            if (deviceLst != null && !deviceLst.isEmpty()) {
                KLMSLogger.u(TAG + "Replacement Case.");
                return deviceLst.get(0);
            } else {
                KLMSLogger.u(TAG + "Union Case.");
            }
        } catch (Exception e) {
            return null;
        } finally {
            dataSourceCheck.close();
        }
        return null;
    }

    /*
     * Sets up the alarms of all activations that are not on premise.
     */
    public static void enableAlarm() {
        // Only rows with onPremInfo 2 get an alarm; on-premise rows are skipped. Errors are only
        // logged and the data source is still closed.
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        try {
            List<DeviceData> deviceLst = dataSourceCheck.fetchData(null, new DeviceData());
            if (deviceLst.size() > 0) {
                for (DeviceData deviceData : deviceLst) {
                    if (deviceData.getOnPremInfo() == 2)
                        StateImplV2.setUpAlarm(deviceData.get_id());
                }

            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "Exception found: ", e);
        } finally {
            dataSourceCheck.close();
        }
    }

    /*
     * Disables the alarms of all activations that are not on premise.
     */
    public static void disableAlarm() {
        // The mirror of enableAlarm, called when an on-premise registration succeeds. It stops the
        // alarms of every onPremInfo 2 row and leaves on-premise rows alone.
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        try {
            List<DeviceData> deviceLst = dataSourceCheck.fetchData(null, new DeviceData());
            if (deviceLst.size() > 0) {
                for (DeviceData deviceData : deviceLst) {
                    if (deviceData.getOnPremInfo() == 2)
                        StateImplV2.disableAlarm(deviceData.get_id());
                }

            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "Exception found: ", e);
        } finally {
            dataSourceCheck.close();
        }
    }
}
