/*
 * Static license-agent helpers that share mutable static state. createStateHandler records the
 * current mode in state and returns the matching creator subclass, and checkSignature reads that
 * mode, so its result depends on the last createStateHandler call. The class also generates an RSA
 * signing key through Samsung attestation, opens the Android key store, starts the event service,
 * and lazily builds one shared KlmsDataStore.
 */
package license;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.security.keystore.AttestParameterSpec;
import com.samsung.android.security.keystore.AttestationUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import app.device.KlmsDataStore;
import app.device.LicenseUtils;

import app.license.KlmUtils;

import license.creator.ElmBeanCreator;
import license.creator.KlmBeanCreator;

import common.ConstantsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenseAgentUtils {
    public static HashMap beanMap;
    /**
     * Set by createStateHandler from ConstantsUtil.stateValue; 4 and 9 are the only values this
     * class acts on.
     */
    public static int state;
    public static KlmsDataStore manager = null;


    /**
     * Compares the "signature" strings of both objects, first passing the one from jSONObject
     * through KlmUtils.getHash when state is 4. Returns false if that string is empty. getString
     * throws JSONException when either key is missing.
     */
    public static boolean checkSignature(JSONObject jSONObject, JSONObject jSONObject2) throws JSONException {
        Log.d("ENTM:BeansCreator", "checkSignature(): ".concat(ConstantsUtil.stateName(state)));
        String string = jSONObject.getString("signature");
        String string2 = jSONObject2.getString("signature");
        if (state == 4) {
            string = KlmUtils.getHash(string);
        }
        return !TextUtils.isEmpty(string) ? string.equals(string2) : false;
    }

    public static boolean generateKeyPair() {
        Log.i("ENTM:SecurityUtils", "generateKeyPair().START");
        boolean success = false;
        try {
            AttestationUtils attestationUtils = new AttestationUtils();
            // The key is created under the alias "knoxlicenseagent_cert_alias" for signing, using
            // SHA-256 digests and PKCS1 signature padding.
            KeyGenParameterSpec generateKeyGenparameterSpec = new KeyGenParameterSpec.Builder("knoxlicenseagent_cert_alias", KeyProperties.PURPOSE_SIGN)
                    .setDigests("SHA-256").setSignaturePaddings("PKCS1").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(false).build();

            attestationUtils.generateKeyPair(new AttestParameterSpec.Builder("knoxlicenseagent_cert_alias", "knoxlicenseagent_cert_alias".getBytes(StandardCharsets.UTF_8)).setKeyGenParameterSpec(generateKeyGenparameterSpec).setAlgorithm("RSA").build());
            Log.i("ENTM:SecurityUtils", "generateKeyPair() success");
            success = true;
        } catch (ProviderException e) {
            Log.e("ENTM:SecurityUtils", "generateKeyPair() has ProviderException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e("ENTM:SecurityUtils", "generateKeyPair() has IllegalArgumentException");
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e("ENTM:SecurityUtils", "generateKeyPair() has NullPointerException");
            e.printStackTrace();
        } finally {
            Log.i("ENTM:SecurityUtils", "generateKeyPair().END");
        }
        // Only the three caught exception types turn into false. Any other runtime exception
        // propagates after the END log in finally.
        if (!success) {
            Log.i("ENTM:SecurityUtils", "generateKeyPair() failed");
        }
        return success;
    }


    /**
     * Returns ElmBeanCreator for state 4, KlmBeanCreator for state 9, and null otherwise. state is
     * updated in every case, including unknown ones.
     */
    public static LicenseAgentUtils createStateHandler(int nm) {
        LicenseAgentUtils dc = null;

        state = ConstantsUtil.stateValue(nm);
        if (state == 4) {
            dc = new ElmBeanCreator();
        } else if (state == 9) {
            dc = new KlmBeanCreator();
        } else {
            Log.e("ENTM:BeansCreator", "UNKNOWN STATE");
        }
        return dc;
    }







    public static synchronized KlmsDataStore getManager() {
        return manager;
    }



    public static KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Log.i("ENTM:SecurityUtils", "loadKeyStore().START");
        // A KeyStore has to be loaded before it can be queried; AndroidKeyStore takes null as its
        // load parameter.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Log.i("ENTM:SecurityUtils", "loadKeyStore().END");
        return keyStore;
    }


    public static void sendEvent(Context context, String str, Bundle bundle) {
        Log.i("ENTM:EventsManager", "sendEvent ".concat(str));
        // The action is str, and the target is a fixed class name resolved within the given
        // context's package. The bundle's extras are copied only when it is non-null.
        Intent intent = new Intent(str);
        intent.setClassName(context, "com.samsung.klmsagent.core.EventListenerService");
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startService(intent);
    }


    /**
     * This method and getManager both lock the class, so concurrent first calls create only one
     * KlmsDataStore. getManager returns null until this method has run.
     */
    public static synchronized void initManager() {
        if (manager == null) {
            manager = new KlmsDataStore(LicenseUtils.getAppContext());
        }
    }


}
