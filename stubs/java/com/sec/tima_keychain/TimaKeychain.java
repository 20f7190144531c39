// Stand-in for the platform's TIMA key chain: no TIMA keystore here, so it holds no certificate chain.
package com.sec.tima_keychain;

import java.security.cert.X509Certificate;

public class TimaKeychain {
    public static X509Certificate[] getCertificateChainFromTimaKeystore(String alias) {
        return null;
    }
}
