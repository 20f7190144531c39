package com.samsung.klmsagent.bean;

/**
 * <p>
 * Title:ProcessStates
 * </p>
 * <p>
 * Description:To keep track of the currently active licensing process
 * </p>
 *
 */
public enum ProcessStates {


    /**
     * Each constant's text equals its own name, so toString and name() return the same string.
     */
    UNKNOWN_STATE("UNKNOWN_STATE"),
    GSLB_CALL("GSLB_CALL"),
    GSLB_POLICY_CALL("GSLB_POLICY_CALL"),
    ELM("ELM"),
    /**Activation request*/
    ELM_ACTIVATE_REQUEST("ELM_ACTIVATE_REQUEST"),
    /**Activation response*/
    ELM_ACTIVATE_RESPONSE("ELM_ACTIVATE_RESPONSE"),
    /**ELM validate request*/
    ELM_VALIDATE_REQUEST("ELM_VALIDATE_REQUEST"),
    /**ELM validate response*/
    ELM_VALIDATE_RESPONSE("ELM_VALIDATE_RESPONSE"),
    /**Upload request*/
    UPLOAD_REQUEST("UPLOAD_REQUEST"),
    /**Upload response*/
    UPLOAD_RESPONSE("UPLOAD_RESPONSE"),
    /**KLM*/
    KLM("KLM"),
    /**KLM activation request*/
    KLM_ACTIVATE_REQUEST("KLM_ACTIVATE_REQUEST"),
    /**KLM activation response*/
    KLM_ACTIVATE_RESPONSE("KLM_ACTIVATE_RESPONSE"),
    /**KLM deactivation request*/
    KLM_DEACTIVATION_REQUEST("KLM_DEACTIVATION_REQUEST"),
    /**KLM deactivation response*/
    KLM_DEACTIVATION_RESPONSE("KLM_DEACTIVATION_RESPONSE"),
    /**KLM validation request*/
    KLM_VALIDATION_REQUEST("KLM_VALIDATION_REQUEST"),
    /**KLM validation response*/
    KLM_VALIDATION_RESPONSE("KLM_VALIDATION_RESPONSE"),
    /**Container*/
    CONTAINER("CONTAINER"),
    /**Container created request*/
    CONTAINER_CREATED_REQUEST("CONTAINER_CREATED_REQUEST"),
    /**Container created response*/
    CONTAINER_CREATED_RESPONSE("CONTAINER_CREATED_RESPONSE"),
    /**Container removed request*/
    CONTAINER_REMOVED_REQUEST("CONTAINER_REMOVED_REQUEST"),
    /**Container removed response*/
    CONTAINER_REMOVED_RESPONSE("CONTAINER_REMOVED_RESPONSE"),
    /**GSLB_B2C_CALL request*/
    GSLB_B2C_CALL("GSLB_B2C_CALL"),
    /**ATTRIBUTION*/
    ATTRIBUTION("ATTRIBUTION"),
    /**ATTRIBUTION_REQUEST request*/
    ATTRIBUTION_REQUEST("ATTRIBUTION_REQUEST"),
    /**ATTRIBUTION_RESPONSE request*/
    ATTRIBUTION_RESPONSE("ATTRIBUTION_RESPONSE");

    /**Process state */
    private String mStates = null;

    /**
     * Constructor initiates ProcessStates object.
     */
    private ProcessStates(String states)
    {
        mStates = states;
    }

    /**
     * Gets the process state as String
     *
     * @return String
     */
    @Override
    public String toString() {

        return mStates;
    }

    /**
     * This method is used to convert the current process to base process.
     *
     * @param enumProcess
     * @return base process
     */
    public ProcessStates convertProcess(ProcessStates enumProcess)
    {
        // Only the argument is used. The constant this is called on does not change the result.
        ProcessStates result = UNKNOWN_STATE;

        // A null argument throws NullPointerException from the switch.
        switch (enumProcess) {
            // The GSLB states are their own base and map to themselves.
            case GSLB_CALL:

                result = GSLB_CALL;

                break;
            case GSLB_POLICY_CALL:

                result = GSLB_POLICY_CALL;

                break;

            case GSLB_B2C_CALL:

                result = GSLB_B2C_CALL;

                break;

            case ELM_ACTIVATE_REQUEST:
            case ELM_ACTIVATE_RESPONSE:
            case ELM_VALIDATE_REQUEST:
            case ELM_VALIDATE_RESPONSE:
            case UPLOAD_REQUEST:
            case UPLOAD_RESPONSE:

                result = ELM;

                break;

            case KLM_ACTIVATE_REQUEST:
            case KLM_DEACTIVATION_REQUEST:
            case KLM_ACTIVATE_RESPONSE:
            case KLM_DEACTIVATION_RESPONSE:
            case KLM_VALIDATION_REQUEST:
            case KLM_VALIDATION_RESPONSE:
                result = KLM;
                break;
            case CONTAINER_CREATED_REQUEST:
            case CONTAINER_CREATED_RESPONSE:
            case CONTAINER_REMOVED_REQUEST:
            case CONTAINER_REMOVED_RESPONSE:

                result = CONTAINER;

                break;

            case ATTRIBUTION_REQUEST:
            case ATTRIBUTION_RESPONSE:
                result = ATTRIBUTION;
                break;
            // The base states ELM, KLM, CONTAINER and ATTRIBUTION, as well as UNKNOWN_STATE, land
            // here and yield UNKNOWN_STATE, not themselves. A newly added constant also lands here
            // until it gets its own case.
            default:

                result = UNKNOWN_STATE;
                break;
        }
        return result;
    }

}
