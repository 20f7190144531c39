/*
 * Static helpers for a license agent's privacy-policy and license flow, covering five areas. One
 * checks a license server address and queues a lookup message when none is set. One signs text
 * with a keystore key and packs the text, a two-certificate chain and the signature into a
 * hand-built DER envelope; the call chain is makePkcsSignedData, then getPrivateKey,
 * getCertificateChain, buildSignedDataBlob and encodeDerLength. One maps numeric server error
 * codes to Error objects. One fetches text over HTTP, builds privacy-policy HTML from a JSON
 * response or a bundled asset, and renders it with clickable links. The last broadcasts acceptance
 * and unenrollment events; it shares state through KlmsDataStore's stored "eula_text", "version"
 * and "subversion" values and its accepted-package set.
 */
package privacy.policy.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.TextView;

import com.samsung.android.security.keystore.AttestationUtils;
import com.samsung.klmsagent.R;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

import license.bean.LicenseBean;
import common.ConstantsUtil;
import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseUtils;
import app.device.PackageInfoCollector;
import app.device.ResultCache;
import app.device.ResultCode;
import license.LicenseAgentUtils;
import model.PolicyFields;
import common.StateMapper;
import app.license.task.LicenseTask;
import app.license.KlmsMessage;
import app.license.UrlCallback;
import app.license.UrlClickSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except checkLicenseServerUrl, so only that method needs an instance of a
 * concrete subclass.
 */
public abstract class PrivacyPolicyUtils {

    /**
     * Returns true when a server address is given. When the address is null, it either throws or
     * queues a KlmsMessage of kind 1 for licenseBean and returns false. The caller must therefore
     * handle both an Exception and a false result that means no address was available.
     */
    public boolean checkLicenseServerUrl(String selectedLicenseServer, LicenseBean licenseBean) throws Exception {

        // Locks this instance, so two concurrent checks on the same object run one after the
        // other; the non-null path falls out of the block and returns true.
        synchronized (this) {
            Log.d("ENTM:ModuleBase", "checkLicenseServerURL() : " + selectedLicenseServer);
            if (selectedLicenseServer == null) {
                // The bean type goes through ConstantsUtil.toState and then StateMapper.ordinal.
                // Only ordinals 3 and 8 let the null-address case continue, and any other state
                // throws before a message is queued.
                int state = StateMapper.ordinal(ConstantsUtil.toState(licenseBean.type));
                if (state != 3 && state != 8) {
                    throw new Exception("ENTM:ModuleBasecheckLicenseServerURL() >> Invalid state");
                }
                Log.d("ENTM:ModuleBase", "Empty License server address. Calling GSLB");
                // The message goes to KlmsDataStore.processKlmsMessage; this method does not wait
                // for any outcome of it.
                KlmsMessage x = new KlmsMessage(1, licenseBean);
                KlmsDataStore.getLicenseEngine();
                KlmsDataStore.processKlmsMessage(x);
                return false;
            }
        }
        // Reached only when selectedLicenseServer was not null.
        return true;
    }

    /**
     * These three wrappers forward tag and message unchanged to android.util.Log at debug, error
     * and info level.
     */
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Checks if KNOX Privacy Policy is available in current device
     */
    public static boolean isKnoxPpAvailable(final Context context) {
        // This action is the same one sendAgreementBroadcast sends, so a receiver registered for
        // it counts as the policy client being present.
        Intent intent = new Intent("com.samsung.android.ppclient.PP_REPORT_ACCEPTANCE");
        // PackageManager.MATCH_ALL asks the platform not to filter the results, so receivers it
        // would otherwise leave out still count.
        List<ResolveInfo> broadcastReceivers = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.MATCH_ALL);
        // A null or empty list both mean unavailable. Both broadcast senders below return early on
        // false.
        return broadcastReceivers != null && !broadcastReceivers.isEmpty();
    }


    /**
     * Signs the given text with the agent key and wraps it together with the certificate chain
     */
    public static byte[] makePkcsSignedData(String text) {
        Log.i("ENTM:PKCSsigner", "makePKCSSignedData().START");

        // Every failure path leaves signBlob null: no key, a chain shorter than two, or any of the
        // four caught exceptions. Callers must check for null.
        PrivateKey pk = null;
        byte[] signBlob = null;

        // This may create the key pair as a side effect when the alias is not yet in the keystore.
        pk = getPrivateKey();
        if (pk == null) {
            Log.i("ENTM:SecurityUtils", "failed to retrieve private key");
        }

        if (pk != null) {
            Certificate[] certChain = getCertificateChain();
            // Only the first two entries are used, as the signer certificate and the intermediate.
            // A null chain or a chain with fewer than two entries logs "invalid certChain" and
            // returns null.
            if (certChain != null && certChain.length >= 2) {
                try {
                    Signature signature = Signature.getInstance("");
                    // The signature covers the UTF-8 bytes of text, the same bytes embedded as
                    // content in the envelope, so a verifier can recompute over the embedded data.
                    signature.initSign(pk);
                    signature.update(text.getBytes(StandardCharsets.UTF_8));
                    byte[] signData = signature.sign();
                    // The CertificateEncodingException thrown by buildSignedDataBlob is caught
                    // below, along with the signing exceptions.
                    signBlob = buildSignedDataBlob((X509Certificate) certChain[0],
                            (X509Certificate) certChain[1],
                            text.getBytes(StandardCharsets.UTF_8),
                            signData);
                } catch (NoSuchAlgorithmException e) {
                    // Each catch only logs and prints the stack trace; execution continues to the
                    // END log, and null is returned.
                    Log.e("ENTM:PKCSsigner", "makePKCSSignedData() has NoSuchAlgorithmException");
                    e.printStackTrace();
                } catch (CertificateEncodingException e) {
                    Log.e("ENTM:PKCSsigner", "makePKCSSignedData() has CertificateEncodingException");
                    e.printStackTrace();
                } catch (SignatureException e) {
                    Log.e("ENTM:PKCSsigner", "makePKCSSignedData() has SignatureException");
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    Log.e("ENTM:PKCSsigner", "makePKCSSignedData() has InvalidKeyException");
                    e.printStackTrace();
                }
            } else {
                Log.e("ENTM:PKCSsigner", "invalid certChain");
            }
        } else {
            Log.e("ENTM:PKCSsigner", "invalid pk");
        }

        Log.i("ENTM:PKCSsigner", "makePKCSSignedData().END");

        return signBlob;
    }

    /**
     * Assembles a DER encoded signed-data envelope around the plain text, the certificates and the signature
     */
    public static byte[] buildSignedDataBlob(X509Certificate cert,
                                             X509Certificate intermediateCert,
                                             byte[] plainText,
                                             byte[] signData) throws CertificateEncodingException {
        // Lengths are computed from the innermost field outward, because each outer length must
        // include its children's tag byte (+1) and the byte count of their length octets. The
        // bytes are then written from the outside in.
        final byte[] TAG_OCTET_STRING = {0x04};
        byte[] plainTextLenLen = encodeDerLength(plainText.length);
        byte[] certCtxTotalLenLen = encodeDerLength(plainText.length + plainTextLenLen.length + 1);

        final byte[] TAG_CONTENT_INFO = {0x30};
        int contentInfoLen = certCtxTotalLenLen.length + 13 + plainTextLenLen.length + plainText.length;
        byte[] contentInfoLenLen = encodeDerLength(contentInfoLen);

        // getEncoded gives each certificate's full DER encoding. The two encodings are
        // concatenated under the A0 tag, leaf first.
        final byte[] signerCert1NewBytes = cert.getEncoded();
        final byte[] signerCert2NewBytes = intermediateCert.getEncoded();
        final byte[] TAG_CERT_SET = {(byte) 0xA0};
        int certSetLen = signerCert1NewBytes.length + signerCert2NewBytes.length;
        byte[] certSetLenLen = encodeDerLength(certSetLen);

        // This is the DER encoding of the issuer name, inserted as-is into the issuer-and-serial
        // sequence.
        final byte[] issuerNewBytes = cert.getIssuerX500Principal().getEncoded();
        // BigInteger.toByteArray gives a minimal big-endian two's-complement value. It adds a
        // leading zero byte when the top bit is set, which is the content form of a DER INTEGER.
        final byte[] certSerialNumBytes = cert.getSerialNumber().toByteArray();
        final byte[] TAG_SERIAL_NUM = {0x02};
        byte[] serialNumLenLen = encodeDerLength(certSerialNumBytes.length);

        final byte[] TAG_ISSUER_SERIAL_SEQ = {0x30};
        byte[] issuerSerialLenLen = encodeDerLength(issuerNewBytes.length + certSerialNumBytes.length + 1
                + serialNumLenLen.length);

        final byte[] TAG_SIGNER_INFO = {0x30};
        int signerInfoLen = 3 + issuerNewBytes.length + certSerialNumBytes.length + 1 + serialNumLenLen.length
                + 1 + issuerSerialLenLen.length + 32 + signData.length;
        byte[] signerInfoLenLen = encodeDerLength(signerInfoLen);

        final byte[] TAG_SIGNER_INFOS = {0x31};
        // Worked example: if signerInfoLen is 300, encodeDerLength(300) gives 3 bytes (0x82 0x01
        // 0x2C). signerInfosLen is then 300 + 1 tag byte + 3 = 304.
        int signerInfosLen = signerInfoLen + 1 + signerInfoLenLen.length;
        byte[] signerInfosLenLen = encodeDerLength(signerInfosLen);

        final byte[] TAG_SIGNED_DATA = {0x30};
        int signedDataLen = 19 + contentInfoLen + contentInfoLenLen.length + 1 + certSetLen + certSetLenLen.length
                + 1 + signerInfosLen + signerInfosLenLen.length;
        byte[] signedDataLenLen = encodeDerLength(signedDataLen);

        final byte[] TAG_CONTENT_TYPE = {(byte) 0xA0};
        int ctxLen = signedDataLen + 1 + signedDataLenLen.length;
        byte[] ctxLenLen = encodeDerLength(ctxLen);

        final byte[] TAG_SEQ = {0x30};
        int seqLen = 11 + ctxLen + ctxLenLen.length;
        byte[] seqLenLen = encodeDerLength(seqLen + 1);

        // The buffer is sized once from the computed outer length. Writing more than that capacity
        // would throw BufferOverflowException, so every length above must stay in step with the
        // put sequence below.
        ByteBuffer envelope = ByteBuffer.allocate(seqLen + 2 + seqLenLen.length);
        // The write order mirrors the nesting: outer sequence, context tag, signed-data sequence,
        // content info holding the octet string of the plain text, certificate set, signer-info
        // set, issuer-and-serial, then the signature.
        envelope.put(TAG_SEQ);
        envelope.put(seqLenLen);
        envelope.put(new byte[]{});
        envelope.put(TAG_CONTENT_TYPE);
        envelope.put(ctxLenLen);
        envelope.put(TAG_SIGNED_DATA);
        envelope.put(signedDataLenLen);
        envelope.put(new byte[]{});
        envelope.put(new byte[]{});
        envelope.put(TAG_CONTENT_INFO);
        envelope.put(contentInfoLenLen);
        envelope.put(new byte[]{});
        envelope.put(certCtxTotalLenLen);
        envelope.put(TAG_OCTET_STRING);
        envelope.put(plainTextLenLen);
        // The raw plain text follows its OCTET STRING tag and length, so the text travels inside
        // the envelope rather than detached from it.
        envelope.put(plainText);
        envelope.put(TAG_CERT_SET);
        envelope.put(certSetLenLen);
        // The order must match certSetLen's sum. Both certificates sit inside the single A0
        // certificate set.
        envelope.put(signerCert1NewBytes);
        envelope.put(signerCert2NewBytes);
        envelope.put(TAG_SIGNER_INFOS);
        envelope.put(signerInfosLenLen);
        envelope.put(TAG_SIGNER_INFO);
        envelope.put(signerInfoLenLen);
        envelope.put(new byte[]{});
        envelope.put(TAG_ISSUER_SERIAL_SEQ);
        envelope.put(issuerSerialLenLen);
        envelope.put(issuerNewBytes);
        envelope.put(TAG_SERIAL_NUM);
        envelope.put(serialNumLenLen);
        envelope.put(certSerialNumBytes);
        envelope.put(new byte[]{});
        envelope.put(new byte[]{});
        // The signature bytes come last with no tag of their own.
        envelope.put(signData);

        // array() hands back the whole backing array at the capacity fixed by allocate, not a
        // trimmed copy of the written bytes.
        return envelope.array();
    }

    /**
     * Encodes a length in DER form
     */
    public static byte[] encodeDerLength(int derLength) {
        // Values up to 127 use the short form, a single byte. Larger values use the long form: a
        // count byte with the high bit set, followed by the value in big-endian bytes.
        if (derLength > 0x7F) {
            int numOctets = 1;
            int tmpLen = derLength;
            // Counts how many bytes the value needs. Example 300: 300 >>> 8 = 1, which is
            // non-zero, so numOctets becomes 2; 1 >>> 8 = 0 stops the loop. The unsigned shift
            // makes the loop end for any int.
            while ((tmpLen >>>= 8) != 0) {
                numOctets++;
            }

            byte[] lenOctets = new byte[numOctets + 1];
            // For 300 this is 0x82, meaning two length bytes follow.
            lenOctets[0] = (byte) (numOctets | 0x80);

            int offset = 1;
            int shiftCount = (numOctets - 1) * 8;
            // Writes the most significant byte first. For 300, the shifts 8 then 0 give 0x01 then
            // 0x2C; for 128 the whole result is 0x81 0x80.
            while (shiftCount >= 0) {
                lenOctets[offset++] = (byte) (derLength >> shiftCount);
                shiftCount -= 8;
            }

            return lenOctets;
        } else {
            // Zero and negative values also take this branch. A negative value is truncated to its
            // low byte.
            return new byte[]{(byte) derLength};
        }
    }

    /**
     * Gets an array of certificates to sign the PP agreement content
     */
    private static Certificate[] getCertificateChain() {
        Log.i("ENTM:SecurityUtils", "getCertificateChain().START");
        // The alias is the one getPrivateKey loads, so the chain belongs to the signing key. The
        // array is returned as obtained, and the caller checks it for null and length.
        Certificate[] certChain = new AttestationUtils().getCertificateChain("knoxlicenseagent_cert_alias");
        Log.i("ENTM:SecurityUtils", "getCertificateChain().END");

        return certChain;
    }

    /**
     * Gets a private key to sign the PP agreement content
     */
    private static PrivateKey getPrivateKey() {
        Log.i("ENTM:SecurityUtils", "getPrivateKey().START");
        Key pk = null;

        try {
            // Any of the five checked exceptions below aborts the lookup and leaves pk null.
            KeyStore ks = LicenseAgentUtils.loadKeyStore();
            boolean hasCert = ks.containsAlias("knoxlicenseagent_cert_alias");

            // if certificate does not exist, generate it
            if (hasCert == false) {
                // When generation reports false, hasCert stays false, no key is read, and null is
                // returned.
                hasCert = LicenseAgentUtils.generateKeyPair();
            }

            // if there is a certificate (or we have generated one) then load it
            if (hasCert) {
                // The key is read with a null password. A missing entry or a failed recovery
                // yields null or an UnrecoverableKeyException, which is caught below.
                pk = ks.getKey("knoxlicenseagent_cert_alias", null);
            }

        } catch (KeyStoreException e) {
            Log.e("ENTM:SecurityUtils", "getPrivateKey() has KeyStoreException");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e("ENTM:SecurityUtils", "getPrivateKey() has NoSuchAlgorithmException");
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            Log.e("ENTM:SecurityUtils", "getPrivateKey() has UnrecoverableKeyException");
            e.printStackTrace();
        } catch (CertificateException e) {
            Log.e("ENTM:SecurityUtils", "getPrivateKey() has CertificateException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ENTM:SecurityUtils", "getPrivateKey() has IOException");
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so START and END logs always pair up.
            Log.i("ENTM:SecurityUtils", "getPrivateKey().END");
        }

        // Returns null on every failure; makePkcsSignedData treats null as "invalid pk".
        return (PrivateKey) pk;
    }

    /**
     * Locks on the class, the same monitor used by runTask and getResponseStatus. The value
     * depends only on StateMapper.ordinal(3).
     */
    public static synchronized long getCheckFrequencyMillis() {
        int freq;
        int a = StateMapper.ordinal(3);
        // Ordinal 0 gives 600000, ordinal 1 gives 1800000, and any other ordinal gives 3600000.
        // For example, an ordinal of 2 falls to the default, 3600000.
        switch (a) {
            case 0:
                freq = 600000;
                break;
            case 1:
                freq = 1800000;
                break;
            default:
                freq = 3600000;
                break;
        }
        Log.d("ENTM:ModuleBase", "getTime(). Get Frequency Time.\t VALUE : " + freq + "sec");
        // The int is widened to long on return.
        return freq;
    }

    /**
     * The HTTP code passes through unchanged into every result, while the server code is collapsed
     * to a smaller set of result codes. Each result is built fresh and logged before it is
     * returned.
     */
    public static com.samsung.android.knox.license.Error mapKlmError(int httpResponseCode, int klm_err_code) {
        Log.i("ENTM:ErrorMapper", "getKLMErrorDescription: err_code = " + klm_err_code);
        com.samsung.android.knox.license.Error error;

        // Example: mapKlmError(200, 3122) returns Error(200, 702, "License quantity exhausted").
        // Several inputs share one result, such as 3116, 3130 and 3162, which all give 703.
        switch (klm_err_code) {
            case 101:
            case 1001:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 101, "Null parameter");
                break;

            case 301:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 301, "Internal error");
                break;

            case 401:
            case 1005:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 401, "Internal server error");
                break;

            case 501:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 501, "Network disconnected");
                break;

            case 502:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 502, "General network error");
                break;

            case 601:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 601,
                        "User disagrees License agreement");
                break;

            // Input 603 maps to result code 502, not 603, and shares the description used for 603
            // in mapElmError.
            case 603:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 502,
                        "Client and server communication failed");
                break;

            // These four server codes all count as success, with result code 0.
            case 1000:
            case 3115:
            case 3117:
            case 3125:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 0, "Success");
                break;

            case 3007:
            case 6001:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 205, "Not current date");
                break;

            case 3051:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 207, "Package version code mismatch");
                break;

            case 3052:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 204, "Invalid package name");
                break;

            case 3101:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 701, "License expired");
                break;

            case 3102:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 700, "License deactivated");
                break;

            case 3103:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 201, "Invalid license");
                break;

            case 3104:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 203, "License terminated");
                break;

            case 3113:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 704,
                        "License quantity exhausted after automatic seat count release");
                break;

            case 3116:
            case 3130:
            case 3162:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 703, "Activation not found");
                break;

            case 3122:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 702, "License quantity exhausted");
                break;

            case 3171:
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 208, "Missing binding");
                break;

            // Any unlisted code, including negatives, becomes 102 "Unknown error" with the
            // caller's HTTP code.
            default:
                Log.d("ENTM:ErrorMapper", "Default Error Code");
                error = new com.samsung.android.knox.license.Error(httpResponseCode, 102, "Unknown error");
                break;
        }

        Log.d("ENTM:ErrorMapper", "KLM >> MDM error code: " + error.getErrorCode() + " | "
                + error.getErrorDescription());
        return error;
    }

    /**
     * Unlike mapKlmError, there is no HTTP code argument. The first Error value is fixed per group
     * (0, 100, 200, 300, 400, 500 or 600), chosen by which case matches.
     */
    public static com.samsung.android.knox.license.Error mapElmError(int elm_err_code) {
        Log.i("ENTM:ErrorMapper", "getELMErrorDescription: err_code = " + elm_err_code);
        com.samsung.android.knox.license.Error error;

        // Example: mapElmError(10000) returns Error(500, 501, "Network disconnected"), the same
        // result as input 501.
        switch (elm_err_code) {
            case 0:
                error = new com.samsung.android.knox.license.Error(0, 0, "success");
                break;

            case 102:
                error = new com.samsung.android.knox.license.Error(100, 102, "Unknown error");
                break;

            case 601:
                error = new com.samsung.android.knox.license.Error(600, 601, "User did not accept Knox PP");
                break;

            case 603:
                error = new com.samsung.android.knox.license.Error(500, 502,
                        "Client and server communication failed");
                break;

            case 3007:
                error = new com.samsung.android.knox.license.Error(200, 205, "Not current date");
                break;

            case 3020:
                error = new com.samsung.android.knox.license.Error(200, 201, "Invalid license");
                break;

            case 3099:
                error = new com.samsung.android.knox.license.Error(200, 203, "License terminated");
                break;

            // Two inputs feed each of these network cases, and likewise for the 3001/3004 and
            // 3002/3003/3005 groups below.
            case 501:
            case 10000:
                error = new com.samsung.android.knox.license.Error(500, 501, "Network disconnected");
                break;

            case 502:
            case 10001:
                error = new com.samsung.android.knox.license.Error(500, 502, "General network error");
                break;

            case 3001:
            case 3004:
                error = new com.samsung.android.knox.license.Error(300, 301, "Internal server error");
                break;

            case 3002:
            case 3003:
            case 3005:
                error = new com.samsung.android.knox.license.Error(400, 401, "Internal error");
                break;

            case 3050:
                error = new com.samsung.android.knox.license.Error(200, 206, "Package signature mismatch");
                break;

            case 3051:
                error = new com.samsung.android.knox.license.Error(200, 207, "Package version code mismatch");
                break;

            case 3052:
                error = new com.samsung.android.knox.license.Error(200, 204, "Invalid package name");
                break;

            case 10002:
                error = new com.samsung.android.knox.license.Error(100, 101, "Invalid parameter");
                break;

            // Unlisted codes become Error(100, 102, "Unknown error"), the same result as an
            // explicit 102.
            default:
                Log.d("ENTM:ErrorMapper", "Default Error Code");
                error = new com.samsung.android.knox.license.Error(100, 102, "Unknown error");
                break;
        }

        Log.d("ENTM:ErrorMapper", "ELM >> MDM error code: " + error.getErrorCode() + "|"
                + error.getErrorDescription());
        return error;
    }

    /**
     * Holds the class lock for as long as task.execute() runs on this thread. During that time
     * getResponseStatus and getCheckFrequencyMillis block.
     */
    public static synchronized void runTask(LicenseTask task) {
        task.execute();
    }

    public static ResultCode getResponseStatus(String logTag) {
        // The same class monitor as the synchronized static methods, so a lookup waits for any
        // runTask in progress.
        synchronized (PrivacyPolicyUtils.class) {
            Log.i("ENTM:ModuleBase", "getResponseStatusValue( status:" + logTag + " )");
            ResultCode threadStatus = ResultCache.lookupResult(logTag);
            // A missing cache entry for the tag is reported as FAIL, so callers never receive
            // null.
            if (threadStatus == null) {
                return ResultCode.FAIL;
            }
            return threadStatus;
        }
    }

    /**
     * Returns the body as one trimmed string, or null when anything fails: a bad URL, a failed
     * connection, a timeout or a read error.
     */
    public static String getStringFromURL(String bUrl) {
        Log.i("ENTM:NetworkUtils", "getStringFromURL().START - " + bUrl);

        String response = null;
        HttpURLConnection connection = null;
        InputStreamReader inputStreamReader = null;
        try {
            URL url = new URL(bUrl);

            // Open a stream from the URL
            connection = (HttpURLConnection) url.openConnection();
            // Connecting may take up to 10 seconds and each read may wait up to 20 seconds before
            // a SocketTimeoutException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);

            // HttpURLConnection.getInputStream throws an IOException for HTTP error statuses.
            // Those cases land in the generic catch and yield null.
            inputStreamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);

            BufferedReader streamReader = new BufferedReader(inputStreamReader);
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // readLine drops line terminators, so lines are joined with nothing between them. For
            // example, "a\nb\n" becomes "ab".
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }

            response = responseStrBuilder.toString();
            // After trimming, a body of only whitespace becomes "" rather than null.
            response = response.trim();

        } catch (SocketTimeoutException ste) {
            // Timeouts are logged separately from other failures, but both leave response null.
            Log.e("ENTM:NetworkUtils", "getStringFromURL() has SocketTimeoutException.");
            ste.printStackTrace();
        } catch (Exception e) {
            Log.e("ENTM:NetworkUtils", "getStringFromURL() has Exception.");
            e.printStackTrace();
        } finally {
            // The connection is disconnected first and the reader closed after. A failure while
            // closing is printed and ignored.
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.i("ENTM:NetworkUtils", "getStringFromURL().END");
        }

        return response;
    }

    /**
     * Tries each URL in order and returns the first non-empty body. If every attempt is empty, it
     * returns the last result, which can be null or "".
     */
    public static String allawEulaFromURL(String... URLs) {
        String result = null;

        try {
            for (String url : URLs) {
                // A null or empty URL ends the search, so URLs after it are never tried. For
                // example, for ("", u2), u2 is skipped and null is returned.
                if (TextUtils.isEmpty(url)) break;

                result = getStringFromURL(url);
                // An empty trimmed body counts as not found, so the next URL is tried.
                if (!TextUtils.isEmpty(result)) {
                    Log.d("ENTM:NetworkUtils", "Eula found: " + result);
                    break;
                }

                Log.d("ENTM:NetworkUtils", "Eula not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when no URL was tried or every fetch failed.
        return result;
    }

    /**
     * Builds HTML rows for third-party apps. Rows for packages listed by the server come first,
     * then rows for packages in ppRemovedPackages that the server did not list. The caller's list
     * is modified in place.
     */
    public static String formatThirdPartyHtml(JSONObject appInfoJson, ArrayList ppRemovedPackages) {
        Log.d("ENTM:PPUtils", "formatChineseThirdPartyHtml()");
        Context context = LicenseUtils.getAppContext();
        StringBuilder html = new StringBuilder();
        try {
            if (appInfoJson.has("appInfoPackages")) {
                // JSONObject.getString turns the value into text, which is then parsed again as a
                // JSONArray. Any parse failure goes to the catch, and the method returns "".
                JSONArray appInfoPackages = new JSONArray(appInfoJson.getString("appInfoPackages"));
                html.append(String.format("", context.getString(R.string.third_party_notice_info)));
                for (int i = 0; i < appInfoPackages.length(); i++) {
                    String packageName = (String) appInfoPackages.getJSONObject(i).get("");
                    // Entries after the first are preceded by an empty 20px spacer row spanning
                    // both columns.
                    if (i > 0) {
                        html.append("<tr style=\"height:20px\"><td colspan=\"2\"></td></tr>");
                    }
                    html.append(String.format("", context.getString(R.string.third_party_name),
                            appInfoPackages.getJSONObject(i).get("vendorName")));
                    String applicationTitle = context.getString(R.string.third_party_application);
                    // The label is looked up for user 0. When no package info is found, an empty
                    // label is used in its place.
                    PackageInfo packageInfo = PackageInfoCollector.getPackageInfoForAllUsers(0, packageName);
                    html.append(String.format("", applicationTitle,
                            packageInfo != null
                                    ? (String) LicenseUtils.getAppContext().getPackageManager()
                                    .getApplicationLabel(packageInfo.applicationInfo)
                                    : ""));
                    html.append(String.format("", context.getString(R.string.third_party_privacy_policy),
                            "<a href=\"" + appInfoPackages.getJSONObject(i).get("link") + "\">"
                                    + appInfoPackages.getJSONObject(i).get("link") + ""));
                    // Removing server-listed packages leaves only the ones without server info,
                    // for the second loop.
                    ppRemovedPackages.remove(appInfoPackages.getJSONObject(i).get(""));
                }
            }
            // Only packages the server did not describe reach this loop, and their rows show just
            // the application label.
            if (ppRemovedPackages != null && ppRemovedPackages.size() > 0) {
                // The notice header is appended only when no table has been started yet; otherwise
                // a spacer row separates this part from the server-listed rows.
                if (!html.toString().contains("<table>")) {
                    html.append(String.format("", context.getString(R.string.third_party_notice_info)));
                } else {
                    html.append("<tr style=\"height:20px\"><td colspan=\"2\"></td></tr>");
                }
                for (int i = 0; i < ppRemovedPackages.size(); i++) {
                    if (i > 0) {
                        html.append("<tr style=\"height:20px\"><td colspan=\"2\"></td></tr>");
                    }
                    String packageName = (String) ppRemovedPackages.get(i);
                    Log.d("ENTM:PPUtils", "info for package " + packageName + " not found in server");
                    String applicationTitle = context.getString(R.string.third_party_application);
                    PackageInfo packageInfo = PackageInfoCollector.getPackageInfoForAllUsers(0, packageName);
                    html.append(String.format("", applicationTitle,
                            packageInfo != null
                                    ? (String) LicenseUtils.getAppContext().getPackageManager()
                                    .getApplicationLabel(packageInfo.applicationInfo)
                                    : ""));
                }
            }
            // The closing tag is added only when the built text contains an opening "<table>".
            if (html.toString().contains("<table>")) {
                html.append("</table>");
            }
        } catch (JSONException e) {
            Log.e("ENTM:PPUtils", "JSONException parsing thirdparty table  =" + e.getMessage());
            // Any JSON failure discards the partial HTML and returns "", so callers never get a
            // half-built table from this path.
            return "";
        }
        return html.toString();
    }

    /**
     * Returns the text between the first "<tag>" and the first "</tag>", or defaultValue when
     * either is missing. Example: ("<body>x</body>", "body", d) returns "x".
     */
    public static String extractTagContent(String html, String tag, String defaultValue) {
        // Only the exact bare form "<tag>" matches. An opening tag with attributes, such as "<body
        // class=a>", is not found, so defaultValue is returned.
        if (html.contains("<" + tag + ">") && html.contains("</" + tag + ">")) {
            int start = html.indexOf("<" + tag + ">");
            // The closing tag must come after the opening tag; otherwise the end index is below
            // the start and substring throws.
            return html.substring(("<" + tag + ">").length() + start, html.indexOf("</" + tag + ">"));
        }
        return defaultValue;
    }

    /**
     * Fills PolicyFields from a JSON array response, or from a bundled asset when the response is
     * empty. It then builds eulaText from the stored "eula_text" value with the app-info HTML
     * spliced in. ppResponse must not be null, and ppRemovedPackages is passed to
     * formatThirdPartyHtml, which modifies it.
     */
    public static PolicyFields parseChinesePpResponse(String ppResponse, ArrayList ppRemovedPackages) {
        Log.d("ENTM:PPUtils", "getChineseHtmlPPResponse()");
        // An empty string means the server sent nothing. In that case the locale-matched asset
        // chosen by getChineseLocalFileName is read in its place.
        if (ppResponse.isEmpty()) {
            Log.e("ENTM:PPUtils", "error retrieving fields not returned ()");
            // Nothing came from the server, so the bundled local file is used instead
            Log.d("ENTM:PPUtils", "loadChineseLocalJSONFromAsset()");
            String json = "";
            // try-with-resources closes the asset stream. Lines are joined without separators,
            // which does not change the meaning of the JSON.
            try (InputStream is = LicenseUtils.getAppContext().getAssets().open(getChineseLocalFileName())) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                json = sb.toString();
                br.close();
            } catch (IOException e) {
                // On a read failure json stays "", which then fails to parse as a JSONArray below
                // and leaves the HTML fields empty.
                Log.d("ENTM:PPUtils", "loadChineseLocalJSONFromAsset() has IOException" + e);
            }
            ppResponse = json;

        }
        // Every field starts as "" so that any entry that is absent or fails to parse leaves an
        // empty string rather than null.
        PolicyFields fields = new PolicyFields();
        fields.collectionHtml = "";
        fields.crossborderHtml = "";
        fields.appinfoHtml = "";
        fields.eulaText = "";
        try {
            // A failure here, or on any element, stops the loop at the outer catch. Fields already
            // set keep their values.
            JSONArray jsonObject = new JSONArray(ppResponse);
            for (int i = 0; i < jsonObject.length(); i++) {
                JSONObject responseTypeJson = new JSONObject(jsonObject.get(i).toString());
                // Each element is routed by its type into the collection, crossborder or appinfo
                // field. Elements of any other type are ignored, and a later element of the same
                // type overwrites an earlier one.
                switch (responseTypeJson.getString("")) {
                    case "collection":
                        try {
                            fields.collectionHtml = responseTypeJson.getString("html");
                        } catch (JSONException e) {
                            Log.e("ENTM:PPUtils", "JSONException extracting collection html");
                            fields.collectionHtml = "";
                        }
                        break;
                    case "crossborder":
                        try {
                            fields.crossborderHtml = responseTypeJson.getString("html");
                        } catch (JSONException e) {
                            Log.e("ENTM:PPUtils", "JSONException extracting crossborder html");
                            fields.crossborderHtml = "";
                        }
                        break;
                    case "appinfo":
                        try {
                            // The third-party table is built before the body is extracted, so
                            // ppRemovedPackages has already been modified even when the html
                            // lookup then throws.
                            String thirdPartyHtml = formatThirdPartyHtml(responseTypeJson, ppRemovedPackages);
                            // Uses the content of the body tag when present, and the whole html
                            // otherwise. The third-party table is appended after it.
                            String appinfoDrawer = extractTagContent(responseTypeJson.getString("html"), "body",
                                    responseTypeJson.getString("html"));
                            String newAppinfoHtml = appinfoDrawer + thirdPartyHtml;
                            fields.appinfoHtml = newAppinfoHtml;
                            responseTypeJson.getString("html");
                        } catch (JSONException e) {
                            Log.e("ENTM:PPUtils",
                                    "JSONException extracting appinfo + thirdparty html =" + e.getMessage());
                            fields.appinfoHtml = "";
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            // A failure to parse the array or an element lands here, and the fields keep whatever
            // was set so far.
            Log.e("ENTM:PPUtils", "JSONException extracting fields/id parameter =" + e.getMessage());
        }
        // This runs after the loop so that appinfoHtml has its final value. The stored "eula_text"
        // must exist, because a null value would fail on the first replace.
        SharedPreferences savedPreference =
                (SharedPreferences) KlmsDataStore.getInstance().storage;
        // Three replacements in order: "na" bold elements get the hidden attribute, "display:
        // none;" is removed, and the empty hidden access-notice element is replaced by the
        // app-info HTML, or by "" when there was no appinfo entry.
        fields.eulaText = savedPreference.getString("eula_text", null).
                replace("<b class=\"na\">", "<b class=\"na\" hidden>").
                replace("display: none;", "").
                replace("<b class=\"access-notice\" hidden></b>", (String) fields.appinfoHtml);
        return fields;
    }

    /**
     * Picks an asset under html/CHINA: first <language>_<country>.json, then <language>.json, then
     * default.json. Example: with locale zh_CN and both files present, "html/CHINA/zh_CN.json" is
     * chosen.
     */
    public static String getChineseLocalFileName() {

        String chineseLocalFileName = "html" + File.separator + "CHINA";

        AssetManager assetManager = LicenseUtils.getAppContext().getAssets();

        try {
            // The directory listing is done once and the candidate names are checked against it,
            // so no file is opened here.
            String[] files = assetManager.list(chineseLocalFileName + File.separator);
            SecureRandom random = DeviceInfoCollector.random;
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            // The language and country of the default Locale decide the name. A locale with an
            // empty country gives a name such as "zh_", which will match only if such a file
            // exists.
            String fileName = language + "_" + country;
            Set<String> set = new LinkedHashSet<>(Arrays.asList(files));
            // A country-specific file takes priority over a language-only file.
            if (set.contains(fileName + ".json")) {
                chineseLocalFileName += File.separator + fileName + ".json";
            } else if (set.contains(language + ".json")) {
                chineseLocalFileName += File.separator + language + ".json";
            } else {
                chineseLocalFileName += File.separator + "default.json";
            }

        } catch (IOException e) {
            Log.d("ENTM:PPUtils", "getChineseLocalFileName() has IOException");
            e.printStackTrace();
            // If the directory cannot be listed, the default file is used without checking that it
            // exists.
            chineseLocalFileName += File.separator + "default.json";
        }

        return chineseLocalFileName;
    }

    /**
     * Removes the package from the stored accepted set, records eula log entry 8 and broadcasts
     * the unenrollment. The broadcast is sent even when the package was not in the set.
     */
    public static void unenrollPackage(String packageName){
        KlmsDataStore sp = KlmsDataStore.getInstance();
        HashSet<String> accepted = sp.getEulaAcceptedPackages();

        // The set is saved back only when it changed. Saving passes the modified set explicitly,
        // so the local state is updated whether or not the broadcast below is sent.
        if (accepted.contains(packageName)) {
            accepted.remove(packageName);
            sp.saveEulaAcceptedPackages(accepted);
            LicenseUtils.saveEulaLog(8, packageName);
            Log.d("ENTM:KLMSharedPreferences", "removeEulaAccepted: " + packageName);
        }
        Context context = LicenseUtils.getAppContext();
        Log.d("ENTM:PPUtils", "sendKnoxPPUnenrollBroadcast() start");
        // When no receiver exists, the method stops after the local removal.
        if (!isKnoxPpAvailable(context)) {
            Log.d("ENTM:PPUtils", "sendKnoxPPUnenrollBroadcast() won't send intent since knox pp is not available");
            return;
        }

        Intent intent = new Intent("com.samsung.android.ppclient.SERVICE_AGENT_UNENROLLED");
        intent.setPackage("com.samsung.android.mdm");
        intent.putExtra("package_name", packageName);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the target package even if it is
        // in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Only receivers holding this permission get the broadcast, and it is limited to the
        // package set on the intent.
        context.sendBroadcast(intent, "com.samsung.android.knox.ppclient.permission.KNOX_PRIVACY_POLICY");
        Log.d("ENTM:PPUtils", "sendKnoxPPUnenrollBroadcast() broadcast sent to knox pp");
    }

    /**
     * Sends knox pp agreement broadcast
     * @param agreement value true if agreed to pp
     */
    public static void sendAgreementBroadcast(final PrivacyPolicyActivity context, final String packageName, final boolean agreement) {
        // Sends the package, this app's own package name, the stored policy version and
        // subversion, and the accept flag to the policy client receiver.
        Log.d("ENTM:PPUtils", "sendKnoxPPAgreementBroadcast() start");
        if (!isKnoxPpAvailable(context)) {
            Log.d("ENTM:PPUtils", "sendKnoxPPAgreementBroadcast() won't send intent since knox pp is not available");
            return;
        }
        // Remains -1 when the stored "version" is missing or not a number. Integer.parseInt throws
        // NumberFormatException for null as well as for bad text.
        int ppVersion = -1;
        try {
            ppVersion = Integer.parseInt(((SharedPreferences) KlmsDataStore.getInstance().storage)
                    .getString("version", null));
        } catch (NumberFormatException nfe) {
            Log.d("ENTM:PPUtils", "sendKnoxPPAgreementBroadcast() couldn't parse ppVersion "
                    + ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("version", null));
        }
        Intent intent = new Intent("com.samsung.android.ppclient.PP_REPORT_ACCEPTANCE");
        intent.setPackage("com.samsung.android.mdm");
        Bundle extras = new Bundle();
        extras.putString("package_name", packageName);
        // The requester is the calling activity's own package, while package_name is the package
        // the decision is about.
        extras.putString("requesting_package_name", context.getPackageName());
        extras.putInt("pp_version", ppVersion);
        // Defaults to -1 when no "subversion" int is stored.
        extras.putInt("pp_subversion",
                ((SharedPreferences) KlmsDataStore.getInstance().storage).getInt("subversion", -1));
        extras.putBoolean("pp_accepted", agreement);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // This uses the same permission guard and target package as the unenroll broadcast.
        context.sendBroadcast(intent, "com.samsung.android.knox.ppclient.permission.KNOX_PRIVACY_POLICY");
        Log.d("ENTM:PPUtils", "sendKnoxPPAgreementBroadcast() broadcast sent to knox pp");
    }

    /**
     * Shows the html text and routes link clicks to the callback
     */
    public static void setLinkedHtmlText(TextView textView, String htmlText, UrlCallback callback) {
        // Legacy mode parses the HTML and turns each anchor into a URLSpan over its link text.
        Spanned spanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder buffer = new SpannableStringBuilder(spanned);
        // getSpans returns an array snapshot, so replacing spans inside the loop does not affect
        // the iteration.
        URLSpan[] currentSpans = buffer.getSpans(0, spanned.length(), URLSpan.class);

        for (URLSpan span : currentSpans) {
            int start = buffer.getSpanStart(span);
            int end = buffer.getSpanEnd(span);
            int flags = buffer.getSpanFlags(span);
            // Each UrlClickSpan wraps the original span and the callback, and takes over its exact
            // range and flags. The new span is set before the old one is removed, so the range
            // read above stays valid.
            UrlClickSpan urlClickSpan = new UrlClickSpan(callback, span);
            buffer.setSpan(urlClickSpan, start, end, flags);
            buffer.removeSpan(span);
        }

        textView.setText(buffer);
        // Clickable spans react to taps only when LinkMovementMethod is set. Without it the links
        // would show but never reach the callback.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
