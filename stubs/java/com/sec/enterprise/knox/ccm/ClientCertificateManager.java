// Stand-in for the older platform's client certificate manager: no TIMA and no device certificates here, so it offers none.
package com.sec.enterprise.knox.ccm;

public class ClientCertificateManager {
    public String getCCMVersion() {
        return null;
    }

    public String getDefaultCertificateAlias() {
        return null;
    }

    public boolean setCCMProfile(CCMProfile profile) {
        return false;
    }

    public boolean addPackageToExemptList(String packageName) {
        return false;
    }
}
