// Stand-in for the older platform's client certificate manager profile.
package com.sec.enterprise.knox.ccm;

public class CCMProfile {
    public boolean whiteListAllPackages;
}
