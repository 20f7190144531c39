// Stand-in for the platform's hypervisor device manager: reports the version and device id it was given.
package com.samsung.android.knox.hdm;

public class HdmManager {
    private final String hdmVersion;
    private final String hdmIdB64;

    public HdmManager(String hdmVersion, String hdmIdB64) {
        this.hdmVersion = hdmVersion;
        this.hdmIdB64 = hdmIdB64;
    }

    public String getHdmVersion() {
        return hdmVersion;
    }

    public String getHdmIdB64() {
        return hdmIdB64;
    }
}
