/*
 * Decides whether the license is active from the stored device records plus saved preferences, and
 * caches that outcome in two instance fields. It uses that outcome to choose whether a EULA is
 * shown, to update the saved activation flag and to call into ELMprocess. Every public method that
 * reads the cached state first calls CheckKLMState, so the fields reflect the database at call
 * time. checkPermissinForPackage instead locks or unlocks the container tied to a package and
 * writes the new container status back. One shared instance is created on first use by
 * getInstance.
 */
package com.samsung.klmsagent.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.KLMSComponent;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.module.ContainerModule;
import com.samsung.klmsagent.process.ELMprocess;

import java.util.ArrayList;
import java.util.List;

public class CallotherLicense {

	private final static String TAG = "CallotherLicense(): ";
	private static CallotherLicense callotherLicense = null;
	/**
	 * Last activation result. Each CheckKLMState overwrites it, and a check that throws leaves it
	 * as it was. chkEULAOpen also sets it to true when the KLAT status preference is set.
	 */
	private boolean KLMisActive = false;
	/**
	 * -1 until the first check. After that it is 90 when active, 50 when device rows exist but
	 * none qualifies, and 10 when the device table is empty.
	 */
	private int KLMLicenseState = -1;

	public static CallotherLicense getInstance() {
		if (callotherLicense == null) {
			callotherLicense = new CallotherLicense();
		}

		return callotherLicense;
	}

	/**
	 * Check KLMS activation state
	 */
	private void CheckKLMState() {
		KLMSLogger.i(TAG + "CheckKLMState().START");

		SharedPreferences mSharedPreferences = KLMSContextManager.getContext()
				.getSharedPreferences("klmsagent.preferences", Context.MODE_PRIVATE);
		DataSource dataSource = DataSourceManager.getDataSource();

		try {
			// All device rows are read without a filter, and any one qualifying row makes the
			// license count as active.
			List<DeviceData> deviceLst = dataSource.fetchData(null, new DeviceData());
			List<Integer> activationRecord = new ArrayList<Integer>();
			if (deviceLst != null && !deviceLst.isEmpty()) {
				boolean success = false;
				for (DeviceData deviceData : deviceLst) {
					activationRecord.add(deviceData.get_id());

					// A row with status 0 counts as active only while the KLMS_LICENSE_STATUS
					// preference is false or absent. With that preference true, the same row does
					// not count.
					if (deviceData.getLicenseStatus() == 0) {
						if (mSharedPreferences.getBoolean("KLMS_LICENSE_STATUS", false)==false) {
							success = true;
						}
					}

					if (deviceData.getLicenseStatus() == EnumSeries.LicenseStatus.ACTIVE.getCode()) {
						success = true;
					}
				}

				// A stored on-premise GSLB URL makes the license active whatever the row statuses
				// are. This holds only when at least one device row exists, because the check sits
				// inside the non-empty branch.
				if(KLMSSharedPreferences.getInstance().getKLMOnPremiseGSLBUrl() != null){
					KLMisActive = true;
					KLMLicenseState = 90;
				}else if (success) {
					KLMisActive = true;
					KLMLicenseState = 90;
				} else {
					KLMisActive = false;
					KLMLicenseState = 50;
				}
			} else {
				// No records in DB
				KLMisActive = false;
				KLMLicenseState = 10;
			}
			KLMSLogger.d(TAG + "CheckKLMState().KLMisActive: " + KLMisActive  + " |KLMLicenseState: "+ KLMLicenseState);
		} catch (Exception e) {
			KLMSLogger.e(TAG + "CheckKLMState() has Exception.");
			e.printStackTrace();
		} finally {
			// Released in finally, so the data source is closed whether the fetch succeeded or
			// threw.
			dataSource.close();
			KLMSLogger.i(TAG + "CheckKLMState.END");
		}
	}

	/**
	 * Returns whether the EULA should be opened
	 */
	public boolean chkEULAOpen() {
		// Returns true (open the EULA) only when the license is inactive, no device record exists
		// (state 10) and SELM is not activated. Every other decided case gives false, while an
		// exception leaves the initial true in place.
		KLMSLogger.i(TAG + "chkEULAOpen().START");
		
		// Check this time KLM activation
		CheckKLMState();
		
		boolean result = true;

		try {
			final KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();

			if (preferences != null) {
				// The saved flag receives the database-derived value before the KLAT override
				// below. That override therefore affects only this call's decision and the cached
				// field, not the saved flag.
				preferences.setKLMSStatus(KLMisActive);
			}


			//check license status from KLAT
			if(KLMSSharedPreferences.getInstance().getKnoxStatusFromKLAT()){
				KLMisActive = true;
			}


			// Example: rows exist but none qualifies, so the state is 50, the else branch runs and
			// the result is false. An empty table with SELM off gives true.
			if (KLMisActive) {
				// Do nothing because user already accept EULA
				result = false;
			} else if (KLMLicenseState == 10) {
				// Check SELM Activation
				if (preferences.getSELMActivated()) {
					// SELM does not need to open EULA
					result = false;
				}
			} else {
				result = false;
			}

		} catch (Exception e) {
			KLMSLogger.e(TAG + "chkEULAOpen() has Exception.");
			e.printStackTrace();
		} finally {
			KLMSLogger.i(TAG + "chkEULAOpen().END");
		}
		return result;
	}

	/**
	 * Call when KLM is activated
	 */
	public void KLM_Active_Process() {
		// Only an active result changes anything: the saved flag is set true and the ELM listener
		// is started. An inactive result leaves the saved flag and ELM untouched.
		KLMSLogger.i(TAG + "KLM_Active_Process().START");
		
		// Check this time KLM activation
		CheckKLMState();

		try {
			final KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();

			if (KLMisActive && preferences != null) {
				// Update KLMS activation flag
				preferences.setKLMSStatus(true);

				// Start ELM process
				ELMprocess.getInstance().listeningToLicenseValidationRequest();
			}
		} catch (Exception e) {
			KLMSLogger.e(TAG + "KLM_Active_Process() has Exception.");
			e.printStackTrace();
		} finally {
			KLMSLogger.i(TAG + "KLM_Active_Process().END");
		}
	}

	/**
	 * Call when KLM activation state is changed
	 */
	public void KLM_Status_Change_Process() {
		
		// Unlike KLM_Active_Process, this writes the saved flag in both directions and calls the
		// ELM listener whether or not the license is active. DataBaseUtils.setLicenseStatus
		// invokes it when a status crosses the value 1.
		KLMSLogger.i("KLM_Status_Change_Process().START");
		
		// Check this time KLM activation
		CheckKLMState();

		try {
			final KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();

			// Update KLMS activation flag
			if (preferences != null) {
				if (KLMisActive) {
					preferences.setKLMSStatus(true);
				} else {
					preferences.setKLMSStatus(false);
				}
			}

			// Update ELM status
			ELMprocess.getInstance().listeningToLicenseValidationRequest();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			KLMSLogger.i("KLM_Status_Change_Process().END");
		}
	}

	public void checkPermissinForPackage(String pkgName){
		// Only the first container row matching the package name is used. A null name is only
		// logged and nothing is queried.
		KLMSLogger.i(TAG + "checkPermissinForPackage().START");
		
		// Check if PackageName is null
		if (pkgName == null) {
			KLMSLogger.e(TAG + "PackageName == NULL");
		} else {
			KLMSLogger.d(TAG + "checkPermissinForPackage().pkgName: " + pkgName);
			DataSource dataSource = DataSourceManager.getDataSource();
			try {
				String[] whereArgs = {pkgName};
				List<ContainerData> containerLst = dataSource.fetchData("PACKAGE_NAME=?", new ContainerData(), whereArgs);
				if (containerLst != null && !containerLst.isEmpty()) {
					String ContainerPackage = containerLst.get(0).getPackageName();
					String ContainerId = containerLst.get(0).getContainerID();
					KLMSLogger.d(TAG + "Container info : " + ContainerPackage + ", " + ContainerId);
					// Check contianer state (4 = explicitly locked)
					if(containerLst.get(0).getContainerStatus() != 4){
						// Check Container State
						if(ContainerModule.checkContainerPermission(ContainerPackage)){
							KLMSLogger.d(TAG + "Send intent to Container to UNLOCK.");
							ContainerModule.SendIntentToContainer(90, ContainerId);
							containerLst.get(0).setContainerStatus(1);
						} else{
							KLMSLogger.d(TAG + "Send intent to Container to LOCK.");
							ContainerModule.SendIntentToContainer(50, ContainerId);
							containerLst.get(0).setContainerStatus(0);
						}

						// Update database
						if (dataSource.updateData("CONTAINER_ID=?", containerLst.get(0)) > 0) {
							KLMSLogger.d(TAG + "checkLicenseStatusToSendContainer() updateData in container DB.");
						}
					}else{
						KLMSLogger.d(TAG + "Container status is explicit locked.");
					}
				} else {
					KLMSLogger.d(TAG + "Can't find pkgName in Container DB: " + pkgName);
				}
			} catch (Exception e) {
				KLMSLogger.e(TAG + " Exception found", e);
			} finally {
				dataSource.close();
				KLMSLogger.i(TAG + "checkPermissinForPackage().END");
			}
		}
	}
	
	public boolean isKLMActivated(){
		// Returns the database and on-premise outcome; the KLAT preference consulted by
		// chkEULAOpen is not applied here. A refresh that throws, though, leaves whatever value
		// the field last held.
		CheckKLMState();
		return KLMisActive;
	}
}
