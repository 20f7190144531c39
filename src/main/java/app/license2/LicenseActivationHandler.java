/*
 * Builds license activation requests and handles their responses for two flows, KLM and ELM. In
 * each flow a request method turns a bean into request JSON and passes it, with the bean and a
 * server URL, to runTask. A matching response method reads the outcome from the same kind of bean.
 * Both response handlers keep a rollback URL in KlmsDataStore preferences: success clears it, and
 * failure copies it back into the active URL key before clearing it. They also write settings,
 * store device rows or alarms, and report each outcome to LicenseBridge; the ELM response path
 * always ends in reportActivationResult.
 */
package app.license2;

import app.license.KlmUtils;
import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;
import app.device.ResultCode;
import app.license.task.LicenseTask;
import common.ConstantsUtil;
import enrollment.request.ElmActivationRequest;
import enrollment.request.KlmActivationRequest;
import license.DeviceInfoRecord;
import license.LicenseAgentUtils;
import license.bean.ElmActivationBean;
import license.bean.KlmActivationBean;
import privacy.policy.util.PrivacyPolicyUtils;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.knox.license.Error;
import com.samsung.android.knox.license.LicenseInfo;
import com.samsung.android.knox.license.RightsObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the methods for request and response processing for
 * Knox License and Knox Enterprise License Packages (ELM).
 */
public abstract class LicenseActivationHandler extends PrivacyPolicyUtils {

    // Knox License Activation
    public static void processActivationRequest(KlmActivationBean bean) {
        Log.i("ENTM:KLMActivationModule", "processActivationRequest().START");
        // keyParam is declared outside the try so the catch can report it. When the bean's key is
        // null it stays null, and the failure report then carries a null key.
        String keyParam = null;
        try {
            keyParam = bean.licenseKey;
            if (keyParam == null) {
                throw new Exception("ENTM:KLMActivationModuleLicenseKey is null.");
            }
            final KlmActivationRequest request = new KlmActivationRequest(bean);
            final JSONObject jsonObject = request.data;
            if (jsonObject == null) {
                throw new Exception("ENTM:KLMActivationModulecompriseRegisterRequestData return Null.");
            }

            // When the enrollDevice policy check fails, the method only logs: no task runs and no
            // result is sent to LicenseBridge.
            if (KlmUtils.isPolicyEnabled("enrollDevice")) {
                boolean isActive = bean.isActive();
                String url = KlmUtils.getKlmsServerAddress(isActive);
                // The same isActive flag picks both the server address and the path version. For
                // example, true gives the address for true followed by
                // /klm-rest/v4/device/install.do, and false gives the address for false followed
                // by the v5 path.
                if (isActive) {
                    url += "/klm-rest/v4/device/install.do";
                } else {
                    url += "/klm-rest/v5/device/install.do";
                }
                // The bean and the JSON built from it are handed over together; the ELM register
                // request below passes 5 where this passes 10.
                runTask(new LicenseTask(10, url, bean, jsonObject));
            } else {
                Log.d("ENTM:KLMActivationModule",
                        "processActivationRequest(): No authorized to call this url.");
            }
        } catch (InterruptedException ee) {
            Log.e("ENTM:KLMActivationModule",
                    "processActivationRequest() has InterruptedException.");
            ee.printStackTrace();
        } catch (Exception ex) {
            Log.e("ENTM:KLMActivationModule",
                    "processActivationRequest() has Exception.");
            ex.printStackTrace();
            final LicenseBridge hdmLicenseManager = LicenseBridge.getInstance();
            final String enterpriseEdition = bean.processUuid;
            final String pkgName = bean.packageName;
            final String deviceId = bean.requesterPackageName;
            // Any other failure, including a null key or null request data, is reported as fail
            // with 0 and 1001 and without a rights object.
            hdmLicenseManager.sendResultToMdm(
                    0,
                    1001,
                    800,
                    "fail",
                    enterpriseEdition,
                    pkgName,
                    deviceId,
                    null,
                    keyParam
            );
        } finally {
            Log.i("ENTM:KLMActivationModule", "processActivationRequest().END");
        }
    }

    public static void processActivationResponse(KlmActivationBean bean) {
        Log.i("ENTM:KLMActivationModule", "processActivationResponse().START");
        String enterpriseEdition = null;
        String pkgName = null;
        String licenseKey = null;
        // ad is closed in the finally, so it is obtained before the try. pref is a separate
        // instance used only for preferences and the activated-after-reset flag.
        KlmsDataStore ad = LicenseAgentUtils.getManager();
        KlmsDataStore pref = KlmsDataStore.getInstance();
        try {
            enterpriseEdition = bean.processUuid;
            pkgName = bean.packageName;
            licenseKey = bean.licenseKey;
            int responseCode = bean.responseCode;
            Log.d("ENTM:KLMActivationModule",
                    "processActivationResponse(): responseCode: " + responseCode + ", license key: "
                            + (licenseKey == null ? "null" : "<hidden>"));
            // Exactly three response codes count as success; every other code, including 0, takes
            // the fail branch below.
            if (responseCode == 1000 ||
                    responseCode == 3115 ||
                    responseCode == 3117) {
                Log.d("ENTM:KLMActivationModule",
                        "processActivationResponse() >> SUCCESS");
                // Remove Rollback GSLB URL
                ((SharedPreferences) pref.storage).edit().putString("on_premise_rollback_gslb", null).apply();
                // Both outcomes drop on_premise_rollback_gslb, but only failure first copies it
                // back, so a success keeps the current on_premise_gslb.
                pref.setActivatedAfterReset(); // Set Activated After Reset
                // The two secure settings are written only when no activation is recorded yet, so
                // a repeat activation leaves onpremise_activated as it was first set.
                if (!LicenseUtils.isKnoxLicenseActivated()) {
                    // Set KLM is activated and On-Premise activated
                    Settings.Secure.putInt(LicenseUtils.getAppContext().getContentResolver(), "klm_activated", 1);
                    Settings.Secure.putInt(LicenseUtils.getAppContext().getContentResolver(),
                            "onpremise_activated", (bean.isActive() ? 1 : 0));
                }
                // Store device info into DB
                DeviceInfoRecord devInfo = new DeviceInfoRecord();
                // The longs are stored as decimal strings; for example, an expiry of 1700 becomes
                // "1700". The license key is stored only as its getHash value, while the raw key
                // still goes to the MDM result below.
                devInfo.trackerId = (bean.deviceTrackerId);
                devInfo.packageName = (bean.packageName);
                devInfo.nextValidation = (Long.toString(bean.nextValidationTime));
                devInfo.licenseExpiry = (Long.toString(bean.expiry));
                devInfo.licenseStatus = 1;
                // time is the current clock value in milliseconds, kept as a string.
                devInfo.time = (System.currentTimeMillis() + "");
                devInfo.licenseKey = (KlmUtils.getHash(bean.licenseKey));
                devInfo.sku = (bean.sku);
                devInfo.productType = (bean.productType);
                // A licenseType of KNOX_ONS wins over permissionProcessType. Otherwise 2 gives
                // onpremInfo 3, and any other value gives 2.
                if ("KNOX_ONS".equalsIgnoreCase(bean.licenseType)) {
                    Log.d("ENTM:KLMActivationModule",
                            "processActivationResponse().ON_PREMISE");
                    devInfo.onpremInfo = 1;
                } else if (2 == bean.permissionProcessType) {
                    Log.d("ENTM:KLMActivationModule",
                            "processActivationResponse().NORMAL - per License");
                    devInfo.onpremInfo = 3;
                } else {
                    Log.d("ENTM:KLMActivationModule",
                            "processActivationResponse().NORMAL - per Device");
                    devInfo.onpremInfo = 2;
                }
                devInfo.requesterPackageName = (bean.requesterPackageName);
                devInfo.alarmTime = ("");
                int activation_id;
                String[] where = {pkgName};
                // The package name is bound as a selection argument, and when several rows match,
                // only the first is used.
                final ArrayList<DeviceInfoRecord> records = ad.queryDeviceInfo("PACKAGE_NAME=?", devInfo, where);
                // A new row's id is only known by fetching again after saveData. If that second
                // fetch finds nothing, get(0) throws, and the catch reports 400/401 after the
                // settings above were already written.
                if (records.isEmpty()) {
                    Log.d("ENTM:KLMActivationModule",
                            "Save new DeviceData(): " + ad.saveData(devInfo));
                    final ArrayList<DeviceInfoRecord> infoList = ad.queryDeviceInfo("PACKAGE_NAME=?", devInfo, where);
                    activation_id = infoList.get(0).rowId;
                    Log.d("ENTM:KLMActivationModule",
                            "activation_id: " + activation_id);

                } else {
                    // An existing row is updated in place: its rowId is copied into devInfo so
                    // updateData targets that row with this response's values.
                    final DeviceInfoRecord info = records.get(0);
                    activation_id = info.rowId;
                    // A 3117 response for a package that already has a row puts the key from that
                    // stored row, hashed by getHash, in place of this response's key before the
                    // update. The stored key must be non-null here, since isEmpty() is called on
                    // it.
                    if (responseCode == 3117 && !info.licenseKey.isEmpty()) {
                        // Merge Device data when device already enrolled
                        devInfo.licenseKey = (KlmUtils.getHash(info.licenseKey));
                    }
                    devInfo.rowId = (activation_id);
                    Log.d("ENTM:KLMActivationModule",
                            "Update DeviceData(_id = " + activation_id + "): " + ad.updateData(devInfo));
                }

                // A next validation time of exactly 3154000000000 skips the alarm; any other value
                // enables the KLM validation alarm for activation_id.
                if (bean.nextValidationTime == 3154000000000L) {
                    Log.d("ENTM:KLMUtils", "Skip Validation for perpetual license");
                } else {
                    LicenseUtils.enableKlmValidationAlarm(activation_id);
                }

                // Send result with success
                LicenseBridge hdmLicenseManager = LicenseBridge.getInstance();
                // The success report carries 200 together with the server's own code, for example
                // 3115. It passes the rights object and the unhashed key.
                hdmLicenseManager.sendResultToMdm(
                        200,
                        responseCode,
                        800,
                        "success",
                        enterpriseEdition,
                        pkgName,
                        bean.requesterPackageName,
                        bean.rightsObject,
                        licenseKey
                );
                int permissionProcessType = bean.permissionProcessType;
                Log.d("ENTM:KLMActivationModule",
                        "getPermissionProcessType(): " + permissionProcessType);

                // ELM validation runs only after the result is sent. A permissionProcessType of 2
                // skips it, the same value that chose onpremInfo 3 above.
                if (2 == permissionProcessType) {
                    // If per license process
                    Log.d("ENTM:KLMActivationModule",
                            "processActivationResponse(). No ELM Validation.");
                } else {
                    Log.d("ENTM:KLMActivationModule",
                            "processActivationResponse(). ELM Validation for all pkgName.");
                    final LicenseBridge elmManager = LicenseBridge.getElmInstance();
                    elmManager.handleAllLicenseValidation();
                }
            } else {
                // The rollback value is read before it is cleared; swapping those steps would copy
                // null into on_premise_gslb. With no saved rollback, on_premise_gslb is set to
                // null.
                Log.d("ENTM:KLMActivationModule",
                        "processActivationResponse() >> Fail");
                // Recovery previous gslb
                String savedUrl = ((SharedPreferences) pref.storage).getString("on_premise_rollback_gslb", null);
                ((SharedPreferences) pref.storage).edit().putString("on_premise_gslb", savedUrl).apply();
                // Remove Rollback GSLB URL
                ((SharedPreferences) pref.storage).edit().putString("on_premise_rollback_gslb", null).apply();
                // Send result with fail
                LicenseBridge hdmLicenseManager = LicenseBridge.getInstance();
                // A failed activation is reported with the server's code but no rights object.
                hdmLicenseManager.sendResultToMdm(
                        200,
                        responseCode,
                        800,
                        "fail",
                        enterpriseEdition,
                        pkgName,
                        bean.requesterPackageName,
                        null,
                        licenseKey
                );
            }
        } catch (Exception ex) {
            // A JSONException is reported like any other exception, only the log line differs
            if (ex instanceof JSONException) {
                Log.e("ENTM:KLMActivationModule",
                        "processActivationResponse() has JSONException.");
            } else {
                Log.e("ENTM:KLMActivationModule",
                        "processActivationResponse() has Exception.");
            }
            ex.printStackTrace();
            final LicenseBridge hdmLicenseManager = LicenseBridge.getInstance();
            // The values captured at the start of the try are reported with 400 and 401. A failure
            // after the device row or settings were written therefore still reports fail.
            hdmLicenseManager.sendResultToMdm(
                    400,
                    401,
                    800,
                    "fail",
                    enterpriseEdition,
                    pkgName,
                    bean.requesterPackageName,
                    null,
                    licenseKey
            );
        } finally {
            // Closing in the finally runs after success, failure and exception alike.
            ad.close();
            Log.i("ENTM:KLMActivationModule", "processActivationResponse().END");
        }
    }

    // Knox Enterprise License Package Activation
    public static void processRegisterRequest(ElmActivationBean elmActivationBean) {
        Log.i("ENTM:ELMActivationModule", "processRegisterRequest().START");
        Error error = null;
        try {
            // error is set before each throw so the catch keeps that specific code; a missing key
            // maps to 3020.
            if (elmActivationBean.licenseKey == null) {
                error = mapElmError(3020);
                throw new Exception("ENTM:ELMActivationModuleLicenseKey is null");
            }
            JSONObject registerRequestJSON = new ElmActivationRequest(elmActivationBean).data;
            if (registerRequestJSON == null) {
                Log.d("ENTM:ELMActivationModule", "processRegisterRequest(): registerRequestJSON is Null.");
                error = mapElmError(3001);
                // The thrown exception has no message; the catch logs it and reports the 3001
                // error set just above.
                throw new Exception();
            }
            // The base address comes from the bean, not from an isActive flag as in the KLM flow,
            // and no enrollDevice policy check is made here.
            String url = KlmUtils.getServerAddress(elmActivationBean);
            url += "/elm/license/v3/register";
            runTask(new LicenseTask(5, url, elmActivationBean, registerRequestJSON));
        } catch (Exception ex) {
            Log.e("ENTM:ELMActivationModule", "processRegisterRequest(). Exception. " + ex);
            ex.printStackTrace();
            // Exceptions that set no error first, such as one from building the request or running
            // the task, fall back to 3001.
            if (error == null) {
                error = mapElmError(3001);
            }
            final LicenseBridge hdmLicenseManager = LicenseBridge.getInstance();
            // The failure report has no message or rights object and uses the type string
            // "UNKNOWN".
            hdmLicenseManager.processLicenseActivationResponseForElm(
                    elmActivationBean.processUuid,
                    elmActivationBean.packageName,
                    "fail",
                    null,
                    null,
                    error,
                    "UNKNOWN",
                    elmActivationBean.requesterPackageName
            );
        } finally {
            Log.i("ENTM:ELMActivationModule", "processRegisterRequest().END");
        }
    }

    public static void processRegisterResponse(ElmActivationBean elmActivationBean) {
        // These locals are declared outside the try so the finally can report them, holding
        // whatever was read before any exception.
        String packageName = null;
        RightsObject ro = null;
        String message = null;
        String resultStatus = null;
        int responseCode = 0;
        Error error2 = null;
        KlmsDataStore dataStore = KlmsDataStore.getInstance();

        try {
            // The reported message is the bean's issuedInstanceId and responseCode is its
            // permissionGroup. On success the instance id is also the key of the ELM validation
            // alarm.
            message = elmActivationBean.issuedInstanceId;
            packageName = elmActivationBean.packageName;
            Error error = elmActivationBean.error;
            ro = elmActivationBean.rightsObject;
            resultStatus = elmActivationBean.result;
            responseCode = elmActivationBean.permissionGroup;
            // With no error in the bean, one is derived from the result: "success" in any letter
            // case gives mapElmError(0), and anything else gives mapElmError(10002).
            if (error == null) {
                Log.d("ENTM:ELMActivationModule", "processRegisterResponse(). Error:Null. Status:" + resultStatus);
                error = resultStatus.equalsIgnoreCase("success") ?
                        mapElmError(0) : mapElmError(10002);
            }
            long uploadFrequencyTime = 0;
            ResultCode status;
            // Any missing part forces resultStatus to fail before it is mapped, so a success
            // result without a rights object still takes the FAIL path.
            if (ro == null || message == null ||
                    packageName == null || resultStatus == null) {
                Log.d("ENTM:ELMActivationModule",
                        "processRegisterResponse(): Some value is null. Status change to " + resultStatus);
                resultStatus = "fail";
                status = getResponseStatus(resultStatus);
            } else {
                // A rights object with a non-positive date, a null field or a negative upload
                // frequency also forces fail, though its upload frequency is still read. For
                // example, result "success", no bean error and expiry 0 keep the error mapped from
                // 0, yet the FAIL branch restores the rollback URL.
                if (ro.getExpiryDate() <= 0 ||
                        ro.getIssueDate() <= 0 ||
                        ro.getInstanceId() == null ||
                        ro.getPermissions() == null ||
                        ro.getState() == null ||
                        ro.getLicenseType() == null ||
                        ro.getUploadFrequencyTime() < 0) {
                    Log.d("ENTM:ELMActivationModule",
                            "processRegisterResponse(): RO is null. Status change to " + resultStatus);
                    resultStatus = "fail";
                }
                status = getResponseStatus(resultStatus);
                uploadFrequencyTime = ro.getUploadFrequencyTime();
            }

            // Only SUCCESS and FAIL are handled; any other status leaves the preferences unchanged
            // and goes straight to the report.
            switch (status) {
                case SUCCESS:
                    Log.d("ENTM:ELMActivationModule",
                            "processRegisterResponse():SUCCESS - Status: " + resultStatus);
                    ((SharedPreferences) dataStore.storage).edit().putString("S_ROLLBACK_ELM_URL", null).apply();
                    // S_ROLLBACK_ELM_URL is cleared before processElmActivationSuccess runs. If
                    // that method throws (its settings reads can), the catch below leaves error2
                    // null.
                    processElmActivationSuccess(message, uploadFrequencyTime, ro);
                    break;

                // The rollback URL is read before it is cleared and copied into S_ELM_URL, in the
                // same order as the KLM fail path.
                case FAIL:
                    Log.d("ENTM:ELMActivationModule",
                            "processRegisterResponse():FAIL - Status: " + resultStatus);
                    // Recovery previous gslb
                    String savedUrl = ((SharedPreferences) dataStore.storage).getString("S_ROLLBACK_ELM_URL", null);
                    ((SharedPreferences) dataStore.storage).edit().putString("S_ELM_URL", savedUrl).apply();
                    // Remove Rollback GSLB URL
                    ((SharedPreferences) dataStore.storage).edit().putString("S_ROLLBACK_ELM_URL", null).apply();
                    // Only an error with HTTP response code 400 and error code 3099 removes the
                    // stored license through handleElmTerminated.
                    if (error.getHttpResponseCode() == 400 &&
                            error.getErrorCode() == 3099) {
                        handleElmTerminated(packageName);
                    }
            }
            // error2 is set only when every step above completes. After any exception it stays
            // null, and reportActivationResult substitutes 3001.
            error2 = mapElmError(error.getErrorCode());
        } catch (NullPointerException ne) {
            Log.e("ENTM:ELMActivationModule", "processRegisterResponse() has NullPointException.");
            ne.printStackTrace();
        } catch (Exception ex) {
            Log.e("ENTM:ELMActivationModule", "processRegisterResponse() has Exception.");
            ex.printStackTrace();
        } finally {
            // The report runs in the finally, so each call ends with one report to LicenseBridge,
            // even after an exception.
            reportActivationResult(
                    elmActivationBean.processUuid,
                    packageName,
                    elmActivationBean.requesterPackageName,
                    responseCode,
                    resultStatus,
                    message,
                    ro,
                    error2
            );
            Log.i("ENTM:ELMActivationModule", "processRegisterResponse().END");
        }
    }

    /**
     * Forwards one ELM activation outcome to LicenseBridge. The callers here pass the bean's
     * processUuid as deviceId and its requesterPackageName as signature.
     */
    public static void reportActivationResult(String deviceId,
                                              String packageName,
                                              String signature,
                                              int responseCode,
                                              String status,
                                              String message,
                                              RightsObject rightsObject,
                                              Error error) {
        // A null error is replaced by mapElmError(3001), so the bridge is never handed a null
        // error.
        Error error1 = error == null ? mapElmError(3001) : error;
        // The three calls differ only in the type string. A status of fail in any letter case, or
        // a responseCode of 0, gives "UNKNOWN"; otherwise
        // ConstantsUtil.responseCodeToString(responseCode) is used. A null status takes the
        // non-fail path, so null with code 7 is converted by responseCodeToString.
        if (status != null && status.equalsIgnoreCase("fail")) {
            LicenseBridge.getInstance().processLicenseActivationResponseForElm(
                    deviceId,
                    packageName,
                    status,
                    message,
                    rightsObject,
                    error1,
                    "UNKNOWN",
                    signature
            );
        } else {
            if (responseCode != 0) {
                LicenseBridge.getInstance().processLicenseActivationResponseForElm(
                        deviceId,
                        packageName,
                        status,
                        message,
                        rightsObject,
                        error1,
                        ConstantsUtil.responseCodeToString(responseCode),
                        signature
                );
            } else {
                LicenseBridge.getInstance().processLicenseActivationResponseForElm(
                        deviceId,
                        packageName,
                        status,
                        message,
                        rightsObject,
                        error1,
                        "UNKNOWN",
                        signature
                );
            }
        }
    }

    /**
     * Removes the first stored license whose package name matches, ignoring case. It then recovers
     * on-premise status if that license's rights object had an ON license type. A null list, or a
     * list with no match, changes nothing.
     */
    public static void handleElmTerminated(String packageName) {
        Log.d("ENTM:ELMActivationModule", "processRegisterResponse(): ELM License is Terminated.");
        final LicenseBridge licenseManager = LicenseBridge.getInstance();
        LicenseInfo[] licInfo = licenseManager.getAllLicenseInfo();
        boolean isOnPremise = false;
        if (licInfo != null) {
            for (LicenseInfo info : licInfo) {
                if (info.getPackageName().equalsIgnoreCase(packageName)) {
                    // cancel alarm
                    String instanceId = info.getInstanceId();
                    // Check if ELM license is on-premise.
                    final LicenseBridge manager = LicenseBridge.getInstance();
                    // The rights object is read before the reset and delete below, which act on
                    // the same package name.
                    final RightsObject ro = manager.getRightsObjectByAdmin(packageName);
                    if (ro != null) {
                        // A license type starting with "ON" counts as on-premise, the same test
                        // processElmActivationSuccess uses to set the ELM activation flags.
                        if (ro.getLicenseType().startsWith("ON")) {
                            isOnPremise = true;
                        }
                    }
                    // Remove alarm after checking RO is ON-Premise
                    LicenseUtils.disableElmValidationAlarm(instanceId);
                    final LicenseBridge hdmLicenseManager = LicenseBridge.getInstance();
                    hdmLicenseManager.resetLicenseByAdmin(packageName);
                    final LicenseBridge hdm = LicenseBridge.getInstance();
                    hdm.deleteLicenseByAdmin(packageName);
                    // break stops at the first match, so any later entry with the same package
                    // name is left untouched.
                    break;
                }
            }
        }

        // Recovery runs at most once, after the loop, and only when the matched license had a
        // rights object whose type starts with "ON".
        if (isOnPremise) {
            final LicenseBridge hdmLicenseManager = LicenseBridge.getInstance();
            hdmLicenseManager.recoverOnPremiseLicenseStatus();
        }
    }

    /**
     * recordRowId receives the response issuedInstanceId. A null RO or license type only logs, with no
     * alarm and no activation flags.
     */
    public static void processElmActivationSuccess(String recordRowId, long uploadFrequencyTime, RightsObject rightsObject)
            throws Settings.SettingNotFoundException {
        if (rightsObject != null && rightsObject.getLicenseType() != null) {
            Log.i("ENTM:ELMActivationModule", "processELMActivationSuccess().START - " +
                    "RO.getLicenseType(): " + rightsObject.getLicenseType());
            // The validation alarm is keyed by recordRowId and scheduled with the upload frequency
            // read from the rights object.
            LicenseUtils.enableElmValidationAlarm(recordRowId, uploadFrequencyTime);
            // Set Activated After Reset
            KlmsDataStore.getInstance().setActivatedAfterReset();
            // Set on-premise skey is activated
            if (rightsObject.getLicenseType().startsWith("ON")) {
                Log.d("ENTM:ELMActivationModule",
                        "processELMActivationSuccess(): ELM-Onpremise is activated.");
                KlmsDataStore pref = KlmsDataStore.getInstance();
                ((SharedPreferences) pref.storage).edit().putBoolean("S_ELM_ACTIVATED", true).apply();
                ContentResolver cr = LicenseUtils.getAppContext().getContentResolver();
                // These are Settings.System entries, unlike the Settings.Secure flags written by
                // the KLM success path.
                Settings.System.putInt(cr,
                        "elm_skey_activation_state", 1);
                // elm_skey_activation is the inverse of S_ELM_SPD. A value of true, which is also
                // the default when the key is absent, writes 0, and false writes 1.
                if (((SharedPreferences) pref.storage).getBoolean("S_ELM_SPD", true)) {
                    Settings.System.putInt(cr, "elm_skey_activation", 0);
                } else {
                    Settings.System.putInt(cr, "elm_skey_activation", 1);
                }
                // Settings.System.getInt throws SettingNotFoundException for a missing setting;
                // the method declares it, and processRegisterResponse catches it as a general
                // Exception.
                Log.d("ENTM:ELMActivationModule",
                        "processELMActivationSuccess() : Get elm_skey_activation_state = "
                                + Settings.System.getInt(cr, "elm_skey_activation_state"));
                Log.d("ENTM:ELMActivationModule",
                        "processELMActivationSuccess() : Get elm_skey_activation = "
                                + Settings.System.getInt(cr, "elm_skey_activation"));
            }
            Log.i("ENTM:ELMActivationModule", "processELMActivationSuccess().END");
        } else {
            // With no rights object or no license type, nothing is scheduled and no flag is
            // written.
            Log.e("ENTM:ELMActivationModule", "RO or RO.getLicenseType() is null");
        }
    }
}
