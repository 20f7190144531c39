package app.device;

/**
 * Result of a request.
 */
public enum ResultCode {
    /**
     * ResultCache maps the names "success" and "fail" to these values.
     */
    SUCCESS,
    FAIL
}
