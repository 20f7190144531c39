/*
 * Handles AES-GCM encryption and decryption with a key and IV supplied by the caller, RSA-OAEP
 * encryption of a key, and SHA256withRSA signature checks, through a lazily created singleton.
 * Encrypted output is Base64 text with no line breaks. A failed decrypt throws JSONException. Both
 * RSA steps look up the public key for a serial number through KLMSCertificateUtil, using the
 * context held by KLMSContextManager. Other failures are logged or printed and become a null or
 * false result instead of propagating.
 */
package com.samsung.klmsagent.security;

import android.util.Base64;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.util.KLMSLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

public class KLMSCipherV3 {
	private static final String TAG = "KLMSCipherV3(): ";
    /**
     * Twelve bytes is the usual GCM nonce length; the methods below pass whatever IV they receive
     * without checking its length.
     */
    public static final int InitialVectorNum = 12;
     
    private static KLMSCipherV3 klmsCipher = null;
     
    private KLMSCipherV3(){
    }
     
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized KLMSCipherV3 getInstance()
    {
        if(klmsCipher == null )
            klmsCipher = new KLMSCipherV3();
        return klmsCipher;
    }
	/**
	 * Encrypts postData with AES/GCM/NoPadding, then Base64-encodes the ciphertext with the GCM
	 * tag appended by doFinal. It returns null if any step inside the try throws, and the
	 * exception is logged, not rethrown. The IvParameterSpec is built before the try, so a null
	 * initialVector throws NullPointerException to the caller.
	 */
	public String getGCMEncryptedDataBytes(SecretKeySpec keySpec, byte[] initialVector, byte[] postData) throws JSONException,NullPointerException{
		KLMSLogger.u(TAG + "getGCMEncryptedDataBytes().START");
		String encryptedDataString = null;
		IvParameterSpec IV = new IvParameterSpec(initialVector);
		try{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, IV);
			byte[] encryptetBytes = cipher.doFinal(postData);
			// Base64 output is ASCII, so building the String with the default charset does not
			// change it.
			encryptedDataString = new String(Base64.encode(encryptetBytes, Base64.NO_WRAP));
		} catch (Exception ex) {
			KLMSLogger.e(TAG + "getGCMEncryptedDataBytes() has Exception.", ex);
		}finally{
		    KLMSLogger.u(TAG + "getGCMEncryptedDataBytes().END");
		}
		return encryptedDataString;
	}
 	/**
 	 * Decrypts through decrypt256 and builds the plaintext String with the platform default
 	 * charset. Unlike the encrypt path, failure is reported: decryptedMessage stays null and a
 	 * JSONException is thrown, so callers that already handle JSON errors also catch a failed
 	 * decrypt.
 	 */
 	public String getGCMDecryptedDataBytes(byte[] data, SecretKeySpec keySpec, byte[] initialVector) throws JSONException,NullPointerException{
		
 		KLMSLogger.u(TAG + "getGCMDecryptedDataBytes().START");
		
		String decryptedMessage = null;

		try {
			IvParameterSpec IV = new IvParameterSpec(initialVector);

			byte[] decriptDataBytes = decrypt256(keySpec,IV, data);
			
			decryptedMessage = new String(decriptDataBytes);
						
		} catch (Exception ex) {
			KLMSLogger.e(TAG + "getGCMDecryptedDataBytes() has Exception.", ex);
		}
		
		
		// Example: a wrong key fails the GCM tag check, so decrypt256 returns null. new
		// String(null) then throws, the exception is logged above, and this branch throws.
		if (decryptedMessage == null) {
			throw new JSONException("DecryptedMessage is Null.");
		}
		KLMSLogger.u(TAG + "getGCMDecryptedDataBytes().END");
		return decryptedMessage;
	}
	
	/**
	 * Copies the key's encoded bytes and algorithm into a new SecretKeySpec, then decrypts with
	 * AES/GCM, which also verifies the tag. Each listed checked exception is printed and gives
	 * null. A tag mismatch arrives as AEADBadTagException, a BadPaddingException subtype, so it
	 * also gives null.
	 */
	private byte[] decrypt256(Key keySpec,
										 IvParameterSpec IV, byte[] cipherText) {
		byte[] decryptedText = null;
		try {	
			SecretKeySpec key = new SecretKeySpec(keySpec.getEncoded(),
				keySpec.getAlgorithm());
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, IV);
			decryptedText = cipher.doFinal(cipherText);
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
		return decryptedText;
	}

	/**
	 * Encrypts KLMSKey with RSA-OAEP (SHA-1, MGF1) from the "BC" provider, using the public key
	 * for mPUBSerialNumber; the result is ciphertext, not a signature. The input must fit one RSA
	 * block, which is the modulus length minus 42 bytes, e.g. 256 − 40 − 2 = 214 bytes for a
	 * 2048-bit key. Longer input throws and yields null.
	 */
	public byte[] getSignK(byte[] KLMSKey, EnumSeries.PUBSerialNumber mPUBSerialNumber){
		KLMSLogger.u(TAG + "getSignK().START");
		
		byte[] encryptedKLMSKey = null;
		try {
			KLMSCertificateUtil mKLMCertificateUtil = KLMSCertificateUtil.getKLMSCertificateUtil(KLMSContextManager.getContext());
			PublicKey klmKeyEncryptPublicKey = mKLMCertificateUtil.getKlmKeyDecryptPubllicKey(mPUBSerialNumber);
				
			if(klmKeyEncryptPublicKey == null){
				KLMSLogger.u(TAG + "getSignK() : publicKey is null");
				// The finally block still logs END on this early return.
				return encryptedKLMSKey;
			}
			
			Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding", "BC");	
			cipher.init(Cipher.ENCRYPT_MODE, klmKeyEncryptPublicKey);
			encryptedKLMSKey = cipher.doFinal(KLMSKey);
		} catch (Exception e) {
			KLMSLogger.e(TAG + "getSignK() has Exception.", e);
			
		} finally {
			KLMSLogger.u(TAG + "getSignK().END");
		}
		return encryptedKLMSKey;
	}
	
	/**
	 * Checks signedbody as a SHA256withRSA signature over bodyDataBytes, using the same public key
	 * lookup by serial number as getSignK. It returns false on a mismatch, and also when any step
	 * throws, for example when no key is found for the serial.
	 */
	public boolean verifyBodydata(byte[] bodyDataBytes, byte[] signedbody, EnumSeries.PUBSerialNumber mPUBSerialNumber){
		KLMSLogger.u(TAG + "verifyBodydata().START");
		 
        boolean result = false;
        try {

			KLMSCertificateUtil mKLMCertificateUtil = KLMSCertificateUtil.getKLMSCertificateUtil(KLMSContextManager.getContext());
			PublicKey verifyKey = mKLMCertificateUtil.getKlmKeyDecryptPubllicKey(mPUBSerialNumber);
			
			Signature systemSignature = Signature.getInstance("SHA256withRSA");
            systemSignature.initVerify(verifyKey);
            systemSignature.update(bodyDataBytes);
            result = systemSignature.verify(signedbody);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // result is logged here whether verification passed, failed or threw.
            KLMSLogger.u(TAG + "verifyBodydata().END : " + result);
        }

		return result;

	}
}
