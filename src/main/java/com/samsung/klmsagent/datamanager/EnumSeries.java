/*
 * Collects the enums and one status lookup shared by the license code: public key serial numbers
 * with aliases, key sources, key types, permission groups, failure and retry frequencies, request
 * types and states, numeric license status codes, validation push points, and success/fail
 * response parsing. Several enums carry a string or int and override toString to return it, with
 * equalsName comparing that value against a raw string. Interface fields are implicitly public
 * static final, so RESPONSESTATUS_INSTANCE is set when the interface initializes, which also fills
 * the response map.
 */
package com.samsung.klmsagent.datamanager;

import java.util.HashMap;
import java.util.Map;

public interface EnumSeries {
    static final String TAG = "EnumSeries(): ";
    /**
     * Calling getInstance here fills the shared status map as soon as EnumSeries is initialized.
     */
    public static ResponseStatus RESPONSESTATUS_INSTANCE=ResponseStatus.getInstance();

    /**
     * Each constant pairs a serial-number string with an alias; getSerialNumebr and getAlias
     * return them unchanged.
     */
    public enum PUBSerialNumber {
        CLOUD_SN("7E35E09906637A0794DE040F68A0605E657A19ED7023CBE7E44DE2D36D0196F5", "klm-b2b"),
        ONPREM_SN("F6EA2CEDFA8880383B4560265A6FEC55F512C248D1DEBBDB8950AA0E49608B54", "klm-onprem"),
        B2C_RP_SN("B2EF5B5A76A7542C1E8316996AE8C87ABA56407C2AF293422BA567879393B8B9", "klm-b2c-rp"),
        B2C_CONTAINER_SN("3E47DFC18BDF453CE4CD356B6C6D6FC73D35FACD56154FD4761AC456EF3A859D", "klm-b2c"),

        NORMAL_SN("elmkeyv1", "elm-cloud"),
        NO_HOME_CALLING_SN("elm_onprem_29812", "elm-onprem"),
        ;

        private String mPUBSerialNumber = null;
        private String alias = null;

        private PUBSerialNumber(String SerialNumber, String mAlias) {
            mPUBSerialNumber = SerialNumber;
            alias = mAlias;
        }

        public String getSerialNumebr() {
            return mPUBSerialNumber;
        }

        public String getAlias() {
            return alias;
        }
    }

    public enum KeySource {
        MDM, UI, SMS, FOR_ALL, B2C, RP;
    }

    /**
     * toString returns the short code, not the constant name: KEY_TYPE_PROD gives "PRD".
     * equalsName is an exact, case-sensitive match and returns false for null.
     */
    public enum LicenseKeyType {

        KEY_TYPE_DEV("DEV"),
        KEY_TYPE_PROD("PRD"),
        KEY_TYPE_ONS1("ON1"),
        LICENSE_TYPE_ONS_STR("ON"),
        KNOX_TYPE_NORMAL("KNOX_NOR"),
        KNOX_TYPE_ONS("KNOX_ONS"),
        ;

        private String KEY_TYPE = null;

        private LicenseKeyType(String mKEY_TYPE) {
            this.KEY_TYPE = mKEY_TYPE;
        }

        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : this.KEY_TYPE.equals(otherName);
        }

        @Override
        public String toString() {
            return this.KEY_TYPE;
        }
    }

    public enum FailFrequency {
        TEN_MINUTE,
        HALF_HOUR,
        ONE_HOUR,
    }

    public enum HttpRetryFrequency {
        FIVE_SEC,
        FIFTEEN_SEC,
        THREE_MIN
        ;
    }

    public enum KLMSRequestType {
        DEVICE_DEACTIVATION,
        DEVICE_REGISTER,
        CONTAINER_REGISTER,
        DEVICE_VALIDATION,
        CONTAINER_UNINSTALL,
        GSLB_REQ,
        CONTAINER_REGISTER_B2C,
        CONTAINER_REMOVED_B2C,
        GSLB_REQ_PROCESS,
        GSLB_REQ_PROCESS_DEVICE_REG,
        GSLB_REQ_POLICY,

        KNOX_ATTRIBUTION
    }

    public enum KLMSRequestState {
        ALL, MDM, ELM, CA, MDM_ELM,
    }

    public enum LicensePermissionGroup {
        UNKNOWN_GROUP("UNKNOWN"),
        SAFE_GROUP("SAFE"),
        KNOX_GROUP("KNOX");

        private String mPermGropName = null;

        private LicensePermissionGroup(String GropuName) {
            this.mPermGropName = GropuName;
        }

        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : this.mPermGropName.equals(otherName);
        }

        @Override
        public String toString() {
            return this.mPermGropName;
        }
    }

    /**
     * toString returns the numeric code as a string, so EXPIRED prints "3"; use name() for the
     * constant name and getCode for the int.
     */
    public enum LicenseStatus {
        ACTIVE(1),
        DEACTIVE(2),
        EXPIRED(3),
        TERMINATED(4),
        INVALID(5),
        QUANTITY_OVER(6),
        INTERNAl_SERVER_ERROR(7),
        EULA_NOT_AGRRED(8),
        SMS_FORMAT_ERROR(9),
        UI_FORMAT_ERROR(10),
        NO_NETWORK(11),
        HTTP_ERROR(12),
        DATE_ERROR(13),
        ;

        private int value = 0;

        private LicenseStatus(int value) {
            this.value = value;
        }

        public String toString() {
            return "" + this.value;
        }

        // an unknown code yields null
        public static LicenseStatus fromInt(int i) {

            // Zero and negative codes skip the loop, and any value outside 1 to 13 also yields
            // null; fromInt(6) returns QUANTITY_OVER.
            if (i > 0) {
                for (LicenseStatus status : LicenseStatus.values()) {
                    if (i == status.value) {
                        return status;
                    }
                }
            }
            return null;
        }

        public int getCode() {
            return value;
        }
    }

    /**
     * The strings here, such as "KLMS", are what DataManager's validation builder sends as intent
     * type.
     */
    public enum PushPointOfValidation {
        KLMS_INTENT("KLMS"),
        INNER_INTENT("INNER"),
        UN_KNOWN("UN_KNOWN"),
        ;

        private String mPushPoint = null;

        private PushPointOfValidation(String PushPointOfValidation) {
            this.mPushPoint = PushPointOfValidation;
        }

        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : this.mPushPoint.equals(otherName);
        }

        @Override
        public String toString() {
            return this.mPushPoint;
        }

    }

    public enum ResponseStatusVaule {
        SUCCESS,
        FAIL,
    }

    public static class ResponseStatus {
        /**
         * Singleton and map are static and created on the first getInstance call.
         */
        private static ResponseStatus mResponseStatusVaule = null;
        private static Map<String, ResponseStatusVaule> mResponseStatusMap = new HashMap<String, EnumSeries.ResponseStatusVaule>();

        public static ResponseStatus getInstance() {
            if (mResponseStatusVaule == null) {
                mResponseStatusVaule = new ResponseStatus();

                mResponseStatusMap.put("success", ResponseStatusVaule.SUCCESS);
                mResponseStatusMap.put("fail", ResponseStatusVaule.FAIL);
            }
            return mResponseStatusVaule;
        }

        /**
         * Lookup is case-sensitive: "success" gives SUCCESS, while "SUCCESS" or any unknown string
         * gives null. The getInstance call first makes sure the map has been filled.
         */
        public static ResponseStatusVaule getStatus(String Status) {
            if (mResponseStatusVaule == null)
                mResponseStatusVaule = getInstance();

            return mResponseStatusMap.get(Status);
        }
    }


}
