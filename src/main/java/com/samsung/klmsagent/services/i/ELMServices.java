/*
 * Answers two kinds of requests carried in Intents. A license status query is answered by sending
 * a result Intent back through SendIntentToELM. A package permission query is answered by sending
 * an unlock or lock Intent to the matching container and saving its new status. Both paths open a
 * DataSource from DataSourceManager and close it in a finally block, so it is released whether the
 * lookup succeeds, returns early or throws. The status query can come from an incoming Intent,
 * which uses type 300, or from a direct call to the static method with another type.
 */
package com.samsung.klmsagent.services.i;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.KLMSComponent;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.sender.SendIntentToELM;
import com.samsung.klmsagent.services.ELMStates;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ELMServices implements ELMStates {
	private static final String TAG = "ELMServices(): ";	
	/**
	 * This method handles a license status check request from ELM.
	 */
	@Override
	public void checkLicenseStatusFromELM(Intent intent) throws NullPointerException, RuntimeException{
		KLMSLogger.u(TAG + "checkLicenseStatusFromELM()");
		
		if(intent == null){
			KLMSLogger.e(TAG + "No values in intent");
			return;
		}
		
		String actinfoIv = intent.getStringExtra("ACTIVATION_INFO_IV");
		// Only the IV extra is read, and it is passed through unchanged. Type 300 is forwarded to
		// whichever SendIntent call runs below.
		checkLicenseStatusToSendELM(300, actinfoIv);
		
	}
	/**
	 * This method sends the ELM license status via Intent. <BR>
	 * @param type
	 * @param actinfo_iv
	 */
	public static void checkLicenseStatusToSendELM(int type, String actinfo_iv){
		KLMSLogger.u(TAG + "checkLicenseStatusToSendELM().START - type: " + type);

		DataSource ds = DataSourceManager.getDataSource();
		
		try {
			
			// A true KLAT flag skips the database lookup entirely, so the success reply with code
			// 90 goes out without reading any DeviceData rows.
			if(KLMSSharedPreferences.getInstance().getKnoxStatusFromKLAT()){
				KLMSLogger.u(TAG + "KLAT is activated. Send ELM to Success.");
				(new SendIntentToELM()).SendIntent(KLMSContextManager.getContext(), type, true, actinfo_iv, 90);	
				
			} else {
				// A null where clause fetches every DeviceData row. A null or empty result falls
				// to the no-record branch, which replies with code 10.
				List<DeviceData> deviceDataLst = ds.fetchData(null, new DeviceData());
				List<Integer> deviceIdLst = new ArrayList<Integer>();
				boolean isValidActivationExist = false;
				boolean isFOTACase = false;
				
				if(deviceDataLst != null && !deviceDataLst.isEmpty()){	
					
					for (Iterator<DeviceData> iterator = deviceDataLst.iterator(); iterator.hasNext();) {
						DeviceData deviceData =iterator.next();
						deviceIdLst.add(deviceData.get_id());
						
						// A stored status of 0 marks a row to be upgraded. The KLMS_LICENSE_STATUS
						// preference, which defaults to false, decides whether the row is
						// rewritten as ACTIVE or EXPIRED.
						if (deviceData.getLicenseStatus() == 0){
							KLMSLogger.u(TAG + "Check FOTA CASE.");
							SharedPreferences prefs = KLMSContextManager.getContext().getSharedPreferences("klmsagent.preferences", Context.MODE_PRIVATE);
							boolean isLicenseExpired = prefs.getBoolean("KLMS_LICENSE_STATUS", false);
							if(!isLicenseExpired){
								KLMSLogger.u(TAG + "FOTA case. License is Active.");
								// isFOTACase counts toward the success reply on its own, without
								// relying on the ACTIVE check below.
								isFOTACase = true;
								KLMSValidator.upgradeData(deviceData.get_id(), KLMSConstant.LicenseStatus.ACTIVE.getCode());
							} else {
								KLMSLogger.u(TAG + "FOTA case. License is Expired.");
								KLMSValidator.upgradeData(deviceData.get_id(), KLMSConstant.LicenseStatus.EXPIRED.getCode());
							}
						}
						
						// One ACTIVE row among many is enough for success. The loop still visits
						// every row, so each status-0 row gets upgraded.
						if( deviceData.getLicenseStatus() == KLMSConstant.LicenseStatus.ACTIVE.getCode()){
							KLMSLogger.u(TAG + "DeviceData.getLicenseStatus: " + deviceData.getLicenseStatus());
							isValidActivationExist = true;
						}
						
					}
					
					// Example: rows with statuses EXPIRED and ACTIVE give code 90 with true, while
					// rows that are only EXPIRED give code 50.
					if(isValidActivationExist || isFOTACase){
						KLMSLogger.u(TAG + "Activation record found and license is ATVIVE state.");
						
						// A null on-premise GSLB URL selects the plain SendIntent call; otherwise
						// the overload tagged "ON_PREMISE" is used.
						if(KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() == null){
							(new SendIntentToELM()).SendIntent(KLMSContextManager.getContext(), type, true, actinfo_iv, 90);	
						} else {
							(new SendIntentToELM()).SendIntent(KLMSContextManager.getContext(), type, true, actinfo_iv, 90, "ON_PREMISE");
						}
					} else {
						KLMSLogger.u(TAG + "Activation record found but license is NON ACTIVE state.");
						
						// Same on-premise switch as above, with code 50 in both calls.
						if(KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() == null){
							(new SendIntentToELM()).SendIntent(KLMSContextManager.getContext(), type, false, actinfo_iv, 50);	
						} else {
							(new SendIntentToELM()).SendIntent(KLMSContextManager.getContext(), type, true, actinfo_iv, 50, "ON_PREMISE");
						}
					}
				} else {
					KLMSLogger.u(TAG + "No activation record is found when elm license check came.");
					// Code 10 is sent when no device record exists, again split by the on-premise
					// URL.
					if(KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() == null){
						(new SendIntentToELM()).SendIntent(KLMSContextManager.getContext(), type, false, actinfo_iv, 10);	
					} else {
						(new SendIntentToELM()).SendIntent(KLMSContextManager.getContext(), type, true, actinfo_iv, 10, "ON_PREMISE");
					}
				}
			}
			
		} catch(Exception e){
			KLMSLogger.e(TAG + " checkLicenseStatusToSendELM() has Exception", e);
			// The return inside catch still lets finally close ds. Exceptions from the lookup or
			// the send are only logged, so no reply is sent unless one went out before the
			// failure.
			return;
		} finally {
			ds.close();
			KLMSLogger.u(TAG + "checkLicenseStatusToSendELM().END");
		}
		
	}
	/**
	 * This method receives a packageName and compares it with packageNames stored in Container DB.<BR>
	 * If there is a match then UNLOCK/LOCK intent is sent to the Container. 
	 */
	@Override
	public void checkPermissinForPackage(Intent intent) {
		KLMSLogger.u(TAG + "checkPermissinForPackage().START");
		
		if(intent == null){
			KLMSLogger.e(TAG + "No values in intent");
			return;
		}
		Bundle bundle = intent.getExtras();
		if(bundle == null){
			KLMSLogger.u(TAG + "intent.getExtras() == NULL");
			return;
		}
		
		// Only the ELM_PACKAGE_NAME extra is used. A missing intent, bundle or name ends the
		// method before any DataSource is opened.
		String pkgName = bundle.getString("ELM_PACKAGE_NAME");
		if(pkgName == null){
			KLMSLogger.u(TAG + "PackageName == NULL");
			return;
		}
		KLMSLogger.u(TAG + "checkPermissinForPackage().pkgName: " + pkgName);
		
		DataSource ds = DataSourceManager.getDataSource();

		try{
			
			// The package name is bound as a query argument rather than joined into the clause.
			String whereClause = "PACKAGE_NAME=?";
			String[] whereArgs = {pkgName};
			List<ContainerData> cdl = ds.fetchData(whereClause, new ContainerData(), whereArgs);

			if(cdl != null && !cdl.isEmpty()){
				// When several rows share the package name, only the first is read and updated.
				String packageName = cdl.get(0).getPackageName();
				String containerId = cdl.get(0).getContainerID();
				KLMSLogger.u(TAG + "Container info : " + packageName + ", " + containerId);
				
				int containerStatus = cdl.get(0).getContainerStatus().intValue();
				// An explicitly locked container keeps its state: no Intent is sent and its row is
				// not updated.
				if(containerStatus != 4) { // 4 : explicit lock
					// check permission of the container
					boolean permissionFlag = ContainerStateImpl.checkContainerPermission(packageName); 
					
					// A granted permission sends 90 (unlock) and stores status 1. A refused one
					// sends 50 (lock) and stores 0.
					if(permissionFlag) {
						KLMSLogger.u(TAG + "Send intent to Container to UNLOCK.");
						ContainerStateImpl.SendIntentToContainer(90, containerId);
						cdl.get(0).setContainerStatus(1);
					} else {
						KLMSLogger.u(TAG + "Send intent to Container to LOCK.");
						ContainerStateImpl.SendIntentToContainer(50, containerId);
						cdl.get(0).setContainerStatus(0);
					}
					
					// The update is keyed on the CONTAINER_ID of the modified row. A result of 0
					// only skips the log line.
					long updated = ds.updateData("CONTAINER_ID=?", (KLMSComponent) cdl.get(0));
					if(updated > 0) {
						KLMSLogger.u(TAG +"checkLicenseStatusToSendContainer() updateData in container DB.");
					}
				} else {
					KLMSLogger.u(TAG + "Container status is explicit locked.");
				}
			} else {
				KLMSLogger.u(TAG + "Can't find pkgName in Container DB: " + pkgName);
				return;
			}

		} catch(Exception e){
			// Exceptions are logged and swallowed, so a failed send or update is not reported to
			// the caller.
			KLMSLogger.e(TAG + " Exception found", e);
		}finally {
			ds.close();
			KLMSLogger.u(TAG + "checkPermissinForPackage().END");
		}
	}

}
