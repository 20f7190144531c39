/*
 * Builds the JSON request bodies the agent sends for ELM registration, validation and log upload,
 * and for KLM activation, deactivation, validation, container created/removed and attribution
 * events. Each static method copies fields from a request bean and, for most, a
 * DeviceInfoCollector into a payload. The three ELM builders hand PackageInfo and DeviceInfo
 * objects to the JSON helper class, while the KLM and container builders assemble a "payLoad"
 * object themselves and add a "signature" from KLMSUtility.getTransactionId(); the attribution
 * builder adds no signature. The activation builder reads stored DeviceData rows through a
 * DataSource, asks checkReplacementOrUnion to choose the install type, and closes every DataSource
 * it opens in a finally block. The class keeps no state between calls.
 */
package com.samsung.klmsagent.datamanager;

import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.DeviceInfo;
import com.samsung.klmsagent.bean.PackageInfo;
import com.samsung.klmsagent.bean.attribution.AttributionRequestBean;
import com.samsung.klmsagent.bean.container.ContainerCreatedRequestBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedRequestBean;
import com.samsung.klmsagent.bean.elm.ELMActivationRequestBean;
import com.samsung.klmsagent.bean.elm.ELMUploadRequestBean;
import com.samsung.klmsagent.bean.elm.ELMValidationRequestBean;
import com.samsung.klmsagent.bean.klm.KLMActivationRequestBean;
import com.samsung.klmsagent.bean.klm.KLMDeactivationRequestBean;
import com.samsung.klmsagent.bean.klm.KLMValidationRequestBean;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.deviceinfo.DeviceInfoCollector;
import com.samsung.klmsagent.util.JSON;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    /**
     * Prefix prepended to log messages in the KLM, container and attribution builders.
     */
    private static final String TAG = "DataManager() : ";

    /**
     * Puts the collector's device fields into a DeviceInfo and the bean's package name, version
     * and APK hash into a PackageInfo, then passes both with the license key to
     * JSON.compriseRegisterRequestJSON. Returns null when the collector is null or any step
     * throws, so callers must check for null.
     */
    public static JSONObject compriseRegisterRequestData(ELMActivationRequestBean registerRequestContainer,
                                                         DeviceInfoCollector deviceInfoCollector) {
        KLMSLogger.i("DataManager.compriseRegisterRequestData()");
        JSONObject mJSONObject = null;
        try {
            DeviceInfo mDeviceInfo = new DeviceInfo();
            PackageInfo mPackageInfo = new PackageInfo();

            // The bean is read only inside this branch, so a null collector returns null without
            // touching the bean.
            if (deviceInfoCollector != null) {
                mDeviceInfo.setIMEI(deviceInfoCollector.getDeviceId());
                mDeviceInfo.setModel(deviceInfoCollector.getModelName());
                mDeviceInfo.setAndroidVersion(deviceInfoCollector.getAndroidVersion());
                mDeviceInfo.setBuildNumber(deviceInfoCollector.getBuildNumber());
                mDeviceInfo.setMCC(deviceInfoCollector.getMCC());
                mDeviceInfo.setEsdkVer(deviceInfoCollector.getEsdkVer());
                mDeviceInfo.setDeviceCarrier(deviceInfoCollector.getDeviceCarrier());
                mDeviceInfo.setSimCarrier1(deviceInfoCollector.getMNC1());
                mDeviceInfo.setSimCarrier2(deviceInfoCollector.getMNC2());
                mDeviceInfo.setCilentTimeZone(deviceInfoCollector.getClientTimeZone());

                mPackageInfo.setPackageName(registerRequestContainer.getPakcageName());
                mPackageInfo.setPackageVersion(registerRequestContainer.getPakcageVer());
                mPackageInfo.setApkHash(registerRequestContainer.getApkHash());

                mJSONObject = JSON
                        .compriseRegisterRequestJSON(registerRequestContainer.getLicenseKey(), mDeviceInfo,
                                mPackageInfo);
                if (mJSONObject == null) {
                    mJSONObject = null;
                }
            }
            else {
                KLMSLogger.e("DataManager.compriseRegisterRequestData() Device Info Collecer is NULL");
            }
        } catch (Exception e) {
            KLMSLogger.e("DataManager.compriseRegisterRequestData() : Exception was occurred.");
            KLMSLogger.e(e.getMessage());
            mJSONObject = null;
        }

        return mJSONObject;
    }

    /**
     * Sends the bean's instance id, package info and client time zone. Only KLMS_INTENT passes its
     * string as intent type, so KLMS_INTENT gives "KLMS" while INNER_INTENT, UN_KNOWN and null all
     * give an empty string.
     */
    public static JSONObject compriseValidateRequestData(ELMValidationRequestBean validateRequestContainer,
                                                         EnumSeries.PushPointOfValidation mPushPoint) {
        KLMSLogger.i("DataManager.compriseValidateRequestData()");
        PackageInfo mPackageInfo = new PackageInfo();
        mPackageInfo.setPackageName(validateRequestContainer.getPackageName());
        mPackageInfo.setPackageVersion(validateRequestContainer.getPackageVersion());
        mPackageInfo.setApkHash(validateRequestContainer.getApkHash());
        String mIntentType = "";
        if (mPushPoint == EnumSeries.PushPointOfValidation.KLMS_INTENT) {
            mIntentType = mPushPoint.toString();
        }
        return JSON
                .compriseValidateRequestJSON(validateRequestContainer.getInstanceId(), mPackageInfo,
                        validateRequestContainer.getClientTimezone(),
                        mIntentType);
    }

    /**
     * Changes logData in place: an "apk_hash" entry, if present, is read and removed before
     * logData is embedded, so the hash travels in the package info instead of inside the log.
     */
    public static JSONObject compriseUploadRequestData(ELMUploadRequestBean uploadRequestContainer, JSONObject logData) {
        KLMSLogger.i("DataManager.compriseUploadRequestData()");
        PackageInfo mPackageInfo = new PackageInfo();
        mPackageInfo.setPackageName(uploadRequestContainer.getPackageName());
        mPackageInfo.setPackageVersion(uploadRequestContainer.getPackageVersion());
        String apkHash = null;
        try {
            apkHash = logData.getString("apk_hash");
            // Runs only after getString succeeds; when the key is absent getString throws
            // JSONException and logData is left unchanged.
            logData.remove("apk_hash");
        } catch (JSONException e) {
            // no hash in the log data; apkHash stays null
        }

        // A bean with no APK hash is logged as a removed package and takes the hash recovered from
        // the log, which may itself be null. A hash already in the bean wins over the log's, and
        // the bean is modified by this step.
        if (uploadRequestContainer.getApkHash() == null) {
            KLMSLogger.i("compriseUploadRequestData : Package Removed."
                    + uploadRequestContainer.getPackageName());
            uploadRequestContainer.setApkHash(apkHash);
        }

        mPackageInfo.setApkHash(uploadRequestContainer.getApkHash());
        return JSON.compriseUploadRequestJSON(uploadRequestContainer.getInstanceId(),
                mPackageInfo, logData);
    }

    /**
     * Builds a "payLoad" with device id, model, platform, enroll time as a string of milliseconds,
     * license key, the package name as "mdmId" and an installType, plus a transaction-id
     * "signature". Returns null when the collector is null or anything throws.
     */
    public static JSONObject compriseKLMActivationRequestData(KLMActivationRequestBean klmRegisterRequestContainer,
                                                       DeviceInfoCollector deviceInfoCollector) {
        KLMSLogger.i("DataManager() : compriseKLMRegisterRequestData().START");
        // Opened before the try so the finally block closes it on every path, including the early
        // return inside the try.
        DataSource fetchDataSource = DataSourceManager.getDataSource();
        JSONObject registerRequestJSON = new JSONObject();

        try{
            if (deviceInfoCollector != null) {
                JSONObject payLoadJsonObject = new JSONObject();
                payLoadJsonObject.put("deviceId", deviceInfoCollector.getDeviceId());
                payLoadJsonObject.put("model", deviceInfoCollector.getModelName());
                payLoadJsonObject.put("platform", deviceInfoCollector.getAndroidVersion());
                payLoadJsonObject.put("deviceEnrollTime", "" + System.currentTimeMillis());
                payLoadJsonObject.put("licenseKey", klmRegisterRequestContainer.getLicenseKey());
                payLoadJsonObject.put("mdmId", klmRegisterRequestContainer.getPackageName());

                // A null selection reads all stored DeviceData rows; whether any exist decides
                // between the first-install branch and the replacement/union check.
                List<DeviceData> deviceList = fetchDataSource.fetchData(null, new DeviceData());
                // With no stored devices, installType is 1 when shared preferences report Knox
                // status from KLAT, otherwise 3.
                if(deviceList.size() == 0){

                    int installType = 3;
                    if(KLMSSharedPreferences.getInstance().getKnoxStatusFromKLAT()){
                        installType = 1;
                        KLMSLogger.i(TAG + "installType: UNION(for KLAT): "+installType);
                        payLoadJsonObject.put("installType", installType);
                    }else{
                        installType = 3;
                        KLMSLogger.i(TAG + "installType: RESET: "+installType);
                        payLoadJsonObject.put("installType", installType);
                    }
                }
                else{
                    // With stored devices, a row for the same package name gives installType 2 and
                    // sends that row's tracker id as "oldDeviceTrackerId"; no match gives 1.
                    // checkReplacementOrUnion opens and closes its own DataSource.
                    DeviceData deviceData = checkReplacementOrUnion(klmRegisterRequestContainer.getPackageName());
                    if(deviceData != null) {
                        int installType = 2;
                        KLMSLogger.i(TAG + "installType: REPLACEMENT: " + installType);
                        payLoadJsonObject.put("installType", installType);
                        payLoadJsonObject.put("oldDeviceTrackerId", deviceData.getTrackerId());
                    }
                    else{
                        int installType = 1;
                        KLMSLogger.i(TAG + "installType: UNION: " + installType);
                        payLoadJsonObject.put("installType", installType);
                    }
                }

                // mcc and mnc are added only when non-null and non-empty; mnc takes the first
                // SIM's value.
                if (deviceInfoCollector.getMCC() != null && !deviceInfoCollector.getMCC().isEmpty()) {
                    payLoadJsonObject.put("mcc", deviceInfoCollector.getMCC());
                }

                if (deviceInfoCollector.getMNC1() != null && !deviceInfoCollector.getMNC1().isEmpty()) {
                    payLoadJsonObject.put("mnc", deviceInfoCollector.getMNC1());
                }

                String transactionID = KLMSUtility.getTransactionId();
                registerRequestJSON.put("payLoad", payLoadJsonObject);
                registerRequestJSON.put("signature", transactionID);

                // the request carries the license key, so only the signature is logged
                KLMSLogger.v(TAG + "registerRequestJSON built, signature: " + transactionID);

                // The finally block still runs, closing the data source, before this object
                // reaches the caller.
                return registerRequestJSON;
            }
            else {
                KLMSLogger.e(TAG + "compriseKLMRegisterRequestData(): DeviceInfoCollector is NULL");
            }

        }catch (Exception e) {
            KLMSLogger.e(TAG + "compriseKLMRegisterRequestData() has Exception.");
            e.printStackTrace();
            registerRequestJSON = null;
        } finally {
            fetchDataSource.close();
            KLMSLogger.i(TAG + "compriseKLMRegisterRequestData().END");
        }

        // Reached only when the collector was null or an exception was caught.
        return null;
    }

    /**
     * Queries stored DeviceData rows whose PACKAGE_NAME equals packageName, passing "ASC" as
     * order, and returns the first. Returns null when nothing matches or the query throws; a
     * non-null result is the replacement case, null the union case.
     */
    public static DeviceData checkReplacementOrUnion(String packageName){

        DataSource fetchDataSource = DataSourceManager.getDataSource();
        String selection = "PACKAGE_NAME=?";
        String selectionArgs[] = new String[]{
                packageName
        };

        DeviceData dd = new DeviceData();
        dd.setPackageName(packageName);

        try{
            List<DeviceData> deviceList = fetchDataSource.fetchData(selection, dd, "ASC", selectionArgs);
            if(deviceList != null && !deviceList.isEmpty()){
                KLMSLogger.i(TAG + "Replacement Case.");
                dd = deviceList.get(0);
            }
            else{
                KLMSLogger.i(TAG + "Union Case.");
                dd = null;
            }

        }catch (Exception e){
            // An exception is reported as the union case by returning null instead of propagating.
            dd = null;
        }finally {
            fetchDataSource.close();
        }
        return dd;
    }

    /**
     * Builds a payload with level 0, the caller's trackingID as trackerId, the package name as
     * mdmId, a millisecond timestamp and the device id as "id", plus a signature. Returns null
     * when the collector is null or anything throws.
     */
    public static JSONObject compriseKLMDeactivationRequestData(KLMDeactivationRequestBean klmDeactivationRequestBean,
                                                                DeviceInfoCollector deviceInfoCollector, String trackingID) {
        KLMSLogger.i("DataManager() : compriseKLMDeactivationRequestData().START");
        JSONObject registerRequestJSON = new JSONObject();
        try{
            if (deviceInfoCollector != null) {
                JSONObject payLoadJsonObject = new JSONObject();
                payLoadJsonObject.put("level", 0);

                // The license key is sent only when the initiator code equals 900; any other
                // initiator omits it.
                if(klmDeactivationRequestBean.getInitiator() == 900)
                    payLoadJsonObject.put("licenseKey", klmDeactivationRequestBean.getLicenseKey());

                payLoadJsonObject.put("trackerId", trackingID);
                payLoadJsonObject.put("mdmId", klmDeactivationRequestBean.getPackageName());
                // Stored as a number, whereas the activation builder sends its enroll time as a
                // string.
                payLoadJsonObject.put("timestamp", System.currentTimeMillis());
                payLoadJsonObject.put("id", deviceInfoCollector.getDeviceId());

                String transactionID = KLMSUtility.getTransactionId();
                registerRequestJSON.put("payLoad", payLoadJsonObject);
                registerRequestJSON.put("signature", transactionID);

                // the request may carry the license key, so only the signature is logged
                KLMSLogger.v(TAG + "registerRequestJSON built, signature: " + transactionID);

                return registerRequestJSON;
            }
            else {
                KLMSLogger.e(TAG + "compriseKLMDeactivationRequestData(): DeviceInfoCollector is NULL");
            }

        }catch (Exception e) {
            KLMSLogger.e(TAG + "compriseKLMDeactivationRequestData() has Exception.");
            e.printStackTrace();
            registerRequestJSON = null;
        } finally {
            KLMSLogger.i(TAG + "compriseKLMDeactivationRequestData().END");
        }

        return null;
    }

    /**
     * Sends a one-element "trackerIdList" holding the bean's track id, level 0 and a signature. On
     * JSONException the partly built object is returned, possibly lacking payLoad or signature,
     * never null.
     */
    public static JSONObject compriseKLMValidationRequestData(KLMValidationRequestBean validationRequestBean){
        KLMSLogger.i("DataManager() : compriseKLMValidationRequestData().START");
        JSONObject requestJSON = new JSONObject();
        try{

            JSONObject payLoadJsonObject = new JSONObject();
            JSONArray trackIdsArray = new JSONArray();
            trackIdsArray.put(validationRequestBean.getTrackId());

            payLoadJsonObject.put("trackerIdList", trackIdsArray);
            payLoadJsonObject.put("level", 0);

            requestJSON.put("payLoad", payLoadJsonObject);
            String transactionID = KLMSUtility.getTransactionId();
            requestJSON.put("signature", transactionID);

            KLMSLogger.v(TAG + "registerRequestJSON.toString(): " + requestJSON.toString());

        } catch (JSONException e) {
            KLMSLogger.e(TAG + "compriseKLMValidationRequestData() has Exception.");
            e.printStackTrace();
        }
        finally {
            KLMSLogger.i(TAG + "compriseKLMValidationRequestData().END");
        }

        return requestJSON;
    }

    /**
     * Payload holds trackerID as deviceTrackId, the bean's container id and a timestamp, plus a
     * signature. An exception is logged and the partly filled object is still returned, never
     * null.
     */
    public static JSONObject compriseContainerCreatedRequestData(ContainerCreatedRequestBean containerCreatedRequestBean, String trackerID){
        KLMSLogger.i("DataManager() : compriseContainerCreatedRequestData().START");
        JSONObject requestJSON = new JSONObject();

        try{
            //request.payLoad data
            JSONObject payLoadJsonObject = new JSONObject();
            payLoadJsonObject.put("deviceTrackId", trackerID);
            payLoadJsonObject.put("containerId", containerCreatedRequestBean.getContainerID());
            payLoadJsonObject.put("timestamp", System.currentTimeMillis());

            //request.signature
            String transactionID = KLMSUtility.getTransactionId();

            requestJSON.put("payLoad", payLoadJsonObject);
            requestJSON.put("signature", transactionID);

            KLMSLogger.v(TAG + "registerRequestJSON.toString(): " + requestJSON.toString());

        }
        catch (Exception e){
            KLMSLogger.e("compriseContainerCreatedRequestData() has Exception.");
            e.printStackTrace();
        }
        finally {
            KLMSLogger.i(TAG + "compriseContainerCreatedRequestData().END");
        }

        return requestJSON;
    }

    /**
     * Sends level 1, where the device deactivation and validation builders send 0, with the
     * tracker id, the container id as "id", a timestamp and a signature. Like the other container
     * builder it returns the object even after an exception.
     */
    public static JSONObject compriseContainerRemovedRequestData(ContainerRemovedRequestBean containerRemovedRequestBean){
        KLMSLogger.i("DataManager() : compriseContainerRemovedRequestData().START");
        JSONObject requestJSON = new JSONObject();

        try{
            //payLoad
            JSONObject payLoadJsonObject = new JSONObject();
            payLoadJsonObject.put("level", 1);
            payLoadJsonObject.put("trackerId",  containerRemovedRequestBean.getTrackerId());
            payLoadJsonObject.put("id", containerRemovedRequestBean.getContainerID());
            payLoadJsonObject.put("timestamp", System.currentTimeMillis());

            //request.signature
            String transactionID = KLMSUtility.getTransactionId();
            requestJSON.put("payLoad", payLoadJsonObject);
            requestJSON.put("signature", transactionID);

            KLMSLogger.v(TAG + "registerRequestJSON.toString(): " + requestJSON.toString());

        }
        catch (Exception e){
            KLMSLogger.e("compriseContainerRemovedRequestData() has Exception.");
            e.printStackTrace();
        }
        finally {
            KLMSLogger.i(TAG + "compriseContainerRemovedRequestData().END");
        }

        return requestJSON;
    }

    /**
     * Builds a "params" array with a single type/state/packageName object, device identity fields,
     * an event time string and optional country code, mnc and mcc. No signature is added, and
     * after an exception the partly filled object is returned.
     */
    public static JSONObject compriseAttributionRequestData(AttributionRequestBean attributionRequestBean,
                                                            DeviceInfoCollector deviceInfoCollector){

        KLMSLogger.i("DataManager() : compriseAttributionRequestData().START");
        JSONObject requestJSON = new JSONObject();

        try{
            //request.payLoad data
            JSONObject payLoadJsonObject = new JSONObject();

            // "true" or "on" in any letter case gives "on"; anything else, including null, gives
            // "off" because equalsIgnoreCase(null) returns false.
            String state = "off";
            if("true".equalsIgnoreCase(attributionRequestBean.getMode_Status()) ||
                    "on".equalsIgnoreCase(attributionRequestBean.getMode_Status()) ){
                state = "on";
            }

            JSONArray paramArray = new JSONArray();
            JSONObject paramObj = new JSONObject();
            String trackerType = attributionRequestBean.getType();
            paramObj.put("type", trackerType);
            paramObj.put("state", state);

            String packageName = attributionRequestBean.getPackageName();
            // packageName is left out entirely when null or empty.
            if( packageName != null && !packageName.isEmpty()){
                paramObj.put("packageName", packageName);
            }
            paramArray.put(paramObj);

            payLoadJsonObject.put("params", paramArray);

            // Type "gear" in any case takes platform, model and device id from the bean's gear
            // fields; any other type, or null, uses the collector.
            if("gear".equalsIgnoreCase(trackerType)) {
                payLoadJsonObject.put("platform", attributionRequestBean.getGear_Platform());
                payLoadJsonObject.put("model", attributionRequestBean.getGear_Model());
                payLoadJsonObject.put("deviceId", attributionRequestBean.getGear_DeviceId());
            }
            else{
                payLoadJsonObject.put("platform", deviceInfoCollector.getAndroidVersion());
                payLoadJsonObject.put("model", deviceInfoCollector.getModelName());
                payLoadJsonObject.put("deviceId", deviceInfoCollector.getDeviceId());
            }

            payLoadJsonObject.put("eventTime", "" + System.currentTimeMillis());

            // The collector is used here for every type, so a null collector throws, is caught
            // below, and the returned object has no payLoad.
            if (deviceInfoCollector.getCountryISOFromCSC() != null && !deviceInfoCollector.getCountryISOFromCSC().isEmpty()) {
                payLoadJsonObject.put("countryCode", deviceInfoCollector.getCountryISOFromCSC());
            }

            if (deviceInfoCollector.getMNC1() != null && !deviceInfoCollector.getMNC1().isEmpty()) {
                payLoadJsonObject.put("mnc", deviceInfoCollector.getMNC1());
            }

            if (deviceInfoCollector.getMCC() != null && !deviceInfoCollector.getMCC().isEmpty()) {
                payLoadJsonObject.put("mcc", deviceInfoCollector.getMCC());
            }

            requestJSON.put("payLoad", payLoadJsonObject);
            KLMSLogger.v(TAG + "registerRequestJSON.toString(): " + requestJSON.toString());

        }
        catch (Exception e){
            KLMSLogger.e("compriseAttributionRequestData() has Exception.");
            e.printStackTrace();
        }
        finally {
            KLMSLogger.i(TAG + "compriseAttributionRequestData().END");
        }

        return requestJSON;
    }
}
