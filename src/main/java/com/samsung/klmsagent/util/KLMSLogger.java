package com.samsung.klmsagent.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.samsung.klmsagent.datamanager.KLMConstant;

public class KLMSLogger {

	/**
	 * The tag is rebuilt from the stored agent version on every call. It reads "KLMS-null: " until
	 * a version is stored, and every log call depends on the preferences singleton being
	 * creatable.
	 */
	private static String getTag() {
		KLMSSharedPreferences sPref = KLMSSharedPreferences.getInstance();
		return "KLMS-" + sPref.getAgentVersion() + ": ";
	}


	private KLMSLogger() {
    	//nop
    }

	public static void e(String value) {
		Log.e(getTag(), value);
	}

	public static void e(String value, Throwable e) {
		Log.e(getTag(), value, e);
	}

	public static void d(String value) {
		Log.d(getTag(), value);
	}

	public static void i(String value) {
		Log.i(getTag(), value);
	}

	public static void u(String value) {
		Log.i(getTag(), value);
	}

	/**
	 * Verbose output is gated on KLMConstant.isLogEnable; the other levels always log.
	 */
	public static void v(String value) {
		if (KLMConstant.isLogEnable)
			Log.v(getTag(), value);
	}

	/**
	 * Prints a toast message on UI
	 *
	 * @param context Refers to the context in which the call was made
	 * @param comment String that was to be printed
	 */
	public static void popupNew(Context context, String comment) {
		Toast.makeText(context, comment, Toast.LENGTH_LONG).show();
	}

}
