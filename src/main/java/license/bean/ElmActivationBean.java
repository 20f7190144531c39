/*
 * ELM activation bean carrying the license key, requester package and process UUID, tagged type 5.
 */
package license.bean;

public final class ElmActivationBean extends ElmBean {
    public String licenseKey = null;
    public String requesterPackageName = null;
    public String processUuid = null;

    public ElmActivationBean() {
        this.type = 5;
    }
}
