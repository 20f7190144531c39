/*
 * Handles license activation against a remote license server: the request path checks the key,
 * builds a JSON payload and hands it to an asynchronous HTTP task, and the response path validates
 * the returned rights object and reports the outcome. On success it may switch B2B mode off,
 * record S-key activation in system settings and schedule a repeat alarm. On a specific server
 * rejection it removes the package's stored license. Both paths drop the package from the
 * LicenseEngine map and report the result through MDMBridge.setActivationResult.
 */
package com.samsung.klmsagent.module;

import android.app.enterprise.IEnterpriseDeviceManager;
import android.app.enterprise.license.LicenseInfo;
import android.app.enterprise.license.RightsObject;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SELinux;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;

import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.elm.ELMActivationBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.DataManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.deviceinfo.DeviceInfoCollector;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.LicenseEngine;
import com.samsung.klmsagent.process.MDMBridge;
import com.samsung.klmsagent.service.ProtectService;
import com.samsung.klmsagent.util.ErrorMapper;
import com.samsung.klmsagent.util.JSON;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import org.json.JSONObject;

public class ELMActivationModule extends ModuleBase{
	/**
	 * Prefix added to every log line written by this class.
	 */
	String TAG = "ELMActivationModule(): "; 

	/**
	 * Sends the registration request asynchronously; the server's answer is handled later by
	 * processRegisterResponse. Any failure before the task starts is reported right away as
	 * "fail".
	 */
	public void processRegisterRequest(ELMActivationBean data){
		KLMSLogger.i(TAG+"processRegisterRequest().START");
		
		JSONObject obj = null;
		android.app.enterprise.license.Error retError = null;
		
		KLMSSharedPreferences info = KLMSSharedPreferences.getInstance();
		
		try{
			DeviceInfoCollector dc = new DeviceInfoCollector(KLMSContextManager.getContext());

			// A missing key gets its own error code, 3020, which the catch block keeps instead of
			// the generic 3001.
			if(data.getRegisterRequestContainer().getLicenseKey() == null){
				retError = ErrorMapper.getELMErrorDescription(3020);
				throw new Exception(TAG+"LicenseKey is null");
			}


			// The hash of the requesting package's APK is stored on the container so it goes into
			// the payload built next.
			data.getRegisterRequestContainer().setApkHash((JSON.getAPKHashString(KLMSContextManager.getContext(), data.getRegisterRequestContainer().getPakcageName())));
						
			obj = DataManager.compriseRegisterRequestData(data.getRegisterRequestContainer(), dc);
				
			if(obj != null){
				String ServerAddr = info.getElmServerAddr();
				
				// The URL is the stored ELM server address with "/elm/license/register" appended.
				// The bean travels with the task so the response can be matched to this request.
				LMAsyncTask task = new LMAsyncTask(obj, ServerAddr+"/elm/license/register", ProcessStates.ELM_ACTIVATE_REQUEST,data);
				startAsyncTask(task, ProcessStates.ELM_ACTIVATE_REQUEST.toString());
			}else{
				KLMSLogger.d(TAG+"processRegisterRequest(). Exception. DataManager.compriseRegisterRequestData return Null.");
				retError = ErrorMapper.getELMErrorDescription(3001);
				throw new Exception();
			}
		}catch(Exception e){
			KLMSLogger.e(TAG+"processRegisterRequest(). Exception. "+e);
			e.printStackTrace();

			if(retError == null)
				retError = ErrorMapper.getELMErrorDescription(3001);
				
			
			// Removes the package's entry from the LicenseEngine map before reporting, so a failed
			// request does not leave it in place.
			LicenseEngine.getInstance().RemoveLicenseMap(data.getRegisterRequestContainer().getPakcageName());

			// Reports failure with no instance id or rights object and the UNKNOWN_GROUP
			// permission group.
			MDMBridge.setActivationResult(data.getRegisterRequestContainer().getPakcageName(),
												data.getRegisterRequestContainer().getPakcageVer(),
												"fail", 
												null, 
												null, 
												retError,
												EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString(),
												data.getRequestPackageName());

		}finally{
			KLMSLogger.i(TAG+"processRegisterRequest().END");
		}
		
		
	}
	
	public void processRegisterResponse(ELMActivationBean data){
		
				
		String PackageName = null;
		String packageVer = null;
		String instnaceId = null;
		String status = null;
		long repeatTime = 0;
		android.app.enterprise.license.Error retError = null;
		RightsObject ro = null;
		EnumSeries.LicensePermissionGroup licenseKeyFunctionGroup = null;
		
		try{
			instnaceId = data.getRegisterResponseContainer().getInstanceId();
			PackageName = data.getRegisterResponseContainer().getPackageName();
			packageVer = data.getRegisterResponseContainer().getPackageVer();
			android.app.enterprise.license.Error error = data.getRegisterResponseContainer().getError();
			ro = data.getRegisterResponseContainer().getRO();
			status = data.getRegisterResponseContainer().getStatus();
			licenseKeyFunctionGroup = data.getRegisterResponseContainer().getLicensePermissionGroup();
			
			// When the server sends no error object, one is built from the status: "success" maps
			// to code 0 and anything else maps to 10002.
			if(error == null){
				KLMSLogger.e(TAG+"processRegisterResponse(). Error:Null. Status:"+status);

				if(status.equalsIgnoreCase("success")){
					error = ErrorMapper.getELMErrorDescription(0);
				}else{
					error = ErrorMapper.getELMErrorDescription(10002);
				}
			}
			
			// If any required response field is missing, the status is forced to "fail". The
			// finally block then reports it with UNKNOWN_GROUP.
			if(ro == null || instnaceId == null || PackageName == null || packageVer == null || status == null){
				KLMSLogger.d(TAG+"processRegisterResponse(). Some value is null. Status change to "+status);
				status ="fail";
			}else if(ro.getExpiryDate() <= 0 || ro.getIssueDate() <= 0 || ro.getInstanceId() == null || ro.getPermissions() == null || ro.getState() == null || ro.getLicenseType() == null || ro.getUploadFrequencyTime() < 0){
				KLMSLogger.e(TAG+"processRegisterResponse(). RO has Null. Throw Exception()");
				throw new Exception();
			}
			
			// Only SUCCESS and FAIL take action. Any other value skips straight to mapping the
			// error code.
			switch(getResponseStatusVaule(status)){
			case SUCCESS:
				KLMSLogger.d(TAG+"processRegisterResponse(). SUCCESS switch. Status:"+status);
				repeatTime = ro.getUploadFrequencyTime();
				assert ro != null;
				processSuccess(instnaceId, PackageName, repeatTime,ro);
				KLMSLogger.i("Success to Register Process");
				
				break;
				
			case FAIL : 
				KLMSLogger.d(TAG+"processRegisterResponse(). FAIL switch. Status:"+status);
				// Only an HTTP 400 with error code 3099 triggers removal of the stored license.
				// Other failures are just reported.
				if(error.getHttpResponseCode() == 400 && error.getErrorCode() == 3099 ){
					int killCount = 0;
					MDMBridge.getInstance();
					LicenseInfo[] arrayLicenseInfo = MDMBridge.getAllLicenseInfoFromSDK();
					String instId = null;

					if (arrayLicenseInfo != null) {
						for (int i=0; i<arrayLicenseInfo.length;i++) {
							// Package names are compared case-insensitively. Only the first match
							// is removed, and only when running as the owner user.
							if (!arrayLicenseInfo[i].getPackageName().equalsIgnoreCase(PackageName)) continue;
							if (UserHandle.OWNER.getIdentifier() == UserHandle.myUserId()) {
								instId = arrayLicenseInfo[i].getInstanceId();
								RightsObject instRo = MDMBridge.getRightsObject(instId);
								
								// Counts a removed license whose type starts with the ONS type
								// string, so S-key recovery runs afterwards.
								if(instRo != null && instRo.getLicenseType().startsWith(EnumSeries.LicenseKeyType.LICENSE_TYPE_ONS_STR.toString())){
									killCount++;
								}

								// Cancels the alarm, resets the license, deletes its API call data
								// and then deletes the license itself, in that order.
								removeAlarm(instId);
								MDMBridge.resetLicense(instId);
								MDMBridge.deleteApiCallData("success", instId, null);
								MDMBridge.deleteLicense(instId);					
								break;
							}
						}
					}

					// Reads the license list again, after the removal above.
					LicenseInfo[] AfterlicenseInfo = MDMBridge.getAllLicenseInfoFromSDK();
				
					// With no licenses left, B2B mode is turned on. This happens only when SELinux
					// is enforced and the device is a ship product.
					if(AfterlicenseInfo == null){
						if(SELinux.isSELinuxEnforced() && KLMSUtility.isProduct_Ship(KLMSContextManager.getContext()))
						{							
							IEnterpriseDeviceManager mEDMService = IEnterpriseDeviceManager.Stub.asInterface(ServiceManager.getService("enterprise_policy"));
							if (mEDMService != null) {
								mEDMService.setB2BMode(true);
							}
						}
					}

					if(killCount > 0){
						MDMBridge.RecoverySKeyStatusProcessing();
					}
				}
				break;									
			}
			// Maps the final error code. For example, a "success" status with no server error
			// gives code 0, which becomes ErrorMapper's description for 0.
			retError = ErrorMapper.getELMErrorDescription(error.getErrorCode());
			
		}catch(NullPointerException e){
			KLMSLogger.e(TAG+"processRegisterResponse().  NullPointException. "+e);
			e.printStackTrace();
		}catch(Exception e){
			KLMSLogger.e(TAG+"processRegisterResponse().  Exception. "+e);
			e.printStackTrace();
		}finally{
			KLMSLogger.i(TAG+"processRegisterResponse().  finally.");
			// Covers every path that threw before retError was set, reporting generic error 3001.
			if(retError == null)
				retError = ErrorMapper.getELMErrorDescription(3001);
			
			LicenseEngine.getInstance().RemoveLicenseMap(PackageName);

			// Only a "fail" status ignores the server's permission group. Otherwise the group is
			// reported when present, and UNKNOWN_GROUP is used when it is null.
			if(status.equalsIgnoreCase("fail")){
				MDMBridge.setActivationResult(PackageName, packageVer, status, instnaceId, ro, retError,EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString(),data.getRequestPackageName());	
			}else{
				if(licenseKeyFunctionGroup != null){
					MDMBridge.setActivationResult(PackageName, packageVer, status, instnaceId, ro, retError,licenseKeyFunctionGroup.toString(), data.getRequestPackageName());
				}else{
					MDMBridge.setActivationResult(PackageName, packageVer, status, instnaceId, ro, retError,EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString(),data.getRequestPackageName());
				}
			}
			
			// Protection is stopped after every response, whatever its outcome.
			ProtectService.getInstance().stopProtect();
		}
	}
	
	/**
	 * Finishes a successful activation. It switches B2B mode off when SELinux is enforced, records
	 * S-key state for licenses whose type starts with "ON", and may schedule the repeat alarm at
	 * the upload frequency.
	 */
	private void processSuccess(String instanceId, String packageName, long repeatTime, RightsObject ro) throws Exception{
		if(SELinux.isSELinuxEnforced())
		{							
			IEnterpriseDeviceManager mEDMService = IEnterpriseDeviceManager.Stub.asInterface(ServiceManager.getService("enterprise_policy"));
			if (mEDMService != null) {
				mEDMService.setB2BMode(false);
			}
		}

		KLMSLogger.d(TAG+"processSuccess()  RO.getLicenseType():"+ro.getLicenseType());
		// For example, a type such as "ONS..." passes this check and marks S-key activation in the
		// preferences and in system settings.
		if(ro.getLicenseType().startsWith("ON")){
			
			KLMSLogger.d(TAG+"processSuccess() : S is activated");

			KLMSSharedPreferences info = KLMSSharedPreferences.getInstance();

			info.setSELMActivated(true);

			ContentResolver resolver = KLMSContextManager.getContext().getContentResolver();

			Settings.System.putInt(resolver, "elm_skey_activation_state", 1);

			// The activation flag is written as 0 when the SPD option is set and as 1 otherwise.
			// The state flag is always 1.
			if(info.getSPDOption()){
				Settings.System.putInt(resolver, "elm_skey_activation", 0);
			}else{
				Settings.System.putInt(resolver, "elm_skey_activation", 1);
			}

			KLMSLogger.d(TAG+"processSuccess() : Get elm_skey_activation_state = "+ Settings.System.getInt(resolver, "elm_skey_activation_state"));
			KLMSLogger.d(TAG+"processSuccess() : Get elm_skey_activation = "+Settings.System.getInt(resolver, "elm_skey_activation"));
			// Broadcasts the new S-key state to a single target package, with IS_SELM_ACTIVATION
			// set to 1.
			Intent intent = new Intent("com.sec.esdk.elm.skey.STATE");
			intent.setPackage("com.sec.knox.seandroid");
			intent.putExtra("IS_SELM_ACTIVATION", 1);
			KLMSContextManager.getContext().sendBroadcast(intent);
		}

		// The repeat alarm is scheduled unless the ONS ELM is already activated and the rights
		// allow calling "validateTrackKey".
		if(!isONSELMActivated() || !KLMSUtility.checkRightsToCallUrl("validateTrackKey")){
			setRepeatAlarm(instanceId, repeatTime);
		}
	}
}
