package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.os.PersonaManager;
import android.os.UserManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystemProperties;
import com.samsung.android.knox.license.PlatformLicenseStore;

/** The platform's side of a host run: what it holds before the app runs and what the app reported to it after. */
final class PlatformState {
    private PlatformState() {
    }

    /**
     * host.klmkey=PKG:KEY and host.elmkey=PKG:KEY: the licence key the platform holds for a package;
     * host.container=ID:PKG: a container and its admin; host.owner=PKG: the device owner; host.user=ID: a managed profile.
     */
    static void before(Application app) {
        // The device's country (host.country, default US), which the platform keeps in its system properties.
        ShadowSystemProperties.override("ro.csc.countryiso_code", System.getProperty("host.country", "US"));
        String klm = System.getProperty("host.klmkey");
        String elm = System.getProperty("host.elmkey");
        if (klm != null) PlatformLicenseStore.setKlmLicenseKey(klm.split(":", 2)[0], klm.split(":", 2)[1]);
        if (elm != null) PlatformLicenseStore.setElmLicenseKey(elm.split(":", 2)[0], elm.split(":", 2)[1]);
        // The platform's container manager, which the app asks for as the "persona" system service.
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("persona", new PersonaManager());
        String container = System.getProperty("host.container");
        if (container != null) {
            PersonaManager.setPersonaInfo(Integer.parseInt(container.split(":", 2)[0]), new PersonaInfo(container.split(":", 2)[1]));
        }
        String owner = System.getProperty("host.owner");
        if (owner != null) {
            // The app reads only the owner's package.
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(owner, owner + ".AdminReceiver"));
        }
        String user = System.getProperty("host.user");
        if (user != null) {
            shadowOf(app.getSystemService(UserManager.class)).addProfile(0, Integer.parseInt(user), "Work profile", UserInfo.FLAG_MANAGED_PROFILE);
        }
    }

    static void after(Context app) {
        System.out.println("== results the app reported to the platform");
        for (String r : PlatformLicenseStore.getResults()) {
            System.out.println("  " + r);
        }
    }
}
