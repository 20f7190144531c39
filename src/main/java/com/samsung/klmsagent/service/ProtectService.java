/*
 * Keeps the agent process in the foreground while work runs: each non-null start records the
 * instance in a static field, calls startForeground with an empty notification under id 0, then
 * cancels notification id 0. stopProtect leaves the foreground and stops the service; onDestroy
 * clears the field.
 */
package com.samsung.klmsagent.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.KLMSLogger;

public class ProtectService extends Service {

	private static ProtectService protect = null;

	/**
	 * With no started instance this returns a new, unattached object, not the running service.
	 */
	public static ProtectService getInstance() {
		if (protect == null) {
			return new ProtectService();
		}
		return protect;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = Service.START_STICKY_COMPATIBILITY;

		// A null intent skips going foreground, and the method returns
		// START_STICKY_COMPATIBILITY.
		if (intent != null) {

			protect = this;
			startForeground(0, new Notification());
			KLMSLogger.i("KLM service startforeground");
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.cancel(0);
			result = super.onStartCommand(intent, flags, startId);
		}

		return result;
	}

	public void stopProtect() {
		try {

			if (protect != null) {
				stopForeground(true);
				// Stops through the recorded instance using KLMSContextManager's context; any
				// exception here is only logged.
				protect.stopService(new Intent(KLMSContextManager.getContext(),
						ProtectService.class));

			}
			
		} catch (Exception e) {
			KLMSLogger.e("protect service check null");
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		KLMSLogger.i("KLM service stopforeground");
		protect = null;
		super.onDestroy();
	}

}
