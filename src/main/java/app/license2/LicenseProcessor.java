/*
 * Builds ELM validation, KLM validation and KLM deactivation requests, and handles the response
 * beans that come back for each. Requests are built into JSON, sent to a server URL as a
 * LicenseTask through runTask, and the static response handlers turn server codes into license
 * status, validation alarms, rights objects and MDM reports through LicenseBridge and
 * LicenseUtils. The deviceinfo rows in KlmsDataStore, looked up by PACKAGE_NAME, TRACKER_ID,
 * LICENSE_STATUS or _id, are the state shared by all KLM paths. Each method that opens a store
 * manager closes it in its finally block. The request senders are instance methods, and the
 * response handlers are static.
 */
package app.license2;

import android.accounts.NetworkErrorException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.license.LicenseInfo;
import com.samsung.android.knox.license.LicenseResult;
import com.samsung.android.knox.license.RightsObject;

import privacy.policy.util.PrivacyPolicyUtils;

import license.bean.ElmValidateBean;
import license.bean.KlmDeactivationBean;
import license.bean.KlmValidationBean;

import common.ConstantsUtil;

import license.DeviceInfoRecord;
import license.LicenseAgentUtils;

import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;

import enrollment.request.ElmValidationRequest;
import enrollment.request.KlmDeactivationRequest;
import enrollment.request.KlmValidationRequest;

import app.license.task.LicenseTask;

import app.license.KlmUtils;

import java.security.InvalidKeyException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * ELM failures are retried through the validation alarm while bean.retryCount is below 2. A bean
 * can therefore be rescheduled at most twice by failProcessing and processValidateRequest
 * together.
 */
public final class LicenseProcessor extends PrivacyPolicyUtils {

    /**
     * Each log tag marks one flow: TAG for ELM validation, TAG1 for KLM validation, and TAG2 for
     * KLM deactivation.
     */
    private static final String TAG = "ENTM:ELMValidationModule";
    private static final String TAG1 = "ENTM:KLMValidationModule";
    private static final String TAG2 = "ENTM:KLMDeactivationModule";

    /**
     * Chooses what to do from the HTTP response code in bean.error, and sometimes from its error
     * code as well. Codes 200, 300 and 301 do nothing. Code 1000 only reschedules. Code 500
     * reschedules and then reports a failure. Code 400 drops or downgrades the license and then
     * recovers the on-premise status. Any other code is only logged.
     */
    public static void failProcessing(ElmValidateBean bean) {
        Log.i(TAG, "failProcessing().START");
        com.samsung.android.knox.license.Error error = bean.error;
        // Despite its name, packageName holds bean.instanceId, the key the ELM alarm is stored
        // under. pkgName holds the real package name, which the LicenseBridge calls use.
        String packageName = bean.instanceId;
        String pkgName = bean.packageName;
        // A null error is replaced by the mapped error 10002, so the switch below always has a
        // response code to read.
        if (error == null) {
            error = mapElmError(10002);
        }
        Log.e(TAG, "failProcessing(): ResponseCode : " + error.getHttpResponseCode() + " ErrorCode :" + error.getErrorCode());

        switch (error.getHttpResponseCode()) {
            case 200:
            case 300:
            case 301:
                break;
            case 1000:
                // Error code 10002, the same code substituted for a null error above, is never
                // retried under response code 1000. Example: retryCount 1 with another code
                // becomes 2 and re-arms the alarm. At 2, nothing is scheduled.
                if (error.getErrorCode() != 10002) {
                    if (bean.retryCount < 2) {
                        bean.retryCount += 1;
                        Log.d(TAG, "failProcessing(): Fail to Validate Response. CODE : 1000 Retry " + bean.retryCount);
                        LicenseUtils.enableElmValidationAlarm(bean.instanceId, getCheckFrequencyMillis());
                    }
                }
                break;
            case 500:
                // Unlike code 1000, the fail result is reported whether or not a retry was
                // scheduled. It carries no rights object and the group UNKNOWN.
                int retryCnt = bean.retryCount;
                if (retryCnt < 2) {
                    bean.retryCount += 1;
                    LicenseUtils.enableElmValidationAlarm(bean.instanceId, getCheckFrequencyMillis());
                    Log.d(TAG, "failProcessing(): Fail to Validate Response. CODE : 500 Retry " + bean.retryCount);
                }
                LicenseBridge.getInstance().processLicenseValidationResultForElm("fail", null,
                        error, "UNKNOWN", pkgName);
                break;
            case 400:
                // Three error codes get their own handling here. Whichever error code arrives, the
                // branch ends with recoverOnPremiseLicenseStatus.
                if (error.getErrorCode() == 3099) {
                    /* Error 3099: drop the validation alarm and the license of the package. */
                    LicenseBridge.getInstance().processLicenseValidationResultForElm("fail",
                            null, error, "UNKNOWN", pkgName);
                    LicenseUtils.disableElmValidationAlarm(packageName);
                    LicenseBridge.getInstance().resetLicenseByAdmin(pkgName);
                    LicenseBridge.getInstance().deleteLicenseByAdmin(pkgName);

                } else if (error.getErrorCode() == 3050
                        || error.getErrorCode() == 3051) {

                    Log.e(TAG, "in the mismatch case : Error code : " + error.getErrorCode());
                    // Builds a copy of the stored rights object with license type NONE and an
                    // empty permission list; dates, state and upload times are kept. If nothing is
                    // stored for the package, an empty RightsObject is reported instead.
                    RightsObject mRO_mismatch = LicenseBridge.getInstance().getRightsObjectByAdmin(pkgName);
                    RightsObject mRO = new RightsObject();
                    if (mRO_mismatch != null) {
                        mRO.setInstanceId(mRO_mismatch.getInstanceId());
                        mRO.setState(mRO_mismatch.getState());
                        mRO.setIssueDate(mRO_mismatch.getIssueDate());
                        mRO.setExpiryDate(mRO_mismatch.getExpiryDate());
                        mRO.setLicenseType("NONE");
                        mRO.setUploadFrequencyTime(mRO_mismatch.getUploadFrequencyTime());
                        mRO.setUploadTime(mRO_mismatch.getUploadTime());
                        ArrayList<String> permissions = new ArrayList<String>();
                        mRO.setPermissions(permissions);
                    }
                    LicenseBridge.getInstance().processLicenseValidationResultForElm("fail", mRO,
                            error, "UNKNOWN", pkgName);
                }

                // This also runs for 400 codes other than 3099, 3050 and 3051, which get no other
                // handling.
                LicenseBridge.getInstance().recoverOnPremiseLicenseStatus();

                break;
            default:
                Log.d(TAG, "failProcessing(Default).Responsecode : " + error.getHttpResponseCode());
                break;
        }
    }

    /**
     * Server settings are kept while KlmUtils.isOnPremiseLicenseActive reports an active license.
     */
    public static void cleanOnPremiseData() {
        if (KlmUtils.isOnPremiseLicenseActive("")) {
            return;
        }

        // Both branches of deactivationProcess delete the package's deviceinfo row before calling
        // here, so the record being removed no longer counts toward the active check.
        Log.d(TAG2, "This is last OnPremise activation. Cleaning OnPremise data.");
        KlmsDataStore.getInstance().clearServerSettings();
    }

    /**
     * Removes the local activation for pkgName. Type 900 widens this to every record sharing the
     * package's tracker id, while any other type handles only this package. If no record is left
     * with the active status argument, preferences and the secure settings flags are reset. ELM
     * validation then runs again, for every license or for this package only. If the package query
     * returns no row, get(0) throws; the catch logs it and every later step is skipped. The store
     * manager is closed in every case.
     */
    public static void deactivationProcess(int deactivationType, int permissionProcessType, String pkgName) {
        Log.i(TAG2, "deactivationProcess().START");

        KlmsDataStore dbManager = LicenseAgentUtils.getManager();
        try {
            String[] pkgNameArr = {pkgName};
            DeviceInfoRecord record = new DeviceInfoRecord();
            record.packageName = pkgName;
            ArrayList<DeviceInfoRecord> deviceInfo = dbManager.queryDeviceInfo("PACKAGE_NAME=?",
                    record, pkgNameArr);
            // _id is used only by the branch for types other than 900; the 900 branch works from
            // the rowId of each tracker-id match.
            int _id = deviceInfo.get(0).rowId;
            String trackerId = deviceInfo.get(0).trackerId;

            if (deactivationType == 900) {
                String[] trackerIdArr = {trackerId};
                DeviceInfoRecord trackerIdFilter = new DeviceInfoRecord();
                trackerIdFilter.trackerId = trackerId;
                // deviceInfo is reassigned here, so the onpremInfo check further down reads the
                // first tracker-id match, not the package row.
                deviceInfo = dbManager.queryDeviceInfo("TRACKER_ID=?", trackerIdFilter, trackerIdArr);

                if (!deviceInfo.isEmpty()) {
                    Log.d(TAG2, "deactivationProcess()." + "Same trackerId count: " + deviceInfo.size());

                    for (DeviceInfoRecord record1 : deviceInfo) {
                        // Each record sharing the tracker id gets status code 2 and has its KLM
                        // alarm stopped before its row is deleted.
                        LicenseUtils.setLicenseStatusByActivationId(record1.rowId, ConstantsUtil.getStatusCode(2));
                        LicenseUtils.disableKlmValidationAlarm(record1.rowId);

                        String instanceId = LicenseBridge.getInstance().getInstanceId(record1.packageName);
                        Log.d(TAG2, "instanceId: " + instanceId + "| " + record1.packageName);

                        // The ELM license is reset, deleted and the package unenrolled only when
                        // there is no usable instance id ("-1" or null) or the record is
                        // on-premise. Otherwise the ELM license stays and only the device row
                        // goes.
                        if (instanceId == null || instanceId.equalsIgnoreCase("-1") || record1.onpremInfo == 1) {
                            LicenseBridge.getInstance().resetLicenseByAdmin(record1.packageName);
                            LicenseBridge.getInstance().deleteLicenseByAdmin(record1.packageName);
                            unenrollPackage(record1.packageName);
                        }

                        dbManager.deleteData("deviceinfo", "PACKAGE_NAME=?", new String[]{record1.packageName});
                    }
                }
            } else {
                // Here an instance id of "-1" still counts as present, so the license is reset and
                // deleted for any non-null id.
                LicenseUtils.disableKlmValidationAlarm(_id);
                if (LicenseBridge.getInstance().getInstanceId(pkgName) != null) {
                    LicenseBridge.getInstance().resetLicenseByAdmin(pkgName);
                    LicenseBridge.getInstance().deleteLicenseByAdmin(pkgName);
                }

                dbManager.deleteData("deviceinfo", "PACKAGE_NAME=?", pkgNameArr);

                unenrollPackage(pkgName);
            }

            // Reads onpremInfo from the first row of whichever list was assigned last: the
            // tracker-id list for type 900, the package list otherwise.
            if (1 == deviceInfo.get(0).onpremInfo) {
                cleanOnPremiseData();
            }

            // Counts the records still matching the status argument for 1. An empty result means
            // this was the last active activation on the device.
            deviceInfo = dbManager.queryDeviceInfo("LICENSE_STATUS=?",
                    new DeviceInfoRecord(), ConstantsUtil.getStatusArgs(1));

            if (deviceInfo.size() == 0) {
                logDebug(TAG2, "deactivationProcess(). " + "This is last De-Activation.");

                KlmsDataStore.getInstance().clearPreferences();

                LicenseInfo[] infoArr = LicenseBridge.getInstance().getAllLicenseInfo();

                // The notification provider is called only when no license info remains at all and
                // DeviceInfoCollector.isChina reports true.
                if ((infoArr == null || infoArr.length == 0) && DeviceInfoCollector.isChina()) {
                    Uri ppclientUri = Uri.parse("content://com.samsung.android.ppclient.PPClientProvider");
                    LicenseUtils.getAppContext().getContentResolver().call(ppclientUri,
                            "cancelPPNotification", null, null);
                }

                // klm_activated is always cleared, while onpremise_activated is set from whatever
                // on-premise state is still active.
                Settings.Secure.putInt(LicenseUtils.getAppContext().getContentResolver(),
                        "klm_activated", 0);

                Settings.Secure.putInt(LicenseUtils.getAppContext().getContentResolver(),
                        "onpremise_activated",
                        LicenseUtils.isOnpremiseLicenseActivated() ? 1 : 0);
            }


            logDebug(TAG2, "getPermissionProcessType(): " + permissionProcessType);
            /* If permissionProcess type is 1, then execute the below code flow. */
            if (1 == permissionProcessType) {
                logDebug(TAG2, "deactivationProcess(). ELM Validation for all pkgName");
                LicenseBridge.getElmInstance().handleAllLicenseValidation();
            } else {
                logDebug(TAG2, "ELM Validation only for pkgName: " + pkgName);
                // The instance id is looked up after any reset above and is passed to
                // handleElmValidationRequest as returned.
                String instanceId = LicenseBridge.getInstance().getInstanceId(pkgName);
                LicenseBridge.getElmInstance().handleElmValidationRequest(instanceId);
            }
        } catch (NullPointerException e) {
            // NullPointerException must come before RuntimeException, and that before Exception,
            // because Java rejects a catch for a subtype after its supertype.
            logError(TAG2, "deactivationProcess() has NullPointerException.");
            e.printStackTrace();
        } catch (RuntimeException e) {
            logError(TAG2, "deactivationProcess() has RuntimeException.");
            e.printStackTrace();
        } catch (Exception e) {
            logError(TAG2, "deactivationProcess() has Exception.");
            e.printStackTrace();
        } finally {
            // Runs on success and on every caught exception, so each getManager call here is
            // matched by a close.
            dbManager.close();
            logInfo(TAG2, "deactivationProcess().END");
        }
    }

    /**
     * Response codes 1000, 3162 and 3163 count as success and mark the store as activated after
     * reset. For type 900, success deactivates locally and reports success with code 802, while
     * failure reports fail with no local change. Type -1 is handled in finally, so it deactivates
     * locally whatever the response code and even after an exception. For any other type, a
     * response changes nothing except the activated-after-reset flag.
     */
    public static void processDeactivationResponse(KlmDeactivationBean bean) {
        Log.i(TAG2, "processDeactivationResponse().START");
        int deactivationType = 0;
        int permissionProcessType = 0;
        int responseCode = 0;
        String pkgName = null;
        String requesterPkgName = null;
        String licenseKey = null;
        String uuid = null;

        try {
            uuid = bean.processUuid;
            pkgName = bean.packageName;
            deactivationType = bean.deactivationType;
            requesterPkgName = bean.requesterPackageName;
            licenseKey = bean.licenseKey;

            // A missing or empty requester falls back to pkgName, so every MDM report names a
            // requester.
            if ((requesterPkgName == null) || requesterPkgName.isEmpty()) {
                requesterPkgName = pkgName;
            }

            responseCode = bean.responseCode;
            permissionProcessType = bean.permissionProcessType;

            Log.d(TAG2, "processDeactivationResponse(): responseCode: " + responseCode);
            if (responseCode == 1000
                    || responseCode == 3162
                    || responseCode == 3163) {
                Log.d(TAG2, "processDeactivationResponse().Response >> Success.");
                KlmsDataStore.getInstance().setActivatedAfterReset();
                if (deactivationType == 900) {
                    Log.d(TAG2, "processDeactivationResponse(): Deactivation by API CALL");
                    deactivationProcess(deactivationType, permissionProcessType, pkgName);
                    LicenseBridge.getInstance().sendResultToMdm(200, responseCode,
                            802, "success", uuid, pkgName, requesterPkgName, null, licenseKey);
                }
            } else {
                Log.d(TAG2, "processDeactivationResponse().Response >> Failed.");
                if (deactivationType == 900) {
                    Log.d(TAG2, "processDeactivationResponse(): Deactivation by API CALL");
                    LicenseBridge.getInstance().sendResultToMdm(200, responseCode,
                            802, "fail", uuid, pkgName, requesterPkgName, null, licenseKey);
                }
            }
        } catch (Exception e) {
            Log.e(TAG2, "processDeactivationResponse() has Exception.");
            e.printStackTrace();
            // An exception reports HTTP 400 with code 301 whatever the deactivation type. The
            // finally block still runs afterwards.
            LicenseBridge.getInstance().sendResultToMdm(400, 301,
                    802, "fail", uuid, pkgName, requesterPkgName, null, licenseKey);
        } finally {
            // Package-removed deactivation runs here in finally, after the try or catch report. It
            // logs code 803 with the server's response code.
            if (deactivationType == -1) {
                Log.d(TAG2, "processDeactivationResponse(): Deactivation by Package Removed");
                deactivationProcess(deactivationType, permissionProcessType, pkgName);
                LicenseUtils.saveLogData(LicenseUtils.buildKlmLog(pkgName, requesterPkgName, licenseKey, 803
                        , responseCode , pkgName));

                // The notified result is always SUCCESS with code 0, whatever the response code.
                // The license key is passed through KlmUtils.maskLicenseKey first.
                LicenseResult result = new LicenseResult(
                        pkgName,
                        LicenseResult.Status.SUCCESS,
                        0, LicenseResult.Type.KLM_DEACTIVATION,
                        null,
                        KlmUtils.maskLicenseKey(licenseKey));
                LicenseBridge.getInstance().notifyKlmDeactivation(pkgName, result);
            }
            Log.i(TAG2, "processDeactivationResponse().END");
        }
    }

    /**
     * Drops the license for pkgName in two independent cases: an on-premise record (onpremInfo 1),
     * which also clears server settings, and an ELM instance id of "-1". When both hold, reset and
     * delete run twice. An empty query makes get(0) throw; the exception is logged and the manager
     * is closed.
     */
    public static void removePackagePermissions(String pkgName) {
        Log.i(TAG1, "removePackagePermissions().START");

        KlmsDataStore dbManager = LicenseAgentUtils.getManager();
        try {
            String[] pkgNameArr = {pkgName};
            DeviceInfoRecord record = new DeviceInfoRecord();
            record.packageName = pkgName;
            ArrayList<DeviceInfoRecord> deviceInfoList = dbManager.queryDeviceInfo("PACKAGE_NAME=?",
                    record, pkgNameArr);
            int keyType = deviceInfoList.get(0).onpremInfo;

            if (keyType == 1) {
                KlmsDataStore.getInstance().clearServerSettings();
                LicenseBridge.getInstance().resetLicenseByAdmin(pkgName);
                LicenseBridge.getInstance().deleteLicenseByAdmin(pkgName);
            }

            String instanceId = LicenseBridge.getInstance().getInstanceId(pkgName);

            if ((instanceId != null) && instanceId.equalsIgnoreCase("-1")) {
                LicenseBridge.getInstance().resetLicenseByAdmin(pkgName);
                LicenseBridge.getInstance().deleteLicenseByAdmin(pkgName);
            }
        } catch (Exception e) {
            Log.e(TAG1, "removePackagePermissions() has Exception: " + Log.getStackTraceString(e));
        } finally {
            dbManager.close();
            Log.i(TAG1, "removePackagePermissions().END");
        }
    }

    /**
     * Turns an ELM validation response into either a success report with a re-armed alarm, or a
     * call to failProcessing. Any exception, including the one thrown for an incomplete rights
     * object, also ends in failProcessing.
     */
    public static void processValidateResponse(ElmValidateBean bean) {
        try {
            String status = bean.result;
            RightsObject rightsObject = bean.rightsObject;
            String requestPackageName = bean.instanceId;
            String pkgName = bean.packageName;
            int groupId = bean.permissionGroup;
            com.samsung.android.knox.license.Error error = bean.error;

            Log.d(TAG, "processValidateResponse(): " + bean.instanceId + ", " + bean.serverTime + ", "
                    + bean.result + ", " + bean.rightsObject + ", " + bean.error + ", "
                    + (groupId == 1 ? "UNKNOWN_GROUP" :
                    groupId == 2 ? "SAFE_GROUP" :
                            groupId == 3 ? "KNOX_GROUP" : "null"));

            // A success status maps to code 0, and anything else to 102. A null status throws here
            // and ends in failProcessing through the catch.
            if (error == null) {
                Log.d(TAG, "processValidateResponse(). getError is null.");
                if (status.equalsIgnoreCase("success")) {
                    error = mapElmError(0);
                }

                if (error == null) {
                    error = mapElmError(102);
                }
            }

            // Without a rights object in the response, the one stored for the package is used.
            if (rightsObject == null) {
                rightsObject = LicenseBridge.getInstance().getRightsObjectByAdmin(pkgName);
            }

            int result;
            if (rightsObject != null && requestPackageName != null && status != null) {
                // Every field the success path reports must be set. A non-positive expiry or issue
                // date, any null field, or a negative upload frequency throws and sends the bean
                // to failProcessing. Example: an expiry date of 0 fails at once.
                if (rightsObject.getExpiryDate() <= 0L || rightsObject.getIssueDate() <= 0L
                        || rightsObject.getInstanceId() == null || rightsObject.getPermissions() == null
                        || rightsObject.getState() == null || rightsObject.getLicenseType() == null
                        || rightsObject.getUploadFrequencyTime() < 0L) {
                    throw new Exception();
                }
                result = getResponseStatus(status).ordinal();
            } else {
                Log.d(TAG, "processValidateResponse(). RO|instanceId|status is null. status change null.");
                // status is forced to "fail" as well, so if the ordinal still selects case 0, the
                // report sent there is the fail report with group UNKNOWN.
                result = getResponseStatus("fail").ordinal();
                status = "fail";
            }

            // Ordinal 0 is the success result, 1 the failure result.
            switch (result) {
                case 0:
                    Log.d(TAG, "processValidateResponse(). SUCCESS");

                    // On success the alarm is re-armed with the rights object's own upload
                    // frequency, not the default check frequency.
                    KlmsDataStore.getInstance().setActivatedAfterReset();
                    if (rightsObject != null) {
                        LicenseUtils.enableElmValidationAlarm(requestPackageName, rightsObject.getUploadFrequencyTime());
                    }
                    if (status.equalsIgnoreCase("fail")) {
                        LicenseBridge.getInstance().processLicenseValidationResultForElm(status,
                                rightsObject, error, "UNKNOWN", bean.packageName);
                    } else if (groupId != 0) {
                        LicenseBridge.getInstance().processLicenseValidationResultForElm(status,
                                rightsObject, error, ConstantsUtil.getGroupName(groupId), bean.packageName);
                    } else {
                        LicenseBridge.getInstance().processLicenseValidationResultForElm(status,
                                rightsObject, error, "UNKNOWN", bean.packageName);
                    }
                    break;
                case 1:
                    Log.d(TAG, "processValidateResponse(). FAIL");
                    failProcessing(bean);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "processValidateResponse(). Exception");
            e.printStackTrace();
            // bean.error may still be null here, in which case failProcessing substitutes error
            // 10002.
            failProcessing(bean);
        } finally {
            Log.i(TAG, "processValidateResponse(). END");
        }
    }

    /**
     * Maps a KLM validation response code to a license status, stores the bean, re-arms the KLM
     * alarm, and reports the result with code 801. Response 501 and any exception report a failure
     * and re-arm the alarm for 86400000 ms, which is 24 hours. The package name is resolved before
     * the try, so the failure reports can carry it; it is null when no row matches the activation
     * id.
     */
    public static void processValidationResponse(KlmValidationBean bean) {
        Log.i(TAG1, "processValidationResponse().START");
        boolean result = false;
        String licenseKey = null;
        String requesterPkgName = null;
        int activationId = bean.activationId;
        int permissionProcess = 0;

        String pkgName = getPkgNameByActivationId(activationId);

        try {
            int responseCode = bean.responseCode;
            int licenseStatus = bean.licenseStatus;
            int enrollStatus = bean.enrollStatus;
            licenseKey = bean.licenseKey;
            Log.d(TAG1, "processValidationResponse(): responseCode: " + responseCode
                    + ", license key: " + (licenseKey == null ? null : "****") + " | LicenseStatus : " + licenseStatus
                    + " | enrollStatus : " + enrollStatus);

            // Response 501 is routed to the network catch, which reports HTTP 500 with code 501
            // instead of 400 with 301.
            if (responseCode == 501) {
                throw new NetworkErrorException(TAG1
                        + "processValidationResponse(): KLMS_NO_NETWORK_MDM.");
            }

            // A status of -1 changes only bean.licenseStatus to 1, while the local licenseStatus
            // keeps -1. A status of 0 throws and ends in the generic failure report.
            if (licenseStatus == -1) {
                bean.licenseStatus = 1;
            } else if (licenseStatus == 0) {
                throw new Exception(TAG1 + "processValidationResponse(): Validation Failed.");
            }

            switch (responseCode) {
                // In these cases and in 3103, only bean.licenseStatus changes. The local
                // licenseStatus later given to setLicenseStatusByActivationId keeps the server's
                // value.
                case 1000:
                case 3115:
                case 3117:
                    Log.d(TAG1, "processValidationResponse(): LicenseStatus.ACTIVE");
                    bean.licenseStatus = 1;
                    KlmsDataStore.getInstance().setActivatedAfterReset();

                    break;

                case 3162:
                case 3163:
                // Each case from here on that changes the local status also removes the package's
                // license through removePackagePermissions.
                case 3102:
                    Log.d(TAG1, "processValidationResponse(): LicenseStatus.DEACTIVATED");
                    licenseStatus = 2;
                    bean.licenseStatus = 2;
                    removePackagePermissions(pkgName);
                    break;

                case 3101:
                    Log.d(TAG1, "processValidationResponse(): LicenseStatus.EXPIRED");
                    licenseStatus = 3;
                    bean.licenseStatus = 3;
                    removePackagePermissions(pkgName);
                    break;

                case 3113:
                    Log.d(TAG1, "processValidationResponse(): LicenseStatus.EXHAUSTED_ASH");
                    licenseStatus = 14;
                    bean.licenseStatus = 14;
                    removePackagePermissions(pkgName);
                    break;

                case 3104:
                    Log.d(TAG1, "processValidationResponse(): LicenseStatus.TERMINATED");
                    licenseStatus = 4;
                    bean.licenseStatus = 4;
                    removePackagePermissions(pkgName);
                    break;

                // Unlike 3171, code 3103 sets only the bean's status to 5. The local status and
                // the package license are left unchanged.
                case 3103:
                    Log.d(TAG1, "processValidationResponse(): LicenseStatus.INVALID");
                    bean.licenseStatus = 5;
                    break;

                case 3171:
                    Log.d(TAG1, "processValidationResponse(): LicenseStatus.INVALID");
                    licenseStatus = 5;
                    bean.licenseStatus = 5;
                    removePackagePermissions(pkgName);
                    break;

                default:
                    Log.d(TAG1, "responseCode doesn't match: " + responseCode);
                    break;
            }

            // The next validation time must be stored before the alarm is enabled, so that the
            // alarm uses the new time.
            LicenseUtils.updateDeviceData(bean);
            LicenseUtils.setNextValidationAlarmByActivationId(bean.activationId, bean.nextValidationTime);
            LicenseUtils.enableKlmValidationAlarm(bean.activationId);

            // ELM revalidation runs only when the status was stored, and only then is result set
            // to true.
            if (LicenseUtils.setLicenseStatusByActivationId(bean.activationId, licenseStatus)) {
                result = true;
                permissionProcess = bean.permissionProcessType;
                Log.d(TAG1, "processValidationResponse()"
                        + "  PermissionProcessType : " + permissionProcess);

                /* If permissionProcess type is 1, then execute the below code flow. */
                if (1 == permissionProcess) {
                    Log.d(TAG1, "processValidationResponse(). ELM Validation for all pkgName");
                    LicenseBridge.getElmInstance().handleAllLicenseValidation();
                } else {
                    Log.d(TAG1, "ELM Validation only for pkgName: " + pkgName);
                    String instanceId = LicenseBridge.getInstance().getInstanceId(pkgName);
                    LicenseBridge.getElmInstance().handleElmValidationRequest(instanceId);
                }
            }

            // Status 2 or 4 cancels the alarm that was enabled just above, so deactivated and
            // terminated activations stop validating.
            if (licenseStatus == 2
                    || licenseStatus == 4) {
                Log.d(TAG1, "processValidationResponse(): DEACTIVATED / TERMINATED");
                LicenseUtils.disableKlmValidationAlarm(bean.activationId);
            }

            // The bean's requester is used only when the status was stored; otherwise the report
            // names pkgName.
            if (bean.requesterPackageName != null && result) {
                requesterPkgName = bean.requesterPackageName;
            } else {
                requesterPkgName = pkgName;
            }

            // This report is always "success" with HTTP 200 and carries the server's response
            // code, including codes for deactivated, expired or terminated licenses.
            LicenseBridge.getInstance().sendResultToMdm(200, responseCode,
                    801, "success", "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx", pkgName, requesterPkgName, bean.rightsObject, licenseKey);


        } catch (NetworkErrorException ne) {
            Log.e(TAG1, "processValidationResponse() has NetworkErrorException.");
            ne.printStackTrace();
            LicenseBridge.getInstance().sendResultToMdm(500, 501,
                    801, "fail", "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx", pkgName, pkgName, null, licenseKey);

            LicenseUtils.setNextValidationAlarmByActivationId(bean.activationId, 86400000L);
            LicenseUtils.enableKlmValidationAlarm(bean.activationId);
        } catch (Exception e) {
            Log.e(TAG1, "processValidationResponse() has Exception.");
            e.printStackTrace();

            LicenseBridge.getInstance().sendResultToMdm(400, 301,
                    801, "fail", "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx", pkgName, pkgName, null, licenseKey);
            LicenseUtils.setNextValidationAlarmByActivationId(bean.activationId, 86400000L);
            LicenseUtils.enableKlmValidationAlarm(bean.activationId);
        } finally {
            Log.i(TAG1, "processValidationResponse().END");
        }
    }

    /**
     * Returns the package name of the first deviceinfo row whose _id matches. It returns null when
     * no row matches or the lookup throws, and the manager is closed either way.
     */
    private static String getPkgNameByActivationId(int _id) {
        Log.d("ENTM:DataBaseUtils", "getPkgNameByActivationId(): _id = " + _id);

        String pkgName = null;
        KlmsDataStore dbManager = LicenseAgentUtils.getManager();
        try {
            DeviceInfoRecord record = new DeviceInfoRecord();
            record.rowId = _id;
            ArrayList<DeviceInfoRecord> deviceinfo = dbManager.fetchData("_id=?", record);

            if (!deviceinfo.isEmpty()) {
                pkgName = deviceinfo.get(0).packageName;
            }
        } catch (Exception e) {
            Log.e("ENTM:DataBaseUtils", "getPkgNameByActivationId() has Exception.");
            e.printStackTrace();
        } finally {
            dbManager.close();
        }

        return pkgName;
    }

    /**
     * Checks each precondition in order, then sends task 7 to the ELM validate path. A false URL
     * check returns silently. A missing or "-1" instance id, or a missing rights object or license
     * type, throws and re-arms the alarm at the check frequency while retryCount is below 2. A
     * deleted package is only logged, because isDeletedPackage has already removed its license and
     * alarm.
     */
    public void processValidateRequest(ElmValidateBean bean) {
        Log.i(TAG, "processValidateRequest().START");
        String pkgName = bean.packageName;
        try {
            String serverUrl = KlmUtils.getServerAddress(bean);

            if (!checkLicenseServerUrl(serverUrl, bean)) {
                return;
            }

            if ((bean.instanceId == null) || bean.instanceId.equalsIgnoreCase("-1")) {
                throw new Exception();
            }

            if (isDeletedPackage(bean)) {
                throw new PackageManager.NameNotFoundException();
            }

            RightsObject rightsObject = LicenseBridge.getInstance().getRightsObjectByAdmin(pkgName);

            if ((rightsObject != null) && (rightsObject.getLicenseType() != null)) {
                // The alarm is re-armed before the request is built, so the next validation is
                // scheduled even if building or sending fails.
                LicenseUtils.enableElmValidationAlarm(bean.instanceId, rightsObject.getUploadFrequencyTime());
            } else {
                throw new Exception();
            }

            ElmValidationRequest validationRequest = new ElmValidationRequest(bean);
            JSONObject object = validationRequest.data;

            if (object == null) {
                Log.e(TAG, "processValidateRequest(). DataManager.compriseValidateRequestData() return Null.");
                throw new Exception();
            }

            String url = serverUrl + "/elm/license/v3/validate";
            LicenseTask task = new LicenseTask(7, url, bean, object);
            runTask(task);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "processValidateRequest(). NameNotFoundException. Package is deleted." + e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "processValidateRequest(). Exception." + e);
            e.printStackTrace();
            Log.i(TAG, "ValidateRequestModule.failProcess().");
            if ((bean.instanceId != null) && (bean.packageName != null)) {
                if (bean.retryCount < 2) {
                    bean.retryCount += 1;
                    LicenseUtils.enableElmValidationAlarm(bean.instanceId, getCheckFrequencyMillis());
                }
            }
        } finally {
            Log.i(TAG, "processValidateRequest(). END");
        }
    }

    /**
     * Reports whether an ELM package is gone. A null package name gives false. A package
     * KlmUtils.isPackageInstalled reports missing gets its alarm disabled and its license reset
     * and deleted; the on-premise status is recovered, an uninstall log is saved, and the result
     * is true. Any other exception also gives true, but with no cleanup.
     */
    public static boolean isDeletedPackage(ElmValidateBean bean) {
        Log.i(TAG, "isDeletedPackage().");
        String requesterPkgName = bean.instanceId;
        String pkgName = bean.packageName;
        if (null != pkgName) {
            Log.d(TAG, "isDeletedPackage(). null != pkgName");
            try {
                if (!KlmUtils.isPackageInstalled(pkgName)) {

                    throw new PackageManager.NameNotFoundException(pkgName + "is deleted.");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException. :" + e.toString());
                LicenseUtils.disableElmValidationAlarm(requesterPkgName);
                LicenseBridge.getInstance().resetLicenseByAdmin(pkgName);
                LicenseBridge.getInstance().deleteLicenseByAdmin(pkgName);
                LicenseBridge.getInstance().recoverOnPremiseLicenseStatus();
                String logData = LicenseUtils.buildElmLog (pkgName,null,"Permissions removed"
                + " by uninstallation",null);
                LicenseUtils.saveLogData(logData);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "isDeletedPackage(). Exception. " + e);
                return true;
            } finally {
                Log.i(TAG, "isDeletedPackage().END");
            }

            return false;
        }

        return false;
    }

    /**
     * Sends task 14 to the uninstall path for each deviceinfo row matching pkgName. Exceptions are
     * not caught here and reach processDeactivationRequest; the manager is still closed in
     * finally. No row throws. A false URL check returns without sending anything further.
     */
    public void sendUninstallRequest(KlmDeactivationBean bean) throws Exception {

        KlmsDataStore dbManager = LicenseAgentUtils.getManager();
        String pkgName = bean.packageName;
        String[] pkgNameArgs = new String[1];
        pkgNameArgs[0] = pkgName;
        DeviceInfoRecord deviceInfo = new DeviceInfoRecord();
        deviceInfo.packageName = pkgName;
        try {

            ArrayList<DeviceInfoRecord> recordList = dbManager.queryDeviceInfo("PACKAGE_NAME=?", deviceInfo, pkgNameArgs);
            if (recordList.isEmpty()) {
                throw new Exception(TAG2 + "Activation Record does not exist.");
            }

            for (DeviceInfoRecord record : recordList) {
                // Each returned row is rechecked for an exact package match before a request is
                // sent for it.
                if (record.packageName.equals(pkgName)) {

                    // An empty key in the bean is filled from the stored record, so the request
                    // and later reports carry the activated key.
                    if (TextUtils.isEmpty(bean.licenseKey)) {
                        bean.licenseKey = record.licenseKey;
                    }

                    boolean onPremiseActivation = KlmUtils.isOnPremiseLicense(bean.packageName);

                    String serverAddress = KlmUtils.getKlmsServerAddress(onPremiseActivation);

                    if (!checkLicenseServerUrl(serverAddress, bean)) {
                        return;
                    }

                    bean.deviceTrackerId = record.trackerId;
                    KlmDeactivationRequest deactivation = new KlmDeactivationRequest(bean);
                    JSONObject deactivationRequestJSON = deactivation.data;

                    if (deactivationRequestJSON == null) {
                        throw new Exception(TAG2 + "deactivationRequestJSON is Null.");
                    } else {
                        String url;

                        // On-premise uninstall is sent only when the uninstallLicense policy is
                        // enabled. Otherwise it throws, which reports a failure upstream.
                        // On-premise uses the v4 path and everything else v5.
                        if (onPremiseActivation && !KlmUtils.isPolicyEnabled("uninstallLicense")) {
                            Log.d(TAG2, "processDeactivationRequest(): No authorized to call this url.");
                            throw new Exception(TAG2 + "No authorized to call this url.");
                        }

                        url = (onPremiseActivation ? (serverAddress + "/klm-rest/v4/device/uninstall.do") : serverAddress + "/klm-rest/v5/device/uninstall.do");
                        LicenseTask task = new LicenseTask(14, url, bean, deactivationRequestJSON);
                        runTask(task);
                    }
                }
            }
        } finally {
            dbManager.close();
        }
    }

    /**
     * Picks one of three ways to deactivate. An uninstalled package whose key another app still
     * uses is deactivated locally, with a 1000/803 log and no server call. A package with no
     * activation is unenrolled when it also has no license, and type 900 then fails. Anything else
     * goes to sendUninstallRequest. Each failure reports HTTP 0 with code 3103 for an invalid key
     * and 301 otherwise, but only when pkgName is known. For type -1, local deactivation still
     * runs.
     */
    public void processDeactivationRequest(KlmDeactivationBean bean) {
        Log.i(TAG2, "processDeactivationRequest().START");
        int deactivationType = 0;
        String pkgName = null;
        String requesterPkgName = null;
        String licenseKey = null;
        String uuid = null;

        try {
            uuid = bean.processUuid;
            pkgName = bean.packageName;
            deactivationType = bean.deactivationType;
            requesterPkgName = bean.requesterPackageName;
            licenseKey = bean.licenseKey;

            if ((requesterPkgName == null) || requesterPkgName.isEmpty()) {
                requesterPkgName = pkgName;
            }

            Log.d(TAG2, "initiator: " + deactivationType + "| pkgName: " + pkgName + "| requesterPkgName : " + requesterPkgName + "| uuid : " + uuid);

            /* If the package was uninstalled and another app has activated the same key,
            deactivate locally without sending a deactivation request to the server. */
            if (deactivationType == -1 && LicenseUtils.isSameTrackerIdInDeviceDB(pkgName)) {
                Log.d(TAG2, "processDeactivationRequest() package was uninstalled but another app has activated the same key.");
                // Permission type 2 is not 1, so deactivationProcess revalidates only this
                // package's ELM license.
                deactivationProcess(-1, 2, pkgName);
                LicenseUtils.saveLogData(LicenseUtils.buildKlmLog(pkgName, requesterPkgName, licenseKey, 803
                        , 1000, pkgName));
            } else if (!KlmUtils.hasActivation(pkgName)) {
                if (!KlmUtils.hasLicenseForPackage(pkgName)) {
                    unenrollPackage(pkgName);
                }

                if (deactivationType == 900) {
                    // Only an API call (type 900) is reported as failed when nothing is activated;
                    // other types are just logged.
                    throw new Exception(TAG2 + " - Knox License not activated for package " + pkgName );
                } else {
                    Log.d(TAG2, "There is no Knox license activated for " + pkgName);
                }
            } else {
                sendUninstallRequest(bean);
            }
        } catch (InterruptedException e) {
            Log.e(TAG2, "processDeactivationRequest() has InterruptedException.");
            e.printStackTrace();
            if (pkgName != null) {
                LicenseBridge.getInstance().sendResultToMdm(0, 301, 802, "fail", uuid, pkgName, requesterPkgName, null, licenseKey);
            }
            if (deactivationType == -1) {
                deactivationProcess(-1, 2, pkgName);
            }

        } catch (InvalidKeyException e) {
            Log.e(TAG2, "processDeactivationRequest() has InvalidKeyException.");
            e.printStackTrace();
            if (pkgName != null) {
                LicenseBridge.getInstance().sendResultToMdm(0, 3103,
                        802, "fail", uuid, pkgName, requesterPkgName, null, licenseKey);
            }
            if (deactivationType == -1) {
                deactivationProcess(-1, 2, pkgName);
            }
        } catch (Exception e) {
            Log.e(TAG2, "processDeactivationRequest() has Exception.");
            e.printStackTrace();
            if (pkgName != null) {
                LicenseBridge.getInstance().sendResultToMdm(0, 301, 802, "fail", uuid, pkgName, requesterPkgName, null, licenseKey);
            }
            if (deactivationType == -1) {
                deactivationProcess(-1, 2, pkgName);
            }
        } finally {
            Log.i(TAG2, "processDeactivationRequest().END");
        }
    }

    /**
     * Sends task 12 to the v4 validateTrackKey path for on-premise packages and to the v5 path
     * otherwise, once the URL check passes. A false URL check sends nothing. For on-premise, the
     * validateTrackKey policy is checked after the JSON is built; when the policy is disabled, it
     * returns without sending. A null JSON body or any other exception is only logged, with no
     * retry scheduled here.
     */
    public void processValidationRequest(KlmValidationBean bean) {
        Log.i(TAG1, "processValidationRequest().START");
        try {
            boolean isPO = KlmUtils.isOnPremiseLicense(bean.packageName);

            String serverUrl = KlmUtils.getKlmsServerAddress(isPO);

            if (checkLicenseServerUrl(serverUrl, bean)) {
                KlmValidationRequest klmValidationRequest = new KlmValidationRequest(bean);
                JSONObject object = klmValidationRequest.data;

                if (object == null) {
                    throw new Exception("compriseKLMValidationRequestData return Null.");
                }

                serverUrl = isPO ? (serverUrl + "/klm-rest/v4/validateTrackKey.do") : serverUrl + "/klm-rest/v5/validateTrackKey.do";

                if (isPO && !KlmUtils.isPolicyEnabled("validateTrackKey")) {
                    Log.d(TAG1, "processValidationRequest(): No authorized to call this url.");
                    return;
                }

                LicenseTask task = new LicenseTask(12, serverUrl, bean, object);
                runTask(task);
            }
        } catch (Exception e) {
            Log.e(TAG1, "processValidationRequest() has Exception.");
            e.printStackTrace();
        } finally {
            Log.i(TAG1, "processValidationRequest().END");
        }
    }

}
