// Stand-in for the older platform's enterprise device manager: admin state and SDK version a run sets (no admin, removable, by default).
package android.app.enterprise;

import android.content.ComponentName;
import android.content.Context;
import java.util.HashSet;
import java.util.Set;

public class EnterpriseDeviceManager {
    /** Set by a run. */
    public static String enterpriseSdkVer = "";
    private static final Set<ComponentName> ACTIVE_ADMINS = new HashSet<>();
    private static boolean adminRemovable = true;

    public EnterpriseDeviceManager(Context context) {
    }

    public Object getEnterpriseSdkVer() {
        return enterpriseSdkVer;
    }

    public boolean isAdminActive(ComponentName admin) {
        synchronized (ACTIVE_ADMINS) {
            return ACTIVE_ADMINS.contains(admin);
        }
    }

    public void setActiveAdmin(ComponentName admin, boolean refreshing) {
        synchronized (ACTIVE_ADMINS) {
            ACTIVE_ADMINS.add(admin);
        }
    }

    public void removeActiveAdmin(ComponentName admin) {
        synchronized (ACTIVE_ADMINS) {
            ACTIVE_ADMINS.remove(admin);
        }
    }

    public boolean isAdminRemovable(ComponentName admin) {
        return adminRemovable;
    }

    public void setAdminRemovable(boolean removable) {
        adminRemovable = removable;
    }
}
