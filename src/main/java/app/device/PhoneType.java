package app.device;

/**
 * See {@link android.telephony.TelephonyManager} for details
 */
public enum PhoneType {
    /**
     * The codes follow the TelephonyManager PHONE_TYPE constants.
     */
    NONE(0), GSM(1), CDMA(2), SIP(3);

    /** phone type code */
    public final int code;

    /**
     * Constructor
     * @param code the code value
     */
    PhoneType(int code) {
        this.code = code;
    }
}
