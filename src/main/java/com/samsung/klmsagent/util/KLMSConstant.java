/*
 * Holds the constants shared across the license agent. They cover preference and intent-extra key
 * strings, server return codes, intent actions, redirection and REST paths, on-premise policy
 * keys, timeouts and status codes, plus several enums. PUBSerialNumber pairs a serial string with
 * an alias, and LicenseStatus maps each status to a numeric code that fromInt can look up for only
 * part of its range. Most members are final, but isLogEnable, isUserBuild, NOTIFICATION_STACK_ID
 * and the four GSLB host fields are mutable statics, so an assignment anywhere changes the value
 * every reader in the process sees.
 */
package com.samsung.klmsagent.util;

public class KLMSConstant {

	public static final String KLMS_STATUS = "code";
	public static final String AGENT_VERSION = "AGENT_VERSION";
	public static final String ACTIVATION_ID = "activation_id";
	public static final String KLMS_LICENSE_STATUS = "KLMS_LICENSE_STATUS";
	public static final String KLMS_KAP_LICENSE_STATUS = "KLMS_LICENSE_STATUS";
	public static final String KLMS_SERVER_ADDR = "KLMS_SERVER_ADDR";
	public static final String KLMS_B2C_SERVER_ADDR = "KLMS_B2C_SERVER_ADDR";
	public static final String SERVER_CALL_RETRY_KEY = "current_count";
	public static final String SERVER_CALL_TYPE_KEY = "current_call_type";
	public static final String KLMS_WAIT_FOR_GSLB_RESPONSE = "KLMS_WAIT_FOR_GSLB_RESPONSE";
	public static final String KLMS_WAIT_FOR_GSLB_RESPONSE_FOR_DEVICE_REG = "KLMS_WAIT_FOR_GSLB_RESPONSE_FOR_DEVICE_REG";
	public static final String TRANSACTION_ID = "transaction_id";
	public static final String CONTAINER_ID = "container_id";
	public static final String PACKAGE_NAME = "packageName";
	public static final String MDM_SUCCESS = "success";
	public static final String MDM_FAIL = "fail";
	public static final String KLMS_B2C_TRACKER_ID = "KLMS_B2C_TRACKER_ID";
	public static final String KLMS_B2C_CONTAINER_ID = "KLMS_B2C_CONTAINER_ID";
	public static final String KLMS_NEXT_VALIDATION_INTERVAL = "KLMS_NEXT_VALIDATION_INTERVAL";
	public static final String KLMS_CONTAINER_PACKAGE_NAME = "KLMS_CONTAINER_PACKAGE_NAME";
	public static final String KLMS_TEMP_PACKAGE_NAME = "KLMS_TEMP_PACKAGE_NAME";
	public static final String KLMS_MDM_PUSH_FROM = "KLMS_MDM_PUSH_FROM";
    public static final String KLMS_ALARM_TIME = "KLMS_ALARM_TIME";
    public static final String KLMS_AGENT_PREFERENCES = "klmsagent.preferences";
    public static final String KLMS_EULA_BACK_BUTTON = "KLMS_EULA_BACK_BUTTON";
    public static final String KLMS_EULA_CANCEL_BUTTON = "KLMS_EULA_CANCEL_BUTTON";
    public static final String KLMS_MDMforUMC_STATE = "KLMS_MDMforUMC_STATE";
    public static final String B2B_SELL_OUT_STATUS = "B2B_SELL_OUT_STATUS";
	public static final String GEAR_MODEL_NAME = "model";
	public static final String GEAR_VERSION = "platform";
	public static final String GEAR_DEVICDE_ID = "deviceId";
	public static final String KLAT_STATUS = "KLAT_STATUS";
	public static final String RPMODE_STATUS = "RPMODE_STATUS";
	public static final String RPMODE_RESULT = "RPMODE_RESULT";
	public static final String ELM_PACKAGE_NAME = "ELM_PACKAGE_NAME";
	public static final String KLMS_EULA = "KLMS_EULA";
	public static final String NOTIFICATION_APP_LIST = "NOTIFICATION_APP_LIST";
	public static final String KAP_RP_MODE_STATUS = "KAP_RP_MODE_STATUS";
	public static final String KAP_LICENSE_STATUS_REQUEST = "KAP_LICENSE_STATUS_REQUEST";
	public static final String KAP_LICENSE_NOTIFICATION_TRIGGER = "KAP_LICENSE_NOTIFICATION_TRIGGER";
	public static final String ON_PREM_KLMS_SERVER_ADDR = "ON_PREM_KLMS_SERVER_ADDR";
	public static final String INTENT_EXTRA_TYPE = "type";
	public static final String INTENT_EXTRA_STATUS = "status";

	// SERVER RETURN CODES
	public static final int SERVER_RETURN_CODE_SUCCESS_RETURN_CODE = 1000;
	/**
	 * Codes are not declared in numeric order (3125 comes before 3115, and 116 sits among the
	 * 3000s), so look them up by name and never rely on their position or on range checks over
	 * this block.
	 */
	public static final int SERVER_RETURN_CODE_REQUIRED_INPUT_PARAMETER_ERROR_CODE = 1001;
	public static final int SERVER_RETURN_CODE_FAILURE_RETURN_CODE = 1005;
	public static final int SERVER_RETURN_CODE_LICENSE_EXPIRED = 3101;
	public static final int SERVER_RETURN_CODE_LICENSE_IS_NOT_ACTIVE = 3102;
	public static final int SERVER_RETURN_CODE_LICENSE_KEY_INVALID = 3103;
	public static final int SERVER_RETURN_CODE_LICENSE_KEY_TERMINATE = 3104;
	public static final int SERVER_RETURN_CODE_DEVICE_IS_NOT_ACITVE = 3114;
	public static final int SERVER_RETURN_CODE_DEVICE_IS_NOT_REGISTERED = 3116;
	public static final int SERVER_RETURN_CODE_CONTAINER_ALREADY_REGISTERED = 3125;
	public static final int SERVER_RETURN_CODE_DEVICE_ALREADY_REGISTERED = 3115;
	public static final int SERVER_RETURN_CODE_LICENSE_QUANTITY_EXPIRED = 3122;
	public static final int SERVER_RETURN_CODE_CONTAINER_IS_NOT_ACTIVE = 3123;
	public static final int SERVER_RETURN_CODE_CONTAINER_TRACK_ID_NOT_PRESENT = 3161;
	public static final int SERVER_RETURN_CODE_CONTAINER_DATA_IS_NOT_PRESENT = 116;
	/**
	 * Two success values exist: 1000 above and 0 here. A check against one will not match a reply
	 * carrying the other.
	 */
	public static final int SERVER_RETURN_CODE_CONTAINER_SUCCESS_RETURN_CODE = 0;
	public static final int SERVER_RETURN_CODE_WRONG_DATE_ERROR = 6001;
	public static final int SERVER_RETURN_CODE_TRACKER_IS_NOT_REGISTER = 3162;
	public static final int SERVER_RETURN_CODE_TRACKER_IS_NOT_ACTIVE = 3163;
	public static final int SERVER_RETURN_IS_NULL = 5555;
	public static final int SERVER_RETURN_CODE_APP_ALREADY_INSTALLED = 3141;
	public static final int SERVER_RETURN_CODE_APP_ALREADY_UNINSTALLED = 3142;

	// INTENTS
	public static final String INTENT_CONTAINERAGENT_FROM_KLMS_LICENSEKEY_STATUS = "com.sec.knox.containeragent.klms.licensekey.status";
	public static final String INTENT_CONTAINERAGENT_TO_KLMS_LICENSE_KEY_CHECK = "com.sec.knox.containeragent.klms.licensekey.check";
	public static final String INTENT_CONTAINERAGENT_TO_KLMS_CREATED = "com.sec.knox.containeragent.klms.created.b2b";
	public static final String INTENT_CONTAINERAGENT_TO_KLMS_CREATED_B2C = "com.sec.knox.containeragent.klms.created.b2c";
	public static final String INTENT_CONTAINERAGENT_TO_KLMS_REMOVED_B2C = "com.sec.knox.containeragent.klms.removed.b2c";
	/**
	 * The _OLD actions are the same strings without the .b2b suffix, so a receiver that must
	 * accept both forms has to register for each one separately.
	 */
	public static final String INTENT_CONTAINERAGENT_TO_KLMS_CREATED_OLD = "com.sec.knox.containeragent.klms.created";
	public static final String INTENT_CONTAINERAGENT_TO_KLMS_REMOVED = "com.sec.knox.containeragent.klms.removed.b2b";
	public static final String INTENT_CONTAINERAGENT_TO_KLMS_REMOVED_OLD = "com.sec.knox.containeragent.klms.removed";
	public static final String INTENT_CONTAINERAGENT_PERMISSION = "com.sec.knox.containeragent.USE_KNOX_UI";
	public static final String INTENT_KLMS_TO_LICENSETEST_RP_RESULT = "com.samsung.klmsagent.action.rpmode";
	public static final String INTENT_KLMS_RP_NOTIFICATION_ACTION = "com.samsung.action.knox.klms.KLMS_RP_NOTIFICATION";
	public static final String INTENT_KAP_PERMISSION = "com.sec.enterprise.knox.permission.MDM_ENTERPRISE_TIMA_NOTIFICATION";
	public static final String INTENT_MDM_TO_KLMS_VALIDATELICENSE = "edm.intent.action.knox_license.registration.internal";
	public static final String INTENT_B2B_NOTIFICATION = "com.samsung.action.knox.B2B_NOTIFICATION";
	public static final String INTENT_MDM_TO_KLMS_DEACTIVATELICENSE = "edm.intent.action.knox_license.deactivation.internal";
	public static final String INTENT_KLAT_TO_KLMS_KNOX_STATUS = "com.sec.knox.klat.agent.action.NOTICE_KNOX_LICENSE_STATUS";
	public static final String INTENT_ELM_TO_KLMS_CHECK_LICENSE = "com.sec.esdk.elm.action.REQUEST_KLMS_STATUS";
	public static final String INTENT_ELM_TO_KLMS_NOTICE_PERMISSON_CHANGED = "com.sec.esdk.elm.action.NOTICE_PERMISSON_CHANGED";
	public static final String INTENT_RP_TO_KLMS_NOTIFICATION_ACTION = "com.samsung.action.knox.kap.KAP_NOTIFICATION";
	public static final String INTENT_KLM_TO_ELM_ON_PREMISE = "ON_PREMISE";
	public static final String INTENT_MDM_TO_KLMS_VALIDATELICENSE_UMC = "edm.intent.action.knox_license.registration.internal_umc";
	public static final String INTENT_GEAR_NOTIFICATION = "com.samsung.action.knox.GEAR_NOTIFICATION";

	// REDIRECTION SERVICES
	public static final String REDIRECTION_KLMS_SERVICE = "/KnoxGSLB/lookup/klms";
	public static final String REDIRECTION_KLMS_SERVICE_B2C = "/KnoxGSLB/lookup/klmb2c";
	public static final String REDIRECTION_KLMS_ONPREMISE_POLICY_SERVICE = "/KnoxGSLB/policy";

	// REDIRECTED SERVICES API
	public static final String KLMS_ONPREMISE_GSLB_HOST_URL = "gslb";
	public static final String KLMS_ONPREMISE_KAD_URL = "kad";
	public static final String KLMS_ONPREMISE_LICENSE = "license";
	/**
	 * KLMS_ONPREMISE_LICENSE and LICENSE_KEY share the string "license", so lookups under either
	 * name hit the same entry.
	 */
	public static final String LICENSE_KEY = "license";
	public static final String KLMS_GSLB_HOSTNAME = "on_premise_gslb";
	public static final String KLMS_ONPREMISE_KEY_IN_USE = "klms_onpremise_key_in_use";
	public static final String KLMS_ONPREMISE_KLM_POLICY_KEY = "klms_policy_key";
	public static final String KLMS_ONPREMISE_KAD_URL_FOR_CA = "kad_url";
	public static final String KLMS_ONPREMISE_KAD_URL_ERROR_FOR_CA = "kad_url_error";

	/**
	 * The v3 paths serve device and B2B container calls, while the B2C enroll, uninstall and
	 * notify paths are unversioned; pick the path that matches the request type rather than mixing
	 * families.
	 */
	public static final String URL_DEVICE_REGISTER = "/klm-rest/v3/device/install.do";
	public static final String URL_CONTAINER_REGISTER = "/klm-rest/v3/container/install.do";
	public static final String URL_B2C_CONTAINER_REGISTER = "/klm-rest/enrollContainer.do";
	public static final String URL_B2C_CONTAINER_UNINTSALL = "/klm-rest/uninstallContainer.do";
	public static final String URL_UNINSTALL_LICENSE = "/klm-rest/v3/device/uninstall.do";
	public static final String URL_CONTAINER_UNINTSALL = "/klm-rest/v3/container/uninstall.do";
	public static final String URL_VALIDATE_TRACK_KEY = "/klm-rest/v3/validateTrackKey.do";
	public static final String URL_CONTAINER_STATUS_NOTIFY = "/klm-rest/notifyTrackKey.do";
	public static final String URL_ATTRIBUTION = "/knox-license/attribution/settings.do";

	// ON PREMISE POLICY KEYS
	public static final String URL_CONTAINER_REGISTER_POLICY = "enrollContainer";
	public static final String URL_CONTAINER_UNINTSALL_POLICY = "uninstallContainer";
	public static final String URL_DEVICE_REGISTER_POLICY = "enrollDevice";
	public static final String URL_UNINSTALL_LICENSE_POLICY = "uninstallLicense";
	public static final String URL_VALIDATE_TRACK_KEY_POLICY = "validateTrackKey";

	// Server Return status
	public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;
	public static final int LICENSE_RESULT_TYPE_VALIDATION = 801;
	public static final int LICENSE_RESULT_TYPE_DEACTIVATION = 802;
	public static final int LICENSE_ACTIVATION_INITIATOR_ADMIN = 900;
	public static final int	LICENSE_DEACTIVATION_INITIATOR_NONE = -1;
	public static final int	LICENSE_ACTIVATION_INITIATOR_NONE = -1;
	public static final int	LICENSE_DEACTIVATION_INITIATOR_MDM = 1000;
	/**
	 * Same value, 3116, as SERVER_RETURN_CODE_DEVICE_IS_NOT_REGISTERED, so comparisons against
	 * either constant behave identically.
	 */
	public static final int SERVER_DEVICE_NOT_REGISTERED = 3116;
	public static final int MDM_LICENSE_KEY_IS_INVALID = 201;
	public static final int MDM_PACKAGE_NAME_IS_INVALID = 204;

    public static final int NOTIFICATION_STACK_VALIDATING = 2;
    public static final int REPLACEMENT_ID = 1;
    public static final int UNION_ID = 2;
    /**
     * Names an HTTP header field carrying the client's request time, not the standard Date header.
     */
    public static final String HTTP_DATE_HEADER = "client_request_time_stamp";

	/**
	 * Each constant binds a serial string to a short alias. The private fields are assigned only
	 * in the constructor, so getSerialNumebr and getAlias always return the pair a constant was
	 * declared with.
	 */
	public static enum PUBSerialNumber {
		CLOUD_SN("7E35E09906637A0794DE040F68A0605E657A19ED7023CBE7E44DE2D36D0196F5",
			"klm-b2b"),
		ONPREM_SN(
			"F6EA2CEDFA8880383B4560265A6FEC55F512C248D1DEBBDB8950AA0E49608B54",
			"klm-onprem"),
		B2C_RP_SN(
                "B2EF5B5A76A7542C1E8316996AE8C87ABA56407C2AF293422BA567879393B8B9",
                "klm-b2c-rp"),
		B2C_CONTAINER_SN(
                "3E47DFC18BDF453CE4CD356B6C6D6FC73D35FACD56154FD4761AC456EF3A859D",
                "klm-b2c");

		private String mPUBSerialNumber = null;
		private String alias = null;

		PUBSerialNumber(String SerialNumber, String mAlias) {
			this.mPUBSerialNumber = SerialNumber;
			this.alias = mAlias;
		}

		public String getSerialNumebr() {
			return mPUBSerialNumber;
		}

		public String getAlias() {
			return alias;
		}
	};

	/**
	 * Takes two %s arguments for String.format, the method name first and the timestamp second;
	 * swapping them mislabels the log text.
	 */
	public static final String format = " method called: %s , timestamp: %s";

    /**
     * KLMS UA configuration
     */
	public static final String charset = "UTF-8";
    public static final int CONNECTION_TIME_OUT = 10;
    public static final int RESPONSE_TIME_OUT = 10;
    public static final int CONNECTION_TIME_OUT_CHINA = 25;
    public static final int RESPONSE_TIME_OUT_CHINA = 25;
    /**
     * The relative folder name ends with a slash so that a file name can be appended directly.
     */
    public static final String CertificatePath = "certificates/";

	/**
	 * Mutable, unlike most members: whatever code assigns these flags changes them for all readers
	 * at once.
	 */
	public static boolean isLogEnable = false;
	public static boolean isUserBuild = true;
	/**
	 * Boxed Integer, so arithmetic on it auto-unboxes; comparing it with == to another Integer
	 * compares references, not values.
	 */
	public static final Integer NO_OF_DAYS = 1;
	public static final String KLMS_VALIDATION_INTENT = "com.samsung.klmsagent.alarm.intent";
	public static final int MAX_TRY = 2;
	public static final int SERVER_CALL_RETRY = 1;
	public static final String HTTPS_PROTOCOL = "https://";
	/**
	 * Lock states 0 to 4 are all distinct, so a stored state tells apart server, MDM and explicit
	 * locking as well as the locked and unlocked sides.
	 */
	public static final int KLMS_CONTAINER_SERVER_LOCKED = 0;
	public static final int KLMS_CONTAINER_SERVER_UNLOCKED = 1;
	public static final int KLMS_CONTAINER_MDM_LOCKED = 2;
	public static final int KLMS_CONTAINER_MDM_UNLOCKED = 3;
	public static final int KLMS_CONTAINER_EXPLICIT_LOCKED = 4;
	public static final String CONTAINER_PERMISSION = "android.permission.sec.MDM_ENTERPRISE_CONTAINER";
	public static final int KLMS_EULA_DISAGREE = 40;

	/**
	 * License Error code
	 */
	public static final int KLMS_LICENSKEY_INVALID = 50;
	/**
	 * Two families coexist: 10 to 90 for general results, and 4444 to 9999 for MDM-facing and
	 * user-consent results. KLMS_EULA_DISAGREE (40) and KLMS_USER_DISAGREEMENT (7777) are separate
	 * values, so check whichever one the producing path sets.
	 */
	public static final int KLMS_LICENSEKEY_VAILD = 90;
	public static final int KLMS_LICENSEKEY_ERROR = 10;
	public static final int KLMS_NETWORK_ERROR = 20;
	public static final int KLMS_SERVER_ERROR = 30;
	public static final int KLMS_NO_NETWORK_MDM = 9999;
	public static final int KLMS_SERVER_ERROR_MDM = 8888;
	public static final int KLMS_UNKNOWN_ERROR = 4444;
	public static final int KLMS_USER_AGREE = 6666;
	public static final int KLMS_USER_DISAGREEMENT = 7777;

	/**
	 * Not final, so it can be reassigned at run time.
	 */
	public static int NOTIFICATION_STACK_ID = 12;
	public static final int MDM_ERROR_LICENSE_ACTIVATION_NOT_FOUND = 703;
	public static final int SERVER_ACTIVATION_RECORD_NOT_FOUND = 3130;

	public static final String ON_PREMISE_KEY = "onPrem";

 	public static final String TYPE_ISV = "isv";
	public static final String TYPE_SSO = "sso";
	public static final String TYPE_VPN = "vpn";
	public static final String TYPE_EAS = "eas";
	/**
	 * The stored string is "rkp", not "kap"; comparisons must use the constant rather than its
	 * name.
	 */
	public static final String TYPE_KAP = "rkp";
	public static final String TYPE_AFW = "afw";
	public static final String TYPE_DPM = "dpm";
	public static final String TYPE_GEAR = "gear";
    /**
     * Neither value is 0, so a default-initialised int matches neither present nor not-present
     * until it is set.
     */
    public static final int ON_PREMISE_PRESENT = 1;
    public static final int ON_PREMISE_NOT_PRESENT = 2;
	/**
	 * Non-final host names with no scheme or path; they can be swapped at run time, for example
	 * between the global and stage hosts.
	 */
	public static	 String HTTP_GSLB_CHINA_REDIRECTION_SERVER_HOST = "china-gslb.license.example";
	public static	 String HTTP_GSLB_GLOBAL_REDIRECTION_SERVER_HOST = "gslb.license.example";
	public static	 String HTTP_GSLB_CHINA_REDIRECTION_SERVER_HOST_DEV = "china-stage-gslb.license.example";
	public static	 String HTTP_GSLB_GLOBAL_REDIRECTION_SERVER_HOST_DEV = "stage-gslb.license.example";

	/**
	 * KLMS STATES TO WAIT FOR SERVER RESPONSE
	 */
	public enum KLMSRequestState {
		ALL, MDM, ELM, CA, MDM_ELM
	};

	public enum HttpRetryFrequency {
		FIVE_SEC, FIFTEEN_SEC, THREE_MIN
	};

	/**
	 * Each constant carries a string equal to its own name. toString returns that string, so
	 * valueOf(FROM_UMC.toString()) gives back FROM_UMC.
	 */
	public enum MDMRequestPushPoint {
		FROM_NORMAL("FROM_NORMAL"), FROM_UMC("FROM_UMC");

		private  String mPushPoint = null;

		private MDMRequestPushPoint(String pushPoint) {
			this.mPushPoint = pushPoint;
		}

		/**
		 * Compares case-sensitively and returns false for null instead of throwing; "from_umc"
		 * does not match FROM_UMC.
		 */
		public boolean equalsName(String otherName) {
			if (otherName == null) {
				return false;
			}
			return mPushPoint.equals(otherName);
		}

		public String toString() {
			return mPushPoint;
		}
	};

    public enum KLMSRequestType {
        DEVICE_DEACTIVATION, DEVICE_REGISTER, CONTAINER_REGISTER,
        DEVICE_VALIDATION, CONTAINER_UNINSTALL, GSLB_REQ, CONTAINER_REGISTER_B2C, CONTAINER_REMOVED_B2C,
        GSLB_REQ_PROCESS, GSLB_REQ_PROCESS_DEVICE_REG, GSLB_REQ_POLICY,
        KNOX_ATTRIBUTION
    };

	public enum KeySource {
		MDM, UI, SMS,FOR_ALL,B2C,RP
	}

	/**
	 * Each status carries a fixed code from 1 to 13. Persist or compare getCode or name rather
	 * than ordinal, since the codes are what other values map to.
	 */
	public enum LicenseStatus {
		ACTIVE(1), DEACTIVE(2), EXPIRED(3), TERMINATED(4), INVALID(5), QUANTITY_OVER(
				6), INTERNAl_SERVER_ERROR(7), EULA_NOT_AGRRED(8), SMS_FORMAT_ERROR(
				9), UI_FORMAT_ERROR(10), NO_NETWORK(11), HTTP_ERROR(12), DATE_ERROR(13);

		private int value;

		private LicenseStatus(int value) {
			this.value = value;
		}

		/**
		 * Returns the numeric code as text: EXPIRED gives "3", not "EXPIRED". Calling valueOf on
		 * this output throws, so use name() when the identifier is needed.
		 */
		@Override
		public String toString() {
			return value + "";
		}

		/**
		 * Scans values() for a matching code, but only inside the guard. Tracing it, fromInt(3)
		 * returns EXPIRED, while fromInt(5) returns null even though INVALID carries 5, and so do
		 * 0 and negatives. Callers must handle null for any code outside 1 to 4.
		 */
		public static LicenseStatus fromInt(int i) {
			if (i > 0 && i < 5) {
				for (LicenseStatus distChannel : LicenseStatus.values()) {
					if (i == distChannel.value) {
						return distChannel;
					}
				}
			}
			return null;
		}

		public int getCode(){
			return value;
		}
	}

}
