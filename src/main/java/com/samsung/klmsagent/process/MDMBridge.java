package com.samsung.klmsagent.process;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.app.enterprise.license.Error;
import android.app.enterprise.license.LicenseInfo;
import android.app.enterprise.license.RightsObject;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.util.CallotherLicense;
import com.samsung.klmsagent.util.ErrorMapper;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import org.json.JSONArray;

/**
 * Static front over EnterpriseLicenseManager. Each call dereferences mESDKLicenseManager, so
 * getInstance or setEnterpriseBridge must run first.
 */
public class MDMBridge {

	private static String TAG = "MDMBridge(): ";

	/** EnterpriseLicenseManager - For Accessing the ESDK */
	protected static EnterpriseLicenseManager mESDKLicenseManager = null;

	/**
	 * Getting the Instance of the EnterpriseLicenseManager
	 */
	public static synchronized void getInstance() {
		// Builds the manager only when none is set, so one supplied through setEnterpriseBridge is
		// kept.
		if (mESDKLicenseManager == null) {
			KLMSLogger.i( "MDMBridge.getInstance() mESDKLicenseManager is null");
			mESDKLicenseManager = EnterpriseLicenseManager
					.getInstance(KLMSContextManager.getContext());
		}
	}

	/**
	 * Set the EnterpriseLicenseManager Entity of the ESDK
	 *
	 * @param in_ESDK_LicenseManager
	 */
	public static synchronized void setEnterpriseBridge(
			EnterpriseLicenseManager in_ESDK_LicenseManager) {
		KLMSLogger.i( TAG +"setEnterpriseBridge()");
		mESDKLicenseManager = in_ESDK_LicenseManager;
	}


	/**
	 * This API is to fetch all  LicenseInfo
	 * from MDM
	 *
	 * @return Sdk LicenseInfo Array
	 */

	public static LicenseInfo[] getAllLicenseInfoFromSDK() {
		KLMSLogger.i( TAG + "getAllLicenseInfoFromSDK()");
		return mESDKLicenseManager.getAllLicenseInfo();
	}


	/**
	 * This API is to fetch LicenseInfo for a particular
	 * instanceId from MDM
	 *
	 * @return Sdk LicenseInfo
	 */

	public static LicenseInfo getLicenseInfoFromSDK(String instanceId) {
		KLMSLogger.i( TAG + "getLicenseInfoFromSDK( instanceId:"
				+ instanceId + " )");
		return mESDKLicenseManager.getLicenseInfo(instanceId);
	}

	/**
	 * Delete ApiCallData for a particular instance
	 *
	 * @param status
	 * @param instnceID
	 * @param error
	 */
	public static void deleteApiCallData(String status, String instnceID,
			Error error) {
		KLMSLogger.i( TAG + "deleteApiCallData( status:" + status
				+ ", instnceID:" + instnceID + " ... )");
		// Status is matched case-insensitively and must not be null. "success" always replaces the
		// given error with code 0. A missing error on any other status becomes code 102.
		if (status.equalsIgnoreCase("success")) {
			error = ErrorMapper.getELMErrorDescription(0);
		}
		if (error == null) {
			error = ErrorMapper.getELMErrorDescription(102);
		}
		mESDKLicenseManager.deleteApiCallData(status, instnceID, error);
	}


	/**
	 * This API is to inform LicenseValidationResult
	 *  to an application
	 */

	public static void processLicenseValidationResult(String status,
			String instanceID, String packagName, RightsObject RO,
			Error error, String permGroup) {
		KLMSLogger.i( TAG + "processLicenseValidationResult( status:"
				+ status + ", instnceID:" + instanceID
				+ ",permGroup: " + permGroup + "... )");
		mESDKLicenseManager.processLicenseValidationResult(status,
				instanceID, RO, error, permGroup);
		// Runs only after the result has been handed to the manager, so the permission check sees
		// the processed result.
		CallotherLicense
				.getInstance().checkPermissinForPackage(packagName);

	}


	/**
	 * This API is to fetch RightsObject for a particular instanceID
	 *
	 * @return RightsObject
	 */
	public static RightsObject getRightsObject(String instanceID) {
		KLMSLogger.i( TAG + "getRightsObject(  instnceID:"
				+ instanceID + " )");
		return mESDKLicenseManager.getRightsObject(instanceID);
	}

	/**
	 * This API is to inform disabling of S Key to MDM,
	 * if activation has been failed
	 *
	 * @return boolean
	 */
	public static synchronized boolean RecoverySKeyStatusProcessing() {
		// Returns true only when S-ELM is marked activated and no license carries an ONS rights
		// object. In that case the S-key state is reset and broadcast. Any exception returns
		// false.
		KLMSLogger.i( TAG + "RecoverySKeyStatusProcessing().START");
		try {
			KLMSSharedPreferences mPreferences = null;
			LicenseInfo[] arrayLicenseInfo = getAllLicenseInfoFromSDK();
			boolean IsRecovery = false;
			int i = 0;
			String id;
			RightsObject rightsObject;
			mPreferences = KLMSSharedPreferences.getInstance();
			if (mPreferences != null) {
				if (mPreferences.getSELMActivated()) {
					IsRecovery = true;
					if (arrayLicenseInfo != null) {

						for (i = 0; i < arrayLicenseInfo.length; i++) {
							id = arrayLicenseInfo[i].getInstanceId();
							// A license without a rights object is skipped. A null license type
							// throws, and the outer catch turns that into false.
							rightsObject = getRightsObject(id);
							if (rightsObject != null)
							if (rightsObject
									.getLicenseType()
									.startsWith(
											EnumSeries.LicenseKeyType.LICENSE_TYPE_ONS_STR
													.toString())) {
								KLMSLogger.i(
										TAG + "RecoverySKeyStatusProcessing(). ONS Exist.");
								IsRecovery = false;
								// A single ONS license is enough to keep the S-key activation.
								break;
							}

						}
					}

					if (IsRecovery) {
						RecoverySKeyStatus(mPreferences, IsRecovery);

						// Broadcast the S key state
						Intent mIntent = new Intent(
								"com.sec.esdk.elm.skey.STATE");

						// Delivery is limited to one package. The extra value 2 matches the value
						// written to elm_skey_activation_state.
						mIntent.setPackage("com.sec.knox.seandroid");
						mIntent.putExtra("IS_SELM_ACTIVATION", 2);
						KLMSContextManager.getContext()
								.sendBroadcast(mIntent);

					}
				} else {
					// When S-ELM is not activated, a stored on-premise GSLB URL still triggers the
					// reset, but the method returns false.
					String mGSLBUrl = mPreferences.getELMOnPremiseGSLBUrl();
					if (mGSLBUrl != null) {
						RecoverySKeyStatus(mPreferences, true);
					}
				}
			}
			return IsRecovery;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally {
			KLMSLogger.i( TAG + "RecoverySKeyStatusProcessing().END");

		}

	}

	/**
	 * Does nothing unless IsRecovery is true.
	 */
	private static synchronized void RecoverySKeyStatus(KLMSSharedPreferences mPreferences, boolean IsRecovery) {
		KLMSLogger.i( TAG + "RecoverySKeyStatus().START");
		if (IsRecovery) {
			// Preferences are cleared before the settings writes, so they stay reset even if a
			// write below fails.
			mPreferences.removeELMOnPremiseGSLBUrl();
			mPreferences
					.setELMValidateOption(true);
			mPreferences.setSPDOption(true);
			mPreferences.setSELMActivated(false);
			mPreferences.removeELMServerAddr();
			try {
				ContentResolver cr = KLMSContextManager.getContext()
						.getContentResolver();
				Settings.System.putInt(cr, "elm_skey_activation", 0);
				Settings.System.putInt(cr, "elm_skey_activation_state", 2);
				KLMSLogger
						.i( TAG + "RecoverySKeyStatus : Get elm_skey_activation_state = " +
							      Settings.System.getInt(cr, "elm_skey_activation_state"));
				KLMSLogger
						.i( TAG + "RecoverySKeyStatus : Get elm_skey_activation = " +
							      Settings.System.getInt(cr, "elm_skey_activation"));
				// Skipped if any settings call above throws.
				Systemprocess.ModifySetAlarm();

			} catch (Settings.SettingNotFoundException e) {
				KLMSLogger
						.i( "ModuleBase.RecoverySKeyStatus : SettingNotFoundException.");
				e.printStackTrace();
			}catch(Exception e){
				KLMSLogger
						.i( "ModuleBase.RecoverySKeyStatus : Exception.");
				e.printStackTrace();
			}
			KLMSLogger
					.i( "ModuleBase.RecoverySKeyStatus : ELM S key doesn't be activated.");
		}
		KLMSLogger.i( TAG + "RecoverySKeyStatus().END");
	}

	/**
	 * This API is to inform activation result of a package
	 * to MDM-Mediator(e.g. ESDK/EnterpriseServer)
	 *
	 * @param packageName
	 * @param packageVersion
	 * @param status
	 * @param instanceId
	 * @param RO
	 * @param error
	 * @param permGroup
	 * @param RequestPkgName
	 * @return boolean
	 */
	public static boolean setActivationResult(String packageName,
			String packageVersion, String status, String instanceId,
			RightsObject RO, Error error, String permGroup,
			String RequestPkgName) {
		KLMSLogger.i( TAG + "setActivationResult(  packageName:"
				+ packageName + ", packageVersion:" + packageVersion
				+ ", status:" + status + ", instanceId:" + instanceId
				+ ", permGroup:" + permGroup + ", RequestPkgName:"
				+ RequestPkgName + " ... )");

		// Status must not be null. A case-insensitive "fail" resets the S-key state before the
		// response is passed on.
		if (status.equalsIgnoreCase("fail")) {
			RecoverySKeyStatusProcessing();
		}
		return mESDKLicenseManager.processLicenseActivationResponse(
				packageName, packageVersion, status, instanceId, RO, error,
				permGroup, RequestPkgName);
	}

	/**
	 * Get ApiCallData for a particular instanceId
	 *
	 * @param instanceId
	 * @return Array of JSONObject
	 */
	public static JSONArray getApiCallData(String instanceId) {
		KLMSLogger.i( TAG + "getApiCallData( instanceId: "
				+ instanceId + " )");
		return mESDKLicenseManager.getApiCallData(instanceId);
	}

	/**
	 * Reset license by admin for a particular package
	 *
	 * @param packageName
	 * @return boolean
	 */
	public static boolean resetLicenseByAdmin(String packageName) {
		KLMSLogger.i( TAG + "resetLicenseByAdmin( packageName: "
				+ packageName + " )");
		return mESDKLicenseManager.resetLicenseByAdmin(packageName);
	}

	/**
	 * Reset license of a particular instanceId
	 *
	 * @param instanceId
	 */
	public static boolean resetLicense(String instanceId) {
		KLMSLogger.i( TAG + "resetLicense( instanceId: " + instanceId
				+ " )");
		return mESDKLicenseManager.resetLicense(instanceId);
	}

	/**
	 * Delete license of a particular instanceId
	 *
	 * @param instanceId
	 */
	public static boolean deleteLicense(String instanceId) {
		KLMSLogger.i( TAG + "deleteLicense( instanceId: " + instanceId
				+ " )");
		return mESDKLicenseManager.deleteLicense(instanceId);
	}

	/**
	 * This API is to fetch the ELM-License-Keys for a particular package
	 * from MDM
	 *
	 * @param packageName
	 * @return LicenseKeys from MDM/ESDK
	 */

	public static String getELMLicenseKey(String packageName) {
		KLMSLogger.i( TAG + "getELMLicenseKey( packageName: "
				+ packageName + " )");
		return mESDKLicenseManager.getELMLicenseKey(packageName);
	}

	/**
	 * Delete license by admin for a particular package
	 *
	 * @param packageName
	 * @return boolean
	 */
	public static boolean deleteLicenseByAdmin(String packageName) {
		KLMSLogger.i( TAG + "deleteLicenseByAdmin( packageName: "
				+ packageName + " )");
		return mESDKLicenseManager.deleteLicenseByAdmin(packageName);
	}

	/**
	 * This API is to inform activation, de-activation and validation
	 * result(i.e. response) of a package to MDM-Mediator(e.g.
	 * ESDK/EnterpriseServer)
	 *
	 * @param http_err
	 * @param code
	 * @param initiator
	 * @param result_type
	 * @param msg
	 * @param packageName
	 * @param RequestPkgName
	 */

	public static void sendResultToMDM(int http_err, int code,
			int initiator, int result_type, String msg,
			String packageName, String RequestPkgName){

		KLMSLogger.i( TAG + "sendResultToMDM(  http_err:"
				+ http_err + ", code:" + code + ", result_type:"
				+ result_type + ", msg:" + msg + ", packageName:"
				+ packageName + ", RequestPkgName:" + RequestPkgName
				+ " ... )");

		boolean result = false;
		KnoxEnterpriseLicenseManager knoxEnterpriseLicenseManager = null;
		knoxEnterpriseLicenseManager = KnoxEnterpriseLicenseManager
				.getInstance(KLMSContextManager.getContext());
		// Mapped before the package check, so the error is built even when nothing is sent.
		Error mError = ErrorMapper.getKLMErrorDescription(
				http_err, code);
		
		// Skipped only when both names are null. If just one is null, it is passed through as is.
		if(packageName == null && RequestPkgName == null){
	           
			KLMSLogger
			.i( TAG + "PackageName is NULL. Cannot Notify to MDM.");
			
			}
		else{
		result = knoxEnterpriseLicenseManager.processLicenseResponse(
				packageName, msg, mError, initiator, result_type,
				RequestPkgName);
		
		
		// The result is only logged; callers get no indication of success.
		KLMSLogger
				.i( TAG + "sendResultToMDM(result): " + result);
		}
	
	}
}
