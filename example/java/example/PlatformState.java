package example;

import android.content.Context;
import org.robolectric.shadows.ShadowSystemProperties;
import com.samsung.android.knox.license.PlatformLicenseStore;

/** The platform's side of a host run: what it holds before the app runs and what the app reported to it after. */
final class PlatformState {
    private PlatformState() {
    }

    /** host.klmkey=PKG:KEY and host.elmkey=PKG:KEY: the licence key the platform holds for a package. */
    static void before(Context app) {
        // The device's country (host.country, default US), which the platform keeps in its system properties.
        ShadowSystemProperties.override("ro.csc.countryiso_code", System.getProperty("host.country", "US"));
        String klm = System.getProperty("host.klmkey");
        String elm = System.getProperty("host.elmkey");
        if (klm != null) PlatformLicenseStore.setKlmLicenseKey(klm.split(":", 2)[0], klm.split(":", 2)[1]);
        if (elm != null) PlatformLicenseStore.setElmLicenseKey(elm.split(":", 2)[0], elm.split(":", 2)[1]);
    }

    static void after(Context app) {
        System.out.println("== results the app reported to the platform");
        for (String r : PlatformLicenseStore.getResults()) {
            System.out.println("  " + r);
        }
    }
}
