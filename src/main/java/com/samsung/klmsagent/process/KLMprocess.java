/*
 * Handles the intent-driven requests of the license agent: KLM license activation, deactivation
 * and validation, container license checks, container creation and removal, new user profiles, and
 * Knox attribution events. Each handler reads intent extras and local database rows, then does one
 * of four things: posts a typed Message to the LicenseEngine handler, opens ConfirmDialog, sends
 * an intent to containers or KAP, or stores an attribution log for upload. Activation runs from
 * its request handler through checkEULA to one of two helpers, and the key passes between them
 * through LicenseEngine's license map. License-path failures go back to the MDM through
 * MDMBridge.sendResultToMDM with an error code: 101 for a missing package, 3103 for key problems,
 * and 4444 for anything else during activation. Every DataSource obtained here is closed in a
 * finally block of the same method.
 */
package com.samsung.klmsagent.process;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.UserManager;
import android.provider.Settings;

import com.samsung.klmsagent.activities.ConfirmDialog;
import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.bean.container.ContainerCreatedBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedBean;
import com.samsung.klmsagent.bean.klm.KLMActivationBean;
import com.samsung.klmsagent.bean.klm.KLMDeactivationBean;
import com.samsung.klmsagent.bean.klm.KLMValidationBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.module.AttributionModule;
import com.samsung.klmsagent.module.ContainerModule;
import com.samsung.klmsagent.util.DataBaseUtils;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;
import com.samsung.klmsagent.util.LicenseKeyUtil;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.util.List;

import org.json.JSONObject;

/**
 * Has no instance fields; the state it uses lives in LicenseEngine, shared preferences, the
 * platform license manager and DataSource rows, so the single instance only gives callers one
 * shared entry point.
 */
public class KLMprocess {

	private static final String TAG = "KLMprocess(): ";

	// Singleton object for KLMprocess
	private static KLMprocess mKLMprocess = null;

	/**
	 * Creates the instance on the first call and hands back that same object on every later call.
	 */
	public static KLMprocess getInstance() {
		if (mKLMprocess == null) {
			mKLMprocess = new KLMprocess();
		}
		return mKLMprocess;
	}

	/**
	 * Handles a request to activate the KLM license key of a package.
	 * Failures are reported back to the MDM.
	 */
	public void listeningToKLMLicenseActivationRequest(Context context, Intent intent) {
		// Any failure before checkEULA is reported here. A missing package name gives 101, and a
		// missing key or a normal key on an on-premise device gives 3103. Anything else gives
		// 4444, such as an intent without extras, because getExtras() then returns null and the
		// chained getString throws.
		KLMSLogger.i(TAG + "listeningToKLMLicenseActivationRequest().STRAT ");
		String pkgName = null;
		String requestPkgName = null;
		try {
			pkgName = intent.getExtras().getString(
					"edm.intent.extra.knox_license.data.pkgname");
			if( pkgName==null || pkgName.isEmpty() || pkgName.equalsIgnoreCase("")){
				throw new InvalidParameterException("KLMprocess(): PackageName is NULL") ;
			}

			requestPkgName = intent.getExtras().getString(
					"edm.intent.extra.knox_license.data.request_pkgname");
			if( requestPkgName==null || requestPkgName.isEmpty() || requestPkgName.equalsIgnoreCase("")){
				throw new InvalidParameterException("KLMprocess(): Request PackageName is NULL");
			}

			KnoxEnterpriseLicenseManager knoxEnterpriseLicenseManager = KnoxEnterpriseLicenseManager.getInstance(KLMSContextManager.getContext()) ;
			String licenseKey = null;
			// The key comes from the platform Knox license manager for this package, not from the
			// intent; a null or empty key is rejected as InvalidKeyException.
			licenseKey =  knoxEnterpriseLicenseManager.getKLMLicenseKey(pkgName) ;
			if( licenseKey==null || licenseKey.isEmpty() || licenseKey.equalsIgnoreCase("")){
				throw new InvalidKeyException("KLMprocess(): LicenseKey is NULL");
			}


			KLMSLogger.d(TAG + "pkgName: "+pkgName+", requestPkgName: "+requestPkgName);
			KLMSLogger.v(TAG+ "listeningToKLMLicenseActivationRequest()." );
			// checkEULA later reads the stored value back with getLicenseMap(pkgName) and passes
			// it on as the license key, so this call must come before checkEULA. If that lookup
			// finds nothing, the helpers return false and checkEULA reports 4444.
			LicenseEngine.getInstance().setLicenseMap(licenseKey,pkgName);

			LicenseKeyUtil licenseKeyGenerator = new LicenseKeyUtil() ;
			// A non-null result from checkForOnPremiseDetails marks the key as on-premise. It is
			// then typed KNOX_TYPE_ONS, which in checkEULA always skips the EULA.
			if (licenseKey!=null &&  licenseKeyGenerator.checkForOnPremiseDetails(licenseKey) != null){
				// OnPremise
				KLMSLogger.d(TAG + "listeningToKLMLicenseActivationRequest(): OnPremise KNOX License Pushed.");
				checkEULA(pkgName, EnumSeries.LicenseKeyType.KNOX_TYPE_ONS.toString(), requestPkgName);
			}else {
				// A normal key is refused with 3103 when DataBaseUtils reports an on-premise setup
				// on this device.
				if (DataBaseUtils.checkIfOnPrem()) {
					throw new InvalidKeyException("KLMprocess(): Nomal KNOX license pushed but Onpremise is set.");
				}
				KLMSLogger.d(TAG + "listeningToKLMLicenseActivationRequest(): Normal KNOX License Pushed.");
				checkEULA(pkgName, EnumSeries.LicenseKeyType.KNOX_TYPE_NORMAL.toString(), requestPkgName);
			}
		} catch (InvalidParameterException e){
			KLMSLogger.e(TAG + "listeningToKLMLicenseActivationRequest() has InvalidParameterException.");
			// The third and fourth arguments are the same in every activation failure; the
			// deactivation handler passes 802 instead of 800 in the fourth place.
			MDMBridge.sendResultToMDM(200, 101, 900, 800, "fail", pkgName, requestPkgName);
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			KLMSLogger.e(TAG + "listeningToKLMLicenseActivationRequest() has InvalidKeyException.");
			MDMBridge.sendResultToMDM(200, 3103, 900, 800, "fail", pkgName, requestPkgName);
			e.printStackTrace();
		} catch (Exception e) {
			KLMSLogger.e(TAG + "listeningToKLMLicenseActivationRequest() has Exception.");
			// Unknown Error
			MDMBridge.sendResultToMDM(200, 4444, 900, 800, "fail", pkgName, requestPkgName);
			e.printStackTrace();
		}finally{
			KLMSLogger.i(TAG + "listeningToKLMLicenseActivationRequest().END");
		}
	}

	/**
	 * checkEULA catches its own exceptions and reports to the MDM itself, so exceptions raised
	 * here do not reach the caller's catch blocks. Either helper returns false only when the key,
	 * package name or requesting package is null; that is turned into a plain Exception and
	 * reported as 4444.
	 */
	private static void checkEULA(String pkgName, String type, String mRequestPkgName) {
		KLMSLogger.i(TAG + "checkEULA().START");
		try {
			KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();
			// getInt falls back to 0 when the secure setting is absent, so only an explicit 1
			// counts as already shown.
			int eulaForUMC = Settings.Secure.getInt(KLMSContextManager.getContext().getContentResolver(), "klm_eula_shown", 0);
			KLMSLogger.d(TAG + "checkEULA(): eulaForUMC: " + eulaForUMC + " |isEulaAccepted(): " + preferences.isEulaAccepted() + " |LicenstType: " + type + " |KLAT: " + preferences.getKnoxStatusFromKLAT());
			String app_string = LicenseEngine.getInstance().getLicenseMap(pkgName);

			// Any one of four conditions skips the dialog: the secure setting is 1, the EULA was
			// accepted earlier, the key is on-premise, or the status stored by
			// listeningToKnoxStatusFromKLAT is true. Example: a normal key on a device where none
			// of these holds opens ConfirmDialog instead of posting a message.
			if (eulaForUMC == 1 || preferences.isEulaAccepted() ||
					type.equalsIgnoreCase(EnumSeries.LicenseKeyType.KNOX_TYPE_ONS.toString()) ||
					preferences.getKnoxStatusFromKLAT()) {
				KLMSLogger.d(TAG + "checkEULA(): EULA won't be displayed.");
				if(!activateLicenseWithoutEULA(app_string, pkgName, type, mRequestPkgName))
					throw new Exception();
			} else {
				KLMSLogger.d(TAG + "checkEULA(): EULA will be displayed.");
				if(!activateLicenseWithEULA(app_string, pkgName, type, mRequestPkgName))
					throw new Exception();
			}
		}catch (InvalidParameterException e){
			KLMSLogger.e(TAG + "checkEULA() has InvalidParameterException.");
			e.printStackTrace();
			MDMBridge.sendResultToMDM(200, 101, 900, 800, "fail", pkgName, mRequestPkgName);
		}catch (Exception e) {
			KLMSLogger.e(TAG + "checkEULA() has Exception.");
			// Unknown Error
			e.printStackTrace();
			MDMBridge.sendResultToMDM(200, 4444, 900, 800, "fail", pkgName, mRequestPkgName);
		}finally{
			KLMSLogger.i(TAG + "checkEULA().END");
		}
	}

	/**
	 * Packs the key, package, key type and requesting package into a KLMActivationBean and posts
	 * it to the LicenseEngine handler as a GSLB_CALL message. Activation therefore continues
	 * asynchronously, and this method returns true before any server result.
	 */
	private static boolean activateLicenseWithoutEULA(String app_string, String pkgName, String type, String mRequestPkgName) {
		KLMSLogger.i(TAG + "activeLicenseWithoutEULA().START");
		if (app_string != null && pkgName != null && mRequestPkgName != null ) {
			Message msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.GSLB_CALL.ordinal());
			KLMActivationBean klmActivationBean = new KLMActivationBean() ;
			klmActivationBean.setRequestPackageName(mRequestPkgName) ;
			klmActivationBean.getActivationRequestBean().setLicenseKey(app_string);
			klmActivationBean.getActivationRequestBean().setPackageName(pkgName);
			klmActivationBean.getActivationRequestBean().setLicenseKeyType(type);
			msg.obj = klmActivationBean;

			msg.arg1 = 2;
			KLMSLogger.v(TAG + "activeLicenseWithoutEULA().msg = " + msg.toString());
			LicenseEngine.getInstance().SendMessageHandler(msg);
			return true;
		}else
			return false;
	}

	/**
	 * Starts ConfirmDialog with both package names, the key type and TASK set to KLM; the key
	 * itself is not put in the intent. FLAG_ACTIVITY_NEW_TASK lets the activity start from a
	 * non-Activity context, and CLEAR_TOP reuses an existing ConfirmDialog in the task by closing
	 * the activities above it.
	 */
	private static boolean activateLicenseWithEULA(String app_string, String pkgName, String type, String mRequestPkgName) {
		KLMSLogger.i(TAG + "activeLicenseWithEULA(). pkgName = " + pkgName);
		if ( app_string != null && pkgName != null && mRequestPkgName != null ) {
			Intent intent = new Intent(KLMSContextManager.getContext(),
					ConfirmDialog.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("edm.intent.extra.knox_license.data.pkgname",
					pkgName);
			intent.putExtra("LICENSE_TYPE", type);
			intent.putExtra("edm.intent.extra.knox_license.data.request_pkgname", mRequestPkgName) ;
			intent.putExtra("TASK", "KLM") ;
			KLMSContextManager.getContext().startActivity(intent);
			return true;
		}else
			return false;
	}

	/**
	 * Handles a request to deactivate the KLM license key of a package.
	 * Failures are reported back to the MDM.
	 */
	public void listeningToKLMLicenseDeactivationRequest(Context context, Intent intent, int initiator) {
		// Unlike activation, the key comes from getKLMLicenseKeyForDeactivation and no EULA step
		// runs. The package name fills both package slots of every MDM report, and unknown
		// exceptions are reported as 3103 rather than 4444.
		KLMSLogger.i(TAG + "listeningToKLMLicenseDeactivationRequest().START");
		String pkgName = null;
		try {
			pkgName = intent.getExtras().getString(
					"edm.intent.extra.knox_license.data.pkgname");
			if( pkgName==null || pkgName.isEmpty() || pkgName.equalsIgnoreCase("")){
				throw new InvalidParameterException(TAG + "PackageName is NULL") ;
			}

			KnoxEnterpriseLicenseManager knoxEnterpriseLicenseManager = KnoxEnterpriseLicenseManager.getInstance(KLMSContextManager.getContext()) ;
			String licenseKey = knoxEnterpriseLicenseManager.getKLMLicenseKeyForDeactivation(pkgName) ;
			if( licenseKey==null || licenseKey.isEmpty() || licenseKey.equalsIgnoreCase("")){
				throw new InvalidKeyException(TAG + "LicenseKey is NULL");
			}

			// The initiator passed by the caller travels in the bean, so the LicenseEngine handler
			// receives it together with the key and package.
			Message msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.KLM_DEACTIVATION_REQUEST.ordinal());
			KLMDeactivationBean klmDeactivationBean = new KLMDeactivationBean();
			klmDeactivationBean.getDeactivationRequestBean().setLicenseKey(licenseKey);
			klmDeactivationBean.getDeactivationRequestBean().setPackageName(pkgName);
			klmDeactivationBean.getDeactivationRequestBean().setInitiator(initiator);
			msg.obj = klmDeactivationBean;
			KLMSLogger.v(TAG + "listeningToKLMLicenseDeactivationRequest().msg: " + msg.toString());
			LicenseEngine.getInstance().SendMessageHandler(msg);
		}catch (InvalidParameterException e){
			KLMSLogger.e(TAG + "listeningToKLMLicenseDeactivationRequest() has InvalidParameterException.");
			e.printStackTrace();
			MDMBridge.sendResultToMDM(200, 101, 900, 802, "fail", pkgName, pkgName);
		}catch (InvalidKeyException e){
			KLMSLogger.e(TAG + "listeningToKLMLicenseDeactivationRequest() has InvalidKeyException.");
			e.printStackTrace();
			MDMBridge.sendResultToMDM(200, 3103, 900, 802, "fail", pkgName, pkgName);
		}catch (Exception e) {
			KLMSLogger.e(TAG + "listeningToKLMLicenseDeactivationRequest() has Exception.");
			e.printStackTrace();
			MDMBridge.sendResultToMDM(200, 3103, 900, 802, "fail", pkgName, pkgName);
		}finally{
			KLMSLogger.i(TAG + "listeningToKLMLicenseDeactivationRequest().END");
		}
	}

	/**
	 * Sends a validation request for the stored activation with the given id,
	 * or reschedules it when validateTrackKey may not be called.
	 */
	public void listeningToKLMLicenseValidationRequest(Context context, Intent intent) {

		// This read sits outside any try block, so an intent without extras throws to the caller
		// instead of being logged.
		int activationId = intent.getExtras().getInt("_id");
		KLMSLogger.i(TAG + "listeningToKLMLicenseValidationRequest.START - " + activationId);

		// Without permission to call validateTrackKey, the record's schedule is pushed back by
		// 86400000 ms (24 hours) and an alarm is set for that id. The check is therefore retried
		// later rather than dropped.
		if (!KLMSUtility.checkRightsToCallUrl("validateTrackKey")) {
			KLMSLogger.d(TAG + "No authorized to call validateTrackKey");
			DataBaseUtils.resetCronSettings(activationId, 86400000L);
			// setting to next retry...
			Systemprocess.setUpAlarm(activationId);
		} else {
			List<DeviceData> deviceLst;
			// The source is obtained before the try so the finally block can always close it.
			DataSource source = DataSourceManager.getDataSource();
			try {
				DeviceData data = new DeviceData();
				data.set_id(activationId);
				// Only the first row matching the id is used; its tracker id and on-premise info
				// go into the validation request. When no row matches, nothing is sent and no
				// retry is scheduled.
				deviceLst = source.fetchData("_id=?",
						data);
				if (deviceLst != null && !deviceLst.isEmpty()) {
					KLMSLogger.d(TAG + "Device Data is present : " + deviceLst.size());
					Message msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.KLM_VALIDATION_REQUEST.ordinal());
					KLMValidationBean klmValidationBean = new KLMValidationBean();
					klmValidationBean.getValidationRequestBean().setTrackId(deviceLst.get(0).getTrackerId());
					klmValidationBean.getValidationRequestBean().setActivationId(activationId);
					klmValidationBean.getValidationRequestBean().setOnPremInfo(deviceLst.get(0).getOnPremInfo());
					msg.obj = klmValidationBean;
					LicenseEngine.getInstance().SendMessageHandler(msg);
					KLMSLogger.v(TAG + "listeningToKLMLicenseValidationRequest().msg: " + msg.toString());
				} else {
					KLMSLogger.d(TAG + "listeningToKLMLicenseValidationRequest(): No Device data");
				}
			} catch (Exception e) {
				KLMSLogger.e("listeningToKLMLicenseValidationRequest() has Exception.");
				e.printStackTrace();
			}finally{
				source.close();
				KLMSLogger.i(TAG + "listeningToKLMLicenseValidationRequest().END");
			}
		}
	}

	/**
	 * A missing container_id extra reads as 0, which takes the no-container branch, where only the
	 * device license table decides. With an id, the container row, the device row and the admin
	 * package's container permission decide between sending 90 and 50.
	 */
	public void listeningToContainerLicenseCheck(Context context, Intent intent) {
		KLMSLogger.i(TAG + "listeningToContainerLicenseCheck().START");
		Bundle extras = intent.getExtras();

		if(extras != null && extras.getInt("container_id") != 0) {
			KLMSLogger.d(TAG + "listeningToContainerLicenseCheck(): container_id != NULL.");
			DataSource dataSource = DataSourceManager.getDataSource();

			try {
				List<ContainerData> containerList;
				int ContainerId = extras.getInt("container_id");
				ContainerData containerData = new ContainerData();
				containerData.setContainerID(String.valueOf(ContainerId));
				String[] whereArgs = new String[1];
				whereArgs[0] = String.valueOf(ContainerId);
				containerList = dataSource.fetchData("CONTAINER_ID=?", containerData, whereArgs);

				// condition for containerID exists in DB
				if(containerList != null && containerList.size() > 0){
					KLMSLogger.d(TAG + "in ContainerDB: ContainerId: " + ContainerId + "");

					// Status 4 sends 50 at once, without looking at the device table.
					if (containerList.get(0).getContainerStatus().intValue() == 4) {
						KLMSLogger.d(TAG + "KLMS_CONTAINER_EXPLICIT_LOCKED");
						ContainerModule.SendIntentToContainer(50, String.valueOf(ContainerId));
					} else {
						// getPackageName
						String pkgName = containerList.get(0).getPackageName();
						KLMSLogger.d(TAG + "in ContainerDB: pkgName: " + pkgName);
						DeviceData deviceData = new DeviceData();
						String[] whereArg = {pkgName};
						List<DeviceData> deviceList = dataSource.fetchData("PACKAGE_NAME=?", deviceData, whereArg);

						// condition in DeviceDB
						if (deviceList!=null && deviceList.size() > 0) {
							KLMSLogger.d(TAG + "in DeviceDB: LicenseStatus: " + deviceList.get(0).getLicenseStatus());

							// check license status and container permission
							if (deviceList.get(0).getLicenseStatus() == 1 && ContainerModule.checkContainerPermission(pkgName)) {
								ContainerModule.SendIntentToContainer(90, String.valueOf(ContainerId));
							} else {
								ContainerModule.SendIntentToContainer(50, String.valueOf(ContainerId));
							}
						}else{
							KLMSLogger.d(TAG + "in DeviceDB: No Record: pkgName: " + pkgName);
							// With no device record for the stored package, the container's admin
							// package is used instead. The row's status becomes 1 or 0 to match
							// the code sent, and its package name is replaced before the update.
							String pkgNamebyContainerId = ContainerModule.getAdminPackage(ContainerId);

							if(ContainerModule.checkContainerPermission(pkgNamebyContainerId)){
								ContainerModule.SendIntentToContainer(90, String.valueOf(ContainerId));
								containerList.get(0).setContainerStatus(1);
							} else{
								ContainerModule.SendIntentToContainer(50, String.valueOf(ContainerId));
								containerList.get(0).setContainerStatus(0);
							}
							containerList.get(0).setPackageName(pkgNamebyContainerId);
							if (dataSource.updateData("CONTAINER_ID=?",containerList.get(0))>0) {
								KLMSLogger.d(TAG + "updateData in ContainerDB.");
							}
						}
					}
				}else{
					KLMSLogger.d(TAG + "in ContainerDB: No Record: ContainerId: " + ContainerId + "");
					// An unknown container gets the same admin-package decision and is then
					// inserted as a new row, so the next check for this id takes the stored-row
					// path.
					String pkgNamebyContainerId = ContainerModule.getAdminPackage(ContainerId);

					// condition by container permission of the admin package
					if(ContainerModule.checkContainerPermission(pkgNamebyContainerId)){
						ContainerModule.SendIntentToContainer(90, String.valueOf(ContainerId));
						containerData.setContainerStatus(1);
					} else{
						ContainerModule.SendIntentToContainer(50, String.valueOf(ContainerId));
						containerData.setContainerStatus(0);
					}
					containerData.setContainerID(String.valueOf(ContainerId));
					containerData.setPackageName(pkgNamebyContainerId);

					if(dataSource.saveData(containerData)){
						KLMSLogger.d(TAG + "saveData in ContainerDB.");
					}
				}
			}catch (Exception e) {
				KLMSLogger.e(TAG + "listeningToContainerLicenseCheck() has Exception.");
				e.printStackTrace();
			}finally{
				dataSource.close();
				KLMSLogger.i(TAG + "listeningToContainerLicenseCheck().END");
			}
		}else {
			KLMSLogger.d(TAG + "listeningToContainerLicenseCheck(): container_id == NULL.");
			DataSource dataSource = DataSourceManager.getDataSource();
			boolean licenseStatus = false;

			try {
				// A null selection fetches every device record, and one ACTIVE record is enough to
				// send 90 with a null container id. No records, or none active, sends 50.
				List<DeviceData> deviceLst = dataSource.fetchData(null, new DeviceData());

				if (deviceLst != null && !deviceLst.isEmpty()) {
					for (DeviceData deviceData : deviceLst) {
						KLMSLogger.d(TAG + "listeningToContainerLicenseCheck().DeviceData.getLicenseStatus: " +
								deviceData.getLicenseStatus());
						if(deviceData.getLicenseStatus() == EnumSeries.LicenseStatus.ACTIVE.getCode()) {
							licenseStatus = true;
						}
					}
				}else{
					KLMSLogger.d(TAG + "listeningToContainerLicenseCheck().No activation record.");
				}

				if(licenseStatus) {
					KLMSLogger.d(TAG + "Activation record found and license is ACTIVE state.");
					ContainerModule.SendIntentToContainer(90, null);
				}
				else {
					KLMSLogger.d(TAG + "ACtivation record found but license is INACTIVE state.");
					ContainerModule.SendIntentToContainer(50, null);
				}
			}catch (Exception e){
				KLMSLogger.e(TAG + "listeningToContainerLicenseCheck() has Exception.");
				e.printStackTrace();
			}finally {
				dataSource.close();
				KLMSLogger.i(TAG + "listeningToContainerLicenseCheck().END");
			}
		}
	}

	/**
	 * Stores the container with status 1, the current time and its admin package, then posts a
	 * CONTAINER_CREATED_REQUEST with the CONTAINER_REGISTER request type. A null admin package is
	 * logged and left unset in the row, but is still passed on in the request.
	 */
	public void listeningToContainerCreated(Context context, Intent intent) {
		KLMSLogger.i(TAG + "listeningToContainerCreated().START");
		Bundle extras = intent.getExtras();

		if(extras != null && extras.getInt("container_id") != 0) {
			DataSource dataSource = DataSourceManager.getDataSource();
			try{
				int containerId = extras.getInt("container_id");
				String pkgName = ContainerModule.getAdminPackage(containerId);
				List<ContainerData> containerLst;
				KLMSLogger.d(TAG + "containerId: " + containerId + " | packageName: " + pkgName);
				ContainerData containerData = new ContainerData();
				// set value in persistent storage
				containerData.setContainerID(Integer.toString(containerId));
				containerData.setTimestamp(System.currentTimeMillis() + "");
				//set containerstatus as active when the container is created.
			    containerData.setContainerStatus(1);

				if (pkgName == null) {
					KLMSLogger.e(TAG + "listeningToContainerCreated().container_pacakgeName == NULL.");
				} else {
					containerData.setPackageName(pkgName);
				}

				// The whole table is read only to learn whether it is empty. If rows exist, an
				// update by CONTAINER_ID is tried and an insert follows when no row changed; an
				// empty table goes straight to insert. Example: a second container on a device
				// that already stores one updates zero rows and is then inserted.
				containerLst = dataSource.fetchData(null, new ContainerData());

				if(containerLst != null && !containerLst.isEmpty()){
					if(dataSource.updateData("CONTAINER_ID=?",
							containerData) == 0) {
						dataSource.saveData(containerData);
					}
					KLMSLogger.d(TAG + "Update Container ID and packageName in DB");
				}else{
					if(dataSource.saveData(containerData)) {
						KLMSLogger.d(TAG + "Save Container ID and packageName in DB");
					}
				}

				Message msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.CONTAINER_CREATED_REQUEST.ordinal());
				ContainerCreatedBean containerCreatedBean = new ContainerCreatedBean();
				containerCreatedBean.getContainerCreatedRequestBean().setPackageName(pkgName);
				containerCreatedBean.getContainerCreatedRequestBean().setContainerID(containerId);
				containerCreatedBean.getContainerCreatedRequestBean().setRequestType(EnumSeries.KLMSRequestType.CONTAINER_REGISTER.ordinal());
				msg.obj = containerCreatedBean;
				KLMSLogger.v(TAG + "listeningToContainerCreated().msg: " + msg.toString());
				LicenseEngine.getInstance().SendMessageHandler(msg);

			}catch (Exception e) {
				KLMSLogger.e("listeningToContainerCreated() has Exception." );
				e.printStackTrace();
			}finally{
				dataSource.close();
				KLMSLogger.i(TAG + "listeningToContainerCreated().END");
			}
		}else{
			KLMSLogger.e(TAG + "listeningToContainerCreated().container_id == NULL.");
		}
	}

	public void listeningToContainerRemoved(Context context, Intent intent) {
		KLMSLogger.i(TAG + "listeningToContainerRemoved().START");
		Bundle extras = intent.getExtras();

		if(extras != null && extras.getInt("container_id") != 0) {
			DataSource dataSource = DataSourceManager.getDataSource();

			try{
				int containerId = extras.getInt("container_id");
				KLMSLogger.d(TAG + "listeningToContainerRemoved().containerId: " + containerId);
				List<ContainerData> containerList;
				ContainerData containerDataObj = new ContainerData();
				containerDataObj.setContainerID(containerId+"");
				containerList = dataSource.fetchData("CONTAINER_ID=?",
						containerDataObj);

				if(containerList != null && !containerList.isEmpty()){
					// The request is built from the stored row's tracker id and package name
					// before the row is deleted; those strings stay in the bean afterward. An id
					// with no row sends nothing and deletes nothing.
					Message msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.CONTAINER_REMOVED_REQUEST.ordinal());

					ContainerRemovedBean containerRemoveBean = new ContainerRemovedBean();
					containerRemoveBean.getContainerRemovedRequestBean().setTrackerId(containerList.
							get(0).getTrackerID());
					containerRemoveBean.getContainerRemovedRequestBean().setPackageName(containerList.
							get(0).getPackageName());
					containerRemoveBean.getContainerRemovedRequestBean().setContainerID(containerId);
					msg.obj = containerRemoveBean;
					KLMSLogger.v(TAG + "listeningToContainerRemoved().msg: " + msg.toString());
					LicenseEngine.getInstance().SendMessageHandler(msg);

					String[] whereArgs = new String[1];
					whereArgs[0] = containerList.get(0).getContainerID();
					// Deletes from the containerinfo table by the id string read back from the
					// row.
					if (dataSource.deleteTables("containerinfo",
							"CONTAINER_ID=?", whereArgs) != 0) {
						KLMSLogger.d(TAG + "Success Deleted Container ID: " + containerList.get(0).
								getContainerID());
					}
				}else{
					KLMSLogger.d(TAG + "Not able to find data for Container ID:" + containerId) ;
				}
			}catch (Exception e) {
				KLMSLogger.e(TAG + "listeningToContainerRemoved() has Exception.");
				e.printStackTrace();
			}finally{
				dataSource.close();
				KLMSLogger.i(TAG + "listeningToContainerRemoved().END");
			}
		}else{
			KLMSLogger.e(TAG + "listeningToContainerRemoved().container_id == NULL.");
		}
	}

	public void listeningToAddUsers(Context context, Intent intent) {
		KLMSLogger.i(TAG + "listeningToAddUsers().START");
		try{
			// A missing user handle reads as 0.
			int userID = intent.getIntExtra(Intent.EXTRA_USER_HANDLE,0);
			KLMSLogger.d(TAG + "listeningToAddUsers().userID: " + userID);

			// Only managed profiles are handled. Knox workspaces among them are just logged, and
			// the others are reported as an afw attribution.
			UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
			UserInfo ui = um.getUserInfo(userID);
			if(ui != null) {
				if(ui.isManagedProfile()){
					boolean isKnoxWorkspace = false;
					// isKnoxWorkspace is looked up by reflection; if the method is missing or the
					// call fails, the empty catch leaves the flag false and the profile is treated
					// as not Knox.
					try { isKnoxWorkspace = (Boolean) UserInfo.class.getMethod("isKnoxWorkspace").invoke(ui); } catch (Exception e) { }
					if(isKnoxWorkspace) {
						KLMSLogger.d(TAG + "listeningToAddUsers().isKnoxWorkspace >> TRUE");

					}else {
						KLMSLogger.d(TAG + "listeningToAddUsers().isKnoxWorkspace >> FALSE");

						DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
						// The profile owner name, or a fixed package when it is null, is put on
						// the received intent because processKnoxAttribution reads packageName
						// from the intent extras. putExtra also creates the extras bundle if the
						// intent had none, so the later extras check passes.
						String packageName = dpm.getProfileOwnerName();

						if(packageName != null)
							intent.putExtra("packageName", packageName);
						else
							intent.putExtra("packageName", "com.google.android.apps.enterprise.dmagent");

						processKnoxAttribution(intent, "afw");
					}
				}
			}

		}catch (Exception e) {
			KLMSLogger.e(TAG + "listeningToAddUsers() has Exception.", e);
		}finally{
			KLMSLogger.i(TAG + "listeningToAddUsers().END");
		}
	}

	/**
	 * The type comes from the type extra when mtype is null, and is rkp when mtype is rkp. Any
	 * other mtype leaves the type null, which throws and is only logged. Every path, including the
	 * early returns, logs END through the finally block.
	 */
	public void listeningToKnoxAttribution(Context context, Intent intent, String mtype) {
		KLMSLogger.i(TAG + "listeningToKnoxAttribution().START");
		try{
			String type = null;
			if(mtype == null)
				type = intent.getExtras().getString("type");
			else if(mtype.equalsIgnoreCase("rkp"))
				type = mtype;
			else
				KLMSLogger.e(TAG + "listeningToKnoxAttribution(): mtype is not matched.");

			if(type == null)
				throw new Exception(TAG + "listeningToKnoxAttribution(): type == null");

			// For dpm, a device-owner package switches the type to afw and bypasses the sent-list
			// check. Any other package must be non-empty and is reported once: the first call adds
			// it to the B2B list, and later calls return at the already-sent check.
			if(type.equalsIgnoreCase("dpm")) {
				String pkgName = intent.getExtras().getString("packageName");
				KLMSLogger.d(TAG + "listeningToKnoxAttribution().pkgName: " + pkgName);

				DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				if(dpm.isDeviceOwnerApp(pkgName))
					type = "afw";
				else if(pkgName == null || pkgName.isEmpty())
					throw new Exception(TAG + "listeningToKnoxAttribution(): pkgName == null");
				else {
					// Already sent
					if (KLMSSharedPreferences.getInstance().isB2BNotificationAppList(pkgName)) {
						KLMSLogger.d(TAG + "setKnoxAttribution(): Already Sent: " + pkgName);
						return;
					} else {
						KLMSSharedPreferences.getInstance().addB2BNotificationAppList(pkgName);
					}

					// The package is added to the list before this switch, so one of these
					// packages is also remembered, and a repeat call stops earlier at the
					// already-sent check.
					switch (pkgName) {
						case "com.google.android.gms":
						case "com.sec.enterprise.knox.cloudmdm.smdms":
						case "com.samsung.klmsagent":
						case "com.sec.esdk.elm":
						case "com.samsung.android.bbc.bbcagent":
							KLMSLogger.e(TAG + "Not KnoxAttribution: STOP PROCESS: " + pkgName);
							return;
						default:
							break;
					}
				}
			}

			// Reached with afw, dpm, rkp or whatever the type extra held; the type is never null
			// here because of the check above.
			processKnoxAttribution(intent, type);

		}catch (Exception e) {
			KLMSLogger.e(TAG + "listeningToKnoxAttribution() has Exception.", e);
		}finally{
			KLMSLogger.i(TAG + "listeningToKnoxAttribution().END");
		}
	}

	/**
	 * Both callers pass a non-null type, so the string switch does not fail on null. Extras are
	 * required for every type; a missing bundle throws and is only logged.
	 */
	private void processKnoxAttribution(Intent intent, String type) {
		KLMSLogger.i(TAG + "processKnoxAttribution().START: " + type);
		try{
		Bundle extras = intent.getExtras();

			if(extras != null) {
				switch (type) {
					// Exactly one of the two KAP extras must be present. A true license-status
					// request triggers sendLicenseStatusToKAP, and an RP mode value is recorded as
					// the attribution state; both or neither is logged as invalid. Example: only
					// KAP_RP_MODE_STATUS=false records state false with no package.
					case "rkp": {
						KLMSLogger.d(TAG + "processKnoxAttribution().TYPE_KAP");
						if(extras.get("KAP_RP_MODE_STATUS") == null &&
								extras.get("KAP_LICENSE_STATUS_REQUEST") != null){
							boolean LICENSE_STATUS_REQUEST = extras.getBoolean("KAP_LICENSE_STATUS_REQUEST");
							KLMSLogger.d(TAG + "processKnoxAttribution().LICENSE_STATUS_REQUEST: " + LICENSE_STATUS_REQUEST);
							if(LICENSE_STATUS_REQUEST){
								KLMSLogger.d(TAG + "processKnoxAttribution().checkKNOXLicenseStatus().");
								sendLicenseStatusToKAP();
							}else
								KLMSLogger.d(TAG + "processKnoxAttribution(): Not defined for this extra.");
						}else if(extras.get("KAP_RP_MODE_STATUS") != null &&
								extras.get("KAP_LICENSE_STATUS_REQUEST") == null){
							boolean RP_MODE_STATUS = extras.getBoolean("KAP_RP_MODE_STATUS");
							KLMSLogger.d(TAG + "processKnoxAttribution().KAP_RP_MODE_STATUS : " + RP_MODE_STATUS);
							setKnoxAttribution(type,RP_MODE_STATUS,null,null,null,null);
						}else{
							KLMSLogger.e(TAG + "processKnoxAttribution().Invalid Intent extra: " + extras.toString());
						}
					}
					break;

					// Gear attributions always report state true and carry the deviceId, model and
					// platform extras; any missing extra is simply left out of the JSON.
					case "gear": {
						KLMSLogger.d(TAG + "processKnoxAttribution().TYPE_GEAR");
						setKnoxAttribution(type, true ,null,
								extras.getString("deviceId"),
								extras.getString("model"),
								extras.getString("platform"));
					}
					break;

					// All other types, such as afw and dpm, report state true with the packageName
					// extra.
					default: {
						KLMSLogger.d(TAG + "processKnoxAttribution().Type: " + type);
						setKnoxAttribution(type,true,
								extras.getString("packageName"),
								null,null,null);
					}
				}
			}else
				throw new Exception("processKnoxAttribution(): intent.extras == NULL.");
		}catch (Exception e) {
			KLMSLogger.e(TAG + "processKnoxAttribution() has Exception.");
			e.printStackTrace();
		}finally{
			KLMSLogger.i(TAG + "processKnoxAttribution().END");
		}
	}

	/**
	 * Builds a JSON record holding type and state plus only the non-null optional fields. It
	 * stores the record as an ATTRIBUTION_REQUEST RequestLog stamped with the current time, then
	 * calls uploadRequestLog. A failed save is only logged, and the upload call still runs.
	 */
	private void setKnoxAttribution(String type, boolean mode_status, String pkgName, String gear_DeviceId, String gear_model, String gear_version) {
		KLMSLogger.i(TAG + "setKnoxAttribution().START");
		try{
			JSONObject json = new JSONObject();
			json.put("type",type);
			json.put("state",mode_status);
			if(pkgName != null)
				json.put("packageName",pkgName);
			if(gear_DeviceId != null)
				json.put("deviceId",gear_DeviceId);
			if(gear_model != null)
				json.put("model",gear_model);
			if(gear_version != null)
				json.put("platform",gear_version);

			RequestLog log = new RequestLog(json.toString(), ProcessStates.ATTRIBUTION_REQUEST.ordinal(),
					System.currentTimeMillis());
			// The inner finally closes the source even if saveData throws; that exception then
			// reaches the outer catch, and the upload is skipped.
			DataSource dataSource = DataSourceManager.getDataSource();
			try {
				KLMSLogger.d(TAG + "setKnoxAttribution().type: " + type
						+ " | saveData(log): " + dataSource.saveData(log));
			} finally {
				dataSource.close();
			}

			AttributionModule attributionModule = new AttributionModule();
			attributionModule.uploadRequestLog();

		}catch (Exception e) {
			KLMSLogger.e(TAG + "setKnoxAttribution() has Exception.");
			e.printStackTrace();
		}finally{
			KLMSLogger.i(TAG + "setKnoxAttribution().END");
		}
	}

    /**
     * Tells KAP, with trigger value 3, whether any device record is ACTIVE. An empty table sends
     * false, and an exception before the send means nothing is sent.
     */
    private void sendLicenseStatusToKAP(){
		KLMSLogger.i(TAG + "sendLicenseStatusToKAP().START");
		int notiTrigger = 3;
		DataSource dataSource = DataSourceManager.getDataSource();
		List<DeviceData> deviceLst;
		boolean licenseStatus = false;

		try{
			deviceLst = dataSource.fetchData(null, new DeviceData());

			if(deviceLst != null && !deviceLst.isEmpty()){
				for (DeviceData deviceData : deviceLst) {
					KLMSLogger.d(TAG + "sendLicenseStatusToKAP().DeviceData.getLicenseStatus: " +
							deviceData.getLicenseStatus());
					if(deviceData.getLicenseStatus() == EnumSeries.LicenseStatus.ACTIVE.getCode())
						licenseStatus = true;
				}
			}else{
				KLMSLogger.d(TAG + "sendLicenseStatusToKAP().No activation record.");
			}
			KLMSUtility.SendIntentToKAP(notiTrigger,licenseStatus);

		}catch (Exception e) {
			KLMSLogger.e(TAG + "sendLicenseStatusToKAP() has Exception");
			e.printStackTrace();
		}finally{
			dataSource.close();
			KLMSLogger.i(TAG + "sendLicenseStatusToKAP().END");
		}
	}

	/**
	 * Stores the boolean status extra, which is false when absent; checkEULA reads this value and
	 * skips the EULA when it is true.
	 */
	public void listeningToKnoxStatusFromKLAT(Context context, Intent intent) {
		KLMSLogger.i(TAG + "listeningToKnoxStatusFromKLAT().START");
		try{
			boolean knoxStatus = intent.getBooleanExtra("status",false);
			KLMSLogger.d(TAG + "listeningToKnoxStatusFromKLAT().knoxStatus: " + knoxStatus);
			KLMSSharedPreferences.getInstance().setKnoxStatusFromKLAT(knoxStatus);
		}catch (Exception e) {
			KLMSLogger.e(TAG + "listeningToKnoxStatusFromKLAT() has Exception.");
			e.printStackTrace();
		}finally{
			KLMSLogger.i(TAG + "listeningToKnoxStatusFromKLAT().END");
		}
	}
}
