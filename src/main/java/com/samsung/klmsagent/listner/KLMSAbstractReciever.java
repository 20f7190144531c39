/*
 * Base for the agent's broadcast receivers. Each non-null intent is redirected to
 * KLMSIntentService by rewriting its target class. The subclass execute hook is then handed the
 * same, now modified, intent.
 */
package com.samsung.klmsagent.listner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.process.LicenseEngine;
import com.samsung.klmsagent.service.KLMSIntentService;
import com.samsung.klmsagent.util.KLMSLogger;

import java.util.Date;

public abstract class KLMSAbstractReciever extends BroadcastReceiver {
	private static final String TAG = "KLMSAbstractReciever(): ";

	@Override
	public void onReceive(Context context, Intent in) {
		KLMSContextManager.setContext(context);
		if (in == null) {
			KLMSLogger.i(TAG + "Intent is Null");
		} else {
			KLMSLogger.i(TAG + "onReceive(): " + in + " | timestamp: " + new Date(System.currentTimeMillis()));

			try {
				// Called only for its effect; the returned engine is discarded.
				LicenseEngine.getInstance();

				// Forward the received intent to the intent service
				in.setClass(context, KLMSIntentService.class);
				context.startService(in);
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				KLMSLogger.i(TAG + "onReceive().END.");
			}
			// Runs even if starting the service failed, because that exception is caught above.
			// The intent passed here already targets KLMSIntentService.
			execute(context, in);
		}
	}

	public abstract void execute(Context context, Intent intent);
}
