/*
 * Handles the license events the agent reacts to: an activation request carried by an intent,
 * deactivation, boot completion, network and date/time changes, and enrollment from a bundle.
 * activateLicense checks the network and whether the key is on-premise, then, based on the stored
 * EULA state, either opens ConfirmDialog, hands a registration intent's extras to
 * KLMSGSLBManager.setKLMSServerAddr, or registers at once through a new DeviceServices. The boot
 * and date/time listeners walk the DeviceData records from the data source and re-arm each one's
 * alarm by calling disableAlarm and then setUpAlarm. Both alarm methods build the same broadcast
 * PendingIntent, keyed by activation id, so the cancel hits the alarm that the set call armed.
 * validateEnrollDevice reads the same keys that activateLicense packs into its registration
 * extras.
 */
package com.samsung.klmsagent.services.i;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.context.State;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.http.KLMSGSLBManager;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.services.States;
import com.samsung.klmsagent.useragreement.ConfirmDialog;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.MethodNotSupportedException;

public class StateImplV2 implements States{

	private static final String TAG = "StateImplV2(): ";
	private Context context;
	/**
	 * Set by the constructor, but activateLicense replaces it with a new DeviceServices before it
	 * registers, so deactivateLicense and validateEnrollDevice use whichever handler was stored
	 * last.
	 */
	private KLMSServices<DeviceData> mDeviceHandler;
	ServiceConnection mServiceConnection;

	public StateImplV2(Context context, KLMSServices<DeviceData> mDeviceHandler) {
		this.context = context;
		this.mDeviceHandler = mDeviceHandler;
	}

	/**
	 * Nothing comes back to the caller. Outcomes are reported through KLMSValidator.processError,
	 * the dialog, the server-address lookup or validateRegister, and exceptions inside the try
	 * block are logged and swallowed.
	 */
	public void activateLicense(Intent intent) throws NullPointerException,
			RuntimeException {
		KLMSLogger.u(TAG + "activateLicense().STRAT");
		DeviceData device = null;
		Bundle extras = null;
		extras = intent.getExtras();
		// With no extras the call only logs an error and takes no further action.
		if (extras == null) {
			KLMSLogger.e(TAG + "activateLicense(): intent.getExtras() == NULL");
		}
		else {

			// Either value may be null. A null license key skips the on-premise check and is
			// treated as a normal license.
			final String packageName = extras.getString("packageName");
			final String licenseKey = extras.getString("license");

			// Holds only action "mdm" and is nested as "intentOriginal" inside the dialog or
			// registration intent built below.
			Intent intentRes = new Intent();
			if(!KLMSUtility.isNetworkAvailable(context)){
				KLMSLogger.u(TAG
						+ "activateLicense(): No Network.");

				// Without a network no registration is tried. Error code 9999 goes to State and to
				// processError for this package.
				State state = new State(9999);
				state.takeActionGeneral();

				KLMSValidator.processError(200, 9999,
						900,
						800, "fail",
						packageName);
			} else {

				boolean onPrem = false;

				if(licenseKey != null && KLMSUtility.checkForOnPremiseDetails(licenseKey) != null) {
					onPrem = true;
					KLMSLogger.u(TAG + "activateLicense(): OnPremise KNOX License Pushed.");
				} else {

					// A normal key is refused while the device is set for on-premise. Error 3103
					// is reported, and the return comes before the try block, so the END log is
					// not written.
					if(KLMSValidator.checkIfOnPrem()) {
						KLMSLogger.u(TAG + "activateLicense(): Normal KNOX License Pushed. But OnPrem is set.");
						KLMSValidator.processError(200, 3103,
								900,
								800, "fail",
								packageName);
						return;
					}

					KLMSLogger.u(TAG + "activateLicense(): Normal KNOX License Pushed.");

				}

				try {

					// Defaults to 0 when the setting is missing. Only the value 1 counts as shown
					// in the check below.
					int eulaAccepted = Settings.Secure.getInt(context.getContentResolver(),
							"klm_eula_shown", 0);

					KLMSLogger.u(TAG + "Registering Device and validating license key. eulaForUMC: " + eulaAccepted);

					if (!KLMSSharedPreferences.getInstance().isEulaAccepted()) {

						// The dialog opens only when all three hold: the key is not on-premise,
						// the setting is not 1, and the MDM-for-UMC state is false. For example,
						// an on-premise key with the setting at 0 skips the dialog.
						if (!onPrem &&
								eulaAccepted != 1 &&
								!KLMSSharedPreferences.getInstance().getMDMforUMCState()) {

							KLMSLogger.u(TAG + "activateLicense() : EULA will be displayed.");

							// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
							// context that is not an activity. The license and package name travel
							// with the dialog intent.
							Intent intentAC = new Intent(KLMSContextManager.getContext(), ConfirmDialog.class);
							intentRes.putExtra("action", "mdm");
							intentAC.putExtra("action", "mdm");
							intentAC.putExtra("initiator", "mdm");
							intentAC.putExtra("packageName", packageName);
							intentAC.putExtra("license", licenseKey);

							intentAC.putExtra("intentOriginal", intentRes);
							intentAC.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							KLMSContextManager.getContext().startActivity(intentAC);

							return;
						}

						KLMSLogger.u(TAG + "activateLicense() : EULA won't not displayed.");

						// Resets the setting to 0 before continuing, so the next call reads it as
						// not shown unless something sets it again.
						Settings.Secure.putInt(context.getContentResolver(),
								"klm_eula_shown", 0);

						// Registration is not done here. The extras go to setKLMSServerAddr with
						// "b2b", after the wait-for-response flag is set, and the method returns.
						Intent intentDevReg = new Intent();
						intentRes.putExtra("action", "mdm");

						if (onPrem) {
							intentDevReg.putExtra("onPrem", true);
						}

						intentDevReg.putExtra("action", "mdm");
						intentDevReg.putExtra("initiator", "mdm");
						intentDevReg.putExtra("packageName", packageName);
						intentDevReg.putExtra("license", licenseKey);
						intentDevReg.putExtra("intentOriginal", intentRes);
						KLMSSharedPreferences.getInstance().setWaitForGslbResponse(true);
						KLMSGSLBManager.setKLMSServerAddr(intentDevReg.getExtras(), "b2b");

						return;

					}

					// From here on the stored EULA is accepted, because the branch above always
					// returns. An on-premise key still goes through the server-address lookup
					// before registering.
					if (onPrem) {
						KLMSLogger.u(TAG + "activateLicense() : EULA is not displayed.");

						Intent intentDevReg = new Intent();
						intentRes.putExtra("action", "mdm");
						intentDevReg.putExtra("onPrem", true);
						intentDevReg.putExtra("action", "mdm");
						intentDevReg.putExtra("initiator", "mdm");
						intentDevReg.putExtra("packageName", packageName);
						intentDevReg.putExtra("license", licenseKey);
						intentDevReg.putExtra("intentOriginal", intentRes);
						KLMSSharedPreferences.getInstance().setWaitForGslbResponse(true);
						KLMSGSLBManager.setKLMSServerAddr(intentDevReg.getExtras(), "b2b");
						return;
					}

					if(KLMSSharedPreferences.getInstance().isEulaAccepted()) {

						if(onPrem &&
								KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() == null) {
							Intent intentDevReg = new Intent();
							intentRes.putExtra("action", "mdm");
							intentDevReg.putExtra("onPrem", true);
							intentDevReg.putExtra("action", "mdm");
							intentDevReg.putExtra("initiator", "mdm");
							intentDevReg.putExtra("packageName", packageName);
							intentDevReg.putExtra("license", licenseKey);
							intentDevReg.putExtra("intentOriginal", intentRes);
							KLMSSharedPreferences.getInstance().setWaitForGslbResponse(true);
							KLMSGSLBManager.setKLMSServerAddr(intentDevReg.getExtras(), "b2b");
							return;
						}

						// With no stored server address, the lookup runs first with onPrem false
						// instead of registering directly.
						if(KLMSSharedPreferences.getInstance().getKLMSServerAddr() == null) {
							Intent intentDevReg = new Intent();
							intentRes.putExtra("action", "mdm");
							intentDevReg.putExtra("onPrem", false);
							intentDevReg.putExtra("action", "mdm");
							intentDevReg.putExtra("initiator", "mdm");
							intentDevReg.putExtra("packageName", packageName);
							intentDevReg.putExtra("license", licenseKey);
							intentDevReg.putExtra("intentOriginal", intentRes);
							KLMSSharedPreferences.getInstance().setWaitForGslbResponse(true);
							KLMSGSLBManager.setKLMSServerAddr(intentDevReg.getExtras(), "b2b");
							return;
						}
	                }

					// Reached when the EULA is accepted and no earlier branch returned, for
					// example a normal key with a stored server address. The device is then
					// registered straight away, timestamped with the current epoch milliseconds.
					device = new DeviceData();
					device.setLicenseKey(licenseKey);
					device.setTime("" + System.currentTimeMillis());
					device.setPackageName(packageName);

					if(onPrem) {
						device.setOnPremInfo(1);
					} else {
						device.setOnPremInfo(2);
					}

					// Overwrites the constructor's handler, so later calls on this object use this
					// DeviceServices.
					mDeviceHandler = new DeviceServices();

					mDeviceHandler.validateRegister(device,
							KLMSConstant.KLMSRequestType.DEVICE_REGISTER,
							KLMSConstant.KeySource.MDM);

				} catch (Exception e) {
					KLMSLogger.e("activateLicense() has Exception", e);
				} finally {
					KLMSLogger.u(TAG + "activateLicense().END");
				}
			}
		}
	}

	public void deactivateLicense(int initiator, String packageName) {
		KLMSLogger.u(TAG + "deactivateLicense()");
		// Delegates completely to the current handler. If activateLicense ran before, this is the
		// DeviceServices it created.
		mDeviceHandler.onDestroy(initiator, packageName);
	}

	/**
	 * Stores the current version name, re-arms one alarm per stored record, then shows the
	 * notification.
	 */
	public void bootCompleteListener() {
		KLMSLogger.d(TAG + "bootCompleteAction().STRAT");
		KLMSSharedPreferences mPreferences = KLMSSharedPreferences
				.getInstance();
		String previousVersion = mPreferences.getAgentVersion();
		try{
			String currentVersion = KLMSContextManager.getContext()
					.getPackageManager().getPackageInfo(
							KLMSContextManager.getContext().getPackageName(), 0).versionName;
			// The version is only stored when it is non-empty. A lookup failure just prints the
			// trace, and boot handling goes on.
			if(!(currentVersion == null || currentVersion.isEmpty())) {
				KLMSLogger.u(TAG + ": previousVersion: " + previousVersion
						+ " | currentVersion: " + currentVersion);
				mPreferences.setAgentVersion(currentVersion);
				}

		}catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}

		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			List<DeviceData> deviceLst = dataSource
					.fetchData(null, (new DeviceData()));
			if(deviceLst != null && !deviceLst.isEmpty())
			{
				for (DeviceData element : deviceLst) {
					KLMSLogger.d(TAG + "setting alarm for activation id: "
							+ element.get_id());

					// A record with no alarm time gets a status first. If the boolean
					// KLMS_LICENSE_STATUS in "klmsagent.preferences" is false or missing, the
					// status is ACTIVE; if it is true, the status is EXPIRED.
					if(element.getAlarmTime() == null || element.getAlarmTime().isEmpty()) {

						KLMSLogger.u(TAG+ " bootCompleteAction(): after Fota update. Set Up DB for multi license case.");
						if (!KLMSContextManager.getContext().getSharedPreferences("klmsagent.preferences", Context.MODE_PRIVATE).getBoolean("KLMS_LICENSE_STATUS", false)) {
							KLMSValidator.upgradeData(
									element.get_id(), KLMSConstant.LicenseStatus.ACTIVE.getCode());
						} else {
							KLMSValidator.upgradeData(element.get_id(), KLMSConstant.LicenseStatus.EXPIRED.getCode());
						}
					}

					// Cancels before re-arming. setUpAlarm arms nothing when no activation record
					// is found, so such an id ends with its alarm cancelled.
					disableAlarm(element.get_id());
					setUpAlarm(element.get_id());

				}
			}

			// Shown even when there are no records, but skipped if anything above throws.
			KLMSUtility.showNotification(KLMSContextManager.getContext().getString(R.string.notification_content));
		} catch (Exception e) {
			KLMSLogger.e(TAG + "bootCompleteAction() has Exception.", e);
		} finally {
			// The data source is closed on every path, including exceptions.
			dataSource.close();
			KLMSLogger.d(TAG + "bootCompleteAction().END");
		}
	}

	public void networkChangeListener() {
		// Does nothing but log when there is no network.
		if (KLMSUtility.isNetworkAvailable(context)) {
			KLMSLogger.u(TAG + "networkChangeListener().START");
			NetworkChangeOperations networkChangeOperations = new NetworkChangeOperations();
			networkChangeOperations.doNetworkJob();
			// An on-premise lookup URL without a stored policy triggers a policy request with a
			// null argument.
			if(KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() != null &&
					KLMSSharedPreferences.getInstance().getOnPremisePolicy() == null) {
				KLMSLogger.d(TAG + "on premise policy is not set, calling on premise policy gslb.");
				KLMSGSLBManager.setKLMServerPolicy(null);
			}
		}
		KLMSLogger.u(TAG + "networkChangeListener().END");
	}

	public void dateTimeChangeListener() {

		// The time is read once, so every record is compared against the same instant.
		long mCurrentTimeMillis = System.currentTimeMillis();
		KLMSLogger.u(TAG + "dateTimeChanged().START : " + new Date(mCurrentTimeMillis));

		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			List<DeviceData> deviceLst = dataSource
					.fetchData(null, (new DeviceData()));
			if (deviceLst != null && !deviceLst.isEmpty()) {
				for (DeviceData item : deviceLst) {

					if(item.getAlarmTime() != null && !item.getAlarmTime().isEmpty()) {
						// Only future alarms are re-armed. With now at 1000 and an alarm at 5000
						// the alarm is reset; an alarm at 800 is left as is. A non-numeric alarm
						// time throws, and the catch below ends the loop for the remaining
						// records.
						if (mCurrentTimeMillis < Long.parseLong(item.getAlarmTime())) {
							KLMSLogger.d(TAG + " set alarm: " + item.get_id()
									+ " | Alarm time: " + new Date(Long .parseLong(item.getAlarmTime()))
									+ " | Current Time: " + new Date(mCurrentTimeMillis));
							disableAlarm(item.get_id());
							setUpAlarm(item.get_id());
						} else {
							KLMSLogger.d(TAG + " No need to set alarm: " + item.get_id()
									+ " | Alarm time: " + new Date(Long .parseLong(item.getAlarmTime()))
									+ " | Current Time: " + new Date(mCurrentTimeMillis));
						}

					} else {
						// Alarm time is not set
						KLMSLogger.u(TAG + " dateTimeChanged(): after Fota update. Setting alarm");
						// A record without an alarm time is armed as if for the first time.
						disableAlarm(item.get_id());
						setUpAlarm(item.get_id());
					}

				}
			}
		} catch (Exception e) {
			KLMSLogger.e(TAG + "dateTimeChanged() has Exception.", e);
		} finally {
			dataSource.close();
			KLMSLogger.u(TAG + "dateTimeChanged().END");
		}
	}

	/**
	 * Reads NEXT_VALIDATION (an interval in milliseconds) and ALARM_TIME (an epoch time) for the
	 * id, then arms an RTC_WAKEUP alarm and stores the chosen time.
	 */
	public static void setUpAlarm(int activationId) {

		KLMSLogger.u(TAG + "setUpAlarm()" + ".activationId: " + activationId + "");
		Map<String, String> resultMap = KLMSValidator.getAlarmTime(activationId);
		if(resultMap == null) {
			KLMSLogger.u(TAG + "No activation record for id: " + activationId
					+ ". Not setting alaram.");
		} else {
			AlarmManager am = (AlarmManager) KLMSContextManager.getContext()
					.getSystemService(Context.ALARM_SERVICE);
			Intent retryIntent = new Intent("com.samsung.klmsagent.alarm.intent");
			retryIntent.putExtra("_id", activationId);
			// The activation id serves as the request code, so each record gets its own
			// PendingIntent. FLAG_UPDATE_CURRENT refreshes the "_id" extra of an existing one.
			PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
					KLMSContextManager.getContext(), activationId, retryIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Epoch milliseconds do not depend on time zone, so this equals the current system
			// time.
			long currentTime = Calendar
					.getInstance(TimeZone.getTimeZone("UTC"))
					.getTimeInMillis();
			// NEXT_VALIDATION must be present and numeric, otherwise parseLong throws out of this
			// method.
			long nextValidation = Long.parseLong(resultMap.get("NEXT_VALIDATION"));

			// With no stored alarm, the alarm is set to now plus the interval.
			if(resultMap.get("ALARM_TIME") == null) {
				KLMSLogger.d(TAG + "It's the first time activation.");
				KLMSValidator.setAlarmTime(activationId,
								currentTime + nextValidation);

				am.set(AlarmManager.RTC_WAKEUP,
						currentTime + nextValidation, retryPendingIntent);
				KLMSLogger.d(TAG + "Next Alarm : " + new Date(currentTime
						+ nextValidation));
			} else if(resultMap.get("ALARM_TIME") != null) {

				// The absolute value treats a stored time in the past and in the future alike.
				long differenceBetweenAlarmNCurrentTime = Math
						.abs(Long.parseLong(resultMap.get("ALARM_TIME"))
								- currentTime);
				KLMSLogger.d(TAG + "Checking Time Diff between Alarm Time and Current Time : "
						+ differenceBetweenAlarmNCurrentTime + "");
				// With a one-day interval (86,400,000), an alarm stored two days ago gives a gap
				// of 172,800,000, which exceeds the interval, so it fires now. An alarm stored
				// three hours ahead gives 10,800,000 and is kept at now + 10,800,000, its stored
				// time. An alarm three hours in the past is also set three hours ahead.
				if(differenceBetweenAlarmNCurrentTime > nextValidation ) {
					KLMSLogger.d(TAG + "The duration elasped is more than nextValidation time.");
					// The stored alarm time becomes now, so the alarm fires immediately.
					KLMSValidator.setAlarmTime(activationId, currentTime);
					am.set(AlarmManager.RTC_WAKEUP,
							currentTime, retryPendingIntent);
					KLMSLogger.d(TAG + "Next Alarm : " + new Date(currentTime));
				} else {
					KLMSLogger.d(TAG + "The duration elasped is less than nextValidation time.");
					am.set(AlarmManager.RTC_WAKEUP,
							currentTime + differenceBetweenAlarmNCurrentTime, retryPendingIntent);
					KLMSValidator.setAlarmTime(activationId,
							currentTime + differenceBetweenAlarmNCurrentTime);
					KLMSLogger.d(TAG + "Next Alarm : " + new Date(currentTime
							+ differenceBetweenAlarmNCurrentTime));
				}


			}
		}
	}

	/**
	 * Rebuilds the PendingIntent with the same action and request code as setUpAlarm. AlarmManager
	 * matches on these, so the cancel clears that id's alarm.
	 */
	public static void disableAlarm(int activationId) {

		KLMSLogger.u(TAG + "disableAlarm()" + ".activationID: "
				+ activationId);
		Intent retryIntent = new Intent("com.samsung.klmsagent.alarm.intent");
		retryIntent.putExtra("_id", activationId);

		PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
				KLMSContextManager.getContext(), activationId, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) KLMSContextManager.getContext()
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(retryPendingIntent);
	}

	/**
	 * Expects the keys "license", "initiator", "packageName", "action" and, optionally, "onPrem".
	 * A null bundle throws inside the try block and is only logged.
	 */
	public void validateEnrollDevice(Bundle extBundle) {
		KLMSLogger.u(TAG + "validateEnrollDevice().START");
		try{
			String licenseKey = extBundle.getString("license");
			String initiator = extBundle.getString("initiator");
			String packageName = extBundle.getString("packageName");
			String action = extBundle.getString("action");
			
			// All four strings are required; "action" is read only for this check.
			if(licenseKey == null || initiator == null || action == null || packageName == null){
				KLMSLogger.u(TAG + "validateEnrollDevice(): Values are NULL.");
				return;
			}

			DeviceData device = new DeviceData();
			device.setLicenseKey(licenseKey);
			device.setTime("" + System.currentTimeMillis());
			device.setPackageName(packageName);

			// A missing "onPrem" reads as false. On-premise is stored as 1 and every other case as
			// 2, matching activateLicense.
			boolean onPrem = extBundle.getBoolean("onPrem");
			if(onPrem) {
				device.setOnPremInfo(1);
			} else {
				device.setOnPremInfo(2);
			}

			// Uses the stored handler, not a new DeviceServices.
			mDeviceHandler.validateRegister(device,
					KLMSConstant.KLMSRequestType.DEVICE_REGISTER,
					KLMSConstant.KeySource.MDM);
			
		}catch (MethodNotSupportedException me) {
			KLMSLogger.e(TAG + "MethodNotSupportedException found", me);
		}catch (Exception e) {
			KLMSLogger.e(TAG + "Exception found", e);
		}finally{
			KLMSLogger.u(TAG + "validateEnrollDevice().END");
		}
	}
}
