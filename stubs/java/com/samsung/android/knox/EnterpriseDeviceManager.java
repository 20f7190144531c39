// Stand-in for the platform's device manager: the SDK API level and the hypervisor manager a run sets (none by default).
package com.samsung.android.knox;

import android.content.Context;
import com.samsung.android.knox.hdm.HdmManager;

public class EnterpriseDeviceManager {
    /** Set by a run; the platform's plain defaults are API level 0 and no hypervisor. */
    public static int apiLevel;
    public static HdmManager hypervisorDeviceManager;

    private static final EnterpriseDeviceManager INSTANCE = new EnterpriseDeviceManager();

    public static EnterpriseDeviceManager getInstance(Context context) {
        return INSTANCE;
    }

    public static int getAPILevel() {
        return apiLevel;
    }

    public HdmManager getHypervisorDeviceManager() {
        return hypervisorDeviceManager;
    }
}
