package com.samsung.klmsagent.context;

import android.content.Context;

import com.samsung.klmsagent.common.KLMSApplication;

/**
 * Since we don't have Context in receivers we need to cache all the context in
 * globals.
 */

public class KLMSContextManager {

	private static Context klmsContext = null;

	/**
	 * Falls back to the application only while nothing is cached; once a context is set, it is
	 * reused without further checks.
	 */
	public static Context getContext() {
		if (null == klmsContext) {
			klmsContext = KLMSApplication.instance;
		}
		return klmsContext;
	}

	public static void setContext(Context context) {
		klmsContext = context;
	}
}
