// Stand-in for the platform's licence storage: the keys it holds per package and the results the agent reports to it.
package com.samsung.android.knox.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlatformLicenseStore {
    private static final Map<String, String> KLM_KEYS = new HashMap<>();
    private static final Map<String, String> ELM_KEYS = new HashMap<>();
    private static final List<String> RESULTS = new ArrayList<>();
    private static final Set<String> EULA_BYPASS = new HashSet<>();

    private PlatformLicenseStore() {
    }

    /** Host/test side: the key the platform keeps for a package after a management app asked to activate it. */
    public static synchronized void setKlmLicenseKey(String pkg, String key) {
        KLM_KEYS.put(pkg, key);
    }

    public static synchronized void setElmLicenseKey(String pkg, String key) {
        ELM_KEYS.put(pkg, key);
    }

    /** Host/test side: packages the platform lets skip the EULA (none by default). */
    public static synchronized void setEulaBypassAllowed(String pkg, boolean allowed) {
        if (allowed) {
            EULA_BYPASS.add(pkg);
        } else {
            EULA_BYPASS.remove(pkg);
        }
    }

    public static synchronized boolean eulaBypass(String pkg) {
        return EULA_BYPASS.contains(pkg);
    }

    public static synchronized String klmKey(String pkg) {
        return KLM_KEYS.get(pkg);
    }

    public static synchronized String elmKey(String pkg) {
        return ELM_KEYS.get(pkg);
    }

    /** Host/test side: every result the agent reported, oldest first. */
    public static synchronized List<String> getResults() {
        return new ArrayList<>(RESULTS);
    }

    public static synchronized void clear() {
        KLM_KEYS.clear();
        ELM_KEYS.clear();
        RESULTS.clear();
        EULA_BYPASS.clear();
    }

    public static synchronized boolean record(String what, String pkg, String status, Object error, Object rightsObject) {
        RESULTS.add(what + " pkg=" + pkg + " status=" + status + " error=" + error + " ro=" + rightsObject);
        return true;
    }
}
