/*
 * Bridges the agent to a native library and to Knox client certificate management. The library is
 * loaded once when the class is first used. The private key is looked up by the CCM default alias
 * through OpenSSLHelper, and the certificate chain is parsed as X.509 from bytes returned by
 * native code. PKCSsigner combines the key and chain into a signed message, while getEncrypted
 * returns a bare Base64 SHA256withRSA signature.
 */
package com.samsung.klmsagent.util;

import android.util.Base64;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.smartcard.openssl.OpenSSLHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

public class SecurityUtils {
    private static final String TAG = "SecurityUtils(): ";

    static {
        // Runs at class initialization, so the library is loaded before any method, native or not,
        // runs; if loading fails, the class cannot be initialized.
        System.loadLibrary("klmsopenssl");
    }

    private SecurityUtils() {
        super();
    }

    public static void registerEngine() {
        registerEngine("klms");
    }
    private static native void registerEngine(String name);

    public static native void deregisterEngine();

    /**
     * Prefers the CCM default certificate alias and falls back to a fixed alias when none is set;
     * the CCM policy is requested with a null context.
     */
    public static PrivateKey getPrivateKey() {
        ClientCertificateManager clientCertificateManager =
                EnterpriseKnoxManager.getInstance().getClientCertificateManagerPolicy(null);

        String alias = clientCertificateManager.getDefaultCertificateAlias();
        if (alias == null) {
            alias = "Samsung default";
        }

        OpenSSLHelper engine = new OpenSSLHelper();

        return engine.getPrivateKey(alias);
    }

    /**
     * Returns the certificates in the order the factory yields them from the native bytes, or null
     * if getting the factory or parsing fails; PKCSsigner reads the first two entries.
     */
    public static X509Certificate[] getCertificateChain() {

        X509Certificate chain[] = null;
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e1) {
            KLMSLogger.d(TAG + "CertificateException " + e1);
            return chain;
        }

        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(x509Cert());

        Collection c;
        try {
            c = cf.generateCertificates(byteInputStream);
        } catch (CertificateException e1) {
            KLMSLogger.d(TAG + "CertificateException " + e1);
            return chain;
        }

        // The array is sized from the parsed collection, so a successful parse that finds no
        // certificates gives an empty array rather than null.
        chain = new X509Certificate[c.size()];
        Iterator i = c.iterator();
        int j = 0;
        while (i.hasNext()) {
            chain[j] = (X509Certificate) i.next();
            KLMSLogger.d(TAG + "Cert " + j + "received!");
            j++;
        }
        KLMSLogger.d(TAG + "X509 Chain length: " + c.size());

        try {
            byteInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return chain;
    }

    private static native byte[] x509Cert();

    /**
     * Despite its name, signs the default-charset bytes of msg with SHA256withRSA and returns the
     * signature Base64-encoded without line breaks. Any of the three caught exceptions gives null.
     * Unlike PKCSsigner, it passes a SecureRandom to initSign.
     */
    public static String getEncrypted(String msg) {
        try {
            PrivateKey	pk = getPrivateKey();

            Signature signature;
            signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pk, new SecureRandom());
            signature.update(msg.getBytes());

            return Base64.encodeToString(signature.sign(), android.util.Base64.NO_WRAP);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return null;
    }
}
