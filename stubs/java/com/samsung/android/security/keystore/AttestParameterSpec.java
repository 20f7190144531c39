// Stand-in for the platform's key attestation parameters (alias, challenge, key spec, algorithm).
package com.samsung.android.security.keystore;

import android.security.keystore.KeyGenParameterSpec;

public class AttestParameterSpec {
    private final String alias;
    private final byte[] challenge;
    private final KeyGenParameterSpec keyGenParameterSpec;
    private final String algorithm;

    private AttestParameterSpec(String alias, byte[] challenge, KeyGenParameterSpec keyGenParameterSpec, String algorithm) {
        this.alias = alias;
        this.challenge = challenge;
        this.keyGenParameterSpec = keyGenParameterSpec;
        this.algorithm = algorithm;
    }

    public String getAlias() {
        return alias;
    }

    public static class Builder {
        private final String alias;
        private final byte[] challenge;
        private KeyGenParameterSpec keyGenParameterSpec;
        private String algorithm;

        public Builder(String alias, byte[] challenge) {
            this.alias = alias;
            this.challenge = challenge;
        }

        public Builder setKeyGenParameterSpec(KeyGenParameterSpec spec) {
            this.keyGenParameterSpec = spec;
            return this;
        }

        public Builder setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public AttestParameterSpec build() {
            return new AttestParameterSpec(alias, challenge, keyGenParameterSpec, algorithm);
        }
    }
}
