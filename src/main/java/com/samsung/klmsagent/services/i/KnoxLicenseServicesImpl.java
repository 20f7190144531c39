/*
 * Implements license enrollment and deactivation on top of a device handler given at construction
 * and the shared-preference singleton. enrollDevice reads the stored tracker-ID, expiry and MDM
 * flags, then does one of these: broadcasts a result code, revalidates stored device records
 * through the handler, reports a network error, or rebuilds preferences from the database.
 * deactivateLicense only hands off to the handler.
 */
package com.samsung.klmsagent.services.i;

import android.content.Context;
import android.content.Intent;

import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.context.State;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.services.KnoxLicenseServices;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.Calendar;
import java.util.List;

public class KnoxLicenseServicesImpl implements KnoxLicenseServices {
	
	private static final String TAG = "KnoxLicenseServicesImpl() : "; 
	private Context context;
	private KLMSServices<DeviceData> mDeviceHandler;
	
	public KnoxLicenseServicesImpl(Context context, KLMSServices<DeviceData> mDeviceHandler ) {
		this.context = context;
		this.mDeviceHandler = mDeviceHandler;
	}
	
	/* (non-Javadoc)
	 * @see com.samsung.klmsagent.services.KnoxLicenseServices#enrollDevice(android.content.Intent)
	 */
	@Override
	public void enrollDevice(Intent intent) throws NullPointerException, RuntimeException {
		// Runs before the null check, so the ELM state is set to true even when the intent is null
		// and nothing else happens.
		KLMSSharedPreferences.getInstance().setELMState(true);
		if (intent == null) {
			KLMSLogger.e(TAG + "No values in intent");
		} else {
			KLMSLogger.d(TAG + "enrollDevice() : TrackerIDPresent() = " + KLMSSharedPreferences.getInstance().getTrackerIDPresent().toString() + " | isLicenseExpired() = " + KLMSSharedPreferences.getInstance().getExpiryStatus().toString());
			// The first two branches cover a present tracker ID with either expiry value, so every
			// later branch runs only when no tracker ID is stored.
			if (KLMSSharedPreferences.getInstance().getTrackerIDPresent() && !KLMSSharedPreferences.getInstance().getExpiryStatus()) {
				KLMSLogger.u(TAG + "TrackerID is Present And License is not Expired.");
				KLMSUtility.broadCastLicenseResultELM(90);
			} else if (KLMSSharedPreferences.getInstance().getTrackerIDPresent() && KLMSSharedPreferences.getInstance().getExpiryStatus()) {
				KLMSLogger.u(TAG + "TrackerID is Present But license is in Expire State. Validating TrackerID.");
				try {
					List<DeviceData> deviceLst = DataSourceManager.getDataSource().fetchData(null, new DeviceData());
					if (deviceLst != null && !deviceLst.isEmpty()) {
						for (DeviceData data : deviceLst) {
							Calendar expiry = Calendar.getInstance();
							expiry.setTimeInMillis(Long.valueOf(KLMSSharedPreferences.getInstance().getLicenseExpireDate().longValue()));
							// Each stored record is revalidated with the current expiry flag,
							// which is true on this branch.
							mDeviceHandler.validateTrackKey(data, KLMSSharedPreferences.getInstance().getExpiryStatus());
						}	
					} else {
						KLMSLogger.d(TAG + "No device data present.");
					}
				} catch (Exception e) {
					// Failures from the fetch or the validation are only logged, so the caller
					// never sees them.
					KLMSLogger.d("Caught exception" + e.toString());
				}
				
			} else if (!KLMSUtility.isNetworkAvailable(context)) {
				KLMSLogger.u(TAG + "Network is not available.");
				State state = new State(9999);
				state.takeActionGeneral();
				KLMSUtility.broadCastLicenseResultELM(20);
				KLMSValidator.processError(200, 9999, 902, 800, "fail");
			} else if (!KLMSSharedPreferences.getInstance().getTrackerIDPresent() && KLMSSharedPreferences.getInstance().getMDMState()) {
				KLMSLogger.u(TAG + "Tracker id not present but MDM push has happened");
				KLMSUtility.broadCastLicenseResultELM(10);
			} else if (KLMSValidator.getDeviceTrackerId() != null) {
				/**
				 * FOTA scenario: shared prefs are not present after the update, so the tracker id is checked in the DB.
				 */
				KLMSLogger.u(TAG + "FOTA update happen and shared pref not present so checked tracker id from DB");
				KLMSUtility.recreateSharedPref("elm");
			} else if (!KLMSSharedPreferences.getInstance().getTrackerIDPresent() && !KLMSSharedPreferences.getInstance().getMDMState()) {
				KLMSLogger.u(TAG + "No Activation record found");
				KLMSUtility.broadCastLicenseResultELM(10);
			} else { 
				KLMSLogger.u(TAG + "Not a valid case");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.samsung.klmsagent.services.KnoxLicenseServices#deactivateLicense(int, java.lang.String)
	 */
	@Override
	public void deactivateLicense(int initiator, String packageName) {
		KLMSLogger.u(TAG + "deactivateLicense()");
		// The handler does all deactivation work, keyed by the initiator and package name.
		mDeviceHandler.onDestroy(initiator, packageName);
	}
}
