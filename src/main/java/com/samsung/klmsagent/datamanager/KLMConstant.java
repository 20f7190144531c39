/*
 * Holds the values the agent's other classes share by name: keys for saved or sent values, intent
 * actions and permissions for broadcasts with other components, REST paths for the licensing
 * servers, numeric status and server return codes, and timeouts and retry limits. There are only
 * fields and no methods, so nothing runs here; each value matters only where other code compares
 * against it or sends it. Most fields are static final with literal initializers, which Java
 * copies into every class that uses them at compile time, so changing one needs those classes
 * rebuilt. A few fields are static but not final and act as process-wide mutable state.
 */
package com.samsung.klmsagent.datamanager;

/**
 * Every member is static, so the class is used only by name; it declares no constructor, so Java
 * supplies a public no-argument one, though an instance would hold nothing.
 */
public class KLMConstant {
    /**
     * This key's text matches the field name; a value stored or sent under it is found only by
     * this exact string, so editing the literal stops lookups of values written under the old
     * text.
     */
    public static final String B2B_SELL_OUT_STATUS = "B2B_SELL_OUT_STATUS";
    /**
     * The agent's own package name, a different string from the one on the next line.
     */
    public static final String KLMSpackageName = "com.samsung.klmsagent";
    public static final String KNOXAgentpackageName = "com.sec.knox.seandroid";
    public static final String KLMS_AGENT_PREFERENCES = "klmsagent.preferences";
    public static final String KLMS_EULA = "KLMS_EULA";
    /**
     * The second key extends the first with a suffix, so the two are independent entries and
     * setting one leaves the other unchanged.
     */
    public static final String KLMS_WAIT_FOR_GSLB_RESPONSE = "KLMS_WAIT_FOR_GSLB_RESPONSE";
    public static final String KLMS_WAIT_FOR_GSLB_RESPONSE_FOR_DEVICE_REG = "KLMS_WAIT_FOR_GSLB_RESPONSE_FOR_DEVICE_REG";

    /**
     * Temporarily keeping check of eula selection with back button
     */
    public static final String KLMS_EULA_BACK_BUTTON = "KLMS_EULA_BACK_BUTTON";
    /**
     * Temporarily keeping check of eula selection with cancel button while typing license key in cutomized dialog
     */
    public static final String KLMS_EULA_CANCEL_BUTTON = "KLMS_EULA_CANCEL_BUTTON";
    /**
     * Request for whether we are in kap mode or not
     */
    public static final String KAP_LICENSE_STATUS_REQUEST = "KAP_LICENSE_STATUS_REQUEST";
    /**
     * Check the KAP fetch notification trigger
     */
    public static final String KAP_LICENSE_NOTIFICATION_TRIGGER = "KAP_LICENSE_NOTIFICATION_TRIGGER";
    /**
     * Check the RPMODE switch state (on-off)
     */
    public static final String KAP_RP_MODE_STATUS = "KAP_RP_MODE_STATUS";
    /**
     * Intent extra carrying the status.
     */
    public static final String INTENT_EXTRA_STATUS = "status";
    /**
     * Versions of these actions without the .b2b suffix appear below as the _OLD constants; a
     * receiver that matches only one form does not see broadcasts sent with the other.
     */
    public static final String INTENT_CONTAINERAGENT_TO_KLMS_CREATED = "com.sec.knox.containeragent.klms.created.b2b";
    public static final String INTENT_CONTAINERAGENT_TO_KLMS_REMOVED = "com.sec.knox.containeragent.klms.removed.b2b";

    /**
     * Intent from knox agent to klm agent to get status of existence of klm in Container.
     */
    public static final String INTENT_CONTAINERAGENT_FROM_KLMS_LICENSEKEY_STATUS = "com.sec.knox.containeragent.klms.licensekey.status";
    /**
     * Intent from klat to check the status of KLAT
     */
    public static final String INTENT_KLAT_TO_KLMS_KNOX_STATUS = "com.sec.knox.klat.agent.action.NOTICE_KNOX_LICENSE_STATUS";
    public static final String KLAT_STATUS = "KLAT_STATUS";

    /**
     * Intent from KLMS to Licensetesting to show status of RPMODE TESTING.
     */
    public static final String INTENT_KLMS_TO_LICENSETEST_RP_RESULT = "com.samsung.klmsagent.action.rpmode";
    /**
     * Intent from KAP agent to klm agent to get status of RP Mode and Technical support.
     */
    public static final String INTENT_RP_TO_KLMS_NOTIFICATION_ACTION = "com.samsung.action.knox.kap.KAP_NOTIFICATION";
    /**
     * Intent from KLMS to Deactivate the RP Mode and Technical support.
     */
    public static final String INTENT_KLMS_RP_NOTIFICATION_ACTION = "com.samsung.action.knox.klms.KLMS_RP_NOTIFICATION";
    /**
     * Intent permission for KLMS to KNOX_agent for kap
     */
    public static final String INTENT_KAP_PERMISSION = "com.sec.enterprise.knox.permission.MDM_ENTERPRISE_TIMA_NOTIFICATION";
    /**
     * HANDLE TYPE Key
     */
    public static final String HANDLE_TYPE = "HANDLE_TYPE";
    /**
     * Lower-case key, a different string from HANDLE_TYPE above, so the two are not
     * interchangeable.
     */
    public static final String TYPE = "type";
    /**
     * Email
     */
    public static final String TYPE_EAS = "eas";
    /**
     * Singn on
     */
    public static final String TYPE_SSO = "sso";
    /**
     * VPN
     */
    public static final String TYPE_VPN = "vpn";
    /**
     * APPS
     */
    public static final String TYPE_AFW = "afw";
    /**
     * Whitelisting .
     */
    public static final String TYPE_DPM = "dpm";

    public static final String TYPE_KAP = "rkp";

    public static final String TYPE_ISV = "isv";
    /**
     * TYPE OF NOTIFICATION
     */
    public final static int TYPE_KLMS_ACTIVE = 100;

    /**
     * TYPE OF NOTIFICATION fo klms status changed
     */
    public final static int TYPE_KLMS_STATUS_CHANGED = 200;

    /**
     * TYPE OF NOTIFICATION fo klms received responce from server.
     */
    public final static int TYPE_KLMS_RESPONSE = 300;
    /**
     * Version of KLM Agent
     */
    public static final String AGENT_VERSION = "AGENT_VERSION";
    /**
     * KLM URL Path
     */
    public static final String URL_DEVICE_REGISTER = "/klm-rest/v3/device/install.do";
    /**
     * The B2C container path lacks the /v3/ segment that the versioned paths carry. Every path
     * here starts with a slash, so it can follow a bare host directly.
     */
    public static final String URL_B2C_CONTAINER_REGISTER = "/klm-rest/enrollContainer.do";
    public static final String URL_CONTAINER_REGISTER = "/klm-rest/v3/container/install.do";
    /**
     * These policy names contain no slash and are not paths, so unlike the constants around them
     * they cannot be appended to a host.
     */
    public static final String URL_CONTAINER_REGISTER_POLICY = "enrollContainer";
    public static final String URL_DEVICE_REGISTER_POLICY = "enrollDevice";
    /**
     * Shares the /KnoxGSLB root with REDIRECTION_KLMS_SERVICE and REDIRECTION_KLMS_SERVICE_B2C,
     * but ends in policy rather than a lookup segment.
     */
    public static final String REDIRECTION_KLMS_ONPREMISE_POLICY_SERVICE = "/KnoxGSLB/policy";

    public static final String URL_CONTAINER_UNINTSALL = "/klm-rest/v3/container/uninstall.do";
    /**
     * Unversioned B2C counterpart of the v3 container uninstall path above, matching the pairing
     * of the two register paths.
     */
    public static final String URL_B2C_CONTAINER_UNINTSALL = "/klm-rest/uninstallContainer.do";
    public static final String URL_CONTAINER_UNINTSALL_POLICY = "uninstallContainer";
    /**
     * Path and policy name for the same call appear as a pair, as with register and uninstall.
     */
    public static final String URL_VALIDATE_TRACK_KEY = "/klm-rest/v3/validateTrackKey.do";
    public static final String URL_VALIDATE_TRACK_KEY_POLICY = "validateTrackKey";
    public static final String URL_UNINSTALL_LICENSE = "/klm-rest/v3/device/uninstall.do";
    public static final String URL_UNINSTALL_LICENSE_POLICY = "uninstallLicense";
    /**
     * Unversioned path with no matching policy-name constant.
     */
    public static final String URL_CONTAINER_STATUS_NOTIFY = "/klm-rest/notifyTrackKey.do";
    /**
     * Lives under /knox-license rather than /klm-rest, unlike the other KLM paths.
     */
    public static final String URL_ATTRIBUTION = "/knox-license/attribution/settings.do";
    /**
     * ELM URL Path available in /elm/"
     */
    public static final String ELM_REGISTER_URI = "/elm/license/register";
    /**
     * The ELM paths share the /elm prefix and carry no .do suffix, unlike the KLM paths.
     */
    public static final String ELM_VALIDATE_URI = "/elm/license/validate";
    public static final String ELM_UPLOAD_URI = "/elm/logs/upload";

    /**
     * Intent action for ELM to activate Knox Agent through automatically
     */
    public static final String INTENT_ELM_ACTIVATION = "edm.intent.action.license.registration.internal";

    /**
     * Intent action from KNOX Agent about its state.
     */
    public static final String INTENT_KNOXAgent_DEACTIVATE = "com.sec.esdk.elm.skey.STATE";

    public static final String INTENT_KLM_TO_ELM_ON_PREMISE = "ON_PREMISE";

    /**
     * GEAR DETAILS Params
     */
    public static final String GEAR_MODEL_NAME ="model";
    /**
     * The gear keys are lower-case and deviceId is camel-case, so matching must use these exact
     * strings.
     */
    public static final String GEAR_VERSION ="platform";
    /**
     * Gear did param
     */
    public static final String GEAR_DEVICDE_ID = "deviceId";
    /**
     * The five lock states run 0 to 4 with no gaps: server pair 0 and 1, MDM pair 2 and 3,
     * explicit lock 4. Any value outside 0..4 matches none of them.
     */
    public static final int KLMS_CONTAINER_SERVER_LOCKED = 0;
    public static final int KLMS_CONTAINER_SERVER_UNLOCKED = 1;
    public static final int KLMS_CONTAINER_MDM_LOCKED = 2;
    public static final int KLMS_CONTAINER_MDM_UNLOCKED = 3;
    public static final int KLMS_CONTAINER_EXPLICIT_LOCKED = 4;
    /** package name status of knox container **/
    public static final String KLMS_CONTAINER_PACKAGE_NAME="KLMS_CONTAINER_PACKAGE_NAME";
    /** licence status of knox container **/
    public static final String KLMS_LICENSE_STATUS="KLMS_LICENSE_STATUS";
    /** KAP license status **/
    public static final String KLMS_KAP_LICENSE_STATUS="KLMS_LICENSE_STATUS";
    /**
     * status of mdm process
     */
    public static final String KLMS_STATUS = "code";
    /**
     * Max try to do successive call to CLM
     */
    public static final int MAX_TRY = 2;
    /**
     * Not final, so any code can reassign it at run time and later readers see the new host,
     * because non-final fields are read rather than inlined. The values are bare host names
     * without scheme or path, so HTTPS_PROTOCOL and a path have to be placed around them.
     */
    public static String HTTP_GSLB_GLOBAL_REDIRECTION_SERVER_HOST = "gslb.licensing.example";
    public static String HTTP_GSLB_CHINA_REDIRECTION_SERVER_HOST = "china-gslb.licensing.example";

    /**
     * The _DEV hosts are likewise non-final and hold only host names.
     */
    public static String HTTP_GSLB_GLOBAL_REDIRECTION_SERVER_HOST_DEV = "stage-gslb.licensing.example";
    public static String HTTP_GSLB_CHINA_REDIRECTION_SERVER_HOST_DEV = "china-stage-gslb.licensing.example";


    /**
     * Separate keys keep the KLM, B2C and on-premise server addresses apart, so storing one does
     * not overwrite another.
     */
    public static final String KLMS_SERVER_ADDR = "KLMS_SERVER_ADDR";
    public static final String KLMS_B2C_SERVER_ADDR = "KLMS_B2C_SERVER_ADDR";
    public static final String ON_PREM_KLMS_SERVER_ADDR = "ON_PREM_KLMS_SERVER_ADDR";
    public static final String KLMS_B2C_CONTAINER_ID = "KLMS_B2C_CONTAINER_ID";
    public static final String KLMS_B2C_TRACKER_ID = "KLMS_B2C_TRACKER_ID";


    /**
     * Unlike the upper-case keys, the id keys from TRANSACTION_ID on are lower-case, except
     * DEV_INSTANCE_ID.
     */
    public static final String ELM_SERVER_ADDR = "ELM_SERVER_ADDR";
    public static final String ELM_PACKAGE_NAME="ELM_PACKAGE_NAME";
    public static final String TRANSACTION_ID="transaction_id";
    public static final String DEV_INSTANCE_ID="DEV_INSTANCE_ID";
    public static final String ACTIVATION_ID="activation_id";
    public static final String CONTAINER_ID="container_id";

    /**
     * Key for Next Validation Time
     */
    public static final String KLMS_NEXT_VALIDATION_INTERVAL = "KLMS_NEXT_VALIDATION_INTERVAL";
    /**
     * process started from mdm 8888
     */
    public static final int KLMS_SERVER_ERROR_MDM = 8888;

    /**
     * process started from mdm 9999
     */
    public static final int KLMS_NO_NETWORK_MDM = 9999;

    /**
     * process started from mdm 7777
     */
    public static final int KLMS_USER_DISAGREEMENT = 7777;

    /**
     * User agree with license.
     */
    public static final int KLMS_USER_AGREE = 6666;

    /**
     * License key is vaild
     */
    public static final int KLMS_LICENSEKEY_VAILD = 90;

    /**
     * License key is In Vaild
     */
    public static final int KLMS_LICENSEKEY_INVALID = 50;
    /**
     * User disagree with license.
     */
    public static final int KLMS_EULA_DISAGREE = 40;

    /**
     * Network error
     */
    public static final int KLMS_NETWORK_ERROR = 20;

    /**
     * Server error
     */
    public static final int KLMS_SERVER_ERROR = 30;
    /**
     * License key error
     */
    public static final int KLMS_LICENSEKEY_ERROR = 10;
    /**
     * Unknown error
     */
    public static final int KLMS_UNKNOWN_ERROR = 4444;

    /**
     * Server returned nothing
     */
    public static final int SERVER_RETURN_IS_NULL = 5555;
    /**
     * MDM success status
     */
    public static final String MDM_SUCCESS = "success";
    /**
     * MDM fail status
     */
    public static final String MDM_FAIL = "fail";

    /**
     * null params
     */
    public static final int MDM_NULL_PARAMS = 101;

    /**
     * MDM License activation not found
     */
    public static final int MDM_ERROR_LICENSE_ACTIVATION_NOT_FOUND = 703;

    /**
     * Invalid licence key
     */
    public static final int MDM_LICENSE_KEY_IS_INVALID = 201;

    /**
     * Invalid package name
     */
    public static final int MDM_PACKAGE_NAME_IS_INVALID = 204;
    /**
     * Fail or error status code
     */
    public static final int ELM_ERROR_UNKNOWN = 102;

    /**
     * Fail or network error status code
     */
    public static final int ELM_ERROR_NETWORK_DISCONNECTED = 501;

    /**
     * Fail or User disagreement status code
     */
    public static final int ELM_USER_DISAGREEMENT = 601;

    /**
     * Failed because network is disconnected status code.
     */
    public static final int ELM_GENERAL_NETWORK_ERROR = 10001;
    /**
     * Together with ELM_GENERAL_NETWORK_ERROR at 10001 and
     * ELM_SERVER_RETURN_CODE_NULL_PARAMETER_INPUT at 10002, this forms a 10000 block apart from
     * the 3000-range server codes.
     */
    public static final int ELM_NETWORK_DISCONNECTED = 10000;

    public static final String IS_SELM_ACTIVATION = "IS_SELM_ACTIVATION";
    public static final String HTTPS_PROTOCOL="https://";
    /**
     * Business Licence, SIMPL activation .
     */
    public static final String LICENSE_TYPE="LICENSE_TYPE";

    /**
     * Three distinct short upper-case values, so an equals comparison tells them apart.
     */
    public static final String LICENSE_KLM="KLM";
    public static final String LICENSE_ELM="ELM";
    public static final String LICENSE_TASK="TASK";
    /**
     * Process Return code of MDM.
     */
    public static final int ELM_UNKNOWN=-1;
    /**
     * Zero is unused by this three-state set, so an int field left at Java's default of 0 matches
     * none of ELM_UNKNOWN, ELM_TRUE or ELM_FALSE.
     */
    public static final int ELM_TRUE=1;
    public static final int ELM_FALSE=2;


    public static final String NOTIFICATION_APP_LIST="NOTIFICATION_APP_LIST";

    public static final int NOTIFICATION_STACK_VALIDATING=2;
    public static final String KLMS_ALARM_TIME = "KLMS_ALARM_TIME";

    /** status of rpmode **/
    public static final String RPMODE_STATUS="RPMODE_STATUS";
    /** status of rpmode result **/
    public static final String RPMODE_RESULT="RPMODE_RESULT";

    /**
     * Non-final, unlike NOTIFICATION_STACK_VALIDATING, so any code can reassign this id at run
     * time and all readers share the change.
     */
    public static int NOTIFICATION_STACK_ID=12;

    /** static Container package id
     *
     */
    public static final String CONTAINER_OBJECT="CONTAINER_OBJECT";
    /**
     * The general success code is 1000, but container success is 0, so a check written for one
     * reply kind treats the other kind's success as failure.
     */
    public static final int SERVER_RETURN_CODE_SUCCESS_RETURN_CODE = 1000;
    public static final int SERVER_RETURN_CODE_REQUIRED_INPUT_PARAMETER_ERROR_CODE = 1001;
    public static final int SERVER_RETURN_CODE_FAILURE_RETURN_CODE = 1005;
    public static final int SERVER_RETURN_CODE_CONTAINER_SUCCESS_RETURN_CODE = 0;
    public static final int SERVER_RETURN_CODE_WRONG_DATE_ERROR =6001;


    /**
     *server Return Code
     */
    public static final int ELM_SERVER_RETURN_CODE_SUCCESS_RETURN_CODE = 0;
    /**
     * ELM server codes use the 3000 range. ELM_SERVER_RETURN_CODE_TIME_MISMATCH and
     * SERVER_RETURN_CODE_TIME_MISMATCH both equal 3007, so a test against either name matches the
     * same number.
     */
    public static final int ELM_SERVER_RETURN_CODE_REQEUST_IS_EMPTY = 3001;
    public static final int ELM_SERVER_RETURN_INTERNAL_SERVER_ERROR2 = 3002;
    public static final int ELM_SERVER_RETURN_INTERNAL_SERVER_ERROR3 = 3003;
    public static final int ELM_SERVER_RETURN_CODE_NULL_PARAMETER_INPUT=10002;
    public static final int ELM_SERVER_RETURN_CODE_SIGNATURE_FAILURE = 3004;
    public static final int ELM_SERVER_RETURN_CODE_TIME_MISMATCH = 3007;
    public static final int ELM_SERVER_RETURN_CODE_LICENSE_INVALID = 3020;
    /**
     * ELM reports quantity expiry as 3006, while the other server set uses 3122 for the same name.
     */
    public static final int ELM_SERVER_RETURN_CODE_LICENSE_QUANTITY_EXPIRED = 3006;
    public static final int ELM_SERVER_RETURN_CODE_LICENSE_KEY_TERMINATE = 3099;

    public static final String PACKAGE_NAME = "packageName";

    public static final String KLMS_ONPREMISE_KLM_POLICY_KEY = "klms_policy_key";

    /**
     * Holds "license", the same text as LICENSE_KEY, so both names address the same entry in any
     * keyed store.
     */
    public static final String KLMS_ONPREMISE_LICENSE = "license";

    public static final String ON_PREMISE_KEY = "onPrem";

    public static final String KLMS_MDM_PUSH_FROM = "KLMS_MDM_PUSH_FROM";

    public static final String INSTANCEID_EXTRA_NAME = "INSTANCE_ID";

    public static final String STATE = "state";

    /**
     * A small code, 116, that sits outside both the 1000 and 3000 ranges used by the other server
     * codes.
     */
    public static final int SERVER_RETURN_CODE_CONTAINER_DATA_IS_NOT_PRESENT = 116;

    /*
    * Intents
    * */
    public static final String INTENT_CONTAINERAGENT_PERMISSION = "com.sec.knox.containeragent.USE_KNOX_UI";
    /**
     * Older action strings without the .b2b suffix; see the created and removed actions above.
     */
    public static final String INTENT_CONTAINERAGENT_TO_KLMS_CREATED_OLD = "com.sec.knox.containeragent.klms.created";
    public static final String INTENT_CONTAINERAGENT_TO_KLMS_REMOVED_OLD = "com.sec.knox.containeragent.klms.removed";
    public static final String INTENT_CONTAINERAGENT_TO_KLMS_LICENSE_KEY_CHECK = "com.sec.knox.containeragent.klms.licensekey.check";
    public static final String INTENT_B2B_NOTIFICATION = "com.samsung.action.knox.B2B_NOTIFICATION";
    public static final String INTENT_GEAR_NOTIFICATION = "com.samsung.action.knox.GEAR_NOTIFICATION";

    /*
    * On-premise KAD URL keys
    * */
    public static final String KLMS_ONPREMISE_KAD_URL_FOR_CA = "kad_url";
    /**
     * kad_url and kad_url_error are separate keys, and KLMS_ONPREMISE_KAD_URL uses the different,
     * shorter key kad.
     */
    public static final String KLMS_ONPREMISE_KAD_URL_ERROR_FOR_CA = "kad_url_error";

    public static final String KLMS_ONPREMISE_KEY_IN_USE = "klms_onpremise_key_in_use";

    /**
     * on_premise_gslb differs from KLMS_ONPREMISE_GSLB_HOST_URL, which is just gslb.
     */
    public static final String KLMS_GSLB_HOSTNAME = "on_premise_gslb";

    /**
     * The activation and deactivation actions differ only in their last segment.
     */
    public static final String INTENT_KLMS_ACTIVATION = "edm.intent.action.knox_license.registration.internal" ;
    public static final String INTENT_KLMS_DEACTIVATION = "edm.intent.action.knox_license.deactivation.internal" ;
    public static final String KLMS_ONPREMISE_KAD_URL = "kad";
    public static final String KLMS_ONPREMISE_GSLB_HOST_URL = "gslb";

    /**
     * One retry, distinct from MAX_TRY, which is 2.
     */
    public static final int SERVER_CALL_RETRY = 1;

    public static final String S_ELM_URL="S_ELM_URL";
    public static final String S_ELM_SPD="S_ELM_SPD";
    public static final String S_ELM_VALIDATE="S_ELM_VALIDATE";
    public static final String SESSION_SEED="SESSION_SEED";
    public static final String S_ELM_ACTIVATED="S_ELM_ACTIVATED";
    /**
     * Two distinct ids, 1 and 2; zero is neither.
     */
    public static final int REPLACEMENT_ID=1;
    public static final int UNION_ID=2;

    /**
     * Result types
     */
    public static final int RESULT_TYPE_ACTIVATION = 800;
    /**
     * RESULT_TYPE values run consecutively from 800 to 802.
     */
    public static final int RESULT_TYPE_VALIDATION = 801;
    public static final int RESULT_TYPE_DEACTIVATION = 802;

    /**
     * Codes 3114 to 3116 are consecutive. SERVER_DEVICE_NOT_REGISTERED below also equals 3116, so
     * a switch cannot list both names as separate case labels.
     */
    public static final int SERVER_RETURN_CODE_DEVICE_IS_NOT_ACITVE=3114;
    public static final int SERVER_RETURN_CODE_DEVICE_ALREADY_REGISTERED=3115;
    public static final int SERVER_RETURN_CODE_DEVICE_IS_NOT_REGISTERED = 3116;
    /**
     * Device is not registered
     */
    public static final int SERVER_DEVICE_NOT_REGISTERED=3116;
    /**
     * The record-not-found code 3130 sits between the container codes and the 3141 app codes.
     */
    public static final int SERVER_ACTIVATION_RECORD_NOT_FOUND=3130;
    public static final int SERVER_RETURN_CODE_CONTAINER_ALREADY_REGISTERED=3125;
    public static final int SERVER_RETURN_CODE_CONTAINER_IS_NOT_ACTIVE=3123;
    public static final int SERVER_RETURN_CODE_LICENSE_QUANTITY_EXPIRED=3122;

    public static final int SERVER_RETURN_CODE_LICENSE_IS_NOT_ACTIVE = 3102 ;
    public static final int SERVER_RETURN_CODE_LICENSE_KEY_INVALID = 3103 ;

    /**
     * The tracker codes run 3161 to 3163, with 3163 listed further down.
     */
    public static final int SERVER_RETURN_CODE_TRACKER_IS_NOT_REGISTER = 3162;
    public static final int SERVER_RETURN_CODE_CONTAINER_TRACK_ID_NOT_PRESENT = 3161;
    public static final int SERVER_RETURN_CODE_LICENSE_EXPIRED = 3101;
    public static final int SERVER_RETURN_CODE_LICENSE_KEY_TERMINATE = 3104;
    /**
     * Same value as ELM_SERVER_RETURN_CODE_TIME_MISMATCH.
     */
    public static final int SERVER_RETURN_CODE_TIME_MISMATCH = 3007;
    public static final int SERVER_RETURN_CODE_APP_ALREADY_INSTALLED = 3141;
    public static final int SERVER_RETURN_CODE_APP_ALREADY_UNINSTALLED=3142;
    public static final int SERVER_RETURN_CODE_TRACKER_IS_NOT_ACTIVE = 3163;
    /**
     * Types of server call type
     */

    public static final String SERVER_CALL_TYPE_KEY="current_call_type";
    /**
     * Lower-case keys, unlike most keys in this class.
     */
    public static final String SERVER_CALL_RETRY_KEY = "current_count";
    /**
     * Uses 1 and 2, so 0 means neither present nor not present.
     */
    public static final int ON_PREMISE_PRESENT = 1;
    public static final int ON_PREMISE_NOT_PRESENT = 2;
    /**
     * INITIATOR_NONE is negative, so it cannot clash with positive codes such as INITIATOR_ADMIN
     * at 900.
     */
    public static final int INITIATOR_NONE = -1;
    public static final int INITIATOR_ADMIN = 900;
    /**
     * No unit is stated here. The China values are 25 against 10, that is 2.5 times the defaults.
     */
    public static final int RESPONSE_TIME_OUT = 10;
    public static final int CONNECTION_TIME_OUT = 10;
    public static final int RESPONSE_TIME_OUT_CHINA = 25;
    public static final int CONNECTION_TIME_OUT_CHINA = 25;
    /**
     * Lower-case name with underscores, used as written.
     */
    public static final String HTTP_DATE_HEADER="client_request_time_stamp";

    /**
     * Container creation broadcast for app lists and delete
     */
    public static final String  CONTAINER_PERMISSION="android.permission.sec.MDM_ENTERPRISE_CONTAINER";
    /**
     * The two lookup paths differ only in the last segment, klms or klmb2c.
     */
    public static final String REDIRECTION_KLMS_SERVICE = "/KnoxGSLB/lookup/klms";
    public static final String REDIRECTION_KLMS_SERVICE_B2C = "/KnoxGSLB/lookup/klmb2c";
    /**
     * Same text as KLMS_ONPREMISE_LICENSE.
     */
    public static final String LICENSE_KEY="license";
    public static final String KLMS_TEMP_PACKAGE_NAME="KLMS_TEMP_PACKAGE_NAME";

    public static final String ELM_MIGRATION_STATE = "ELM_MIGRATION_STATE";

    public static final String KLMS_MDMforUMC_STATE = "KLMS_MDMforUMC_STATE";    //MDM opted for UMC Recovery

    /**
     * isLogEnable and isUserBuild are non-final, so code can flip them at run time. isProxyEnable
     * is a final compile-time constant, so a branch on it is fixed when each using class is
     * compiled.
     */
    public static boolean isLogEnable = false;
    public static boolean isUserBuild = true;
    public static final boolean isProxyEnable = true;
    /**
     * The retry actions use the package prefix of whichever side owns each alarm, so the two never
     * match each other.
     */
    public static final String INTENT_ATTRIBUTION_RETRY = "com.samsung.klmsagent.attribution.retryintent";
    public static final String INTENT_ELM_RETRY_INTENT_NAME = "com.sec.esdk.elm.alarm.RetryIntent";

    /**
     * A standard charset name accepted by Charset.forName and String.getBytes(String).
     */
    public static final String charset = "UTF-8";

    /**
     * Ends with a slash, so a file name can be appended directly, as in "certificates/" plus a
     * file name.
     */
    public static final String CertificatePath = "certificates/";

    /**
     * The product is computed in int arithmetic: 1000*60*60*24 = 86,400,000, below
     * Integer.MAX_VALUE 2,147,483,647, so it does not overflow before widening to long. Further
     * multiplications such as ONE_DAY * 30 run in long because ONE_DAY is long.
     */
    public static final long  ONE_DAY=(1000 * 60 * 60 * 24) ;
    /**
     * A boxed Integer that unboxes in arithmetic, so ONE_DAY * NO_OF_DAYS gives 86,400,000L.
     */
    public static final Integer NO_OF_DAYS = 1;

    /**
     * Shares its prefix with INTENT_ELM_RETRY_INTENT_NAME but ends in AlarmIntent, so the two
     * actions stay distinct.
     */
    public static final String INTENT_ELM_ALARM_INTENT_NAME = "com.sec.esdk.elm.alarm.AlarmIntent";

    /**
     * A String.format pattern with two %s slots: formatting with "x" and "y" gives " method
     * called: x , timestamp: y", leading space included.
     */
    public static final String format = " method called: %s , timestamp: %s";

    /**
     * The value is "KLMS_STATUS", while the field named KLMS_STATUS holds "code", so the two are
     * not interchangeable.
     */
    public static final String KLMS_STATUS_FOR_ELM = "KLMS_STATUS";
    /**
     * Validation alarm action under the agent's own package prefix, separate from the ELM alarm
     * and retry actions.
     */
    public static final String INTENT_KLMS_VALIDATION = "com.samsung.klmsagent.alarm.intent"   ;
  }
