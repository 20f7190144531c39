/*
 * KLM activation bean, tagged type 10, holding the server's expiry, next validation time, SKU,
 * product type and rights object.
 */
package license.bean;

import com.samsung.android.knox.license.RightsObject;

public final class KlmActivationBean extends KlmBean {
    public String processUuid;
    public long expiry = -1;
    public String licenseType = null;
    public long nextValidationTime = -1;
    public String productType;
    public RightsObject rightsObject = null;
    public String sku;

    public KlmActivationBean() {
        this.type = 10;
    }

    @Override // license.bean.LicenseBean
    public final boolean isActive() {
        // A null licenseType gives false, and case is ignored.
        return "ON1".equalsIgnoreCase(this.licenseType) || "KNOX_ONS".equalsIgnoreCase(this.licenseType);
    }
}
