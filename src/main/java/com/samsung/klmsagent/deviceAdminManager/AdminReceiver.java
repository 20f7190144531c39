package com.samsung.klmsagent.deviceAdminManager;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.KLMSLogger;

/**
 * Receives device admin callbacks. Each callback first stores the delivered Context in
 * KLMSContextManager, because other classes here fetch their Context from there.
 */
public class AdminReceiver extends DeviceAdminReceiver {
	@Override
	public void onEnabled(Context context, Intent intent) {
		KLMSContextManager.setContext(context);
		KLMSLogger.i("AdminReceiver : Sample Device Admin: enabled");
	}
 
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// Called when the user is about to disable the administrator.
		// It is done by user's request from 'Device Administrators'
		// in Android Settings.
		// CharSequence:
		//   return a description of impact of disable to user
		KLMSContextManager.setContext(context);

		// Returning null means no warning text is shown to the user before the admin is disabled.
		return null;
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		// Called when the administrator disabled.
		KLMSContextManager.setContext(context);

		KLMSLogger.i("AdminReceiver : Sample Device Admin: disabled");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		// Called after the user has changed the device password.
		KLMSContextManager.setContext(context);

		KLMSLogger.i("AdminReceiver : Sample Device Admin: pw changed");
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		// Called when after the user has entered an incorrect device password.
		KLMSContextManager.setContext(context);

		KLMSLogger.i("AdminReceiver : Sample Device Admin: pw failed");
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		// Called when after the user has entered the correct device password.
		KLMSContextManager.setContext(context);

		KLMSLogger.i("AdminReceiver : Sample Device Admin:  pw succeeded");
	}
}
