/*
 * Keeps this app's AdminReceiver registered as an active, non-removable device administrator
 * through the enterprise policy service, and can undo that. A single shared instance is created on
 * first use. Both methods take the service and the receiver's component from the context held by
 * KLMSContextManager, so that context must be set before either is called. If the service lookup
 * returns null, they log and return without changing anything.
 */
package com.samsung.klmsagent.deviceAdminManager;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.KLMSLogger;

public class DeviceAdminManager {
	private static DeviceAdminManager deviceadminmanager = null;

	private DeviceAdminManager() {
	}
	
	public static DeviceAdminManager getInstance() {
		if (deviceadminmanager == null) {
			deviceadminmanager = new DeviceAdminManager();
		}

		return deviceadminmanager;
	}

	public void checkAdminActive() {
		EnterpriseDeviceManager mEDM = (EnterpriseDeviceManager)KLMSContextManager.getContext().getSystemService("enterprise_policy");
		if (mEDM == null) {
			KLMSLogger.i("checkAdminActive() :No enterprise device manager!");
			return;
		}

		ComponentName mDeviceAdmin = new ComponentName(KLMSContextManager.getContext(), AdminReceiver.class);

		// The admin is activated only when it is not already active, so repeated calls add
		// nothing.
		if (!mEDM.isAdminActive(mDeviceAdmin)) {
			mEDM.setActiveAdmin(mDeviceAdmin, false);
		}

		// The admin is then locked against removal, which is why removeAdminActive has to turn
		// removal back on before it can remove it.
		if (mEDM.isAdminRemovable(mDeviceAdmin)) {
			mEDM.setAdminRemovable(false);
		}
	}
	
	public void removeAdminActive() {
		EnterpriseDeviceManager mEDM = (EnterpriseDeviceManager)KLMSContextManager.getContext().getSystemService("enterprise_policy");
		if (mEDM == null) {
			KLMSLogger.i("removeAdminActive() :No enterprise device manager!");

			return;
		}	
		ComponentName mDeviceAdmin = new ComponentName(KLMSContextManager.getContext(), AdminReceiver.class);
	
		// Nothing happens when the admin is not active. Otherwise removal is re-enabled first,
		// undoing the lock set by checkAdminActive, and only then is the admin removed.
		if (mEDM.isAdminActive(mDeviceAdmin)) {
			if (!mEDM.isAdminRemovable(mDeviceAdmin)) {
				mEDM.setAdminRemovable(true);
			}
			
			mEDM.removeActiveAdmin(mDeviceAdmin);
		}
	}
}
