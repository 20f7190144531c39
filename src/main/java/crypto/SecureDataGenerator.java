/*
 * Builds a signed token for a request body. It picks a format id from the service type and from
 * whether the device reports an IMEI, then hashes that id with a device id, the service type,
 * optional extra data and the current time. The resulting 32-byte SHA-256 value is used as key and
 * IV material to encrypt the SHA-256 of the body with one of four cipher suites. The Base64
 * ciphertext is then spliced with the format id and a masked timestamp. getFormatId and getHash
 * are public helpers that keep no state between calls.
 */
package crypto;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.device.DeviceInfoCollector;

import org.json.JSONObject;

public final class SecureDataGenerator {
    /**
     * Maps cipher-suite ids 0 to 3, boxed as Byte, to JCE transformation names, and is read-only
     * once the class is initialised. Lookups must use Byte keys, as getSignatureData does, because
     * an Integer key never equals a Byte key.
     */
    public static final Map cipherSuites = Collections.unmodifiableMap(new HashMap() {
        {
            put((byte) 0, "AES/CBC/PKCS5Padding");
            put((byte) 1, "AES/ECB/PKCS5Padding");
            put((byte) 2, "DESede/CBC/PKCS5Padding");
            put((byte) 3, "DESede/ECB/PKCS5Padding");
        }
    });
    public static final SecureRandom random = new SecureRandom();

    /**
     * Matching is case-sensitive. Exactly "ELM" gives 0 or 1 and exactly "GSLB" gives 2 or 3,
     * taking the lower value of each pair when the collector returns a non-null IMEI. Any other
     * type gives -1, and a null serviceType throws NullPointerException.
     */
    public static byte getFormatId(String serviceType) {
        String imeiForDevice = DeviceInfoCollector.getImeiForDevice();
        if (serviceType.equals("ELM")) {
            return imeiForDevice != null ? (byte) 0 : (byte) 1;
        }
        if (!serviceType.equals("GSLB")) {
            return (byte) -1;
        }
        return imeiForDevice == null ? (byte) 3 : (byte) 2;
    }

    /**
     * Returns null for null data and whenever any step fails, so a caller gets either a complete
     * token or null.
     */
    public static String getSignatureData(String data, String serviceType, String extraData) {
        String result = null;
        if (data != null) {
            byte formatId = getFormatId(serviceType);
            if (formatId == -1) {
                Log.e("ENTM:SecureDataGenerator", "getSignatureData : dataFormatId is null");
                return null;
            }
            String hashedDeviceId;
            // For ELM the id comes from the device collector. For GSLB it is the "deviceid" string
            // read from the JSON body, so a body that is not JSON, or that lacks that key, yields
            // null here.
            if (serviceType.equalsIgnoreCase("ELM")) {
                hashedDeviceId = DeviceInfoCollector.getHashedDeviceId();
            } else if (serviceType.equalsIgnoreCase("GSLB")) {
                try {
                    if (serviceType.equalsIgnoreCase("GSLB")) {
                        hashedDeviceId = new JSONObject(data).getString("deviceid");
                    } else {
                        hashedDeviceId = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hashedDeviceId = null;
                }
            } else {
                hashedDeviceId = null;
            }
            if (hashedDeviceId == null) {
                Log.e("ENTM:SecureDataGenerator", "getSignatureData : deviceId is null");
                return null;
            }
            // This one clock reading is used both in the hash input and, masked, in the output
            // string.
            long currentTimeMillis = System.currentTimeMillis();
            byte[] fVValue;
            if (formatId <= 3 && currentTimeMillis >= 0) {
                Charset charset = StandardCharsets.UTF_8;
                // Passing null for missing extraData makes getHash leave that part out of the
                // hashed buffer entirely.
                fVValue = extraData != null ? getHash(formatId, hashedDeviceId.getBytes(charset), serviceType.getBytes(charset), extraData.getBytes(charset), currentTimeMillis) : getHash(formatId, hashedDeviceId.getBytes(charset), serviceType.getBytes(charset), null, currentTimeMillis);
            } else {
                fVValue = null;
            }
            if (fVValue == null) {
                Log.e("ENTM:SecureDataGenerator", "getSignatureData : F2Value is null");
                return null;
            }
            byte cipherSuiteId = -1;
            if (getFormatId(serviceType) == -1) {
                Log.e("ENTM:SecureDataGenerator", "getCiphersuite : dataFormatId is null");
            } else {
                // The suite comes from the two strings' hash codes. The int sum may overflow, but
                // % 4 still yields -3 to 3, and the cast and sign flip map that to 0 to 3. For
                // example, a sum of -7 gives -3, then 3, which is DESede/ECB.
                byte hashCode = (byte) ((hashedDeviceId.hashCode() + serviceType.hashCode()) % 4);
                cipherSuiteId = hashCode < 0 ? (byte) (hashCode * (-1)) : hashCode;
            }
            if (cipherSuiteId < 0 || cipherSuiteId >= 4) {
                Log.e("ENTM:SecureDataGenerator", "getSignatureData : ciphersuite(" + ((int) cipherSuiteId) + ") is invalid.");
                return null;
            }
            String cipherSuite = (String) cipherSuites.get(Byte.valueOf(cipherSuiteId));
            byte[] dataHash;
            try {
                // Only the 32-byte SHA-256 digest of the body is encrypted, not the body itself.
                MessageDigest instance = MessageDigest.getInstance("SHA-256");
                instance.update(data.getBytes(StandardCharsets.UTF_8));
                dataHash = instance.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
            String enc1Data;
            if (cipherSuites.containsValue(cipherSuite)) {
                if (dataHash != null) {
                    SecretKeySpec secretKeySpec;
                    IvParameterSpec ivParameterSpec;
                    // key and IV are both taken from the F2 value
                    if (cipherSuite.startsWith("AES")) {
                        // AES-128 takes F2 bytes 5 to 20 as the key and bytes 0 to 15 as the IV.
                        // DESede takes bytes 0 to 23 as a three-part key and bytes 0 to 7 as the
                        // IV. Every range fits within the 32-byte digest.
                        secretKeySpec = new SecretKeySpec(ByteBuffer.allocate(16).put(fVValue, 5, 16).array(), "AES");
                        ivParameterSpec = new IvParameterSpec(ByteBuffer.allocate(16).put(fVValue, 0, 16).array());
                    } else {
                        secretKeySpec = new SecretKeySpec(ByteBuffer.allocate(24).put(fVValue, 0, 24).array(), "DESede");
                        ivParameterSpec = new IvParameterSpec(ByteBuffer.allocate(8).put(fVValue, 0, 8).array());
                    }
                    try {
                        Cipher instance = Cipher.getInstance(cipherSuite);
                        // ECB suites are initialised without the IV.
                        if (cipherSuite.contains("CBC")) {
                            instance.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
                        } else {
                            instance.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                        }
                        // With PKCS5 padding, the 32-byte digest becomes 48 bytes under AES or 40
                        // bytes under DESede. With NO_WRAP that is 64 or 56 Base64 characters.
                        enc1Data = new String(Base64.encode(instance.doFinal(dataHash), Base64.NO_WRAP), StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        e.printStackTrace();
                        enc1Data = null;
                    }
                } else {
                    Log.e("ENTM:SecureDataGenerator", "getEnc1Data : data or F2Value is null");
                    enc1Data = null;
                }
            } else {
                enc1Data = null;
            }
            if (enc1Data == null) {
                Log.e("ENTM:SecureDataGenerator", "getSignatureData : enc1Data is null");
                return null;
            }
            if (enc1Data.length() < 24) {
                return null;
            }
            // the format id and the masked timestamp are inserted after the first five characters
            String substring = enc1Data.substring(0, 5);
            // The layout is five Base64 characters, then the format id as two decimal digits ("00"
            // to "03"), then the timestamp XORed with a fixed 64-bit constant, then the remaining
            // ciphertext. The timestamp part is lowercase hex without leading zeros, so its length
            // varies.
            result = String.format(Locale.US, "%s%02d%s%s", substring, Byte.valueOf(formatId), Long.toHexString(currentTimeMillis ^ 0xfbef10298f2d223aL), enc1Data.substring(5));
        }
        return result;
    }

    /**
     * Packs formatId, deviceId, serviceType, optional extraData and the timestamp in that order,
     * with no separators, and hashes them with SHA-256; the timestamp is an 8-byte big-endian
     * long. The +9 covers the format byte and the long, so a 64-byte id and "ELM" with no extra
     * data give a 76-byte buffer. Returns null if either required array is null or SHA-256 is
     * unavailable.
     */
    public static byte[] getHash(byte formatId, byte[] deviceId, byte[] serviceType, byte[] extraData, long timestamp) {
        if (deviceId == null || serviceType == null) {
            return null;
        }
        int length = deviceId.length + serviceType.length + 9;
        ByteBuffer allocate = ByteBuffer.allocate(extraData != null ? length + extraData.length : length);
        allocate.put(formatId);
        allocate.put(deviceId);
        allocate.put(serviceType);
        if (extraData != null) {
            allocate.put(extraData);
        }
        allocate.putLong(timestamp);
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(allocate.array());
            return instance.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
