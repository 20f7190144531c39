package license.bean;

/**
 * Bean for an ELM activation request and its result. Its type code is 5.
 */
public final class ElmActivationBean extends ElmBean {
    public String instanceId2 = null;
    public String signature = null;
    public String deviceId = null;

    /**
     * Type code 5 marks this bean as an ELM activation.
     */
    public ElmActivationBean() {
        this.type = 5;
    }
}
