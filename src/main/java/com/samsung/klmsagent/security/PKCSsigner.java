/*
 * Builds a DER-encoded PKCS#7 SignedData blob for a text message, signed with SHA256withRSA using
 * a private key and certificate chain from the TIMA keystore. The public makePKCSSignedData first
 * prepares the device: it checks admin state, sets a default CCM profile through the Knox
 * ClientCertificateManager, and adds this package to its exempt list. Only then does it fetch the
 * chain and key and sign the message. The private overload assembles the ASN.1 by hand, computing
 * each nested length inside-out with getDERLength and then writing the bytes outside-in into one
 * exactly sized buffer. Failures inside the try block are logged and yield null.
 */
package com.samsung.klmsagent.security;

import android.content.Context;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.deviceAdminManager.DeviceAdminManager;
import com.samsung.klmsagent.util.KLMSLogger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.CCMProfile;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.tima_keychain.TimaKeychain;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class PKCSsigner {
	
	final static String TAG = "PKCSsigner(): ";
	
	/**
	 * Signs the message with the TIMA keystore key and wraps it in
	 * DER encoded PKCS7 SignedData.
	 * 
	 * @param ctx Context
	 * @param msg the message data
	 * @return The PKCS7 SignedData. If failed, returns null.
	 * @throws Exception
	 */
	public static byte[] makePKCSSignedData(Context ctx, String msg) throws Exception { 
		
		KLMSLogger.i (TAG + "makePKCSSignedData().START");
		byte[] ret = null;
		try {	
			// Paired with removeAdminActive in the finally block, which runs on every exit: normal
			// completion, the early null return, and any caught exception.
			DeviceAdminManager.getInstance().checkAdminActive();
			
			// A false result here covers both a missing ClientCertificateManager and a failed
			// setCCMProfile call, so either aborts signing.
			if(!setCCMProfileForDCC()) {
				/* If TIMA is not enable in a device, ClientCertificateManager will be null.
				 * Most TIMA functions are not available. */
				throw new Exception(TAG + "TIMA is not enabled.");
			}
			
			// The boolean result is not checked, so signing continues even if the package could
			// not be added to the exempt list.
			addPackageForWhiteList();
			
			// The chain needs at least two entries, because certs[0] becomes the signing
			// certificate and certs[1] the root. A shorter chain raises an index exception, which
			// the generic catch turns into a null result.
			X509Certificate[] certs = TimaKeychain.getCertificateChainFromTimaKeystore("Samsung default");		
			PrivateKey pk = SecurityUtils.getPrivateKey();
			
			if (pk == null || certs == null) {
				KLMSLogger.d (TAG + "Alias or certs is null");
				DeviceAdminManager.getInstance().removeAdminActive();
				return null;
			}
			
			// The same msg.getBytes() bytes are signed here and embedded as the content below.
			// This keeps the signature valid over exactly the embedded content, and the SHA-256
			// choice matches the hardcoded digest algorithm fields.
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(pk);
		    signature.update(msg.getBytes());
		    byte[] sig = signature.sign();
		  
		    /* makes PKCS7 SignedData */ 
			ret = makePKCSSignedData(certs[0], certs[1], msg.getBytes(), sig);		
		}catch (IllegalArgumentException e) {
			KLMSLogger.e(TAG + "makePKCSSignedData() has IllegalArgumentException.");
			e.printStackTrace();
		} catch (NullPointerException e) {
			KLMSLogger.e(TAG + "makePKCSSignedData() has NullPointerException.");
			e.printStackTrace();
		} catch (Exception e) {
			KLMSLogger.e(TAG + "makePKCSSignedData() has Exception.");
			e.printStackTrace();
		} finally {	
			DeviceAdminManager.getInstance().removeAdminActive();
			KLMSLogger.i (TAG + "makePKCSSignedData().END");
		}
		
		return ret;
	}
	
	/**
	 * Returns false, not an exception, when Knox returns no manager or a manager without a CCM
	 * version. The exception thrown inside the try is caught locally, so the caller sees only the
	 * boolean.
	 */
	public static boolean setCCMProfileForDCC() {
		KLMSLogger.i (TAG + "setCCMProfileForDCC().START");
		boolean ret = false;
		ClientCertificateManager mCCM = null;
		
		mCCM = EnterpriseKnoxManager.getInstance()
				.getClientCertificateManagerPolicy(KLMSContextManager.getContext());
		
		try {
	        /* If TIMA is not enable in a device, ClientCertificateManager will be null.
	         * Most TIMA functions are not available. */
	        if (null == mCCM || null == mCCM.getCCMVersion()) {
	            throw new Exception(TAG + "TIMA is not enabled.");
	        }
			
			CCMProfile profile = new CCMProfile();
			ret = mCCM.setCCMProfile(profile);
					
			if (!ret) {
				KLMSLogger.d (TAG + "setCCMProfileForDCC() : Failed to Set CCM Profile");
			}
			else {
				KLMSLogger.d (TAG + "setCCMProfileForDCC() : Set CCM Profile successful");
			}
		} catch (IllegalArgumentException e) {
			KLMSLogger.e(TAG + "setCCMProfileForDCC() has IllegalArgumentException.");
			e.printStackTrace();
		} catch (SecurityException e) {
			KLMSLogger.e(TAG + "setCCMProfileForDCC() has SecurityException.");
			e.printStackTrace();
		}catch (Exception e) {
			KLMSLogger.e(TAG + "setCCMProfileForDCC() has Exception.");
			e.printStackTrace();
		} finally {
			KLMSLogger.i (TAG + "setCCMProfileForDCC().END");
		}
		
		return ret;
	}
	
	/**
	 * An empty or null package name is only logged; it is still passed on. If the policy lookup
	 * returns null, the resulting NullPointerException is caught and the method returns false.
	 */
	public static boolean addPackageForWhiteList() {
		KLMSLogger.i (TAG + "addPackageForWhiteList().START");
		boolean ret = false;
		ClientCertificateManager mCCM = null;
		Context mContext = KLMSContextManager.getContext();
		
		try {
			String pkgName = mContext.getPackageName();
			mCCM = EnterpriseKnoxManager.getInstance().getClientCertificateManagerPolicy(mContext);
			if(pkgName == null || true == pkgName.isEmpty()) {
				KLMSLogger.d (TAG + "addPackageForWhiteList() : pkgName is empty");
			}
			else {
				KLMSLogger.d (TAG + "addPackageForWhiteList() : add package name : " + pkgName);
			}
			ret = mCCM.addPackageToExemptList(pkgName);
		} catch (IllegalArgumentException e) {
			KLMSLogger.e(TAG + "addPackageForWhiteList() has IllegalArgumentException.");
			e.printStackTrace();
		} catch (SecurityException e) {
			KLMSLogger.e(TAG + "addPackageForWhiteList() has SecurityException.");
		} catch (Exception e) {
			KLMSLogger.e(TAG + "addPackageForWhiteList() has Exception.");
			e.printStackTrace();
		} finally {
			KLMSLogger.i (TAG + "addPackageForWhiteList().END");
		}
		return ret;
	}
	
	/**
	 * Makes PKCS7 SignedData.
	 * It is a hard coded ASN.1 DER encoding.
	 */
	private static byte[] makePKCSSignedData(X509Certificate signingCert, X509Certificate deviceRootCert, byte [] msg, byte [] signature) throws NullPointerException, Exception{
		/* Hardcode version term to 1*/
		byte[] ver = {0x02, 0x01, 0x01};
		/* Hardcode digestAlgo to SHA256*/
		byte[] digestAlgo = {0x31, 0x0d, 0x30, 0x0b, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01};
		/* Hardcode contentType to PKCS7 Data*/
		byte[] contentType = {0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x07, 0x01, (byte)0xa0};
		/* OCTET STRING tag of the content */
		byte[] endIdentifierContent = {0x04};
		byte[] length1 = getDERLength(msg.length);
		// The extra 1 counts the OCTET STRING tag byte. For example, a 200-byte message gives
		// length1 = {0x81, 0xC8}, so length2 encodes 203 as {0x81, 0xCB}.
		byte[] length2 = getDERLength(msg.length+length1.length+1);
		byte [] content = msg;
		byte[] endIdentifierContent2 = {0x30};
		// contentType already ends with the tag byte that length2 belongs to, so this sum is the
		// full body of the encapsulated content SEQUENCE.
		int contentLen = contentType.length+length2.length+endIdentifierContent.length+length1.length+content.length;
		byte[] length3 = getDERLength(contentLen);
		
		/* certificates */
		byte[] cert1 = signingCert.getEncoded();
		byte[] cert2 = deviceRootCert.getEncoded();
		byte[] certHeader = {(byte) 0xa0};
		// Only two certificates are embedded, concatenated inside one tagged field with a single
		// length.
		int certLen = cert1.length+cert2.length;
		byte[] length4 = getDERLength(certLen);
		
		/* signer info version */
		byte[] signerVersion = {0x02, 0x01, 0x01};
		/* Signing Certificate's issuer details*/
		byte[] issuer = signingCert.getIssuerX500Principal().getEncoded();
		/* Signing Certificate's serial number */
		byte[] serial = signingCert.getSerialNumber().toByteArray();
		/* Signing Certificate's serial number length details*/
		byte[] serialHeader = {0x02};
		// BigInteger.toByteArray gives the minimal two's-complement form, with a leading zero byte
		// when the top bit is set, which is the form a DER INTEGER needs.
		byte[] serialNumLength = getDERLength(serial.length);
		/* Signing Certificate's issuer field length details*/
		byte[] issuerHeader = {0x30};		
		// issuer is already a complete DER Name with its own tag and length, so only the serial
		// INTEGER's tag and length are added here.
		byte[] length5 = getDERLength(issuer.length+serial.length+serialHeader.length+serialNumLength.length);
		/* digest algorithm (SHA256) */
		byte[] digestEncAlgo = {0x30, 0x0b, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01};
		/* signature algorithm */
		byte[] sigAlgo = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
		/* OCTET STRING header of a 256 byte signature */
		byte[] sig1 = {0x04, (byte) 0x82, 0x01, 0x00};
		byte[] sig2 = signature;
		byte[] signed1 = {0x30};
		// The body length counts sig2.length, but sig1 always declares a 256-byte OCTET STRING.
		// The encoding is consistent only when the RSA signature is exactly 256 bytes.
		int signerInfoLen = signerVersion.length+issuer.length+serial.length+serialHeader.length+serialNumLength.length+issuerHeader.length+length5.length+digestEncAlgo.length+sigAlgo.length+sig1.length+sig2.length;
		byte[] length6 = getDERLength(signerInfoLen);
		
		byte[] signInfoMain = {0x31};
		int signerInfosLen = signed1.length+signerInfoLen+length6.length;
		byte[] length7 = getDERLength(signerInfosLen);
		
		byte[] signedDataHeader = {(byte) 0x30};
		// Each field is counted as tag + length bytes + body. digestAlgo and ver already include
		// their own headers.
		int signedDataLen = ver.length+digestAlgo.length+endIdentifierContent2.length+contentLen+length3.length+certHeader.length+certLen+length4.length+
				signInfoMain.length+signerInfosLen+length7.length;
		byte[] length8 = getDERLength(signedDataLen);
		
		byte[] contentInfo = {(byte) 0xa0};
		int contentInfoLen = signedDataLen+signedDataHeader.length+length8.length;
		byte[] length9 = getDERLength(contentInfoLen);
		
		byte[] contentType2 = {0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x07, 0x02};
		byte[] pkcsHeader = {0x30};
		int len = contentType2.length+contentInfoLen+length9.length+contentInfo.length;
		byte[] length10 = getDERLength(len);

		// The capacity must equal the sum of every put below. A missed byte would trigger
		// BufferOverflowException, and an overcount would leave trailing zeros in array().
		ByteBuffer headerBuffer = ByteBuffer.allocate(len+pkcsHeader.length+length10.length);
		// The writes mirror the nesting: ContentInfo, then the tagged wrapper, then SignedData
		// with version, digest set, encapsulated content, certificates and signer infos. Each
		// header is written immediately before the body its length covers.
		headerBuffer.put(pkcsHeader);
		headerBuffer.put(length10);
		headerBuffer.put(contentType2);
		headerBuffer.put(contentInfo);
		headerBuffer.put(length9);
		headerBuffer.put(signedDataHeader);
		headerBuffer.put(length8);
		headerBuffer.put(ver);
		headerBuffer.put(digestAlgo);
		headerBuffer.put(endIdentifierContent2);
		headerBuffer.put(length3);
		headerBuffer.put(contentType);
		headerBuffer.put(length2);
		headerBuffer.put(endIdentifierContent);
		headerBuffer.put(length1);
		headerBuffer.put(content);
		headerBuffer.put(certHeader);
		headerBuffer.put(length4);
		headerBuffer.put(cert1);
		headerBuffer.put(cert2);
		headerBuffer.put(signInfoMain);
		headerBuffer.put(length7);
		// SignerInfo follows: version, issuer-and-serial SEQUENCE, digest algorithm, signature
		// algorithm, and finally the signature octets.
		headerBuffer.put(signed1);
		headerBuffer.put(length6);
		headerBuffer.put(signerVersion);
		headerBuffer.put(issuerHeader);
		headerBuffer.put(length5);
		headerBuffer.put(issuer);
		headerBuffer.put(serialHeader);		
		headerBuffer.put(serialNumLength);
		headerBuffer.put(serial);
		headerBuffer.put(digestEncAlgo);
		headerBuffer.put(sigAlgo);
		headerBuffer.put(sig1);
		headerBuffer.put(sig2);
		return headerBuffer.array();
	}

	/**
	 * Expects a non-negative length. Example: 300 shifts to 1 and then to 0, giving numOfBytes = 2
	 * and {0x82, 0x01, 0x2C}. 128 gives {0x81, 0x80}, while 127 stays the single byte {0x7F}.
	 */
	private static byte[] getDERLength(int lengthPart) {
	    /* Lengths up to 127 use the short form (a single byte). Longer lengths
	       use the long form: 0x80 | number of length bytes, followed by the
	       length in big-endian order.
	    */
	    if (lengthPart > 127) {
	        int numOfBytes = 1;
	        int tmp = lengthPart;
	        while ((tmp = tmp >>> 8) != 0)
	            numOfBytes++;
	        byte[] lenBytes = new byte[1 + numOfBytes];
	        lenBytes[0] = (byte) (0x80 | numOfBytes);
	        // Emits the bytes most significant first. The cast keeps only the low 8 bits of each
	        // shifted value.
	        for (int i = 1, shift = (numOfBytes - 1) * 8 ; i <= numOfBytes; i++, shift -= 8)
	            lenBytes[i] = (byte) (lengthPart >> shift);
	        return lenBytes;
	    } else {
	        return (new byte[] { (byte) lengthPart });
	    }
	}
}
