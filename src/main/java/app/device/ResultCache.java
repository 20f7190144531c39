package app.device;

import java.util.HashMap;

/**
 * See {@link ResultCode} for details
 */
public final class ResultCache {
    public static final HashMap results = new HashMap();
    public static ResultCache instance;

    /**
     * Returns code for given result name
     *
     * @param name the name of the result
     * @return ResultCode instance
     */
    public static ResultCode lookupResult(String name) {
        // The map is filled only on the first lookup, with instance serving as the filled flag.
        // Unknown names return null.
        if (instance == null) {
            instance = new ResultCache();
            results.put("success", ResultCode.SUCCESS);
            results.put("fail", ResultCode.FAIL);
        }
        return (ResultCode) results.get(name);
    }
}
