// Stand-in for the platform's system properties reader: reads android.os.SystemProperties, so a run can set country and sales code.
package android.os;

public class SemSystemProperties {
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static String getCountryIso() {
        return SystemProperties.get("ro.csc.countryiso_code", "");
    }

    public static String getSalesCode() {
        return SystemProperties.get("ro.csc.sales_code", "");
    }
}
