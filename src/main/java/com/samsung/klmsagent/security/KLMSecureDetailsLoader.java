/*
 * Reads encrypted settings from an app asset and hands out single entries. getConfiguration reads
 * the whole asset, base64-decodes it and decrypts it with AES/CFB8, then parses the result as
 * JSON. The decryption key is the string from SecureKeyLoader.getTyrfingr and the IV is the fixed
 * ivBytes. Each getter calls getConfiguration anew, so every call repeats the read and decryption,
 * and returns one string entry or null when any step fails. The context must be set in
 * KLMSContextManager before any getter runs, and unpackKey works apart from all this, only
 * splitting a license string.
 */
package com.samsung.klmsagent.security;

import android.content.res.AssetManager;
import android.util.Base64;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.KLMSLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Util class for fetching Protection Parameter values from assets.
 * 
 */
public class KLMSecureDetailsLoader {
	/**
	 * Entry name read by getProtParam; B2C_LICENSE_PUB_PD and IV_VEC_PTR below play the same role
	 * for getB2CLicenseKey and getIvVector.
	 */
	private static final String PROT_PUB_PD = "PROT_PUB_PD";
	private static final String TAG = "KLMSecureDetailsLoader() : ";
    /**
     * For decrypting the configuration asset
     */
    private static final String CIPHER_ALGORITHM = "AES/CFB8/NoPadding"; // symmetric key algorithm
    /**
     * Key generation algorithm
     */
    private static final String KEY_GEN_ALGORITHM = "AES";
    
    /**
     * （KLMS server- client- agent certificate）file path
     */
    private static final String CER_PUBPKCS_PATH = "CER_PUBPKCS_PATH";
	
	private static final String B2C_LICENSE_PUB_PD="B2C_LICENSE_PUB_PD";
    
   
    /**
     * IV used only to decrypt the configuration asset; KLMSCipherV2 takes its IV from the
     * IV_VEC_PTR entry instead.
     */
    private static byte[] ivBytes = new byte[] {0,0x12,0,0,0x10,0x1,0x30,0x60,0,0,0x30,0,0,0x20,0,00};
    
    private static final String IV_VEC_PTR = "IV_VEC_PTR";
    
    
    /**
     * JSON encrypted file loader.
     * @return Returns JSONObject for retrieving the KEYS...
     */
   public static JSONObject getConfiguration(){
    	// Outside the try, so a null context makes this method throw rather than return null.
    	AssetManager assetManager = KLMSContextManager.getContext().getAssets();
    	InputStream fInStream = null;
    	BufferedInputStream bufferedInputStream = null;
    	ByteArrayOutputStream byteArrayOutputStream = null;
    	JSONObject klmsSecurityService=null;
    	byte[] encryptedConfig;
    	Cipher cipher;
    	
    	try {
			fInStream = assetManager.open("storm/twister.p12");
			
			
			 bufferedInputStream = new BufferedInputStream(fInStream);
			 byteArrayOutputStream = new ByteArrayOutputStream();
	        // Copies the asset in 100-byte chunks until read returns 0 or -1.
	        byte[] buffer = new byte[100];
	        int len = 0;
	        try {
	            while(true){
	                len = bufferedInputStream.read(buffer);
	                if(len>0){
	                    byteArrayOutputStream.write(buffer, 0, len);
	                }else{
	                    break;
	                }
	            }
	        } catch(Exception e) {
	            e.printStackTrace();
	            if(byteArrayOutputStream != null) {
	                byteArrayOutputStream.close();
	            }
	            if(bufferedInputStream != null) {
	                bufferedInputStream.close();
	            }
	        }
	        byteArrayOutputStream.close();
            bufferedInputStream.close();
            fInStream.close();
		
			encryptedConfig = byteArrayOutputStream.toByteArray();
			String tyrfingr = SecureKeyLoader.getTyrfingr();
			SecretKeySpec skeySpec ;
			// The native string's bytes in the default charset become the AES key; a length other
			// than 16, 24 or 32 bytes makes init throw, so null is returned.
			skeySpec = new SecretKeySpec(tyrfingr.getBytes(), KEY_GEN_ALGORITHM);
			cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
			// The asset holds base64 text, which is decoded before decryption.
			byte[] decryptedBaseTable =  cipher.doFinal(Base64.decode(encryptedConfig, Base64.NO_WRAP));
			 String strDecBaseTable =  new String(decryptedBaseTable);
			 klmsSecurityService = new JSONObject(strDecBaseTable);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	    
    	return klmsSecurityService;
    }
   
	/**
	 * Read prot param from assets folders.
	 * 
	 * @return null or value
	 */
	public static String getProtParam() {
		String str = null;
		JSONObject klmsSecurityService = getConfiguration();
		if (klmsSecurityService != null) {
			try {
				// getString throws when the entry is absent, so a missing entry also gives null.
				str = klmsSecurityService.getString(PROT_PUB_PD);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return str;
	}

	/**
	 * Read KLMS public pfx path from assets folder
	 * 
	 * @return null or value
	 */
	public static String getLicensePubPKCSPath() {
		String str = null;
		JSONObject klmsSecurityService = getConfiguration();
		if (klmsSecurityService != null) {
			try {
				str = klmsSecurityService.getString(CER_PUBPKCS_PATH);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return str;
	}

	/**
     * Read B2C license key from assets folder
     * 
     * @return null or value
     */
    public static String getB2CLicenseKey() {
        String str = null;
        JSONObject klmsSecurityService = getConfiguration();
        if (klmsSecurityService != null) {
            try {
                str = klmsSecurityService.getString(B2C_LICENSE_PUB_PD);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        return str;
    }
    
	public static byte[] getIvVector(){
		byte[] toReturn = null;
		JSONObject klmsSecurityService = getConfiguration();
		if (klmsSecurityService != null) {
			try{
			String ivPtrValue = klmsSecurityService.getString(IV_VEC_PTR);
			// The entry holds base64 text; the decoded bytes are returned as the IV.
			toReturn = Base64.decode(ivPtrValue, Base64.NO_WRAP);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return toReturn;
	}

	/**
	 * Unpacks key and extracts information from string.
	 * @param license packed license key
	 * @return map with the "gslb" and "license" parts, or null if the key is not on premise
	 */
	public static Map<String,String> unpackKey(String license){
		// A null license, a first segment shorter than five characters, or no text after '#'
		// throws, and the catch then returns null.
		Map<String, String> map = new HashMap<String, String>();
		try{			
			String[] parts = license.split("-");
			KLMSLogger.d(TAG+"unpackKey(): " + parts[0]);
			// Index 4 of the text before the first '-' decides the case; e.g. "ABCD5EF-GH#host"
			// gives parts[0] "ABCD5EF", whose character 4 is '5'.
			if(parts[0].charAt(4) == '5'){//on premise
				// Splits the whole string, so for the example subparts are "ABCD5EF-GH" and
				// "host": license keeps the part before '#' and gslb gets the part after it.
				String[] subparts = license.split("#");
				KLMSLogger.d(TAG+"KLMS_ONPREMISE_GSLB_HOST_URL: " + subparts[1]);
				map.put("gslb", subparts[1]);//GSLB
				map.put("license", subparts[0]);
			}else{
				// Any other character at index 4 gives null, not an empty map.
				return null; 
			}
		}catch(Exception e){
			KLMSLogger.e("error in on premise",e);
			return null;
		}	
		
		return map;
	}
}
