package com.samsung.klmsagent.security;

import android.content.Context;
import android.content.res.AssetManager;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.util.KLMSLogger;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * 
 * Util class to get a KLMS certificate from the "certificates" asset folder.
 * 
 */

public class KLMSCertificateUtil {
	
	private static final String TAG = "KLMSCertificateUtil(): ";
	private static KLMSCertificateUtil klmCertificateFactory = null;	
	private static Context certResContext = null;
	
	private KLMSCertificateUtil() {

	}
	
	/**
	 * Call getKLMSCertificateUtil() function to get a KLMSCertificateUtil object.
	 * It creates the KLMSCertificateUtil object only once.
	 * 
	 * @return KLMSCertificateUtil object.
	 */
	
	public static KLMSCertificateUtil getKLMSCertificateUtil() {
		// The instance holds no state of its own; the context sits in a static field shared by
		// every caller.
		if(klmCertificateFactory == null){
			klmCertificateFactory = new KLMSCertificateUtil();
		}
		
		// Only fills the context when none is set yet, so a context passed earlier to the other
		// overload is kept.
		if(certResContext == null){			
			certResContext = KLMSContextManager.getContext();
		}
		
		return klmCertificateFactory;
	}
	
	/**
	 * Call getKLMSCertificateUtil(Context) function to get a KLMSCertificateUtil object.
	 * It creates the KLMSCertificateUtil object only once.
	 *
	 * @param context The application context
	 * @return KLMSCertificateUtil object.
	 */
	
	public static KLMSCertificateUtil getKLMSCertificateUtil(Context context) {
		if(klmCertificateFactory == null){
			klmCertificateFactory = new KLMSCertificateUtil();
		}
		
		// Always replaces the shared context, which also changes what later calls through the
		// no-argument getter use.
		certResContext = context;
		
		return klmCertificateFactory;
	}
	
	/**
	 * The KLMS (cloud) server's public key, from its certificate in the "certificates" asset folder.
	 */
	public static PublicKey getKlmKey() {
		return getKLMSCertificateUtil().getKlmKeyDecryptPubllicKey(EnumSeries.PUBSerialNumber.CLOUD_SN);
	}

	/**
	 * Call getKlmKeyDecryptPubllicKey() method to get the public key of the
	 * certificate selected by the given serial number, used to decrypt the KLMS response key.
	 * 
	 * @return KLMS server public key, or null if it could not be read
	 */
	public PublicKey getKlmKeyDecryptPubllicKey(EnumSeries.PUBSerialNumber mPUBSerialNumber) {
		KLMSLogger.i (TAG + "getKlmKeyDecryptPubllicKey().START");
		
		InputStream fInStream = null;
		BufferedInputStream bin = null;
		
		Certificate cert = null;
		PublicKey klmcertKey = null;	
		
		// Falls back to the context manager when neither getter has supplied a context.
		if(certResContext == null) {
			certResContext = KLMSContextManager.getContext();
		}
		
		try {
			AssetManager am = certResContext.getAssets();			
			// A missing asset ends in the FileNotFoundException branch and a null result.
			fInStream = am.open("certificates" + "/" + mPUBSerialNumber.getAlias());
			bin = new BufferedInputStream(fInStream);
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			// Parses certificates until the stream is drained; only the last one parsed supplies
			// the key.
			while(bin.available() > 0) {
				cert = cf.generateCertificate(bin);
			}
			if (cert != null) {
				klmcertKey = cert.getPublicKey();
			} else {
				klmcertKey = null;
			}					
		} catch (FileNotFoundException fnfe) {
			KLMSLogger.e("KLMSCertificate : FileNotFoundException" + fnfe);
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			KLMSLogger.e("KLMSCertificate : IOException" + ioe);
			ioe.printStackTrace();
		} catch (Exception ex) {
			KLMSLogger.e("KLMSCertificate : Exception" + ex);
			ex.printStackTrace();
		} finally {
			if (fInStream != null) {
				try {
					fInStream.close();
				} catch (IOException ioe) {
					KLMSLogger.e("KLMSCertificate : IOException" + ioe);
				}
			}
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException ioe) {
					KLMSLogger.e("KLMSCertificate : IOException" + ioe);
				}
			}
			KLMSLogger.i (TAG + "getKlmKeyDecryptPubllicKey().END");
		}
		// Null on any failure, since every exception is logged and swallowed.
		return klmcertKey;
	}
}
