/*
 * Fetches the device's client private key and its certificate chain from platform keystores,
 * logging start and end and returning null instead of throwing. The two methods share no state;
 * only getPrivateKey asks ClientCertificateManager for a default alias.
 */
package com.samsung.klmsagent.security;

import com.samsung.klmsagent.util.KLMSLogger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.smartcard.openssl.OpenSSLHelper;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SecurityUtils {

    final static String TAG = "SecurityUtils(): ";

    /**
     * Asks ClientCertificateManager for the default alias, falling back to a fixed alias when none
     * is set, and loads that key through OpenSSLHelper. Any exception is logged and gives null;
     * the finally block logs END on every path.
     */
    public static PrivateKey getPrivateKey() {
        PrivateKey pk = null;
        KLMSLogger.i(TAG + "getPrivateKey()" + ".START");
        try {
            ClientCertificateManager clientCertificateManager = EnterpriseKnoxManager.getInstance().getClientCertificateManagerPolicy(null);
            String alias = clientCertificateManager.getDefaultCertificateAlias();
            if (alias == null) alias = "Samsung default";

            OpenSSLHelper engine = new OpenSSLHelper();
                pk = engine.getPrivateKey(alias);
        } catch (IllegalArgumentException iae) {
            KLMSLogger.e(TAG + "getPrivateKey() has IllegalArgumentException.");
            iae.printStackTrace();
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getPrivateKey() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "getPrivateKey()" + ".END");
        }
        return pk;
    }

    /**
     * Always uses the fixed alias. TimaKeyStore is loaded first, then a PKCS11 keystore from the
     * SECPkcs11 provider, whose chain for that alias is returned; any failure, including no chain
     * for the alias, gives null.
     */
    public static X509Certificate[] getCertificateChain() {
        KLMSLogger.i(TAG + "getCertificateChain()" + ".START");
        X509Certificate[] chain = null;
        String aliasName = "Samsung default";
        try {
            KeyStore timaKeystore = KeyStore.getInstance("TimaKeyStore");
            if (timaKeystore == null) {
                return null;
            }
            timaKeystore.load(null, null);
            KeyStore ks = KeyStore.getInstance("PKCS11", "SECPkcs11");
            if (ks == null) {
                return null;
            }
            ks.load(null, null);

            Certificate[] tempChain = ks.getCertificateChain(aliasName);
            if (tempChain == null) {
                return null;
            }
            // A non-X.509 entry throws ClassCastException, which the catch for Exception turns
            // into a null result for the whole chain.
            chain = new X509Certificate[tempChain.length];
            for (int i = 0; i < tempChain.length; i++) {
                chain[i] = (X509Certificate) tempChain[i];
            }
        } catch (KeyStoreException e) {
            KLMSLogger.e(TAG + "getPrivateKey() has KeyStoreException.");
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            KLMSLogger.e(TAG + "getPrivateKey() has NoSuchAlgorithmException.");
            e.printStackTrace();
            return null;
        } catch (CertificateException e) {
            KLMSLogger.e(TAG + "getPrivateKey() has CertificateException.");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            KLMSLogger.e(TAG + "getPrivateKey() has IOException.");
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException iae) {
            KLMSLogger.e(TAG + "getPrivateKey() has IllegalArgumentException.");
            iae.printStackTrace();
            return null;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getPrivateKey() has Exception.");
            e.printStackTrace();
            return null;
        } finally {
            KLMSLogger.i(TAG + "getCertificateChain()" + ".END");
        }
        return chain;
    }

}
