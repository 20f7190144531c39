package com.samsung.klmsagent.security;

import android.util.Base64;

import com.samsung.klmsagent.util.KLMSLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher class for encrypting and
 * decrypting data.
 * 
 */
public class KLMSCipher {

	// symmetric key algorithm
	private static final String CIPHER_ALGORITHM = "AES/CFB8/NoPadding";
	// Key generation algorithm
	private static final String KEY_GEN_ALGORITHM = "AES";
	private static KLMSCipher klmsCipher;
	private static SecretKeySpec skeySpec;
	private static final Object mSynch = new Object();
	// IV vector to be used by cipher
	private static byte[] ivBytes = new byte[] { 0, 0x12, 0, 0, 0x10, 0x1, 0x30,
			0x60, 0, 0, 0x30, 0, 0, 0x20, 0, 00 };

	private KLMSCipher() {
	};

	/**
	 * Returns the instance of the KLMSCipher.
	 * 
	 * @return KlMSCipher
	 */
	public static KLMSCipher getInstance() {
		if (klmsCipher == null) {
			synchronized (mSynch) {
				if (klmsCipher == null) {
					klmsCipher = new KLMSCipher();
				}
			}
		}
		return klmsCipher;
	}

	/**
	 * Method to decrypt message.
	 * 
	 * @param message
	 *            encrypted message
	 * @return decrypted message
	 */
	public synchronized String decryptMessage(String message) {
		KLMSLogger.d("decryptMessage() called for decrypting message.");
		String decryptedString = null;
		try {
			if (skeySpec == null) {
				createKey();
			}
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(
					ivBytes));
			decryptedString = new String(cipher.doFinal(Base64.decode(message,
					Base64.NO_WRAP)), "UTF-8");
			KLMSLogger.d("Message decrypted.");
		} catch (Exception exception) {
			KLMSLogger.e("Error in decrypting the message.", exception);
		}

		return decryptedString;
	}

	/**
	 * Encrypt message using AES algorithm
	 * 
	 * @param message
	 *            plain message
	 * @return encrypted message
	 */
	public synchronized String encryptMessage(String message) {
		KLMSLogger.d("encryptMessage() called for encrypting message.");
		String encryptedString = null;
		try {
			if (skeySpec == null) {
				createKey();
			}
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			byte[] messageBytes = message.getBytes("UTF-8");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(
					ivBytes));
			encryptedString = Base64.encodeToString(
					cipher.doFinal(messageBytes), Base64.NO_WRAP);
		} catch (Exception exception) {
			KLMSLogger.e("Error in encrypting the message.", exception);
		}
		return encryptedString;
	}

	/**
	 * Creation of Encryption key
	 * 
	 */
	private void createKey() {
		skeySpec = new SecretKeySpec(SecureKeyLoader.getTyrfingr().getBytes(),
				KEY_GEN_ALGORITHM);
	}

}
