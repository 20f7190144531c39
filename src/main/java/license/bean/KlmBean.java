/*
 * Fields shared by KLM beans; responseCode and permissionProcessType stay -1 until a reply or an
 * error builder sets them.
 */
package license.bean;

public abstract class KlmBean extends LicenseBean {
    public String licenseKey = null;
    public String requesterPackageName = null;
    public String deviceTrackerId = null;
    public int responseCode = -1;
    public int permissionProcessType = -1;

    public KlmBean() {
        this.instanceId = null;
    }
}
