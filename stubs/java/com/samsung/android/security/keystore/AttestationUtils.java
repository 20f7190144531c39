// Stand-in for the platform's key attestation utilities: no attestation keystore here, so key generation fails and no chain exists.
package com.samsung.android.security.keystore;

import java.security.ProviderException;
import java.security.cert.Certificate;

public class AttestationUtils {
    public void generateKeyPair(AttestParameterSpec spec) {
        throw new ProviderException("No attestation keystore for alias " + spec.getAlias());
    }

    public Certificate[] getCertificateChain(String alias) {
        return null;
    }
}
