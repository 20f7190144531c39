/*
 * Builds a request signature and encrypts, decrypts and wraps key material. For a signature,
 * several inputs are hashed with SHA-256 into a 32-byte value (F2): a format id from the service
 * name and IMEI presence, a device id, the service, an optional package and a timestamp. Slices of
 * F2 key one of four ciphers, picked from hash codes, which encrypts a SHA-256 digest of the
 * request data. The Base64 result is then spliced with the format id and a masked timestamp. The
 * other public methods stand alone: RSA key wrapping, AES-GCM and AES-CBC payload crypto, random
 * key and IV generation, and a persisted session seed.
 */
package com.samsung.klmsagent.security;

import android.util.Base64;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.deviceinfo.DeviceInfoCollector;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SecureDataGenerator
{
    /**
     * Maps suite index 0 to 3 to a JCE transformation; getCiphersuite yields the index, and
     * getEnc1Data accepts only names present here.
     */
    private static final Map<Byte, String> cipherSuites;
    /**
     * Serves as both the modulus in getCiphersuite and the bound checked in getSignatureData, so
     * it must equal the map size.
     */
    private static final int NUMCIPHERS = 4;

    private static final String AES256ALGORITHM = "AES/CBC/PKCS7Padding";

    /**
     * getDataFormatID matches service names case-sensitively, so callers must pass exactly these
     * strings.
     */
    public static final String ELM_SERVICE_NAME = "ELM";

    public static final String GSLB_SERVICE_NAME = "GSLB";

    static {
        Map<Byte, String> tmpMap = new HashMap<Byte, String>();
        tmpMap.put((byte)0, "AES/CBC/PKCS5Padding");
        tmpMap.put((byte)1, "AES/ECB/PKCS5Padding");
        tmpMap.put((byte)2, "DESede/CBC/PKCS5Padding");
        tmpMap.put((byte)3, "DESede/ECB/PKCS5Padding");
        cipherSuites = Collections.unmodifiableMap(tmpMap);
    }

    /**
     * Returns null when origData or serviceName is null or any later step fails. An optTimestamp
     * of 0 means the current time, and a null packageName leaves the package out of the F2 hash,
     * which changes F2.
     */
    public String getSignatureData(String origData, String serviceName, String packageName, long optTimestamp)
    {
        String deviceId = null;

        if (origData == null || serviceName == null)
        {
            return null;
        }

        // getDataFormatID compares names case-sensitively, so anything other than exactly ELM or
        // GSLB stops here, despite the equalsIgnoreCase checks below.
        byte dataFormatID = getDataFormatID(serviceName);
        if (dataFormatID == -1)
        {
            KLMSLogger.e("getSignatureData : dataFormatId is null");
            return null;
        }

        // ELM takes this device's id from DeviceInfoCollector; GSLB reads the "deviceid" field of
        // origData, which must then be a JSON object string.
        if (serviceName.equalsIgnoreCase(ELM_SERVICE_NAME))
        {
            deviceId = new DeviceInfoCollector(KLMSContextManager.getContext()).getDeviceId();
        }
        else if (serviceName.equalsIgnoreCase(GSLB_SERVICE_NAME))
        {
            deviceId = getDeviceID(serviceName, origData);
        }

        if (deviceId == null)
        {
            KLMSLogger.e("getSignatureData : deviceId is null");
            return null;
        }

        // Any non-zero value is used as given, so the same inputs and timestamp give the same F2;
        // a negative value makes getF2 return null.
        long timestamp;
        if (optTimestamp == 0L) {
            timestamp = System.currentTimeMillis();
        } else {
            timestamp = optTimestamp;
        }

        byte[] F2Value;
        if (packageName != null) {
            F2Value = getF2(dataFormatID, deviceId, serviceName, packageName, timestamp);
        } else {
            F2Value = getF2(dataFormatID, deviceId, serviceName, timestamp);
        }
        if (F2Value == null)
        {
            KLMSLogger.e("getSignatureData : F2Value is null");
            return null;
        }

        byte ciphersuite = getCiphersuite(serviceName, deviceId);
        // getCiphersuite returns -1 on its own errors and 0 to 3 otherwise, so this check only
        // rejects the error value.
        if (ciphersuite < 0 || ciphersuite >= NUMCIPHERS)
        {
            KLMSLogger.e("getSignatureData : ciphersuite(" + ciphersuite + ") is invalid.");
            return null;
        }

        String strCiphersuite = cipherSuites.get(ciphersuite);

        byte[]  MD5Data;
        try {
            // The 32-byte digest of origData's bytes in the default charset is what gets
            // encrypted, not origData itself.
            MessageDigest md =  MessageDigest.getInstance("SHA-256");
            md.update(origData.getBytes());
            MD5Data = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        // With an AES suite the 32-byte digest pads to 48 bytes, which is 64 Base64 characters;
        // with DESede it pads to 40 bytes, which is 56.
        String enc1Data = getEnc1Data(MD5Data, strCiphersuite, F2Value);
        if(enc1Data == null)
        {
            KLMSLogger.e("getSignatureData : enc1Data is null");
            return null;
        }

        return compriseSignatureData(enc1Data, dataFormatID, timestamp);
    }

    /**
     * Returns the "deviceid" string only for GSLB; another service, malformed JSON or a missing
     * key gives null, with parse errors printed rather than thrown.
     */
    private String getDeviceID(String serviceName, String baseData)
    {
        if (serviceName == null || baseData == null) {
            KLMSLogger.e("getDeviceID : serviceName or baseData is null");
            return null;
        }
        // deviceID is extracted from JSON type of data.
        // e.g. '{ "deviceid" : "fd43xc9df0f8sd",....}'
        String deviceID = null;
        try
        {
            JSONObject jsonObject;
            if( serviceName.equalsIgnoreCase(GSLB_SERVICE_NAME)){
                jsonObject = new JSONObject(baseData);
                deviceID = jsonObject.getString("deviceid");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return deviceID;
    }

    /**
     * Returns 0 or 1 for ELM and 2 or 3 for GSLB, the lower value when an IMEI is available, and
     * -1 otherwise. Example: GSLB without an IMEI gives 3.
     */
    private byte getDataFormatID(String serviceName)
    {
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(KLMSContextManager.getContext());
        byte dataFormatID = -1;
        if(serviceName == null)
        {
            KLMSLogger.e("getDataFormatID : serviceName is null");
        }
        else
        {
            String IMEI = deviceInfoCollector.getIMEI();

            if(serviceName.equals(ELM_SERVICE_NAME))
            {
                if( IMEI != null)
                {
                    dataFormatID = 0;
                }
                else
                {
                    dataFormatID = 1;
                }
            }

            else if(serviceName.equals(GSLB_SERVICE_NAME))
            {
                if( IMEI != null)
                {
                    dataFormatID = 2;
                }
                else
                {
                    dataFormatID = 3;
                }
            }
        }
        return dataFormatID;
    }

    /**
     * Both overloads return null unless all inputs are present, dataFormatId is at most 3 and
     * timestamp is non-negative; they differ only in whether package bytes enter the hash.
     */
    private byte[] getF2(byte dataFormatId, String IMEIorMAC, String serviceName, String packageName, long timestamp)
    {
        byte[] F2Value = null;
        if(serviceName != null && dataFormatId <= 3 && IMEIorMAC != null && packageName != null && timestamp >= 0L)
        {
            F2Value = md5bytes(dataFormatId, IMEIorMAC.getBytes(), serviceName.getBytes(), packageName.getBytes(), timestamp);
        }
        return F2Value;
    }

    private byte[] getF2(byte dataFormatId, String IMEIorMAC, String serviceName, long timestamp)
    {
        byte[] F2Value = null;
        if (serviceName != null && dataFormatId <= 3 && IMEIorMAC != null && timestamp >= 0L) {
            F2Value = md5bytes(dataFormatId, IMEIorMAC.getBytes(), serviceName.getBytes(), null, timestamp);
        }
        return F2Value;
    }

    /**
     * Returns the SHA-256 digest of: one format-id byte, device id bytes, service bytes, optional
     * package bytes, then the timestamp as 8 big-endian bytes. Example: format 0, id "abc",
     * service "ELM", no package gives 1+3+3+8 = 15 bytes. Null if a required array is null.
     */
    private byte[] md5bytes(byte dataFormatId, byte[]  imeiOrMacBytes, byte[] serviceNameBytes, byte[] packageNameBytes, long timestamp){
        byte[] hash = null;
        if(imeiOrMacBytes != null && serviceNameBytes != null)
        {
            // The size must exactly cover every put, or ByteBuffer throws BufferOverflowException;
            // Long.SIZE/8 is the 8 bytes putLong writes.
            int size = 1 + imeiOrMacBytes.length + serviceNameBytes.length + Long.SIZE/8;
            if (packageNameBytes != null){
                size = size + packageNameBytes.length;
            }
            ByteBuffer bf = ByteBuffer.allocate(size);

            bf.put(dataFormatId);
            bf.put(imeiOrMacBytes);
            bf.put(serviceNameBytes);
            if (packageNameBytes != null){
                bf.put(packageNameBytes);
            }
            bf.putLong(timestamp);
            try
            {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(bf.array());
                hash = md.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return hash;
    }

    /**
     * Java's remainder keeps the sign of the sum, so values run from -3 to 3 and negatives are
     * flipped. Example: a sum of -7 gives -3, returned as 3. An overflowing sum only wraps, so the
     * result stays in 0 to 3. Returns -1 on null input or an unknown service.
     */
    private byte getCiphersuite(String serviceName, String deviceId)
    {
        byte num = -1;
        if(serviceName == null)
        {
            KLMSLogger.e("getCiphersuite : serviceName is null");
        }
        else if(getDataFormatID(serviceName) == -1)
        {
            KLMSLogger.e("getCiphersuite : dataFormatId is null");
        }
        else if (deviceId == null)
        {
            KLMSLogger.e("getCiphersuite : deviceId is null");
        }
        else
        {
            int num_int = (deviceId.hashCode() + serviceName.hashCode()) % NUMCIPHERS;
            num = (byte)num_int;
            if (num < 0)
                num *= -1;
        }
        return num;
    }

    /**
     * Returns Base64 without line breaks, or null for an unknown suite, null input or any cipher
     * error.
     */
    private String getEnc1Data(byte[] data, String cipher, byte[] F2Value)
    {
        String result = null;
        if (cipherSuites.containsValue(cipher))
        {
            if (data == null || F2Value == null)
            {
                KLMSLogger.e("getEnc1Data : data or F2Value is null");
                return result;
            }

            IvParameterSpec iv;
            Key sKey;
            // F2Value is a 32-byte digest, so every slice fits: AES takes bytes 5 to 20 as key and
            // 0 to 15 as IV; DESede takes bytes 0 to 23 as key and 0 to 7 as IV.
            if (cipher.startsWith("AES"))
            {
                sKey = new SecretKeySpec(ByteBuffer.allocate(16).put(F2Value, 5, 16).array(), "AES");
                iv = new IvParameterSpec(ByteBuffer.allocate(16).put(F2Value, 0, 16).array());
            }
            else
            {
                sKey = new SecretKeySpec(ByteBuffer.allocate(24).put(F2Value, 0, 24).array(), "DESede");
                iv = new IvParameterSpec(ByteBuffer.allocate(8).put(F2Value, 0, 8).array());
            }

            Cipher encryptor;
            try
            {
                encryptor = Cipher.getInstance(cipher);
                // ECB suites take no IV, so the IV built above is passed only in CBC mode.
                if (cipher.contains("CBC"))
                {
                    encryptor.init(Cipher.ENCRYPT_MODE, sKey, iv);
                }
                else
                {
                    encryptor.init(Cipher.ENCRYPT_MODE, sKey);
                }
                byte[] enc = encryptor.doFinal(data);

                result = new String(Base64.encode(enc, Base64.NO_WRAP));

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * After the first five Base64 characters, inserts the format id as two digits (2 becomes "02")
     * and the masked timestamp in hex. The hex drops leading zeros, so that part has no fixed
     * width. Ciphertext under 24 characters gives null.
     */
    private String compriseSignatureData(String hash, byte dataFormatId, long timestamp)
    {
        String result = null;
        if (hash != null && hash.length() >= 24)
        {
            result = String.format("%s%02d%s%s", hash.substring(0, 5), dataFormatId, xor(timestamp), hash.substring(5));
        }
        return result;
    }

    /**
     * XOR with a fixed 64-bit constant; applying the same XOR again restores the timestamp. The
     * hex is unsigned lowercase.
     */
    private String xor(Long orig)
    {
        long xor = orig ^ 0xFBEF10298F2D223AL;
        return Long.toHexString(xor);
    }

    /**
     * RSA PKCS#1 v1.5 encrypts the raw key bytes followed by the IV bytes, using the public key
     * for the given serial number, and returns Base64. Example: a 32-byte key and 16-byte IV make
     * 48 bytes, which must fit within the modulus size minus 11. Null on any failure, including a
     * missing key.
     */
    public String getEncryptedAESSessionKey(Key inKey, IvParameterSpec InitialVector, EnumSeries.PUBSerialNumber mPUBSerialNumber)
    {
        String mResult = null;
        byte[] encryptedSessionKey = null;
        KLMSCertificateUtil klmsCertificateUtil
                   = KLMSCertificateUtil.getKLMSCertificateUtil(KLMSContextManager.getContext());
        try {
            PublicKey publicKey = klmsCertificateUtil.getKlmKeyDecryptPubllicKey(mPUBSerialNumber);
            if (publicKey == null) throw new Exception("getEncryptedAESSessionKey(): publicKey is null.");

            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteBuffer plainText = ByteBuffer.allocate(inKey.getEncoded().length + InitialVector.getIV().length);
            plainText.put(inKey.getEncoded());
            plainText.put(InitialVector.getIV());
            encryptedSessionKey = rsaCipher.doFinal(plainText.array());
            ByteBuffer bf = ByteBuffer.allocate(encryptedSessionKey.length);
            bf.put(encryptedSessionKey);
            mResult = new String(Base64.encode(bf.array(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * Encrypts randomK with RSA OAEP (SHA-1, MGF1) through the "BC" provider and returns Base64 of
     * the IV bytes followed by the RSA ciphertext, or null on any failure.
     */
    public String getEncryptedRSAKey(byte[] randomK, IvParameterSpec Iv, EnumSeries.PUBSerialNumber mPUBSerialNumber)
    {
        String mResult = null;
        KLMSCertificateUtil klmsCertificateUtil
                    = KLMSCertificateUtil.getKLMSCertificateUtil(KLMSContextManager.getContext());
        try {
            PublicKey publicKey = klmsCertificateUtil.getKlmKeyDecryptPubllicKey(mPUBSerialNumber);
            if (publicKey == null) throw new Exception("getEncryptedRSAKey(): publicKey is null.");

            final Cipher cipREO = Cipher.getInstance("RSA/NONE/OAEPWithSHA-1AndMGF1Padding", "BC");
            cipREO.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] resultKc = cipREO.doFinal(randomK);
            byte[] resultXED = new byte[resultKc.length + Iv.getIV().length];
            resultXED[(resultKc.length + Iv.getIV().length) - 1] = (byte) (0x00);
            System.arraycopy(Iv.getIV(), 0, resultXED, 0, Iv.getIV().length);
            System.arraycopy(resultKc, 0, resultXED, Iv.getIV().length, resultKc.length);
            mResult = Base64.encodeToString(resultXED, Base64.NO_WRAP);
        } catch (Exception e){
            KLMSLogger.e("SecureDataGenerator.getEncryptedRSAKey() : Encrypt Exception");
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * Returns the 32-byte SHA-256 digest of randomK, so equal inputs give equal bytes; null if
     * SHA-256 is unavailable.
     */
    public byte[] getEncryptedAESKey(byte[] randomK)
    {
        byte[] mResult = null;
        try
        {
            MessageDigest md =  MessageDigest.getInstance("SHA-256");
            md.update(randomK);
            mResult = md.digest();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * AES-GCM output carries the authentication tag after the ciphertext; the length of bodyKey
     * (16, 24 or 32 bytes) selects the AES key size. Null on failure.
     */
    public String getEncryptedNetworkData(IvParameterSpec IVSpec, byte[] bodyKey, byte[] plainData)
    {
        String mResult = null;
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(bodyKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, IVSpec);
            byte[] enc = cipher.doFinal(plainData);
            mResult = Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (Exception e){
            KLMSLogger.e("SecureDataGenerator.getEncryptedNetworkData() : Encrypt Exception");
            e.printStackTrace();
        }
        return mResult;
    }

    public String getEncryptedNetworkDataRNA1_2(String plainData, Key inKey, IvParameterSpec InitVector)
    {
        String mResult = null;
        try
        {
            byte[] InData = encrypt256(inKey , InitVector, plainData.getBytes());
            mResult = Base64.encodeToString(InData, Base64.NO_WRAP);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * Reverses getEncryptedNetworkData. A tag mismatch raises AEADBadTagException, a subclass of
     * BadPaddingException, so the result is null; unchecked exceptions, such as from null input,
     * are not caught.
     */
    public String getDecryptedNetworkData(String cryptoData, SecretKeySpec inkey, IvParameterSpec InitVector)
    {
        String mResult = null;
        try
        {
            Cipher AGNDecrypt = Cipher.getInstance("AES/GCM/NoPadding");
            AGNDecrypt.init(Cipher.DECRYPT_MODE, inkey, InitVector);

            byte[] mResultdata = AGNDecrypt.doFinal(Base64.decode(cryptoData.getBytes(), Base64.NO_WRAP));
            mResult = new String(mResultdata);
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }catch (InvalidKeyException e)
        {
           e.printStackTrace();
        }catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }

        return mResult;
    }

    /**
     * If decrypt256 returns null, the String constructor throws NullPointerException and the catch
     * returns null.
     */
    public String getDecryptedNetworkDataRNA1_2(String cryptoData, Key inKey, IvParameterSpec InitVector)
    {
        String mResult = null;
        try
        {
            byte[] receivedData = Base64.decode(cryptoData.getBytes(), Base64.NO_WRAP);
            byte[] msgArr = decrypt256(inKey, InitVector, receivedData);
            mResult = new String(msgArr);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return mResult;
    }

    public byte[] getRandomKData()
    {
        return (new SecureRandom()).generateSeed(RandomKNum);
    }

    /**
     * InitialVectorNum (16) matches the AES block size for CBC, and GCMInitialVectorNum (12) the
     * usual GCM nonce size.
     */
    public IvParameterSpec getInitialVector(int InitialVectorNumber)
    {
        return new IvParameterSpec(new SecureRandom().generateSeed(InitialVectorNumber));
    }

    public static final int InitialVectorNum = 16;

    public static final int GCMInitialVectorNum = 12;

    public static final int RandomKNum = 48;

    /**
     * Rebuilds the key from its encoded bytes and algorithm name. The listed checked exceptions
     * give null, while unchecked ones reach the caller.
     */
    private byte[] encrypt256(Key inKey, IvParameterSpec ivParameterSpec, byte[] plainData)
    {
        byte[] ciphertext = null;
        try
        {
            SecretKeySpec ks = new SecretKeySpec(inKey.getEncoded(), inKey.getAlgorithm());
            Cipher cipher = Cipher.getInstance(AES256ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, ks, ivParameterSpec);
            ciphertext = cipher.doFinal(plainData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return ciphertext;
    }

    private byte[] decrypt256(Key inKey, IvParameterSpec ivParameterSpec, byte[] cipherData)
    {
        byte[] plainData = null;
        try
        {
            SecretKeySpec ks = new SecretKeySpec(inKey.getEncoded(), inKey.getAlgorithm());
            Cipher cipher = Cipher.getInstance(AES256ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, ks, ivParameterSpec);
            plainData = cipher.doFinal(cipherData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return plainData;
    }

    /**
     * Returns a 32-byte AES key kept in shared preferences as Base64. The first call generates and
     * stores it, and later calls decode the stored value, so callers get the same bytes until the
     * preference changes. Null if generation or decoding fails.
     */
    public byte[] getSessionSEED()
    {
        KLMSSharedPreferences mPrefs = KLMSSharedPreferences.getInstance();
        String sessionSEED = mPrefs.getSessionSEED();
        byte[] mResult = null;
        try
        {
            String EncodedResult = sessionSEED;
            if(EncodedResult == null){
                SecretKey secretKey= null;
                try {
                    KeyGenerator keyGen   = KeyGenerator.getInstance("AES");
                    keyGen.init(256, new SecureRandom());
                    secretKey = keyGen.generateKey();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                if (secretKey == null)
                    return null;

                EncodedResult = Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);

                mPrefs.setSessionSEED(EncodedResult);
            }
            mResult = Base64.decode(EncodedResult, Base64.DEFAULT);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return mResult;
    }
}
