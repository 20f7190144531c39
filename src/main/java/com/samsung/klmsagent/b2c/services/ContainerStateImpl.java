/*
 * Handles B2C container and attribution broadcasts. Each listener reads the Intent's extras, drops
 * absent or invalid values, and passes the work to mContainerHandler or to
 * ContainerServices.attributionRegister. createContainerListener registers a new container through
 * validateRegister after a network check and an on-premise check. removeContainerListener passes
 * the container id to onDestroy. knoxAttributionListener dispatches on a type string, and its
 * "rkp" branch can call checkKNOXLicenseStatus, which reads every DeviceData row from the
 * DataSource and answers through KLMSValidator.SendIntentToKAP. Each non-empty listener catches
 * and logs its own exceptions instead of throwing them to the caller.
 */
package com.samsung.klmsagent.b2c.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.services.ContainerStates;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.services.i.NetworkChangeOperations;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.ArrayList;
import java.util.List;

public class ContainerStateImpl implements ContainerStates {

	private Context context; 
	/**
	 * Receives the container register and destroy requests; it is set by the constructor and never
	 * reassigned in this class.
	 */
	private KLMSServices<ContainerData> mContainerHandler;

	private final static String TAG = "B2C-ContainerStateImpl(): ";

	public ContainerStateImpl(Context context, KLMSServices<ContainerData> mContainerHandler) {
		this.context = context;
		this.mContainerHandler = mContainerHandler;
	}

	@Override
	public void createContainerListener(Intent intent) {

		KLMSLogger.u(TAG + "createContainerListener().START");

		try{

			// Bundle.getInt returns 0 for a missing key, so a container_id of 0 is treated the
			// same as no id, and nothing is registered.
			Bundle extras = intent.getExtras();

			// check if there is no container id
			if(extras != null && extras.getInt("container_id") != 0) {
				
				// Returns before any state is written, so with no network the container id is not
				// saved to preferences and no register request is attempted.
				if (!KLMSUtility.isNetworkAvailable(context)) {
					KLMSLogger.u(TAG + "createContainerListener() : No network");
					return;
				}
				// Check Onpremise Case.
				if (KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() != null) {
					KLMSLogger.u(TAG + "createContainerListener() : OnPremise Case. ");
					return;
				}
				// Reached only when the network is up and no on-premise URL is stored; a non-null
				// on-premise URL ends the call before this job runs and before the id is saved.
				NetworkChangeOperations.doGSLBB2CJob();
				
				// Container ID
				String containerID = Integer.toString(extras.getInt("container_id"));

				// The id is saved to preferences before registration, so it stays stored even if
				// the sleep is interrupted or validateRegister fails.
				KLMSSharedPreferences.getInstance().setB2ContainerId(containerID);
				// Create Container Object
				ContainerData containerData = new ContainerData();
				containerData.setContainerID(containerID);
				// The timestamp is the current millisecond epoch time converted to its decimal
				// string form.
				containerData.setTimestamp(System.currentTimeMillis() + "");
				
				// Short delay before the register request
				Thread.sleep(800);
				
				// Sent only after the 800 ms sleep; an interrupt during that sleep jumps to the
				// InterruptedException handler and skips this request.
				mContainerHandler.validateRegister(containerData, KLMSConstant.KLMSRequestType.CONTAINER_REGISTER_B2C,
						KLMSConstant.KeySource.B2C);	
			} else {
				KLMSLogger.u(TAG + "createContainerListener() : container_id == NULL.");
			}
		} catch (InterruptedException e) {
			KLMSLogger.e("createContainerListener() hase InterruptedException.", e);
		} catch (Exception e) {
			KLMSLogger.e("createContainerListener() has Exception.", e);
		} finally {
			KLMSLogger.u(TAG + "createContainerListener().END");
		}

	}

	@Override
	public void removeContainerListener(Intent intent) {

		KLMSLogger.u(TAG + "removeContainerListener().START");
		try {
			Bundle extras = intent.getExtras();

			// Uses the same 0-as-missing rule as createContainerListener; a valid id goes to
			// onDestroy as an int, with null as the second argument.
			if( extras == null || extras.getInt("container_id") == 0) {
				KLMSLogger.d(TAG + "container id is null");
			} else {
				mContainerHandler.onDestroy(extras.getInt("container_id"), null);
			}
		} catch(Exception e) {
			KLMSLogger.e("removeContainerListener() has Exception.", e);
		} finally {
			KLMSLogger.u(TAG + "removeContainerListener().END");
		}

	}

	@Override
	public void checkLicenseKeyStatus(Intent intent) {
	}

	@Override
	public void changeContainerOwnerListener(Intent intent) {
	}

	@Override
	public void knoxAttributionListener(Intent intent, String type) {

		KLMSLogger.u(TAG + "knoxAttributionListener().START: " + type);

		try {
			Bundle extras = intent.getExtras();

			/**
			 * extras == NULL
			 */
			if ( extras == null) {
				// Throwing here sends a missing extras Bundle to the catch below, which logs it;
				// no attribution is sent.
				throw new Exception("knoxAttributionListener(): intent.extras == NULL.");
			}

			// A null type makes the String switch throw NullPointerException, which is caught and
			// logged like any other failure.
			switch (type) {
				/**
				 * KAP attribution
				 */
				case "rkp":
			
					KLMSLogger.u(TAG + "knoxAttributionListener().TYPE_KAP");

					/**
					 * License status request
					 */
					if (extras.get("KAP_RP_MODE_STATUS") == null
					&& extras.get("KAP_LICENSE_STATUS_REQUEST") != null) {

						// Exactly one of the two KAP extras must be present. This branch handles
						// the status request alone, the next branch handles the RP mode alone, and
						// both or neither fall through to the invalid-extra log.
						boolean LICENSE_STATUS_REQUEST = extras.getBoolean("KAP_LICENSE_STATUS_REQUEST");
						KLMSLogger.u(TAG + "knoxAttributionListener().LICENSE_STATUS_REQUEST: " + LICENSE_STATUS_REQUEST);

						if (LICENSE_STATUS_REQUEST) {
							KLMSLogger.u(TAG + "knoxAttributionListener().checkKNOXLicenseStatus().");
							checkKNOXLicenseStatus();
						} else {
							KLMSLogger.u(TAG + "knoxAttributionListener(): Not defined for this extra.");
						}

					} else if (extras.get("KAP_RP_MODE_STATUS") != null
					&& extras.get("KAP_LICENSE_STATUS_REQUEST") == null) {

						/**
						* RP mode status
						*/
						boolean RP_MODE_STATUS = extras.getBoolean("KAP_RP_MODE_STATUS");
						KLMSLogger.u(TAG + "knoxAttributionListener().KAP_RP_MODE_STATUS : " + RP_MODE_STATUS);

						// The RP mode value becomes the boolean argument; the package, platform,
						// model and device id arguments are all null for this type.
						ContainerServices.attributionRegister(
							KLMSConstant.KLMSRequestType.KNOX_ATTRIBUTION,
							KLMSConstant.KeySource.B2C,
							RP_MODE_STATUS,
							type,
							null,null,null,null
						);
					} else {
						KLMSLogger.e(TAG + "knoxAttributionListener().Invalid Intent extra: " + extras.toString());
					}

					break;
				/**
				 * DPM/AFW/EAS/VPN/SSO/ISV attribution
				 */
				case "dpm":
				case "afw":
				case "eas":
				case "vpn":
				case "sso":
				case "isv":

					KLMSLogger.u(TAG + "knoxAttributionListener().TYPE_DPM/AFW/EAS/VPN/SSO/ISV");

					// These six types always pass true and forward only packageName; the last
					// three arguments are null.
					ContainerServices.attributionRegister(
						KLMSConstant.KLMSRequestType.KNOX_ATTRIBUTION,
						KLMSConstant.KeySource.B2C,
						true,
						type,
						extras.getString("packageName"),
						null,
						null,
						null
					);
					
					break;
				/**
				 * Gear attribution
				 */
				case "gear":

					KLMSLogger.u(TAG + "knoxAttributionListener().TYPE_GEAR");

					// Verify if the user has accepted the eula so that B2C attribution can be handled
					if (!KLMSSharedPreferences.getInstance().isEulaAccepted()) {
						KLMSLogger.u(TAG + "knoxAttributionListener() : EULA is not accepted.");
						break;
					}
					// Gear is the only type gated on EULA acceptance, and it is the only one that
					// forwards platform, model and deviceId as well as packageName.
					ContainerServices.attributionRegister(
						KLMSConstant.KLMSRequestType.KNOX_ATTRIBUTION,
						KLMSConstant.KeySource.B2C,
						true,
						type,
						extras.getString("packageName"),
						extras.getString("platform"),
						extras.getString("model"),
						extras.getString("deviceId")
					);
					
					break;
				// Unknown types are logged and otherwise ignored.
				default:
					KLMSLogger.e(TAG + "knoxAttributionListener(): Type is not matched.");
			}
		} catch (Exception e) {
			KLMSLogger.e(TAG + "knoxAttributionListener() has Exception.", e);
		} finally {
			KLMSLogger.u(TAG + "knoxAttributionListener().END");
		}
	}

	/**
	 * check the knox license status
	 */
	private void checkKNOXLicenseStatus() {
		// Sends one SendIntentToKAP per device record, so two records produce two notifications;
		// with no records it sends a single false. For each record, status 0 reads a stored flag
		// and also updates the record, ACTIVE sends true, and any other code sends false.
		KLMSLogger.e(TAG + "checkKNOXLicenseStatus().");
		final int notiTrigger = 3;

		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			List<DeviceData> deviceLst = dataSource.fetchData(null, new DeviceData()); // all records

			List<Integer> activationRecord = new ArrayList<Integer>();
			if(deviceLst == null || deviceLst.isEmpty()) {
				KLMSLogger.u(TAG + "checkKNOXLicenseStatus().No activation record.");
				//Activation status = NO
				KLMSValidator.SendIntentToKAP(notiTrigger, false);
			}
			else {
				for (DeviceData deviceData : deviceLst) {
					activationRecord.add(deviceData.get_id());

							// status 0: FOTA case
							if (deviceData.getLicenseStatus() == 0) {

								// A row whose LICENSE_STATUS is null also lands here, because
								// DeviceData.extractData skips null values and licenseStatus keeps
								// its int default of 0.
								KLMSLogger.u(TAG + "checkKNOXLicenseStatus().FOTA case.");

								// check the license status from prefs. 'true' for expire
								if (!context.getSharedPreferences("klmsagent.preferences", Context.MODE_PRIVATE)
										.getBoolean("KLMS_LICENSE_STATUS", false)) {
									// The flag is read from the "klmsagent.preferences" file and
									// defaults to false when it was never written, so a status-0
									// record with no stored flag is upgraded to ACTIVE and
									// reported as true.
									KLMSLogger.u(TAG + "checkKNOXLicenseStatus().FOTA case. License is Active.");
									KLMSValidator.upgradeData(deviceData.get_id(), KLMSConstant.LicenseStatus.ACTIVE.getCode());
									KLMSValidator.SendIntentToKAP(notiTrigger, true);
								}
								else {
									KLMSLogger.u(TAG + "checkKNOXLicenseStatus().FOTA case. License is Expired.");
									KLMSValidator.upgradeData(deviceData.get_id(), KLMSConstant.LicenseStatus.EXPIRED.getCode());
									// Activation status
									KLMSValidator.SendIntentToKAP(notiTrigger, false);
								}
							}
							else if (deviceData.getLicenseStatus() == KLMSConstant.LicenseStatus.ACTIVE.getCode()) {
								//Activation status = YES
								KLMSLogger.u(TAG + "checkKNOXLicenseStatus().DeviceData.getLicenseStatus: " + deviceData.getLicenseStatus());
								KLMSValidator.SendIntentToKAP(notiTrigger, true);
							}
							else {
								KLMSValidator.SendIntentToKAP(notiTrigger, false);
							}
						}
			}
		} catch (Exception e) {
			KLMSLogger.e(TAG + "checkKNOXLicenseStatus().Exception found",e);
		} finally {
			// Closed in finally so the data source is released even when the fetch or a
			// notification throws.
			dataSource.close();
		}
	}
}
