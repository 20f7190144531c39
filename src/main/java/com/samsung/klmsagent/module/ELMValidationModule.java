/*
 * Runs the client side of a license validation exchange. processValidateRequest checks the
 * licensed package and the stored rights object, re-arms the repeat alarm, and builds a JSON
 * request carrying the app hash. It sends that request asynchronously to the validate path of the
 * stored server address. processValidateResponse later reads the reply. A success re-arms the
 * alarm, passes most licenses on to an upload step and reports the result to MDMBridge, while a
 * failure is routed by HTTP code to license removal, a retry alarm or nothing. Request and
 * response failures share one retry counter on the bean, capped at two.
 */
package com.samsung.klmsagent.module;

import android.app.enterprise.IEnterpriseDeviceManager;
import android.app.enterprise.license.LicenseInfo;
import android.app.enterprise.license.RightsObject;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.os.SELinux;
import android.os.ServiceManager;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.elm.ELMUploadBean;
import com.samsung.klmsagent.bean.elm.ELMValidationBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.DataManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.MDMBridge;
import com.samsung.klmsagent.util.ErrorMapper;
import com.samsung.klmsagent.util.JSON;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import org.json.JSONObject;

public class ELMValidationModule extends ModuleBase
{
    private String TAG = "ELMValidationModule(): ";

    /**
     * Some cases stop with no request and no retry. If ONS ELM is active and the push did not come
     * from a KLMS intent, the pending API call record is closed as success. If checkConnectURL
     * rejects the stored address, the method simply returns. A deleted package is cleaned up
     * inside isDeletedPackage and only logged here. Every other exception goes to
     * validationRequestfailProcess, which may schedule a retry.
     */
    public void processValidateRequest(ELMValidationBean validateBean)
    {
        KLMSLogger.i(TAG + "processValidateRequest().START");
        
        String instanceId = null;
        
        try
        {
            KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();

            EnumSeries.PushPointOfValidation mPushPoint = validateBean.getPushPointOfValidation();

            if (isONSELMActivated() && mPushPoint != EnumSeries.PushPointOfValidation.KLMS_INTENT)
            {
                MDMBridge.deleteApiCallData("success", validateBean.getValidateRequestContainer().getInstanceId(), null);
                return;
            }
            
            String GSLBServerAddr = preferences.getElmServerAddr();
            // checkConnectURL also receives the bean. When it returns false, this method returns
            // without scheduling any retry, and the log records the address as null and a GSLB
            // call.
            if (!checkConnectURL(GSLBServerAddr, validateBean))
            {
                KLMSLogger.d(TAG + "connect URI is NULL CALL GSLB");
                return;
            }

            instanceId = validateBean.getValidateRequestContainer().getInstanceId();
            // A missing instance id throws into the generic handler. That handler then schedules
            // no retry, because validationRequestfailProcess also requires a non-null instance id.
            if (instanceId == null)
            {
                throw new Exception();
            }
            // This is thrown rather than returned so that the catch below only logs it. By this
            // point isDeletedPackage has already removed the alarm and the license data, so a
            // retry would have nothing to act on.
            if (isDeletedPackage(validateBean))
            {
                throw new PackageManager.NameNotFoundException();
            }
            // The locally stored rights object must exist and have a license type. Its upload
            // frequency re-arms the repeat alarm before the network call, so the periodic check
            // stays scheduled even if this request then fails.
            RightsObject rightObject = MDMBridge.getRightsObject(instanceId);
            if (rightObject == null || rightObject.getLicenseType() == null)
            {
                throw new Exception();
            }
            setRepeatAlarm(instanceId, rightObject.getUploadFrequencyTime());
            
            // The APK hash must be stored on the request container before
            // compriseValidateRequestData builds the JSON from it.
            validateBean.getValidateRequestContainer().setApkHash(JSON.getAPKHashString(KLMSContextManager.getContext(),validateBean.getValidateRequestContainer().getPackageName()));
            JSONObject validateRequestJSON = DataManager.compriseValidateRequestData(validateBean.getValidateRequestContainer(), validateBean.getPushPointOfValidation());
            
            if (validateRequestJSON == null)
            {
                KLMSLogger.e(TAG + "processValidateRequest(). DataManager.compriseValidateRequestData() return Null.");
                throw new Exception();
            }
            // The reply comes back tagged with ELM_VALIDATE_REQUEST and carries this same bean,
            // which is how processValidateResponse later has access to the request fields.
            LMAsyncTask LAT = new LMAsyncTask(validateRequestJSON, GSLBServerAddr + "/elm/license/validate", ProcessStates.ELM_VALIDATE_REQUEST, validateBean);

            startAsyncTask(LAT, ProcessStates.ELM_VALIDATE_REQUEST.toString());
        }
        catch (PackageManager.NameNotFoundException e)
        {
            KLMSLogger.e(TAG + "processValidateRequest(). NameNotFoundException. Package is deleted." + e);
        }
        catch (Exception e)
        {
            KLMSLogger.e(TAG + "processValidateRequest(). Exception." + e);
            e.printStackTrace();
            validationRequestfailProcess(validateBean);
        }
        finally
        {
            KLMSLogger.i(TAG + "processValidateRequest(). END");
        }
        
    }
    
    /**
     * Returns true when the licensed package is no longer installed. Before returning, it tears
     * down everything tied to the instance: the alarm, the license state, the pending API call
     * record and the stored license. If the SDK then reports no licenses at all on a ship build
     * with SELinux enforcing, B2B mode is switched on through the enterprise policy service. A
     * null instance id returns false without any check, and any other exception during the check
     * also returns true.
     */
    private boolean isDeletedPackage(LicenseBean licenseBean)
    {
        boolean result = true;
        
        KLMSLogger.i(TAG + "isDeletedPackage().");
        
        ELMValidationBean validateContainer = (ELMValidationBean)licenseBean;

        String instanceID = validateContainer.getValidateRequestContainer().getInstanceId();

        if (instanceID != null)
        {
            KLMSLogger.d(TAG + "isDeletedPackage(). null != instanceID");

            try
            {
                String pkgName = validateContainer.getValidateRequestContainer().getPackageName();
                if (!KLMSUtility.IsPackageExistInDevice(pkgName))
                {
                    throw new PackageManager.NameNotFoundException(pkgName + "is deleted.");
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                KLMSLogger.e(TAG + "NameNotFoundException. :" + e.toString());
                ModuleBase.removeAlarm(instanceID);
                MDMBridge.resetLicense(instanceID);
                MDMBridge.deleteApiCallData("success", instanceID, null);
                MDMBridge.deleteLicense(instanceID);
                MDMBridge.RecoverySKeyStatusProcessing();
                LicenseInfo[] arrayLicenseInfo = MDMBridge.getAllLicenseInfoFromSDK();
                if (arrayLicenseInfo == null && SELinux.isSELinuxEnforced() && KLMSUtility.isProduct_Ship(KLMSContextManager.getContext()))
                {
                    IEnterpriseDeviceManager mService = IEnterpriseDeviceManager.Stub.asInterface(ServiceManager.getService("enterprise_policy"));
                    if (mService != null)
                    {
                        try
                        {
                            mService.setB2BMode(true) ;
                        }
                        catch (RemoteException e1)
                        {
                            // A remote failure is only printed, and the license cleanup above
                            // stands.
                            e1.printStackTrace();
                        }
                    }
                }
                return result;
            }
            catch (Exception e)
            {
                KLMSLogger.e(TAG + "isDeletedPackage(). Exception. " + e);
                return result;
            }
            finally
            {
                KLMSLogger.i(TAG + "isDeletedPackage().END");
            }
        }
        return false;
    }

    /**
     * Schedules a one-hour retry of the whole validation. The instance id, package name and
     * package version must all be present. With a retry count of 0 the bean goes to 1 and then 2,
     * and a third failure schedules nothing.
     */
    private void validationRequestfailProcess(ELMValidationBean validationBean)
    {

        KLMSLogger.i("ValidateRequestModule.failProcess().");
        if (validationBean.getValidateRequestContainer().getInstanceId() != null && validationBean.getValidateRequestContainer().getPackageName() != null && validationBean.getValidateRequestContainer().getPackageVersion() != null && validationBean.getRetryCount() < 2)
        {
            validationBean.increseRetryCount();
            SendRetryAlarm(validationBean, getTime(EnumSeries.FailFrequency.ONE_HOUR));
        }
    }

    // ELM Validate Response
    public void processValidateResponse(ELMValidationBean validateBean)
    {
        try
        {
            KLMSLogger.v(TAG + "processValidateResponse()." + validateBean.getValidateResponseContainer().getInstanceId() + ", " + validateBean.getValidateResponseContainer().getServerTime() + ", " + validateBean.getValidateResponseContainer().getStatus() + ", " + validateBean.getValidateResponseContainer().getRO() + ", " + validateBean.getValidateResponseContainer().getError() + ", " + validateBean.getValidateResponseContainer().getLicensePermissionGroup());

            String instanceId = validateBean.getValidateResponseContainer().getInstanceId();
            String status = validateBean.getValidateResponseContainer().getStatus();
            RightsObject RO = validateBean.getValidateResponseContainer().getRO();
            android.app.enterprise.license.Error error = validateBean.getValidateResponseContainer().getError();
            
            // When the reply has no error object, one is made up: code 0 for a "success" status,
            // otherwise code 102. Code 102 is also used if mapping 0 yields null.
            if (error == null)
            {
                KLMSLogger.e(TAG + "processValidateResponse(). getError is null.");
                
                if (status.equalsIgnoreCase("success"))
                    error = ErrorMapper.getELMErrorDescription(0);
                
                if (error == null)
                    error = ErrorMapper.getELMErrorDescription(102);
            }
            
            EnumSeries.LicensePermissionGroup mLicensePermissionGroup = validateBean.getValidateResponseContainer().getLicensePermissionGroup();
            
            // If the reply carries no rights object, the locally stored one is used in its place.
            if (RO == null)
                RO = MDMBridge.getRightsObject(instanceId);
            
            EnumSeries.ResponseStatusVaule statusValue = null;
            
            if (RO != null && instanceId != null && status != null)
            {
                // Every listed field must be set, with positive issue and expiry dates and a
                // non-negative upload frequency. Any gap throws, and the catch below sends the
                // bean down the one-hour fail path.
                if (RO.getExpiryDate() > 0 && RO.getIssueDate() > 0 && RO.getInstanceId() != null && RO.getPermissions() != null && RO.getState() != null && RO.getLicenseType() != null && RO.getUploadFrequencyTime() >= 0)
                {
                    statusValue = getResponseStatusVaule(status);                    
                }
                else
                {
                    throw new Exception();
                }
                long uploadFrequencyValue = RO.getUploadFrequencyTime();
            }
            else
            {
                // A missing rights object, instance id or status forces the FAIL branch, whatever
                // the server sent.
                KLMSLogger.d(TAG + "processValidateResponse(). RO|instanceId|status is null. status change null.");
                status = "fail";
                statusValue = getResponseStatusVaule("fail");
            }
           
            switch (statusValue)
            {
                case SUCCESS:
                    KLMSLogger.d(TAG + "processValidateResponse(). SUCCESS");
                    
                    assert RO != null;
                    long uploadFrequencyValue = RO.getUploadFrequencyTime();
                    
                    setRepeatAlarm(instanceId, uploadFrequencyValue);
                    
                    // ONS-prefixed licenses and dev keys only close the pending call record. Every
                    // other license type goes on to the upload step.
                    if (RO.getLicenseType().startsWith(EnumSeries.LicenseKeyType.LICENSE_TYPE_ONS_STR.toString()) || (RO.getLicenseType().equalsIgnoreCase(EnumSeries.LicenseKeyType.KEY_TYPE_DEV.toString())))
                    {
                        MDMBridge.deleteApiCallData("success", instanceId, null);
                    }
                    else
                    {
                        validationResponsesuccessProcess(validateBean);
                    }
                    
                    // A "fail" status is reported with the unknown permission group. Otherwise the
                    // reply's group is passed, with unknown used when the reply has none.
                    if(status.equalsIgnoreCase("fail"))
                    {
                        MDMBridge.processLicenseValidationResult(status, instanceId, validateBean.getValidateRequestContainer().getPackageName(), RO, error, EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString());
                    }
                    else
                    {
                        if (mLicensePermissionGroup != null)
                        	MDMBridge.processLicenseValidationResult(status, instanceId, validateBean.getValidateRequestContainer().getPackageName(), RO, error, mLicensePermissionGroup.toString());
                        else
                            MDMBridge.processLicenseValidationResult(status, instanceId, validateBean.getValidateRequestContainer().getPackageName(), RO, error, EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString());
                    }
                    break;

                case FAIL:
                    KLMSLogger.d(TAG + "processValidateResponse(). FAIL");
                    validationResponsefailProcess(validateBean, EnumSeries.FailFrequency.ONE_HOUR);
                    break;
            }
        }
        catch (Exception e)
        {
            KLMSLogger.e(TAG + "processValidateResponse(). Exception");
            e.printStackTrace();
            validationResponsefailProcess(validateBean, EnumSeries.FailFrequency.ONE_HOUR);
        }
        finally
        {
            KLMSLogger.i(TAG + "processValidateResponse(). END");
        }
    }

    // After VALIDATION RESPONSE - FAIL
    public void validationResponsefailProcess(LicenseBean licenseBean, EnumSeries.FailFrequency in_freq)
    {
        // Acts on a failed validation according to the error's HTTP code. Only the 500 and 1000
        // cases schedule a retry, using in_freq and the bean's shared counter.
        KLMSLogger.i(TAG + "failProcessing().START");
        ELMValidationBean validateContainer = (ELMValidationBean)licenseBean;

        android.app.enterprise.license.Error error = validateContainer.getValidateResponseContainer().getError();
        String instanceId = validateContainer.getValidateResponseContainer().getInstanceId();
        if (error == null)
        {
            // Substitutes 10002 when the response has no error. Under the 1000 case below, this
            // code suppresses the retry.
            error = ErrorMapper.getELMErrorDescription(10002);
        }
        KLMSLogger.e(TAG + "failProcessing(): ResponseCode : " + error.getHttpResponseCode() + " ErrorCode :" + error.getErrorCode());
        switch (error.getHttpResponseCode())
        {
            // Every 400 runs the key-status recovery and the B2B-mode check. Only error code 3099
            // first reports the failure and deletes the license, its alarm and its call record.
            case 400:
                if (error.getErrorCode() == 3099)
                {
                    MDMBridge.processLicenseValidationResult("fail", instanceId, validateContainer.getValidateRequestContainer().getPackageName(), null, error, EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString());
                    ModuleBase.removeAlarm(instanceId);
                    MDMBridge.resetLicense(instanceId);
                    MDMBridge.deleteApiCallData("success", instanceId, null);
                    MDMBridge.deleteLicense(instanceId);
                }
                MDMBridge.RecoverySKeyStatusProcessing();
                LicenseInfo[] arrayLicenseInfo = MDMBridge.getAllLicenseInfoFromSDK();
                if (arrayLicenseInfo == null && SELinux.isSELinuxEnforced() && KLMSUtility.isProduct_Ship(KLMSContextManager.getContext()))
                {
                    IEnterpriseDeviceManager mService = IEnterpriseDeviceManager.Stub.asInterface(ServiceManager.getService("enterprise_policy"));
                    if (mService != null)
                    {
                        try
                        {
                            mService.setB2BMode(true) ;
                        }
                        catch (RemoteException e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                }
                
                break;
            // These codes take no action.
            case 200:
            case 300:
            case 301:
                break;
            case 500:
                // A server error retries after in_freq, at most twice, which is the same cap used
                // on the request path.
                if (validateContainer.getRetryCount() < 2)
                {
                    validateContainer.increseRetryCount();
                    SendRetryAlarm(validateContainer, getTime(in_freq));
                    KLMSLogger.d(TAG + "failProcessing(): Fail to Validate Response. CODE : 500 Retry " + validateContainer.getRetryCount());
                }
                break;
            case 1000:
                // Retries like the 500 case, except when the error code is 10002, the default
                // filled in above when the response had no error.
                if (error.getErrorCode() != 10002 && validateContainer.getRetryCount() < 2)
                {
                    validateContainer.increseRetryCount();
                    KLMSLogger.d(TAG + "failProcessing(): Fail to Validate Response. CODE : 1000 Retry " + validateContainer.getRetryCount());
                    SendRetryAlarm(validateContainer, getTime(in_freq));
                }
                break;
            default:
                KLMSLogger.d(TAG + "failProcessing(): Fail to Validate Response. CODE : " + error.getHttpResponseCode());
                break;
        }
    }

    // After VALIDATION RESPONSE - SUCCESS
    public void validationResponsesuccessProcess(LicenseBean licenseBean)
    {
        KLMSLogger.i(TAG + "successProcessing().START");
        ELMValidationBean validationBean = (ELMValidationBean)licenseBean;
        // Builds the upload request. The new bean takes the instance id from the response, and the
        // package name, version and timezone from the original request. It keeps the retry count
        // and is posted to the message handler as UPLOAD_REQUEST.
        ELMUploadBean uploadBean = new ELMUploadBean();

        uploadBean.getUploadRequestContainer().setInstanceId(validationBean.getValidateResponseContainer().getInstanceId());
        uploadBean.getUploadRequestContainer().setPackageName(validationBean.getValidateRequestContainer().getPackageName());
        uploadBean.getUploadRequestContainer().setPackageVersion(validationBean.getValidateRequestContainer().getPackageVersion());
        uploadBean.getUploadRequestContainer().setClientTimezone(validationBean.getValidateRequestContainer().getClientTimezone());
        uploadBean.setRetryCount(validationBean.getRetryCount());
            
        SendMessageHandler(uploadBean, ProcessStates.UPLOAD_REQUEST.ordinal());
        KLMSLogger.i(TAG + "successProcessing().END");
    }
    
   

}
