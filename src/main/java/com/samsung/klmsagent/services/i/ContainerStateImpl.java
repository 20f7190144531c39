/*
 * Keeps a local record of Knox containers and tells each container whether to lock or unlock,
 * based on the stored license state. The handlers for container creation, removal and owner change
 * read the container id from the intent extras and resolve the admin package through
 * getAdminPackage. Creation and owner change then insert or update a ContainerData row through a
 * DataSource that each handler opens and closes itself. checkLicenseKeyStatus and
 * checkLicenseStatusToSendContainer compare container rows with DeviceData license rows and with
 * admin permissions. They report the outcome through SendIntentToContainer as a permission-guarded
 * broadcast: code 90 unlocks, 50 locks and 10 means no activation record exists.
 */
package com.samsung.klmsagent.services.i;

import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.ServiceManager;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.KLMSComponent;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.services.ContainerStates;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ContainerStateImpl implements ContainerStates {

	/**
	 * Instance context, used only to read the shared preferences file in the device-wide license
	 * check; the static helpers use KLMSContextManager's context instead.
	 */
	private Context context;
	private static final String TAG = "ContainerStateImpl(): ";
	ServiceConnection mServiceConnection;
	/**
	 * Receives the registration check after a container is created and the destroy call after a
	 * container is removed.
	 */
	private KLMSServices<ContainerData> mContainerHandler;

	public ContainerStateImpl(Context ctx, KLMSServices<ContainerData> containerHandler) {
		context = ctx;
		mContainerHandler = containerHandler;
	}

	/**
	 * Records a newly created container as active (status 1), then asks the handler to validate a
	 * container registration with MDM as the key source. The package name comes from
	 * getAdminPackage and may be null, in which case the row is saved without one. Any failure in
	 * the lookup, the storage or the validation is logged and swallowed, and the data source is
	 * closed in finally only if it was opened.
	 */
	@Override
	public void createContainerListener(Intent intent) throws NullPointerException, RuntimeException {
		KLMSLogger.u(TAG + "createContainerListener().START");
		
		Bundle extras;
		extras = intent.getExtras();

		// getInt returns 0 when the key is absent, so a missing id and an explicit 0 are both
		// rejected here.
		if (extras == null || extras.getInt("container_id") == 0) {
			KLMSLogger.u(TAG + "createContainerListener().container_id == NULL.");
			return;
		}

		DataSource containerDB = null;
		try {
			int containerId = extras.getInt("container_id");
			String packageName = getAdminPackage(containerId);
			KLMSLogger.u(TAG + "containerId: " + containerId + " | packageName: " + packageName);

			//Create the Record for the container with active status
			ContainerData containerData = new ContainerData();
			containerData.setContainerID(Integer.toString(containerId));			
			containerData.setTimestamp("" + System.currentTimeMillis());
			containerData.setContainerStatus(1);
			if(packageName == null){
				KLMSLogger.u(TAG + "createContainerListener().container_pacakgeName == NULL.");
			}else{			
				containerData.setPackageName(packageName);	
			}
			
			containerDB = DataSourceManager.getDataSource();		
			// All container rows are fetched only to tell an empty table from a non-empty one; the
			// filter is null, so this does not look for this particular id.
			List<ContainerData> containerDataList = containerDB.fetchData(null, new ContainerData());	
			if(containerDataList == null || containerDataList.isEmpty()){
				//INSERT
				if(containerDB.saveData(containerData)){
					KLMSLogger.d(TAG + "Save Container ID and packageName in DB");
				}
			}else {
				//UPDATE, or INSERT when no row matched
				if(containerDB.updateData("CONTAINER_ID=?", containerData) == 0){
					containerDB.saveData(containerData);
				}
				KLMSLogger.d(TAG + "Update Container ID and packageName in DB");
			}	
			
			//Check for activation request
			mContainerHandler.validateRegister(containerData, KLMSConstant.KLMSRequestType.CONTAINER_REGISTER, KLMSConstant.KeySource.MDM);
			
		}catch(Exception e) {
			KLMSLogger.e("createContainerListener() has Exception.", e);
		} finally{
			if(containerDB != null){
				containerDB.close();
			}
			KLMSLogger.u(TAG + "createContainerListener().END");
		}
	}

	/**
	 * Handles container removal: refreshes GSLB state first, then looks up the stored package for
	 * the id and passes both to the handler's onDestroy. doGSLBJob runs outside the try, so an
	 * exception from it leaves this method, while failures in the lookup or in onDestroy are only
	 * logged.
	 */
	@Override
	public void removeContainerListener(Intent intent) throws RuntimeException, NullPointerException {
		KLMSLogger.u(TAG + "removeContainerListener().START");
		
		Bundle extras;
		extras = intent.getExtras();

		if (extras == null || extras.getInt("container_id") == 0) {
			KLMSLogger.u(TAG + "removeContainerListener().container_id == NULL.");
			return;
		}
		
		NetworkChangeOperations.doGSLBJob();
		
		try {
			int containerId = extras.getInt("container_id");
			String packageName = KLMSValidator.getPackageNameUsingContainerId(containerId);
			KLMSLogger.d(TAG + "containerId: " + containerId + " | packageName: " + packageName);
			mContainerHandler.onDestroy(containerId, packageName);
		}
		catch(Exception e) {
			KLMSLogger.e("removeContainerListener() has Exception.", e);
		} finally{
			KLMSLogger.u(TAG + "removeContainerListener().END");
		}
	}

	/**
	 * Answers a license status query with a broadcast. With no container id the answer is
	 * device-wide, taken from all DeviceData rows. With an id it is per container, taken from that
	 * container's row, the DeviceData row for its package and the admin's container permission,
	 * and the container row is created or updated as a side effect.
	 */
	@Override
	public void checkLicenseKeyStatus(Intent intent) throws NullPointerException, RuntimeException {
		KLMSLogger.u(TAG + "checkLicenseKeyStatus().START");
		Bundle extras;
		extras = intent.getExtras();

		// Container or device-wide check for license status?
		if (extras == null || extras.getInt("container_id") == 0) {
			KLMSLogger.u(TAG + "checkLicenseKeyStatus(): container_id == NULL.");
			// The data source is obtained outside the try, so only errors after this point are
			// caught; finally then always closes it.
			DataSource deviceDB = DataSourceManager.getDataSource();
			try {
				// Container_id is NULL: Device-wide license status check
				List<DeviceData> deviceDataList = deviceDB.fetchData(null, new DeviceData());
				List<Integer> ActivationIds = new ArrayList<Integer>();
				// With no activation rows at all, code 10 is sent with container id 0.
				if (deviceDataList == null || deviceDataList.isEmpty()) {
					KLMSLogger.u(TAG + "No activation record is found when container license check came.");
					SendIntentToContainer(10, null );
				} else {
					boolean licenseActive = false;
					for (DeviceData devicedata : deviceDataList) {
						ActivationIds.add(devicedata.get_id());
						// A status of 0 is treated as a record left without a status. The status
						// is derived from the KLMS_LICENSE_STATUS preference, where false means
						// active, and written back through upgradeData.
						if (devicedata.getLicenseStatus() == 0) {
							KLMSLogger.u(TAG + "FOTA case. Activation record found but status not there in DB.");
							int EntStatus = 0;
							SharedPreferences mSharedPreferences = context.getSharedPreferences("klmsagent.preferences", Context.MODE_PRIVATE);
							boolean EntSubcriptionStatus = mSharedPreferences.getBoolean("KLMS_LICENSE_STATUS", false);
							if(EntSubcriptionStatus == false){
								KLMSLogger.u(TAG + "FOTA case. License is Active.");
								licenseActive = true;
								EntStatus = KLMSConstant.LicenseStatus.ACTIVE.getCode();
							}else{
								KLMSLogger.u(TAG + "FOTA case. License is Expired.");
								EntStatus = KLMSConstant.LicenseStatus.EXPIRED.getCode();
							}
							// Only the stored row is changed; the local devicedata still reports
							// 0, so the check below does not fire for it, and licenseActive for
							// this row comes only from the preference branch above.
							KLMSValidator.upgradeData(devicedata.get_id(), EntStatus);
						}
						
						if (devicedata.getLicenseStatus() == KLMSConstant.LicenseStatus.ACTIVE.getCode()) {
							KLMSLogger.u(TAG + "DeviceData.getLicenseStatus: " + devicedata.getLicenseStatus());
							licenseActive = true;
						}
						
					}
					// A single active row makes the whole device active, so several rows with only
					// one of them active still yield code 90; otherwise 50 is sent.
					if (licenseActive) {
						KLMSLogger.u(TAG + "Activation record found and license is ACTIVE state.");
						SendIntentToContainer(90, null );
					}else {		
						KLMSLogger.u(TAG + "ACtivation record found but license is INACTIVE state.");
						SendIntentToContainer(50, null );

					}

				}

			} catch (Exception ex) {
				KLMSLogger.e(TAG + " Exception found", ex);
			} finally {
				deviceDB.close();
			}
		}else {
			// Container Case:
			KLMSLogger.u(TAG + "checkLicenseKeyStatus(): container_id != NULL.");
			DataSource containerDB = DataSourceManager.getDataSource();
			try {
				int ContainerId = extras.getInt("container_id");
				ContainerData targetContainerData = new ContainerData();
				targetContainerData.setContainerID(String.valueOf(ContainerId));
				// Only the first matching row is consulted below, even if several rows share the
				// id.
				List<ContainerData> containerDataList = containerDB.fetchData("CONTAINER_ID=?",targetContainerData, new String[]{String.valueOf(ContainerId)});
				if(containerDataList != null && containerDataList.size() > 0){ //Case:1 Container Record found
					KLMSLogger.u(TAG + "in ContainerDB: ContainerId: " + ContainerId + "");
					// Status 4 always yields a lock, whatever the license or permission state, and
					// the row is left unchanged.
					if(containerDataList.get(0).getContainerStatus() == 4){
						//Explicitly locked container stays locked.
						KLMSLogger.u(TAG + "KLMS_CONTAINER_EXPLICIT_LOCKED");
						SendIntentToContainer(50,String.valueOf(ContainerId));

					}else{
						String packageName = containerDataList.get(0).getPackageName();
						KLMSLogger.u(TAG + "in ContainerDB: pkgName: " + packageName);

						//DeviceData for PKG found or not?
						List<DeviceData> targetDeviceDataList = containerDB.fetchData("PACKAGE_NAME=?", new DeviceData(), new String[]{packageName});
						if(targetDeviceDataList != null && targetDeviceDataList.size() > 0){ //Case:1.1
							// An unlock needs both a license status of 1 on the first DeviceData
							// row and the container permission for the package; if either is
							// missing, the container is locked. The container row is not updated
							// on this path.
							KLMSLogger.u(TAG + "in DeviceDB: LicenseStatus: " + targetDeviceDataList.get(0).getLicenseStatus());
							//Check package license status
							if(targetDeviceDataList.get(0).getLicenseStatus() == 1 && checkContainerPermission(packageName)){
								//Unlock Container
								SendIntentToContainer(90,String.valueOf(ContainerId));
							}else{
								//Lock Container
								SendIntentToContainer(50,String.valueOf(ContainerId));
							}
						}else{ //Case:1.2
							KLMSLogger.u(TAG + "in DeviceDB: No Record: pkgName: " + packageName);
							// Without a DeviceData row, the stored package name is set aside and
							// resolved again from the system. The result decides lock or unlock
							// and replaces the stored name, even when it is null.
							String packageName_forEmptyContainerRecord = getAdminPackage(ContainerId);
							if(checkContainerPermission(packageName_forEmptyContainerRecord)){
								//Unlock Container
								SendIntentToContainer(90,String.valueOf(ContainerId));
								containerDataList.get(0).setContainerStatus(1);
							}else{
								//Lock Container
								SendIntentToContainer(50,String.valueOf(ContainerId));
								containerDataList.get(0).setContainerStatus(0);
							}	
							
							//Updating container data.
							containerDataList.get(0).setPackageName(packageName_forEmptyContainerRecord);
							// The status set above (1 on unlock, 0 on lock) and the freshly
							// resolved package name are written back to the existing row.
							int rows_update = containerDB.updateData("CONTAINER_ID=?", (KLMSComponent)containerDataList.get(0));
							if(rows_update > 0){
								KLMSLogger.u(TAG + "updateData in ContainerDB.");
							}
						}

					}
				}else{ //Case:2 Container Record not-available
					KLMSLogger.u(TAG + "in ContainerDB: No Record: ContainerId: " + ContainerId + "");
					// With no row for the id, the admin package decides lock or unlock, and a new
					// row with status 1 or 0 is saved.
					String packageName = getAdminPackage(ContainerId);

					if(checkContainerPermission(packageName))
					{
						//Unlock Container
						SendIntentToContainer(90,String.valueOf(ContainerId));
						targetContainerData.setContainerStatus(1);
					}else{
						//Lock Container
						SendIntentToContainer(50,String.valueOf(ContainerId));
						targetContainerData.setContainerStatus(0);
					}

					targetContainerData.setContainerID(String.valueOf(ContainerId));
					targetContainerData.setPackageName(packageName);
					//SAVE ContainerData object into DB					
					boolean blnInsert = containerDB.saveData(targetContainerData);
					if(blnInsert){
						KLMSLogger.d(TAG + "saveData in ContainerDB.");
					}
				}

			} catch (Exception ex) {
				KLMSLogger.e(TAG + "checkLicenseKeyStatus() has Exception.", ex);
			} finally {
				containerDB.close();
				KLMSLogger.u(TAG + "checkLicenseKeyStatus().END");
			}
		}
	}

	/**
	 * @param resultCode
	 * @param containerId_string
	 */
	public static void SendIntentToContainer(int resultCode, String containerId_string) {
		// Sends Result code as 10, 20, 30, 40, 50, 90
		KLMSLogger.u(TAG + "SendIntentToContainer().code: " + resultCode + " | Container Id: " + containerId_string);
		// A null id becomes container_id 0, the device-wide form. Any other id is parsed with
		// Integer.valueOf, which throws for non-numeric text before anything is sent.
		Intent v_intent = new Intent("com.sec.knox.containeragent.klms.licensekey.status");
		if(containerId_string == null){
			v_intent.putExtra("container_id", 0);
		} else {
			v_intent.putExtra("container_id", Integer.valueOf(containerId_string));
		}
		// Codes 10 to 50 and code 90 are passed through unchanged; any other value is reported as
		// 50, so a code of 70, for example, sends a lock.
		switch (resultCode) {
		case 10:
			v_intent.putExtra("code", 10);
			break;
		case 20:
			v_intent.putExtra("code", 20);
			break;
		case 30:
			v_intent.putExtra("code", 30);
			break;
		case 40:
			v_intent.putExtra("code", 40);
			break;
		case 50:
			v_intent.putExtra("code", 50);
			break;
		case 90:
			
			
			v_intent.putExtra("code", 90);
			
			// For code 90 only, an on-premise CA KAD URL, when set, is attached as kad_url.
			if(KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA() != null){
				
				KLMSLogger.d(TAG + "On premise case and KAD url available hence sending the CA kad url.");
				
				KLMSLogger.d(TAG + "On premise KAD url : " + KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA());
				
				v_intent.putExtra("kad_url", KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA());
			}
			
			//On premise without a CA KAD url: report the error to the container
			if(KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA() == null 
					&& KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() != null){
				
				// When no CA KAD URL is set but an on-premise GSLB URL is, error code 9999 is
				// attached instead; with neither set, the intent carries only the code.
				KLMSLogger.d(TAG + "On premise case and KAD url not available hence sending the CA kad url error.");
				v_intent.putExtra("kad_url_error", 9999);
			}
			
			break;
		default:
			v_intent.putExtra("code", 50);
			break;
		}
		// Only receivers holding the USE_KNOX_UI permission get the broadcast. It is sent through
		// KLMSContextManager's context, which lets the method stay static.
		KLMSContextManager.getContext().sendBroadcast(v_intent, "com.sec.knox.containeragent.USE_KNOX_UI");
	}

	/**
	 * @param containerId
	 * @return package name of containerId
	 */
	public static String getAdminPackage(int containerId) {
		// Resolves a container's admin package in two steps: first the persona's admin package
		// from PersonaManager, then, if that is null or empty, the first active admin of the
		// container that holds the container permission. Every active admin is still logged after
		// a match. An exception at any point is logged, and whatever was found so far, possibly
		// null, is returned.
		KLMSLogger.u(TAG + "getAdminPackage().containerId: " + containerId);
		String packageName = null;
		try {
			PersonaManager mPm = (PersonaManager) KLMSContextManager.getContext().getSystemService("persona");
			if(mPm != null){
				PersonaInfo personaInfo = mPm.getPersonaInfo(containerId);
				if(personaInfo != null){
					packageName = personaInfo.getAdminPackageName();
					KLMSLogger.u(TAG + "PersonaInfo.getAdminPackage(): " + packageName);
				}
			}

			// Fall back to the first active admin that holds the container permission
			IDevicePolicyManager iDevPolicyManagerService = IDevicePolicyManager.Stub.asInterface(ServiceManager.getService(Context.DEVICE_POLICY_SERVICE));
			// Example: if the persona reports no package and the active admins are A without the
			// permission and B with it, A is skipped and B is returned.
			List<ComponentName> cur = iDevPolicyManagerService.getActiveAdmins(containerId);
			if(cur != null && !cur.isEmpty()){
				for(int i = 0; i < cur.size(); i++){
					KLMSLogger.u(TAG + "IDevicePolicyManager.getActiveAdmins(): " + cur.get(i).getPackageName());
					if(packageName == null || packageName.length() <= 0){
						if(checkContainerPermission(cur.get(i).getPackageName())){
							packageName = cur.get(i).getPackageName();
						}
					}
				}
			}
		} catch (Exception ex) {
			KLMSLogger.u(TAG + "getAdminPackage() has Exception." + ex);
		}
		KLMSLogger.u(TAG + "getAdminPackage().containerId: " + containerId + " | packageName: " + packageName);	
		return packageName;

	}
	/**
	 * @param pkgName
	 * @return TRUE/FALSE for containerPermission
	 */
	public static boolean checkContainerPermission(String pkgName){

		// Returns true only when PackageManager reports the MDM enterprise container permission as
		// granted to pkgName. A denied permission or any exception gives false, and only the
		// exception path logs FALSE.
		KLMSLogger.u(TAG + "checkContainerPermission().start ");

		try{
			PackageManager pm = KLMSContextManager.getContext().getPackageManager();
			String permission = "android.permission.sec.MDM_ENTERPRISE_CONTAINER";

			if(pm.checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED){
				KLMSLogger.d(TAG + "checkContainerPermission().pkgName: " + pkgName + " | CONTAINER_PERMISSION>>TRUE");
				return true;
			};
		}catch(Exception e){
			e.printStackTrace();
			KLMSLogger.d(TAG + "checkContainerPermission().pkgName: " + pkgName + " | CONTAINER_PERMISSION>>FALSE");
		}	
		return false;		
	}
	
	/**
	 * @param Status
	 * @param packageName
	 * Send License Status to Container App.
	 * 1st get all the Containers containerId from Container DB.
	 * Send status as per LicenseStatus
	 */
	public static void checkLicenseStatusToSendContainer(int Status, String packageName){

		// Pushes a license change for one admin package out to every stored container and records
		// the resulting status on each row. Containers whose admin is that package follow the
		// change directly: 90 unlocks and stores 1, and 50 locks and stores 4, the explicit-lock
		// status. Other containers unlock on 90 unless they are at 4, and lock on 50, storing 0,
		// only when their own package lacks the container permission. Other codes send nothing,
		// but the row is still written.
		KLMSLogger.u(TAG + "checkLicenseStatusToSendContainer().code: " + Status + "| pkgName: " + packageName);

		List<ContainerData> containerDataList = null;
		DataSource containerDB = DataSourceManager.getDataSource();
		try{

			containerDataList = containerDB.fetchData(null, new ContainerData());
			if(containerDataList == null || containerDataList.isEmpty()){
				//no containers_id exist
				KLMSLogger.u(TAG + "Not found Container data. Don't Send intent to Container.");
			}else {
				String ContainerId;
				String pkgName_forEmptyContainerRecord;
				for (ContainerData containerData : containerDataList)
				{
					//Retrieve ContainerId from ContainerDB:					
					ContainerId = containerData.getContainerID();
					pkgName_forEmptyContainerRecord = containerData.getPackageName();	
					containerData.setContainerID(ContainerId);	
					// A row with no package name gets one from getAdminPackage, stored only if
					// non-null. Integer.valueOf here throws for a non-numeric id; the outer catch
					// logs it, and the remaining rows are not processed.
					if(pkgName_forEmptyContainerRecord == null || pkgName_forEmptyContainerRecord.length() <= 0){
						pkgName_forEmptyContainerRecord = getAdminPackage(Integer.valueOf(ContainerId));
						if(pkgName_forEmptyContainerRecord != null){
							containerData.setPackageName(pkgName_forEmptyContainerRecord);
						}
					}
					KLMSLogger.u(TAG + "ContainerID: " + ContainerId + " | PkgName: " + pkgName_forEmptyContainerRecord);

					//Check packageName and send intent
					if(packageName.equalsIgnoreCase(pkgName_forEmptyContainerRecord)){
						KLMSLogger.u(TAG + "Action_pkgName == Container_pkgName.");
						if(Status == 90){
							//send intent to container for UNLOCK.
							KLMSLogger.u(TAG + "Send intent to Container to UNLOCK.");
							SendIntentToContainer(90,ContainerId);
							containerData.setContainerStatus(1);
						}
						else if(Status == 50){
							//send intent for Lock.
							KLMSLogger.u(TAG + "Send intent to Container to LOCK.");
							SendIntentToContainer(50,ContainerId);
							containerData.setContainerStatus(4);
						}else {
							KLMSLogger.u(TAG + "Not able to find action for this code: " + Status);
						}
					}else{ //licenseaction_pkgName != Container_pkgName
						KLMSLogger.u(TAG + "Action_pkgName != Container_pkgName.");
						if(Status == 90){
							if(containerData.getContainerStatus() != 4){
								//send intent to container for UNLOCK.
								KLMSLogger.u(TAG + "Send intent to Container to UNLOCK.");
								SendIntentToContainer(90,ContainerId);
								containerData.setContainerStatus(1);
							}
						}
						else if(Status == 50){					
							//send intent for Lock only when container doesn't have CONTAINER_PERMISSION
							if(!checkContainerPermission(pkgName_forEmptyContainerRecord)){
								//then send lock intent
								KLMSLogger.u(TAG + "Send intent to Container to LOCK.");
								SendIntentToContainer(50,ContainerId);
								containerData.setContainerStatus(0);
							}
						}else{
							KLMSLogger.u(TAG + "Not able to find action for this code: " + Status);
						}					

					}

					//Updating container DB
					containerDB.updateData("CONTAINER_ID=?", containerData);
					KLMSLogger.u(TAG + "checkLicenseStatusToSendContainer() updateData in container DB.");
				}

			}

		}

		catch (Exception e) {
			KLMSLogger.e("checkLicenseStatusToSendContainer() Common Unkown"+ " Exception.", e);
		}finally{
			containerDB.close();
		}

	}

	/**
	 * Refreshes a container's row after an owner change. The id comes from the containerid extra,
	 * a different key from the one the other handlers use, and the status is kept through
	 * KLMSValidator.getContainerStatus rather than reset to active. The insert-or-update steps
	 * match createContainerListener, but no registration validation follows.
	 */
	@Override
	public void changeContainerOwnerListener(Intent intent) {
		KLMSLogger.u(TAG + "changeContainerOwnerListener().START");

		String EDM_CONSTANT_CONTAINER_ID                   = "containerid";

		Bundle extras;
		extras = intent.getExtras();

		if(extras == null || extras.getInt(EDM_CONSTANT_CONTAINER_ID) == 0) {
			KLMSLogger.u(TAG + "changeContainerOwnerListener().container_id == NULL.");
			return;
		}
		
		DataSource containerDB = null;
		try {
			int containerId = extras.getInt(EDM_CONSTANT_CONTAINER_ID);
			String packageName = getAdminPackage(containerId);
			KLMSLogger.u(TAG + "containerId: " + containerId + " | packageName: " + packageName);

			ContainerData containerData = new ContainerData();
			containerData.setContainerID(Integer.toString(containerId));	
			containerData.setContainerStatus(KLMSValidator.getContainerStatus(containerId));
			containerData.setTimestamp("" + System.currentTimeMillis());
			if(packageName == null){
				KLMSLogger.u(TAG + "changeContainerOwnerListener().container_pacakgeName == NULL.");
			}else{			
				containerData.setPackageName(packageName);	
			}			

			containerDB = DataSourceManager.getDataSource();		
			List<ContainerData> containerDataList = containerDB.fetchData(null, new ContainerData());	
			if(containerDataList == null || containerDataList.isEmpty()){
				//INSERT
				if(containerDB.saveData(containerData)){
					KLMSLogger.d(TAG + "Save Container ID and packageName in DB");
				}
			}else {
				//UPDATE, or INSERT when no row matched
				if(containerDB.updateData("CONTAINER_ID=?", containerData) == 0){
					containerDB.saveData(containerData);
				}
				KLMSLogger.d(TAG + "Update Container ID and packageName in DB");
			}

		}catch(Exception e) {
			KLMSLogger.e("changeContainerOwnerListener() has Exception.", e);
		} finally{
			if(containerDB != null){
				containerDB.close();
			}
			KLMSLogger.u(TAG + "changeContainerOwnerListener().END");
		}
	}

	@Override
	public void knoxAttributionListener(Intent intent, String action) {
	}


}
