// Stand-in for the platform's OpenSSL key engine: no device keys here, so it finds no key for any alias.
package com.sec.smartcard.openssl;

import java.security.PrivateKey;

public class OpenSSLHelper {
    public PrivateKey getPrivateKey(String alias) {
        return null;
    }
}
