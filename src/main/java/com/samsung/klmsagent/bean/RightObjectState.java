package com.samsung.klmsagent.bean;

/**
 *
 * <p> Title:RightObjectState</p>
 */
public enum RightObjectState {

    /**
     * Each state's text differs from its constant name, for example VIOLATED_EXPIRED is
     * "violated-expired". valueOf does not accept the text form.
     */
    VALID("valid"), VIOLATED_EXPIRED("violated-expired"), VIOLATED_OVER_VOLUME(
            "violated-over_volume"), VIOLATED_OVER_REQUEST(
            "violated-over_request"), TERMINATED("terminated");

    /**
     * State of the Right Object
     */
    private String mState = null;

    /**
     * Constructor used to initiate RightObjectState
     * @param state
     */
    private RightObjectState(String state) {

        mState = state;

    }

    /**
     * Gets the state of the right object.
     * @return state
     */
    public String getState() {

        return mState;
    }

}
