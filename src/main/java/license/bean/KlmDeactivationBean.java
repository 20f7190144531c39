/*
 * KLM deactivation bean, tagged type 14; isActive asks KlmUtils.isOnPremiseLicense about
 * packageName and ignores any server result.
 */
package license.bean;

import app.license.KlmUtils;

public final class KlmDeactivationBean extends KlmBean {
    public int deactivationType = -1;
    public String processUuid;

    public KlmDeactivationBean() {
        this.type = 14;
    }

    @Override // license.bean.LicenseBean
    public final boolean isActive() {
        return KlmUtils.isOnPremiseLicense(this.packageName);
    }
}
