/*
 * Runs one HTTPS exchange with a license or GSLB server for a single ProcessStates value. A caller
 * checks parameters and connectivity, optionally resolves a proxy with CheckProxyEnable, opens the
 * connection with setNetworkConnection, sends with SendData, then reads the status with
 * receiverNetworkResponseCode, decides on retrying with checkRetry, reads the body with
 * readResponseData and ends with Disconnect. GSLB states exchange plain JSON. Every other state
 * sends an encrypted body with X-SS, X-SN, X-ED and timestamp headers, and receives a signed,
 * encrypted reply. The fields conn, proxy and randomK carry state between these calls, so
 * decrypting a reply depends on the randomK generated by the same object's SendData.
 */
package com.samsung.klmsagent.http;

import android.accounts.NetworkErrorException;
import android.util.Base64;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries.PUBSerialNumber;
import com.samsung.klmsagent.security.KLMSCertificateUtil;
import com.samsung.klmsagent.security.PKCSsigner;
import com.samsung.klmsagent.security.SecureDataGenerator;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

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
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is performed network connection and get/set data about Major process of request.
 * while request about license management
 */

public class LMNetworkRequest{

    /**
     * The constructor appends the async ID, so an ID of 5 gives log prefixes like
     * "LMNetworkRequest() : (5) : ".
     */
    private String TAG = "LMNetworkRequest() : ";
    /**
     * Holds the IV from the latest encrypted request; decryption does not read it and takes its IV
     * from the reply's X-ED header instead.
     */
    private IvParameterSpec InitVectorRNA1_4 = null;
    /**
     * Set fresh by each getbodyData call and read again in getDecryptedBody to derive the reply
     * key, so a second send on the same object replaces the key used for the first reply.
     */
    private byte[] randomK = null;
    /**
     * Stays null unless CheckProxyEnable builds one; null means setNetworkConnection opens a
     * direct connection.
     */
    private Proxy proxy = null;
    /**
     * Null until setNetworkConnection runs; SendData, readResponseData,
     * receiverNetworkResponseCode and Disconnect all dereference it.
     */
    private HttpURLConnection conn = null;
    /**
     * Selects the content type, whether the body is encrypted or signed, the serial number and how
     * the reply is decoded.
     */
    private ProcessStates states;
    private SecureDataGenerator secureDataGenerator;

    public LMNetworkRequest(ProcessStates states, int AsyncID){
        secureDataGenerator= new SecureDataGenerator();
        TAG += "("+AsyncID+") : ";
        this.states = states;
    }
    /**
     * This Method is for Checking Parameter
     */

    public void NullParameterCheck(JSONObject requestData
            , String serverURI
            , ProcessStates states
            , LicenseBean lmContianer) throws InvalidParameterException {
        // Only nullness is checked here; the contents of these arguments are not validated.
        if(requestData == null || serverURI == null || states == null || lmContianer ==null){
            throw new InvalidParameterException(TAG +"NullParameterCheck().Null Parameter");
        }
    }

    /**
     * This Method is for Checking Network Connectivity
     */
    public void NetworkEnableCheck() throws NetworkErrorException {
       if(!KLMSUtility.isPossibleNetwork()) {
          throw new NetworkErrorException(TAG+"NetworkEnableCheck().Network is disabled");
       }
    }
    /**
     * This Method is for Checking Proxy configuration
     */
    public void CheckProxyEnable(String mServerURI) {
        // Stays -1 in the log when no proxy host or port property is set.
        int proxyPort = -1;
        try {
            String proxyHost = System.getProperty("https.proxyHost");

            // A proxy is built only when the host is non-empty and a port property exists; with a
            // host but no port, the connection goes direct.
            if (proxyHost != null
                    && !"".equalsIgnoreCase(proxyHost)) {
                String temp = System.getProperty("https.proxyPort");
                if(temp != null){
                    proxyPort = Integer.parseInt(temp);
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(proxyHost, proxyPort);
                    proxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);
                }
            }
            KLMSLogger.d(this.TAG
                    + "CheckProxyEnable(): proxyHost(https): " + proxyHost );

            KLMSLogger.d(this.TAG
                    + "CheckProxyEnable(): proxyPort(https): " + proxyPort);
        } catch (Exception exception) {
            KLMSLogger.e(this.TAG + "CheckProxyEnable() has Exception.");
            // A non-numeric port (NumberFormatException) or an out-of-range port
            // (IllegalArgumentException) lands here, and clearing proxy also drops any proxy left
            // from an earlier call.
            proxy = null;
            exception.printStackTrace();
        }
    }


    /**
     * This Method is for opening the HTTPS connection
     */
    public void setNetworkConnection(String mServerURI) throws IOException {
        // A malformed URI throws MalformedURLException, which is an IOException.
        URL url = new URL(mServerURI);

        // Rejecting non-https URLs before opening is what makes the HttpsURLConnection casts below
        // hold.
        if(!url.getProtocol().equalsIgnoreCase("https")){
            KLMSLogger.e(this.TAG + "URL is not a HTTPS Host.");
            throw new IOException("URL is not a HTTPS Host.");
        }

        trustCheckHosts();
        if(proxy == null) {
            conn = (HttpsURLConnection) url.openConnection();
        } else {
            conn = (HttpsURLConnection) url.openConnection(proxy);
        }
        KLMSLogger.d(this.TAG + "HttpURLConnection >> HTTPS");
    }

    private void trustCheckHosts() {
        try{
            // Sets the process-wide default socket factory and hostname verifier to the values
            // currently returned; any exception is only logged.
            HttpsURLConnection.setDefaultSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            KLMSLogger.d(this.TAG + "trustCheckHosts");
        } catch (Exception e){
            KLMSLogger.e(this.TAG + "trustCheckHosts Exception");
              e.printStackTrace();
        }
    }

    /**
     * This Method is for Sending requestData
     */
    public void SendData(JSONObject sendData, int retryCnt) throws IOException, NullPointerException, JSONException {
        try {
            KLMSLogger.i(this.TAG + "Send request DATA().START - URL >> "+ conn.getURL());
            OutputStream os = null;
            DataOutputStream wr = null;

            // Only a 10-second connect timeout is set here; no read timeout is configured in this
            // class.
            conn.setConnectTimeout(10 * 1000);
            conn.setUseCaches(false);

            String bodyData = null;

            // The policy call returns before setDoOutput and before the inner try, so no body is
            // written and the "END" log is not printed.
            if(this.states == ProcessStates.GSLB_POLICY_CALL) {
                KLMSLogger.d(this.TAG + "SendData(): GSLB_POLICY_CALL");
                conn.setRequestProperty("Content-Type", "application/json");
                // The policy call sends no request body
                return;
            } else if( this.states == ProcessStates.GSLB_CALL || this.states == ProcessStates.GSLB_B2C_CALL ) {
                KLMSLogger.d(this.TAG + "SendData(): GSLB_CALL");
                conn.setRequestProperty("Content-Type", "application/json");
                bodyData = sendData.toString();
            } else {
                // All remaining states use POST with an encrypted body; getbodyData also sets the
                // X-* headers that are logged just below.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/knox-crypto-stream");
                bodyData = getbodyData(sendData, retryCnt);
                KLMSLogger.v(this.TAG + "SendData().X-SS: "+ conn.getRequestProperty("X-SS"));
                KLMSLogger.v(this.TAG + "SendData().X-SN: "+ conn.getRequestProperty("X-SN"));
                KLMSLogger.v(this.TAG + "SendData().X-ED: "+ conn.getRequestProperty("X-ED"));
                KLMSLogger.v(this.TAG + "SendData().timestamp: "+ conn.getRequestProperty("client_request_time_stamp"));
            }

            KLMSLogger.d(this.TAG + "SendData().SEND");
            KLMSLogger.v(this.TAG + "SendData().Content-Type: " + conn.getRequestProperty("Content-Type"));
            conn.setDoOutput(true);
            // The initial capacity counts characters, while getBytes encodes with the platform
            // default charset, so the buffer may grow.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(bodyData.length());
            bos.write(bodyData.getBytes());
            bos.close();
            try {
                os = conn.getOutputStream();
                wr = new DataOutputStream( os );
                wr.write( bos.toByteArray() );
                wr.flush();
            } finally {
                if(wr!= null) {
                    wr.close();
                }
                if( os != null) {
                    os.close();
                }
                KLMSLogger.i(this.TAG + "Send request DATA().END");
            }
        } catch (Throwable localThrowable) {
            throw localThrowable;
        }
    }

    private String getbodyData(JSONObject sendData, int retryCnt) throws IOException, JSONException, NullPointerException  {
        KLMSLogger.i(this.TAG + "getBodyDATA().START");
        // A fresh random key and a 12-byte IV are generated per call; the derived bodyKey encrypts
        // the body, while randomK and the IV go to the server inside X-ED.
        PUBSerialNumber XSN = getPUDSerialNumber();
        byte[] randomK = getRandomKData();
        byte[] bodyKey = secureDataGenerator.getEncryptedAESKey(randomK);
        IvParameterSpec IVSpec = getEncryptIVRNA1_4(12);
        byte[] DCCBody = null;
        String EncryptedBody;

        // Signing is tried only for the five license states and only while retryCnt is 0 or 1. For
        // example, KLM_ACTIVATE_REQUEST with retryCnt 2 falls to the else branch and sends an
        // unsigned "rna1.4a" body.
        if(retryCnt < 2 && (
                this.states == ProcessStates.ELM_ACTIVATE_REQUEST ||
                this.states == ProcessStates.ELM_VALIDATE_REQUEST ||
                this.states == ProcessStates.KLM_ACTIVATE_REQUEST ||
                this.states == ProcessStates.KLM_VALIDATION_REQUEST ||
                this.states == ProcessStates.KLM_DEACTIVATION_REQUEST
            )
        ) {
            try {
                DCCBody = PKCSsigner.makePKCSSignedData(KLMSContextManager.getContext(), sendData.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(DCCBody != null ) {
                KLMSLogger.d(this.TAG + "getbodyData(): RNA1.4-B for License Job");
                conn.setRequestProperty("X-SS", "rna1.4b");
                EncryptedBody = getEncryptedBody(IVSpec, bodyKey, DCCBody);

            } else {
                KLMSLogger.d(this.TAG + "getbodyData(): RNA1.4-A for License Job");
                conn.setRequestProperty("X-SS", "rna1.4a");
                EncryptedBody = getEncryptedBody(IVSpec, bodyKey, sendData.toString().getBytes());
            }
        } else {
            KLMSLogger.d(this.TAG + "getbodyData(): RNA1.4-A for Attribution Job");
            conn.setRequestProperty("X-SS", "rna1.4a");
            EncryptedBody = getEncryptedBody(IVSpec, bodyKey, sendData.toString().getBytes());
        }

        // These headers are set after encryption so that X-ED can carry the same randomK and IV
        // that produced the body.
        conn.setRequestProperty("client_request_time_stamp", System.currentTimeMillis() + "");
        conn.setRequestProperty("X-SN", XSN.getSerialNumebr());
        conn.setRequestProperty("X-ED", secureDataGenerator.getEncryptedRSAKey(randomK, IVSpec, XSN));

        KLMSLogger.v("getbodyData().EncryptedBody: " + EncryptedBody);

        return EncryptedBody;
    }

    private PUBSerialNumber getPUDSerialNumber() {
        PUBSerialNumber mResult;
        KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();
        // Collapses the specific request state into its category (ELM, KLM, CONTAINER,
        // ATTRIBUTION) to choose the serial number.
        ProcessStates processType = this.states.convertProcess(this.states);
        switch (processType){
            case ELM:
                mResult = PUBSerialNumber.NORMAL_SN;
                // An ELM request switches to NO_HOME_CALLING_SN when S-ELM is activated or when an
                // on-premise ELM GSLB URL is stored.
                if(preferences.getSELMActivated() || preferences.getELMOnPremiseGSLBUrl() != null) {
                    mResult = PUBSerialNumber.NO_HOME_CALLING_SN;
                }
                KLMSLogger.v(this.TAG + "getPUDSerialNumber >> ALIAS : "+ mResult.getAlias());
                break;
            case KLM:
            case CONTAINER:
                mResult = PUBSerialNumber.CLOUD_SN;
                if(preferences.getKLMOnPremiseGSLBUrl() != null){
                    mResult = PUBSerialNumber.ONPREM_SN;
                }
                KLMSLogger.v(this.TAG + "getPUDSerialNumber >> ALIAS : "+ mResult.getAlias());
                break;
            case ATTRIBUTION:
                mResult = PUBSerialNumber.B2C_RP_SN;
                KLMSLogger.v(this.TAG + "getPUDSerialNumber >> ALIAS : "+ mResult.getAlias());
                break;
            // An unmatched category is logged as an error but still yields CLOUD_SN rather than
            // failing.
            default:
                mResult = PUBSerialNumber.CLOUD_SN;
                KLMSLogger.e(this.TAG + "getPUDSerialNumber(): Not matched SerialNumber.");
                break;
        }
        return mResult;
    }

    private byte[] getRandomKData() {
        randomK = secureDataGenerator.getRandomKData();
        return randomK;
    }

    private IvParameterSpec getEncryptIVRNA1_4(int InitialVectorNumber) {
        InitVectorRNA1_4 = secureDataGenerator.getInitialVector(InitialVectorNumber);
        return InitVectorRNA1_4;
    }

    private String getEncryptedBody(IvParameterSpec IVSpec, byte[] bodyKey, byte[] plainText) throws JSONException, NullPointerException {
        String encryptedMessage = secureDataGenerator.getEncryptedNetworkData(IVSpec, bodyKey, plainText);
        // A null result from the generator is turned into a JSONException so that SendData's
        // callers see a checked failure.
        if (encryptedMessage == null) {
            throw new JSONException(TAG+"getEncryptedBody is Null");
        }
        return encryptedMessage;
    }

    /**
     * This Method is for get response code from HTTPS
     */
    public int receiverNetworkResponseCode() throws IOException {
        // Blocks until the server answers and throws IOException if no response can be read.
        return conn.getResponseCode();
    }
    /**
     * This Method is for check useful retry case while network communication
     */
    public boolean checkRetry(int requestCode, LicenseBean lmContainer) {
        KLMSLogger.i(TAG + "checkRetry().START");
        boolean result = false;
        // Branches on the status class. For example, 403 gives 4 with remainder 3, so no retry.
        // 404 retries, any 2xx stops, and every other class, including 3xx, 5xx and -1 (where
        // -1/100 is 0), retries.
        switch(requestCode/100) {
            case 4:
                if(requestCode%100 == 3) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            case 2:
                result = false;
                break;
            default:
                result = true;
                break;
        }
        KLMSLogger.i(this.TAG + "checkRetry().END - retrun :" + result);
        return result;
    }

    public String readResponseData(int responseCode) throws IOException, Exception {
        KLMSLogger.i(this.TAG + "readResponseData().START");
        BufferedReader br = null;
        String mResult;
        try {
            // Only 200, 301 and 302 are read from the normal stream; every other code is read from
            // the error stream.
            switch (responseCode) {
                case HttpsURLConnection.HTTP_OK:
                case HttpsURLConnection.HTTP_MOVED_PERM:
                case HttpsURLConnection.HTTP_MOVED_TEMP:
                    br = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
                    break;
                default:
                    br = new BufferedReader( new InputStreamReader( conn.getErrorStream() ) );
                    break;
            }

            KLMSLogger.d(this.TAG + "readResponseData : STATES >> "+ this.states.toString());
            // GSLB replies are returned as plain text with no signature check.
            if(ProcessStates.GSLB_POLICY_CALL == this.states || ProcessStates.GSLB_CALL == this.states || ProcessStates.GSLB_B2C_CALL == this.states){
                KLMSLogger.d(this.TAG + "readResponseData(): from GSLB");
                mResult = ReadDataFromBufferedReader(br);
            } else {
                KLMSLogger.d(this.TAG + "readResponseData(): RNA1.4 Data");
                KLMSLogger.v("Content-Type: " + conn.getHeaderField("Content-Type"));
                KLMSLogger.v("X-ED: " + conn.getHeaderField("X-ED"));
                String XEDStr = conn.getHeaderField("X-ED");

                // The serial number is recomputed from states in the same way as in getbodyData,
                // so it selects the public key used for the signature check.
                String plainTextRNA1_4 = getDecryptedBody(ReadDataFromBufferedReader(br), XEDStr.getBytes(), getPUDSerialNumber());

                // A null here means the signature check failed, and it surfaces as a
                // NullPointerException carrying the response code.
                if(plainTextRNA1_4 == null){
                    throw new NullPointerException("HttpsManager.readResponseData: " + responseCode);
                }else {
                    mResult = plainTextRNA1_4;
                }
            }

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally{
            // The reader is closed whether reading succeeds or throws.
            if(br!= null) {
                br.close();
            }
            KLMSLogger.i(this.TAG + "readResponseData().END");
        }
        return mResult;
    }

    /**
     * Returns only the first line, without its '\n'. Up to 524288 characters are kept, and one
     * more character before a newline throws "input too long"; an empty stream yields an empty
     * string.
     */
    private String ReadDataFromBufferedReader(BufferedReader br) throws Exception {
        StringBuilder sb = new StringBuilder();
        int intC;
        while((intC = br.read()) != -1) {
            char c = (char) intC;
            if(c != '\n') {
                if(sb.length()>=524288) {
                    throw new Exception("input too long");
                }
                sb.append(c);
            } else {
                break;
            }
        }
        return sb.toString();
    }

    private String getDecryptedBody(String cipherText, byte[] XEDStr, PUBSerialNumber XSN) throws JSONException, NullPointerException {
        // The reply body is Base64 text, and X-ED decodes to a 12-byte IV followed by the
        // signature bytes. For example, a 268-byte X-ED gives a 256-byte signature.
        byte[] response = Base64.decode(cipherText, Base64.NO_WRAP);
        String DecryptedMessage = null;
        byte[] XEDDecrypt = Base64.decode(XEDStr, Base64.NO_WRAP);

        byte[] IVSpecdata = new byte[12];
        // An X-ED shorter than 12 bytes makes this length negative and throws
        // NegativeArraySizeException.
        byte[] SignData = new byte[(XEDDecrypt.length - IVSpecdata.length)];

        System.arraycopy(XEDDecrypt, 0, IVSpecdata, 0, IVSpecdata.length);
        System.arraycopy(XEDDecrypt, IVSpecdata.length, SignData, 0, SignData.length);

        // The reply key comes from the same derivation of randomK that produced the request's
        // bodyKey.
        SecretKeySpec keySpec = new SecretKeySpec(secureDataGenerator.getEncryptedAESKey(randomK),"AES");

        // The signature is checked over the decoded ciphertext bytes before decrypting, while
        // decryption itself receives the Base64 text.
        if(verityBodydata(response, SignData, XSN)) {
            DecryptedMessage = secureDataGenerator.getDecryptedNetworkData(cipherText, keySpec, new IvParameterSpec(IVSpecdata));
            if(DecryptedMessage == null) {
                throw new JSONException(TAG + " DecryptedMessage Fail");
            }
        } else {
            KLMSLogger.e(this.TAG + "  Response Data Check : false");
        }

        return DecryptedMessage;
    }

    private boolean verityBodydata(byte[] cipherText, byte[] XEDStr, PUBSerialNumber XSN) {
        boolean result = false;
        KLMSCertificateUtil CertificateUtil = KLMSCertificateUtil.getKLMSCertificateUtil(KLMSContextManager.getContext());
        PublicKey publicKey = CertificateUtil.getKlmKeyDecryptPubllicKey(XSN);
        Signature Verify;
        try {
            // A missing key throws InvalidKeyException, which is caught below, so the method
            // returns false.
            if(publicKey != null) {
                Verify = Signature.getInstance("SHA256withRSA");
                Verify.initVerify(publicKey);
                Verify.update(cipherText);
                result = Verify.verify(XEDStr);
                return result;
            } else {
                throw new InvalidKeyException(TAG + "verityBodydata(): PublicKey is null.");
            }
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch(InvalidKeyException e) {
            e.printStackTrace();
        } catch(SignatureException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void Disconnect() {
        // Releases the connection opened by setNetworkConnection.
        conn.disconnect();
    }
}
