/*
 * Translates numeric result codes into android.app.enterprise.license.Error objects for the MDM
 * side, using two separate code tables. getELMErrorDescription builds each Error from a module
 * code and an error code taken from the first constant group. It returns null for any code it does
 * not list. getKLMErrorDescription passes the caller's http_code through as the Error's first
 * argument and takes the error code from the second constant group. It falls back to 102 for
 * anything unlisted, so it never returns null. Both methods are static and stateless, and they log
 * the incoming and outgoing codes through KLMSLogger.
 */
package com.samsung.klmsagent.util;

import android.app.enterprise.license.Error;

public class ErrorMapper {

	// ELM Error codes to be sent to MDM
	private static final int ELM_ERROR_SUCCESS = 0;
	/**
	 * Error codes are grouped by hundreds, and each is paired with the module code below for its
	 * hundred. For example, 202 is sent with module 200, and 501 with module 500.
	 */
	private static final int ELM_ERROR_NULL_PARAMS = 101;
	private static final int ELM_ERROR_UNKNOWN = 102;

	private static final int ELM_ERROR_INVALID_LICENSE = 201;
	private static final int ELM_ERROR_REGISTER_ERROR = 202;
	private static final int ELM_ERROR_LICENSE_TERMINATED = 203;
	private static final int ELM_ERROR_NOT_CURRENT_DATE = 205;

	private static final int ELM_ERROR_INTERNAL = 301;
	private static final int ELM_ERROR_INTERNAL_SERVER = 401;

	private static final int ELM_ERROR_NETWORK_DISCONNECTED = 501;
	private static final int ELM_ERROR_NETWORK_GENERAL = 502;
	private static final int ELM_ERROR_USER_DISAGREES_LICENSE_AGREEMENT = 601;

	// Module codes that needs to be sent to MDM
	private static final int ELM_MODULE_CODE_SUCCESS = 0;
	/**
	 * Each of these is passed as the first constructor argument of an Error built in
	 * getELMErrorDescription.
	 */
	private static final int ELM_MODULE_CODE_COMMON_ERROR = 100;
	private static final int ELM_MODULE_CODE_LIENSE_ERROR = 200;
	private static final int ELM_MODULE_CODE_INTERNAL_ERROR = 300;
	private static final int ELM_MODULE_CODE_INTERNAL_SERVER_ERROR = 400;
	private static final int ELM_MODULE_CODE_NETWORK_ERROR = 500;
	private static final int ELM_MODULE_CODE_USER_DISAGREES = 600;

	protected static final String TAG = "ErrorMapper(): ";

	/**
	 * Several incoming codes can collapse onto one outcome. For example, 10000 and 501 both yield
	 * Error(500, 501, "Network disconnected").
	 */
	public static android.app.enterprise.license.Error getELMErrorDescription(
			int err_code) {
		// Stays null when the switch reaches default, so callers must handle a null result for any
		// unlisted code, such as 3005.
		Error elmerr = null;

		KLMSLogger.i(TAG + "getELMErrorDescription: err_code = " + err_code);
		switch (err_code) {

		case // Success
		0:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_SUCCESS);
			elmerr = new Error(ELM_MODULE_CODE_SUCCESS,
					ELM_ERROR_SUCCESS, "success");
			break;

		// 3001 and 3004 share one outcome: module 300 with error 301.
		case 3001:
		case 3004:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_INTERNAL);
			elmerr = new Error(ELM_MODULE_CODE_INTERNAL_ERROR,
					ELM_ERROR_INTERNAL, "Internal server error");
			break;
		// 3006, 3007, 3020, 3099
		case // No more registration with this license
		3006:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_REGISTER_ERROR);
			elmerr = new Error(ELM_MODULE_CODE_LIENSE_ERROR,
					ELM_ERROR_REGISTER_ERROR, "No more registration with this license");
			break;

		case // Not current date
		3007:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_NOT_CURRENT_DATE);
			elmerr = new Error(ELM_MODULE_CODE_LIENSE_ERROR,
					ELM_ERROR_NOT_CURRENT_DATE, "Not current date");
			break;

		case // Invalid license
		3020:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_INVALID_LICENSE);
			elmerr = new Error(ELM_MODULE_CODE_LIENSE_ERROR,
					ELM_ERROR_INVALID_LICENSE, "Invalid license");
			break;

		case // License terminated
		3099:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_LICENSE_TERMINATED);
			elmerr = new Error(ELM_MODULE_CODE_LIENSE_ERROR,
					ELM_ERROR_LICENSE_TERMINATED, "License terminated");
			break;

		// 3002 and 3003 share one outcome: module 400 with error 401.
		case 3002:
		case 3003:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_INTERNAL);
			elmerr = new Error(ELM_MODULE_CODE_INTERNAL_SERVER_ERROR,
					ELM_ERROR_INTERNAL_SERVER, "Internal error");
			break;

		case // Null parameters
		10002:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_NULL_PARAMS);
			elmerr = new Error(ELM_MODULE_CODE_COMMON_ERROR,
					ELM_ERROR_NULL_PARAMS, "Null parameter");
			break;

		// The incoming code 102 maps to the outgoing code 102, with module 100.
		case // Unknown error
		102:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_UNKNOWN);
			elmerr = new Error(ELM_MODULE_CODE_COMMON_ERROR,
					ELM_ERROR_UNKNOWN, "Unknown error");
			break;

		case // Network disconnected
		501:
		case 10000:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_NETWORK_DISCONNECTED);
			elmerr = new Error(ELM_MODULE_CODE_NETWORK_ERROR,
					ELM_ERROR_NETWORK_DISCONNECTED, "Network disconnected");
			break;

		case // General network error
		502:
		case 10001:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_NETWORK_GENERAL);
			elmerr = new Error(ELM_MODULE_CODE_NETWORK_ERROR,
					ELM_ERROR_NETWORK_GENERAL, "General network error");
			break;

		case // User disagrees to the disclaimer pop-up
		601:
			KLMSLogger.d(TAG + "ELM >> MDM error code sent : "
					+ ELM_ERROR_USER_DISAGREES_LICENSE_AGREEMENT);
			elmerr = new Error(ELM_MODULE_CODE_USER_DISAGREES,
					ELM_ERROR_USER_DISAGREES_LICENSE_AGREEMENT,
					"User Disagree Disclaimer Pop-up");
			break;

		default:
			break;

		}

		return elmerr;
	}

	/**
	 * This second table is used only by getKLMErrorDescription. It repeats several values from the
	 * first table and adds 204 and the 700-series license states.
	 */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NULL_PARAMS = 101;
	private static final int ERROR_UNKNOWN = 102;
	private static final int ERROR_INVALID_LICENSE = 201;
	private static final int ERROR_LICENSE_TERMINATED = 203;
	private static final int ERROR_INVALID_PACKAGE_NAME = 204;
	private static final int ERROR_NOT_CURRENT_DATE = 205;
	private static final int ERROR_INTERNAL = 301;
	private static final int ERROR_INTERNAL_SERVER = 401;
	private static final int ERROR_NETWORK_DISCONNECTED = 501;
	private static final int ERROR_NETWORK_GENERAL = 502;
	private static final int ERROR_USER_DISAGREES_LICENSE_AGREEMENT = 601;
	private static final int ERROR_LICENSE_DEACTIVATED = 700;
	private static final int ERROR_LICENSE_EXPIRED = 701;
	private static final int ERROR_LICENSE_QUANTITY_EXHAUSTED = 702;
	private static final int ERROR_LICENSE_ACTIVATION_NOT_FOUND = 703;

	/**
	 * Each case returns immediately, so no outcome falls through to another. The http_code is
	 * never inspected and only travels inside the returned Error. For example, http_code 200 with
	 * err_code 3122 gives Error(200, 702, "License quantity exhausted.").
	 */
	public static android.app.enterprise.license.Error getKLMErrorDescription(
			int http_code, int err_code) {
		KLMSLogger.i(TAG + "getKLMErrorDescription: err_code = " + err_code);
		switch (err_code) {
		// Three distinct incoming codes count as success and all map to 0.
		case 1000:
		case 3115:
		case 3125:
			KLMSLogger.d(TAG
					+ "KLM >> MDM error code sent : " + ERROR_NONE);
			return new Error(http_code, ERROR_NONE, "Success.");
		// Some incoming codes already equal their outgoing code and map to themselves: 101, 201,
		// 204, 301 and 703.
		case 101:
		case 1001:
			KLMSLogger.d(TAG
					+ "KLM >> MDM error code sent : " + ERROR_NULL_PARAMS);
			return new Error(http_code, ERROR_NULL_PARAMS, "Null parameter.");
		case 3104:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_LICENSE_TERMINATED);
			return new Error(http_code, ERROR_LICENSE_TERMINATED,
					"License terminated.");
		case 201:
		case 3103:
			KLMSLogger.d(TAG
					+ "KLM >> MDM error code sent : " + ERROR_INVALID_LICENSE);
			return new Error(http_code, ERROR_INVALID_LICENSE,
					"Invalid license.");
		case 204:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_INVALID_PACKAGE_NAME);
			return new Error(http_code, ERROR_INVALID_PACKAGE_NAME,
					"Invalid package name.");
		// 3007 reaches 205 here as it does in getELMErrorDescription, and 6001 does as well.
		case 3007:
		case 6001:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_NOT_CURRENT_DATE);
			return new Error(http_code, ERROR_NOT_CURRENT_DATE,
					"Not current date.");
		case 3101:
			KLMSLogger.d(TAG
					+ "KLM >> MDM error code sent : " + ERROR_LICENSE_EXPIRED);
			return new Error(http_code, ERROR_LICENSE_EXPIRED,
					"License expired.");
		case 3102:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_LICENSE_DEACTIVATED);
			return new Error(http_code, ERROR_LICENSE_DEACTIVATED,
					"License deactivated.");
		case 3122:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_LICENSE_QUANTITY_EXHAUSTED);
			return new Error(http_code, ERROR_LICENSE_QUANTITY_EXHAUSTED,
					"License quantity exhausted.");
		// 301 and 4444 both map to 301.
		case 301:
		case 4444:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_INTERNAL);
			return new Error(http_code, ERROR_INTERNAL, "Internal error.");
		case 8888:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_INTERNAL_SERVER);
			return new Error(http_code, ERROR_INTERNAL_SERVER,
					"Internal server error.");
		case 9999:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_NETWORK_DISCONNECTED);
			return new Error(http_code, ERROR_NETWORK_DISCONNECTED,
					"Network disconnected.");
		case 5555:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_NETWORK_GENERAL);
			return new Error(http_code, ERROR_NETWORK_GENERAL,
					"General network error.");
		case 7777:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_USER_DISAGREES_LICENSE_AGREEMENT);
			return new Error(http_code,
					ERROR_USER_DISAGREES_LICENSE_AGREEMENT,
					"User disagrees License agreement.");
		case 703:
		case 3116:
		case 3130:
			// License not found; reported as the deactivation result
			KLMSLogger.d(TAG + "KLM >> MDM error code sent : "
					+ ERROR_LICENSE_ACTIVATION_NOT_FOUND);
			return new Error(http_code,
					ERROR_LICENSE_ACTIVATION_NOT_FOUND,
					"License not found, used for deactivation result");
		// Any err_code not listed above, including 0, ends here as 102 with the caller's
		// http_code.
		default:
			KLMSLogger.d(TAG + "KLM >> MDM error code sent(default):"
					+ ERROR_UNKNOWN);
			return new Error(http_code, ERROR_UNKNOWN, "Unknown error.");
		}
	}

}
