package license.bean;

/**
 * Base for all license beans. The subclass constructors set type (5, 7, 10, 12 or 14), and 1 is
 * the default.
 */
public abstract class LicenseBean {
    public String instanceId = null;
    public String packageName = null;
    public int requestRetryCount = 0;
    public int type = 1;

    /**
     * Each subtype decides this from its own field: the license type or the instance id.
     */
    public abstract boolean isActive();
}
