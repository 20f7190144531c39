/*
 * KLM validation bean, tagged type 12, with check type, license and enroll status, activation id,
 * next validation time and rights object; isActive depends only on
 * KlmUtils.isOnPremiseLicense(packageName).
 */
package license.bean;

import app.license.KlmUtils;

import com.samsung.android.knox.license.RightsObject;

public final class KlmValidationBean extends KlmBean {
    public int checkType = -1;
    public long nextValidationTime = -1;
    public int licenseStatus = -1;
    public int activationId = -1;
    public int enrollStatus = -1;
    public RightsObject rightsObject = null;
    public String sku = null;
    public String productType = null;

    public KlmValidationBean() {
        this.type = 12;
    }

    @Override // license.bean.LicenseBean
    public final boolean isActive() {
        return KlmUtils.isOnPremiseLicense(this.packageName);
    }
}
