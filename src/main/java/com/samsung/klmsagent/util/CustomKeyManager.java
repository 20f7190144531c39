/*
 * Serves the client side of TLS authentication. It always offers one fixed alias and takes the
 * certificate chain from SecurityUtils. The private key comes from an OpenSSL helper, but only
 * when the client certificate policy reports a default certificate alias. Both server-side methods
 * return null, so it offers no server alias.
 */
package com.samsung.klmsagent.util;

import android.util.Log;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.smartcard.openssl.OpenSSLHelper;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class CustomKeyManager implements X509KeyManager {

    private static final String TAG = "CustomKeyManager";
    private String mAlias;
    private static final String ENTRY_ALIAS = "Samsung default";

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        // The chosen alias is remembered so that getClientAliases can return it; before any call
        // here that array holds a single null.
        mAlias = ENTRY_ALIAS;

        return ENTRY_ALIAS;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        KLMSLogger.d("CustomKeyManagergetCertificateChain(String alias : "+ alias +" )");

        // The alias argument only goes into the log; the chain always comes from SecurityUtils.
        X509Certificate[] certChain = SecurityUtils.getCertificateChain();
        Log.d(TAG, "Cert chain received ? " + (certChain != null));
        return certChain;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return new String[] { mAlias };
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        KLMSLogger.d("CustomKeyManagergetPrivateKey(String alias : "+ alias +" )");

        PrivateKey pk = null;
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        KLMSLogger.d("CustomKeyManager@@ ekm : "+ekm);

        ClientCertificateManager clientCertificateManager = ekm.getClientCertificateManagerPolicy(null);
        KLMSLogger.d("CustomKeyManager@@ ekm.getClientCertificateManagerPolicy : "+clientCertificateManager);

        String defaultcert = clientCertificateManager.getDefaultCertificateAlias();
        KLMSLogger.d("CustomKeyManager@@ defaultcert : "+defaultcert);

        // The default alias only gates the lookup; the key is fetched under the alias passed in,
        // and pk stays null when no default exists.
        if (defaultcert != null) {
            // A default certificate exists, so the key is taken from the OpenSSL engine
            OpenSSLHelper engine = new OpenSSLHelper();
            pk = engine.getPrivateKey(alias);
            KLMSLogger.d("CustomKeyManager@@ pk : "+(pk != null));
        } else {
            KLMSLogger.d("CustomKeyManager@@ No defaultcert found ");
        }
        return pk;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return null;
    }
}
