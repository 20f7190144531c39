/*
 * Turns one-based codes into names by indexing a table with code - 1, and groups process states
 * under the process they belong to. Most public methods are aliases that only call getTypeName,
 * getProcessType, aliasName, getStatusCode or getGroupName, so changing one of those changes every
 * alias of it. A code outside its table's range, 0 included, throws
 * ArrayIndexOutOfBoundsException.
 */
package common;

/**
 * Values of the unboxed enums: ProcessStates (ordinal + 1), PUBSerialNumber aliases, licence
 * status codes and LicensePermissionGroup.
 */
public final class ConstantsUtil {

    private static final String[] STATES = {"UNKNOWN_STATE", "GSLB_CALL", "GSLB_POLICY_CALL", "ELM",
            "ELM_ACTIVATE_REQUEST", "ELM_ACTIVATE_RESPONSE", "ELM_VALIDATE_REQUEST", "ELM_VALIDATE_RESPONSE",
            "KLM", "KLM_ACTIVATE_REQUEST", "KLM_ACTIVATE_RESPONSE", "KLM_VALIDATION_REQUEST",
            "KLM_VALIDATION_RESPONSE", "KLM_DEACTIVATION_REQUEST", "KLM_DEACTIVATION_RESPONSE"};

    /**
     * Alias 1 gives "klm-b2b" and alias 6 gives "elm-onprem"; getCertificateFileName returns the
     * same bare alias, without an extension.
     */
    private static final String[] ALIASES = {"klm-b2b", "klm-onprem", "klm-b2c-rp", "klm-b2c", "elm-cloud", "elm-onprem"};

    private static final String[] GROUPS = {"UNKNOWN", "SAFE", "KNOX"};

    /**
     * Both methods join the two strings with no separator: joinPath("a", "b") gives "ab".
     */
    public static String concat(String a, String b) {
        return a + b;
    }

    public static String joinPath(String a, String b) {
        return a + b;
    }

    public static String getTypeName(int state) {
        // The table has 15 entries: state 1 gives UNKNOWN_STATE and state 15 gives
        // KLM_DEACTIVATION_RESPONSE.
        return STATES[state - 1];
    }

    public static String getStateName(int state) {
        return getTypeName(state);
    }

    public static String getProcessName(int state) {
        return getTypeName(state);
    }

    public static String callTypeName(int state) {
        return getTypeName(state);
    }

    public static String describeType(int state) {
        return getTypeName(state);
    }

    public static String stateName(int state) {
        return getTypeName(state);
    }

    /** The process a state belongs to: GSLB_CALL, GSLB_POLICY_CALL, ELM (4) or KLM (9). */
    public static int getProcessType(int state) {
        // Examples: 3 gives 3, 7 gives 4 and 12 gives 9. The ELM (4) and KLM (9) codes themselves,
        // like every value outside the listed ranges, give 1.
        if (state == 2 || state == 3) {
            return state;
        }
        if (state >= 5 && state <= 8) {
            return 4;
        }
        return state >= 10 && state <= 15 ? 9 : 1;
    }

    public static int toCallState(int state) {
        return getProcessType(state);
    }

    public static int toServiceCode(int state) {
        return getProcessType(state);
    }

    public static int toState(int state) {
        return getProcessType(state);
    }

    public static int stateValue(int state) {
        return getProcessType(state);
    }

    public static String aliasName(int alias) {
        return ALIASES[alias - 1];
    }

    public static String getCertificateFileName(int alias) {
        return aliasName(alias);
    }

    public static int getStatusCode(int licenseStatus) {
        return licenseStatus;
    }

    public static String[] getStatusArgs(int licenseStatus) {
        // The status code comes back unchanged and is wrapped as a one-element string array: 5
        // gives {"5"}.
        return new String[]{String.valueOf(getStatusCode(licenseStatus))};
    }

    public static String getGroupName(int group) {
        return GROUPS[group - 1];
    }

    public static String responseCodeToString(int group) {
        return getGroupName(group);
    }
}
