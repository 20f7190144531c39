/*
 * Builds, sends and reads one HTTP exchange with a license server, keeping the open connection and
 * the per-request seed as shared state. openConnection must run before sendData, getResponseCode,
 * readResponseData or disconnect, since each uses the connection field, and configureProxy must
 * run before openConnection for a proxy to be used. For call types other than 2 and 3, sendData
 * draws a 48-byte seed, hashes it with SHA-256 into an AES-GCM key, encrypts the body and sends
 * the seed RSA-encrypted in the X-ED header. readResponseData later hashes the stored seed again
 * to rebuild that key, checks the response's RSA signature and decrypts it. Call types 2 and 3
 * skip all cryptography and exchange plain text.
 */
package app.license.task;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.samsung.klmsagent.common.KLMSApplication;

import app.device.JsonEmptyException;
import app.device.KlmsDataStore;
import app.device.LicenseBridge;

import common.ConstantsUtil;

import crypto.SecureDataGenerator;

import common.StateMapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import license.bean.LicenseBean;

import privacy.policy.util.PrivacyPolicyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LMNetworkRequest {
    /**
     * Selects the request flavour. Types 2 and 3 are plain GSLB exchanges. Types 5, 7, 10, 12 and
     * 14 are license jobs that may send a signed body. Any other value takes the encrypted
     * plain-JSON path. The value also drives the choice of key alias.
     */
    public final int callType;
    /**
     * The constructor appends the logging id in parentheses, so loggingId 7 yields
     * "ENTM:LMNetworkRequest(7)" as the tag for every log line of this instance.
     */
    public String logTag = "ENTM:LMNetworkRequest";

    /**
     * Raw 48-byte seed written by sendData on the encrypted path and read by decryptResponseBody
     * to derive the response key, so on one instance sendData must precede readResponseData for
     * non-GSLB calls.
     */
    public byte[] seed = null;

    /**
     * Stays null unless configureProxy finds both https.proxyHost and https.proxyPort;
     * openConnection uses it only when it is non-null.
     */
    public Proxy proxy = null;
    /**
     * Set by openConnection; getResponseCode, sendData and readResponseData dereference it without
     * a null check.
     */
    public HttpURLConnection connection = null;
    public final SecureDataGenerator randomSource;

    public LMNetworkRequest(int callType, int loggingId) {
        this.randomSource = new SecureDataGenerator();
        logTag = logTag + "(" + loggingId + ")";

        this.callType = callType;
    }

    /**
     * Reads one character at a time up to a newline or end of stream and returns them without the
     * newline, so an empty stream gives an empty string and a carriage return before the newline
     * is kept. The cap is checked before each append: once 524288 characters are held, the next
     * non-newline character throws instead of growing the buffer.
     */
    public static String readLimitedLine(BufferedReader reader) throws Exception {
        StringBuilder line = new StringBuilder();
        while (true) {
            int i = reader.read();
            if (-1 == i) {
                break;
            }
            char ch = (char) i;
            if (ch == '\n') {
                break;
            } else if (line.length() >= 512 * 1024) {
                throw new Exception("input too long");
            } else {
                line.append(ch);
            }
        }
        return line.toString();
    }

    /**
     * Throws when the application context is null, when there is no active network, or when the
     * active network lacks the internet capability; a null capabilities object stands for the
     * first two cases.
     */
    public final void checkNetworkAvailable() throws NetworkErrorException {
        Log.d("ENTM:KLMSApplication", "getAppContext");
        Context context = KLMSApplication.instance.getApplicationContext();
        NetworkCapabilities capabilities = null;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = connectivityManager.getActiveNetwork();
            if (n != null) {
                capabilities = connectivityManager.getNetworkCapabilities(n);
            }
        }
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            throw new NetworkErrorException(logTag + "Network not available");
        }
    }

    /**
     * A proxy is set only when https.proxyHost is non-empty and https.proxyPort is present. A
     * non-numeric port makes parseInt throw, which is caught and leaves proxy null, so the request
     * goes direct. With no host, the logged port stays -1.
     */
    public final void configureProxy() {
        try {
            String host = System.getProperty("https.proxyHost");
            int port = -1;
            if (host != null && !"".equalsIgnoreCase(host)) {
                String portStr = System.getProperty("https.proxyPort");
                if (portStr != null) {
                    port = Integer.parseInt(portStr);
                    InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                    this.proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
                }
            }
            Log.d(logTag, "checkProxyEnable(): proxyHost(https): " + host);
            Log.d(logTag, "checkProxyEnable(): proxyPort(https): " + port);
        } catch (Exception e) {
            Log.e(logTag, "checkProxyEnable() has " + Log.getStackTraceString(e));
            proxy = null;
        }
    }

    /**
     * Retry needed or Not for License and gslb call
     */
    public final boolean shouldRetry(int responseCode) {
        Log.i(logTag, "checkRetry().START");
        boolean shouldRetry = false;

        // Classifies by the hundreds digit. 200 or 204 gives type 2 and no retry, and 403 gives
        // type 4 with remainder 3 and no retry. Every other code, for example 301, 404 or 500, is
        // retried; 413 is retried too, since its remainder is 13, not 3.
        int type = responseCode / 100;

        if (type != 2) {
            shouldRetry = !(type == 4 && 3 == responseCode % 100);
        }

        Log.i(logTag, "checkRetry().END - " + shouldRetry);
        return shouldRetry;
    }

    /**
     * Disconnect the connection, if one was opened
     */
    public final void disconnect() {
        // Guards calls made when openConnection failed or never ran.
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    /**
     * Verify the response body with the public key and decrypt it
     */
    public final String decryptResponseBody(String encryptedBody, byte[] edKey, int alias) throws JSONException {
        String decryptedMessage = null;
        byte[] signatureData = null;
        byte[] iVector = null;
        byte[] encryptedData = null;
        int pudKeyAlias = alias;
        PublicKey rsaPublicKey;

        final int HEADS_EIGHTBYTES = 12;

        // The body is Base64 text. Its decoded bytes are both the data whose signature is checked
        // and, further down, the GCM ciphertext.
        signatureData = Base64.decode(encryptedBody, Base64.NO_WRAP);
        // The X-ED header decodes to a 12-byte IV followed by an RSA signature over the decoded
        // body. A header shorter than 12 bytes gives a negative array size and throws
        // NegativeArraySizeException.
        edKey = Base64.decode(edKey, Base64.NO_WRAP);
        iVector = new byte[HEADS_EIGHTBYTES];
        encryptedData = new byte[edKey.length - iVector.length];
        System.arraycopy(edKey, 0, iVector, 0, iVector.length);
        System.arraycopy(edKey, iVector.length, encryptedData, 0, encryptedData.length);

        byte[] digestKey = null;
        try {
            // Rebuilds the same 32-byte AES key sendData used by hashing the stored seed, which
            // needs sendData to have run on this instance.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(this.seed);
            digestKey = sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        SecretKeySpec keySpec = new SecretKeySpec(digestKey, "AES");

        boolean isChecked = false;

        if (LicenseBridge.defaultInstance == null)
            LicenseBridge.defaultInstance = new LicenseBridge();

        // The same alias that resolveKeyAlias gives for the request selects the verification key.
        rsaPublicKey = LicenseBridge.defaultInstance.loadKlmDecryptPublicKey(pudKeyAlias);
        // A missing key or a signature error is logged and leaves isChecked false, so the method
        // returns null rather than throwing; readResponseData then turns that null into a
        // NullPointerException.
        try {
            if (rsaPublicKey != null) {
                Signature signatureSHA256 = Signature.getInstance("SHA256withRSA");
                signatureSHA256.initVerify(rsaPublicKey);
                signatureSHA256.update(signatureData);
                isChecked = signatureSHA256.verify(encryptedData);
            } else {
                throw new InvalidKeyException(logTag +
                        "verityBodydata(): PublicKey is null.");
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "verityBodydata has " + Log.getStackTraceString(e));
        } catch (InvalidKeyException e) {
            Log.e(logTag, "verityBodydata has " + Log.getStackTraceString(e));
        } catch (SignatureException e) {
            Log.e(logTag, "verityBodydata has " + Log.getStackTraceString(e));
        }

        // Decryption runs only after the signature verifies. A GCM tag mismatch surfaces as a
        // BadPaddingException, which is caught, leaves the message null and raises JSONException.
        if (isChecked) {
            IvParameterSpec headSpec = new IvParameterSpec(iVector);

            try {
                Cipher c2 = Cipher.getInstance("AES/GCM/NoPadding");
                c2.init(Cipher.DECRYPT_MODE, keySpec, headSpec);
                decryptedMessage = new String(c2.doFinal(Base64.decode(
                        encryptedBody.getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP)), StandardCharsets.UTF_8);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (NoSuchPaddingException e1) {
                e1.printStackTrace();
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
            } catch (InvalidAlgorithmParameterException e1) {
                e1.printStackTrace();
            } catch (IllegalBlockSizeException e1) {
                e1.printStackTrace();
            } catch (BadPaddingException e1) {
                e1.printStackTrace();
            }

            if (decryptedMessage == null) {
                throw new JSONException(ConstantsUtil.concat(logTag, " DecryptedMessage Fail"));
            }
        } else {
            Log.e(logTag, "  Response Data Check : false");
        }
        return decryptedMessage;
    }

    /**
     * Encrypt sending body  with secret key
     */
    public final String encryptRequestBody(IvParameterSpec headSpec, byte[] seed, byte[] body) throws JSONException {
        String requestBody = null;

        try {
            // The seed parameter receives the SHA-256 digest from sendData, so the key is 32
            // bytes. A null digest makes SecretKeySpec throw, which is caught like any cipher
            // failure.
            SecretKeySpec keySpec = new SecretKeySpec(seed, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, headSpec);
            // The output is the ciphertext followed by the GCM tag, Base64-encoded without line
            // breaks. Any failure becomes a JSONException rather than a null return.
            requestBody = Base64.encodeToString(cipher.doFinal(body), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("ENTM:SecureDataGenerator", "SecureDataGenerator.getEncryptedNetworkData() : Encrypt Exception");
            e.printStackTrace();
            requestBody = null;
        }

        if (requestBody == null) {
            throw new JSONException(logTag + "getEncryptedBody is Null");
        }
        return requestBody;
    }

    /**
     * Find the public key alias to use
     */
    public final int resolveKeyAlias(boolean onPremise) {
        String logTag = this.logTag;
        int callType = this.callType;
        int SERIAL_NEW = 3;
        int SERIAL_OLD = 8;
        // Maps the call type to a serial index through StateMapper; only indexes 3 and 8 change
        // the alias.
        int seriCall = StateMapper.indexOf(ConstantsUtil.toCallState(callType));
        // The result is always 1, 2, 5 or 6. Index 3 gives 5, or 6 on premise; index 8 gives 1, or
        // 2 on premise; any other index logs an error and falls back to 1.
        int pudKeyAlias = 1;
        if (SERIAL_NEW == seriCall) {
            pudKeyAlias = onPremise ? 6 : 5;
            Log.d(logTag, "getPUDSerialNumber >> ALIAS : " + ConstantsUtil.aliasName(pudKeyAlias));
        } else if (SERIAL_OLD == seriCall) {
            if (onPremise) {
                pudKeyAlias = 2;
            }
            Log.d(logTag, "getPUDSerialNumber >> ALIAS : " + ConstantsUtil.aliasName(pudKeyAlias));
        } else {
            Log.e(logTag, "getPUDSerialNumber(): Not matched SerialNumber.");
        }
        return pudKeyAlias;
    }

    /**
     * Checks the arguments rather than the fields, and treats call type 0 like a null.
     */
    public final void checkNullParameters(int callType, String host, LicenseBean licenseBean, JSONObject bodyDataJson) {
        if (bodyDataJson == null || host == null
                || callType == 0 || licenseBean == null) {
            throw new InvalidParameterException(logTag + "nullParameterCheck().Null Parameter");
        }
    }

    /**
     * Read, verify, decrypt the Response-Data
     */
    public final String readResponseData(int responseCode, boolean onPremise) throws Exception {
        Log.i(logTag, "readResponseData().START - HTTP response code: " + responseCode);
        InputStreamReader reader = null;
        BufferedReader in = null;
        String responseBody = null;
        int callType = this.callType;
        try {
            // Success and redirect codes read the normal stream. Any other code reads the error
            // body, so an error response is still parsed and, off the GSLB path, decrypted.
            if ((responseCode == HttpURLConnection.HTTP_OK) ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ) {
                reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            } else {
                reader = new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8);
            }
            in = new BufferedReader(reader);

            Log.d(logTag, "readResponseData : STATES >> " + ConstantsUtil.callTypeName(callType));
            // GSLB calls are answered in plain text
            if (2 == callType || 3 == callType) {
                Log.d(logTag, "readResponseData(): from GSLB");
                // Returns only the first line; anything after the first newline is ignored.
                responseBody = readLimitedLine(in);
            } else {
                Log.d(logTag, "readResponseData(): RNA1.4 Data");
                Log.d(logTag, "Content-Type: " + connection.getHeaderField("Content-Type"));
                Log.d(logTag, "X-ED: " + connection.getHeaderField("X-ED"));
                // Without X-ED the body is never read, responseBody stays null, and the
                // NullPointerException below carries the response code.
                String edKey = connection.getHeaderField("X-ED");
                if (!TextUtils.isEmpty(edKey)) {
                    responseBody = decryptResponseBody(readLimitedLine(in), edKey.getBytes(StandardCharsets.UTF_8), resolveKeyAlias(onPremise));
                }
                if (responseBody == null) {
                    throw new NullPointerException(logTag + "readResponseData: " + responseCode);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (reader != null) {
                reader.close();
            }
            Log.i(logTag, "readResponseData().END");
        }
        // Applies to both paths, so a blank first line from a GSLB server raises
        // JsonEmptyException.
        if (TextUtils.isEmpty(responseBody)) {
            throw new JsonEmptyException();
        }
        return responseBody;
    }

    /**
     * getResponseCode
     */
    public final int getResponseCode() throws IOException {
        // Needs openConnection to have run; for a request body to be sent, sendData must run
        // before this.
        return connection.getResponseCode();
    }

    /**
     * Builds the request body (encrypted except for GSLB calls) and sends it
     */
    public final void sendData(JSONObject bodyDataJson, int requestCount, boolean onPremise) throws IOException, JSONException {
        Log.i(logTag, "sendData().START - URL >> " + connection.getURL());

        String requestBodyData = null;

        // Timeouts and caching
        connection.setConnectTimeout(10000);
        // The ten-second connect limit and two-minute read limit apply to every call type.
        connection.setReadTimeout(120000);
        connection.setUseCaches(false);

        // Type 3 returns before setDoOutput, so no body is written and bodyDataJson is never read.
        // The request method stays at the connection's default.
        if (3 == callType) {
            Log.d(logTag, "sendData(): GSLB_POLICY_CALL");
            connection.setRequestProperty("Content-Type", "application/json");
            return;
        } else if (2 == callType) {
            Log.d(logTag, "sendData(): GSLB_CALL");
            connection.setRequestProperty("Content-Type", "application/json");
            // Type 2 sends the JSON as-is, unencrypted, through the shared write code at the end.
            requestBodyData = bodyDataJson.toString();
        } else {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/knox-crypto-stream");

            Log.i(logTag, "getBodyDATA().START");
            int pudKeyAlias = resolveKeyAlias(onPremise);

            SecureRandom secureRandom = SecureDataGenerator.random;
            // The seed is used twice: it is RSA-encrypted into X-ED, and it is kept in the seed
            // field for decrypting the response.
            byte[] seed = secureRandom.generateSeed(48);
            this.seed = seed;

            // If SHA-256 were unavailable, digestKey would stay null and encryptRequestBody would
            // then throw JSONException.
            byte[] digestKey = null;
            try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(seed);
            digestKey = sha256.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // A fresh 12-byte IV is drawn for every request, since GCM must never reuse a nonce
            // with the same key.
            IvParameterSpec ivSpec = new IvParameterSpec( secureRandom.generateSeed(12) );
            // License jobs
            if (5 == callType
                    || 7 == callType
                    || 10 == callType
                    || 12 == callType
                    || 14 == callType
            ) {
                byte[] binaryEncodedData = null;
                try {
                    binaryEncodedData = PrivacyPolicyUtils.makePkcsSignedData(bodyDataJson.toString());
                } catch (Exception e) {
                    Log.e(logTag, "getBodyData(): makePKCSSignedData has " + Log.getStackTraceString(e));
                    binaryEncodedData = null;
                }
                // The signed PKCS body (rna1.4b) is sent only on a first, non-on-premise attempt
                // whose signing succeeded; otherwise the plain JSON goes out as rna1.4a.
                if (requestCount < 2 && binaryEncodedData != null && !onPremise) {
                    Log.d(logTag, "getBodyData(): RNA1.4-B for License Job");
                    connection.setRequestProperty("X-SS", "rna1.4b");
                    requestBodyData = encryptRequestBody(ivSpec, digestKey, binaryEncodedData);
                } else {
                    Log.d(logTag, "getBodyData(): RNA1.4-A for License Job");
                    connection.setRequestProperty("X-SS", "rna1.4a");
                    requestBodyData = encryptRequestBody(ivSpec, digestKey,
                            bodyDataJson.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // KNOX_METRICS
                Log.d(logTag, "getBodyData(): RNA1.4-A for KNOX_METRICS Job");
                connection.setRequestProperty("X-SS", "rna1.4a");
                requestBodyData = encryptRequestBody(ivSpec, digestKey,
                        bodyDataJson.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Epoch milliseconds, sent as a decimal string.
            connection.setRequestProperty("client_request_time_stamp",
                    "" + System.currentTimeMillis());

            // Identifier of the server key that matches the alias
            String serverCertId;
            // resolveKeyAlias returns only 1, 2, 5 or 6. A value outside 1 to 6 throws
            // NullPointerException before any body is sent.
            switch (pudKeyAlias) {
                case 1:
                    serverCertId = "7E35E09906637A0794DE040F68A0605E657A19ED7023CBE7E44DE2D36D0196F5";
                    break;
                case 2:
                    serverCertId = "F6EA2CEDFA8880383B4560265A6FEC55F512C248D1DEBBDB8950AA0E49608B54";
                    break;
                case 3:
                    serverCertId = "B2EF5B5A76A7542C1E8316996AE8C87ABA56407C2AF293422BA567879393B8B9";
                    break;
                case 4:
                    serverCertId = "3E47DFC18BDF453CE4CD356B6C6D6FC73D35FACD56154FD4761AC456EF3A859D";
                    break;
                case 5:
                    serverCertId = "elmkeyv1";
                    break;
                case 6:
                    serverCertId = "elm_onprem_29812";
                    break;
                default:
                    throw new NullPointerException();
            }
            connection.setRequestProperty("X-SN", serverCertId);

            // X-ED: IV followed by the RSA-encrypted seed
            if (LicenseBridge.defaultInstance == null)
                LicenseBridge.defaultInstance = new LicenseBridge();
            LicenseBridge bridge = LicenseBridge.defaultInstance;
            String encryptedKey;
            try {
                PublicKey publicKey = bridge.loadKlmDecryptPublicKey(pudKeyAlias);
                if (publicKey == null) {
                    throw new Exception("getEncryptedRSAKey(): publicKey is null.");
                }
                // Uses OAEP with SHA-1 through the "BC" provider. A failure here, or a missing
                // key, is caught and leaves encryptedKey null.
                Cipher rsaCipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA-1AndMGF1Padding", "BC");
                rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] encryptedSeed = rsaCipher.doFinal(seed);
                // The layout is the IV first, then the RSA output. With a 2048-bit key the RSA
                // block is 256 bytes, so keyData is 268 bytes before Base64, the same IV-first
                // split that decryptResponseBody applies to the reply's X-ED.
                byte[] keyData = new byte[encryptedSeed.length + ivSpec.getIV().length];
                keyData[encryptedSeed.length + ivSpec.getIV().length - 1] = 0;
                System.arraycopy(ivSpec.getIV(), 0, keyData, 0, ivSpec.getIV().length);
                System.arraycopy(encryptedSeed, 0, keyData, ivSpec.getIV().length, encryptedSeed.length);
                encryptedKey = Base64.encodeToString(keyData, Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e("ENTM:SecureDataGenerator", "SecureDataGenerator.getEncryptedRSAKey() : Encrypt Exception");
                e.printStackTrace();
                encryptedKey = null;
            }
            connection.setRequestProperty("X-ED", encryptedKey);

            Log.d(logTag, "getBodyData().EncryptedBody: " + requestBodyData);
            Log.d(logTag, "sendData().X-SS: " + connection.getRequestProperty("X-SS"));
            Log.d(logTag, "sendData().X-SN: " + connection.getRequestProperty("X-SN"));
            Log.d(logTag, "sendData().X-ED: " + connection.getRequestProperty("X-ED"));
            Log.d(logTag, "sendData().timestamp: " +
                    connection.getRequestProperty("client_request_time_stamp"));
        }
        Log.d(logTag, "sendData().Content-Type: " + connection.getRequestProperty("Content-Type"));
        //sending POST request
        connection.setDoOutput(true);
        // Buffers the UTF-8 bytes first. On the encrypted path the Base64 text is ASCII, so the
        // byte count equals the initial capacity.
        ByteArrayOutputStream bodyOutStream =
                new ByteArrayOutputStream(requestBodyData.length());
        bodyOutStream.write(
                requestBodyData.getBytes(StandardCharsets.UTF_8));
        bodyOutStream.close();

        OutputStream os = null;
        DataOutputStream wr = null;
        try {
            // Both streams are closed in finally even when writing fails. The connection itself
            // stays open for getResponseCode and readResponseData.
            os = connection.getOutputStream();
            wr = new DataOutputStream(os);
            wr.write(bodyOutStream.toByteArray());
            wr.flush();
        } finally {
            if (wr != null) {
                wr.close();
            }
            if (os != null) {
                os.close();
            }
            Log.i(logTag, "sendData().END");
        }
    }

    public final void openConnection(String host) throws IOException {
        // A malformed host string throws MalformedURLException, which is an IOException.
        URL obj = new URL(host);
        if (obj.getProtocol().equalsIgnoreCase("https")) {
            try {
                SSLSocketFactory sc = HttpsURLConnection.getDefaultSSLSocketFactory();
                HttpsURLConnection.setDefaultSSLSocketFactory(sc);

                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                HttpsURLConnection.setDefaultHostnameVerifier(hv);

                Log.d(logTag, "trustCheckHosts");
            } catch (Exception e) {
                Log.e(logTag, "trustCheckHosts has " + Log.getStackTraceString(e));
            }
            // The proxy from configureProxy applies only to HTTPS.
            if (null == proxy) {
                connection = (HttpsURLConnection) obj.openConnection();
            } else {
                connection = (HttpsURLConnection) obj.openConnection(proxy);
            }
            Log.d(logTag, "HttpURLConnection >> HTTPS");
        } else if (Build.TYPE.equals("user")) {
            Log.e(logTag, "URL is not a HTTPS Host.");
            throw new IOException("URL is not a HTTPS Host.");
        } else {
            // Allow http URLs on eng binary.
            KlmsDataStore pref = KlmsDataStore.getInstance();
            if (((SharedPreferences) pref.storage).getBoolean("KLMS_HTTP_CONNECTION_ALLOWED", false)) {
                Log.i(logTag, "Allow http URLs on eng binary.");
                connection = (HttpURLConnection) obj.openConnection();
            } else {
                Log.e(logTag, "URL is not a HTTPS Host.");
                throw new IOException("URL is not a HTTPS Host.");
            }
        }
    }
}
