/*
 * ELM validation bean adding server time, time zone and retry count, tagged type 7.
 */
package license.bean;

public final class ElmValidateBean extends ElmBean {
    public String timeZone = null;
    public String serverTime = null;
    public int retryCount = 0;

    public ElmValidateBean() {
        this.type = 7;
    }
}
