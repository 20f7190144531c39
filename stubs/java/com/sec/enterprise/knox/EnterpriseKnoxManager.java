// Stand-in for the older platform's Knox manager: hands out the client certificate manager.
package com.sec.enterprise.knox;

import android.content.Context;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;

public class EnterpriseKnoxManager {
    private static final EnterpriseKnoxManager INSTANCE = new EnterpriseKnoxManager();

    public static EnterpriseKnoxManager getInstance() {
        return INSTANCE;
    }

    public ClientCertificateManager getClientCertificateManagerPolicy(Context context) {
        return new ClientCertificateManager();
    }
}
