/*
 * Result fields shared by the ELM beans: error, result text, issued instance id, license type,
 * permission group and rights object.
 */
package license.bean;

import com.samsung.android.knox.license.RightsObject;

public abstract class ElmBean extends LicenseBean {
    public com.samsung.android.knox.license.Error error = null;
    public String issuedInstanceId = null;
    public String result = null;
    public String licenseType = null;
    public int permissionGroup = 0;
    public RightsObject rightsObject = null;

    @Override // license.bean.LicenseBean
    public final boolean isActive() {
        // A null licenseType gives false, and case is ignored.
        return "ON1".equalsIgnoreCase(this.licenseType) || "KNOX_ONS".equalsIgnoreCase(this.licenseType);
    }
}
