/*
 * Encrypts and decrypts messages with a fresh AES key per message, and that key travels inside the
 * message under RSA. encryptMessage builds a 16-character key with createKey and encrypts the text
 * with AES/CFB8, using the IV from KLMSecureDetailsLoader.getIvVector. It encrypts the key with
 * RSA using KLMSCertificateUtil.getKlmKey, then returns the base64 RSA block, the base64 AES body
 * and the RSA block's length as four decimal digits. decryptMessage reads those digits, splits the
 * rest at that length, recovers the AES key with RSA and decrypts the body. One shared instance is
 * created lazily by getInstance, both public methods are synchronized on it, and failures are
 * logged and give null.
 */
package com.samsung.klmsagent.security;

import android.util.Base64;

import com.samsung.klmsagent.util.KLMSLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher class for encrypting and decrypting data.
 */
public class KLMSCipherV2 {
    private static final String CIPHER_ALGORITHM = "AES/CFB8/NoPadding"; // symmetric key algorithm
    private static final String RSA_CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String TAG = "KLMSCipherV2() : ";
    private static final String KEY_GEN_ALGORITHM = "AES";// Key generation algorithm
    private static KLMSCipherV2 klmsCipher;
    private static final Object mSynch = new Object();
    /**
     * Count of trailing characters that carry the decimal length of the RSA part; both methods
     * depend on this value.
     */
    private static final Integer keySpec = 4;
    
    private KLMSCipherV2() {}

    /**
     * Returns the instance of the KLMSCipherV2..
     * @return KlMSCipherv2.
     */
    public static KLMSCipherV2 getInstance() {
        if (klmsCipher == null) {
            synchronized (mSynch) {
                // Checked again inside the lock so that two threads racing here still create a
                // single instance.
                if (klmsCipher == null) {
                    klmsCipher = new KLMSCipherV2();
                }
            }   
        }
        return klmsCipher;
    }

    /**
     * Method to decrypt message.
     * @param message encrypted message.
     * @return  decrypted message.
     */
    public synchronized String decryptMessage(String message) {
        KLMSLogger.d("KLMSCipherV2() : decryptMessage()");
        String decryptedString = null;
        // Null, empty or whitespace-only input returns null without any cipher work.
        if (message == null || message.trim().equalsIgnoreCase("")) {
            decryptedString = null;
        } else {
            int lengthOfMessage = message.length();//find the length of the message
            // This parse is outside the try, so input shorter than four characters or with a
            // non-numeric tail throws to the caller instead of returning null; e.g. a message of
            // length 372 ending in "0344" gives keySize 344.
            int keySize = Integer.valueOf(message.substring(lengthOfMessage - keySpec, lengthOfMessage));// last digits hold the length of the encoded key
        
            try {
                // The first keySize characters are the base64 RSA block, e.g. characters 0 to 343.
                final String encodedKey = message.substring(0, keySize);
                Cipher rsaCipher = Cipher.getInstance(RSA_CIPHER_ALGORITHM);
                rsaCipher.init(Cipher.DECRYPT_MODE, KLMSCertificateUtil.getKlmKey());
                    
                // When the input came from encryptMessage, these bytes are the 16 ASCII characters
                // made by createKey, giving an AES-128 key.
                final byte[] key = rsaCipher.doFinal(Base64.decode(encodedKey.getBytes(), Base64.NO_WRAP));
                final SecretKeySpec randomSharedKey = new SecretKeySpec(key, KEY_GEN_ALGORITHM);
                Cipher decryptCipher = Cipher.getInstance(CIPHER_ALGORITHM);
                // The IV comes from the decrypted configuration asset, which getIvVector reads
                // again on every call.
                decryptCipher.init(Cipher.DECRYPT_MODE, randomSharedKey, new IvParameterSpec(KLMSecureDetailsLoader.getIvVector()));
                final String messageBody = message.substring(0, lengthOfMessage - keySpec);
                // Drops the trailing digits, then the RSA block; with the numbers above,
                // characters 344 to 367 are the base64 AES body.
                final byte[] encMsgBytes = Base64.decode(messageBody.substring(keySize, messageBody.length()), Base64.NO_WRAP);
                final byte[] rawMsgBytes = decryptCipher.doFinal(encMsgBytes);
                decryptedString = new String(rawMsgBytes);
            } catch (InvalidKeyException invKeyException) {
                KLMSLogger.e("Certificate : InvalidKeyException Exception" + invKeyException);
            } catch (NoSuchAlgorithmException noAlgoException) {
                KLMSLogger.e("Certificate : NoSuchAlgorithmException Exception" + noAlgoException);
            } catch (NoSuchPaddingException noPadException) {
                KLMSLogger.e("Certificate : NoSuchPaddingException Exception" + noPadException);
            } catch (IllegalBlockSizeException illEgalBlockException) {
                KLMSLogger.e("Certificate : IllegalBlockSizeException Exception" + illEgalBlockException);
            } catch (BadPaddingException badPaddException) {
                KLMSLogger.e("Certificate : BadPaddingException Exception" + badPaddException);
            } catch (InvalidAlgorithmParameterException e) {
                KLMSLogger.e("Certificate : InvalidAlgorithmParameterException Exception" + e);
            } catch (Exception e) {
                KLMSLogger.e("Certificate : Unknown Exception" + e);
            }
            
        }
        return decryptedString;
    }

    /**
     * Encrypts message with a random AES key, which is itself encrypted with RSA.
     * @param message plain message
     * @return RSA encrypted key, AES encrypted message and the padded key length
     */
    public synchronized String encryptMessage(String message) {
        KLMSLogger.d("KLMSCipherV2() : encryptMessage()");
        String encryptedString = null;
        String secInfoBase64 = null;
        SecretKeySpec skeySpec;
        try {
            String key = createKey();
            // The key string is all base64 ASCII, so its UTF-8 form is exactly 16 bytes.
            skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), KEY_GEN_ALGORITHM);
            Cipher aesPadded = Cipher.getInstance(CIPHER_ALGORITHM);
            // Uses the same IV source as decryptMessage; with a different IV the decrypted text
            // would not match.
            aesPadded.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(KLMSecureDetailsLoader.getIvVector()));
            byte[] data = message.getBytes();
            byte[] encryptedDataBytes = aesPadded.doFinal(data);
            Cipher rsaCipher = Cipher.getInstance(RSA_CIPHER_ALGORITHM);
            rsaCipher.init(Cipher.ENCRYPT_MODE, KLMSCertificateUtil.getKlmKey());
            // Only the 16-character key goes through RSA; the message itself was encrypted by AES
            // above.
            byte[] secInfoBytes = rsaCipher.doFinal(
                    (key).getBytes("UTF-8"));
            secInfoBase64 = Base64.encodeToString(secInfoBytes, Base64.NO_WRAP);
            // E.g. a 256-byte RSA result encodes to 344 characters, so "344" is padded to "0344";
            // a length of four or more digits is used as is.
            String padding = secInfoBase64.length() + "";
            String finalLengthStr;
            if (padding.length() < keySpec) {
                int finalLength = padding.length();
                int lengthRequiredToPad = keySpec - finalLength;
                finalLengthStr = padding;
                while (lengthRequiredToPad != 0) {
                    finalLengthStr = "0" + finalLengthStr;
                    lengthRequiredToPad--;
                }
                KLMSLogger.d("KLMSCipherV2() : Padded length is : " + finalLengthStr);
            } else {
                finalLengthStr = padding;
            }
            // Layout read back by decryptMessage: RSA block, AES body, then the length digits.
            StringBuffer finalString = new StringBuffer();
            finalString.append(secInfoBase64);
            finalString.append(Base64.encodeToString(encryptedDataBytes, Base64.NO_WRAP));
            finalString.append(finalLengthStr);
            encryptedString = finalString.toString();
        } catch (Exception e) {
            KLMSLogger.e("Error in encrypting the message.", e);
            encryptedString = null;
        }


        return encryptedString;
    }


    private String createKey() {
        StringBuffer buff = new StringBuffer();
        
        // get large random
        SecureRandom random = new SecureRandom();
        // 12 random bytes encode to exactly 16 base64 characters with NO_WRAP (12 / 3 * 4 = 16),
        // so the key already has the length the code below aims for.
        byte[] randomBytes = new byte[12];
        random.nextBytes(randomBytes);
        byte[] secureKey = Base64.encodeToString(randomBytes, Base64.NO_WRAP).getBytes();

        // pad with '1' up to sixteen characters
        if (secureKey.length < 16) {
            int dif = 16 - secureKey.length;
            while (dif != 0) {
                buff.append(1);
                dif--;
            }
            buff.append(new String(secureKey));
        } else {
            buff.append(new String(secureKey));
        }
            // Keeps the first 16 characters, which become a 16-byte AES key once encoded.
            return buff.toString().substring(0, 16); // cut to sixteen characters
    }
}
