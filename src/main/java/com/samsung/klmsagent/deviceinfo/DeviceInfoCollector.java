/*
 * Gathers device, network and region details: IMEI, serial number, Wi-Fi MAC, build fields, SIM
 * operator codes, customer.xml values and a random hex string. The telephony and Wi-Fi services
 * are fetched lazily from the constructor's context and cached in fields. System properties, the
 * enterprise manager and CscParser instead use the context held by KLMSContextManager, so both
 * contexts must be set. getDeviceId tries the identifier getters in a fixed order and hashes the
 * first usable value.
 */
package com.samsung.klmsagent.deviceinfo;

import android.annotation.SuppressLint;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.JSON;
import com.samsung.klmsagent.util.KLMSLogger;

import java.security.SecureRandom;
import java.util.GregorianCalendar;

/**
 * <code>DeviceInfoCollector</code> gathers information such as IMEI and
 * MAC address.
 */
public class DeviceInfoCollector {
	
	/**
	 * Only the lazy service getters use this context; every other lookup goes through
	 * KLMSContextManager.
	 */
	private Context mContext = null;
	
	/**
	 * Both services stay null until their getter first runs, and the same object is reused after
	 * that.
	 */
	private TelephonyManager mTelephonyMgr = null;
	private WifiManager mWifiManager = null;
	
	private TelephonyManager getTelephonyManager() {
		if (mTelephonyMgr == null) {
			mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTelephonyMgr;
	}
	private WifiManager getWifiManager() {
		if (mWifiManager == null) {
			mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		}
		return mWifiManager;
	}
	
	public DeviceInfoCollector(Context context) {
		mContext = context;
	}

	/**
	 * Get the device id.- It returns null if the hashing the IMEI or
	 * serial number or MAC Address is not successful.
	 */
	public String getDeviceId() {
		// The order is IMEI, then serial number, then MAC. For example, if getIMEI rejects
		// "000000000000000", the serial number is tried next. The result is null only when all
		// three are null or empty.
		String deviceID = null;

		String imei = getIMEI();
		
		if (imei != null && !imei.isEmpty()) {
			deviceID = JSON.getHash(imei);
		}
		else {
			KLMSLogger.e("getDeviceId : IMEI is Null.");
			String serialNum = getDeviceSerial();
			
			if (serialNum != null && !serialNum.isEmpty()) {
				deviceID = JSON.getHash(serialNum);
			}
			else {
				KLMSLogger.e("getDeviceId : Serial Number is Null.");
				String mac = getMAC();
				
				if (mac != null && !mac.isEmpty()) {
					// The hash input has no colons, so 12:34:56:78:9a:bc is hashed as
					// 123456789abc.
					deviceID = JSON.getHash(mac.replaceAll(":", ""));
				}
				else {
					KLMSLogger.e("getDeviceId : MAC Address is Null.");
				}
			}
		}

		return deviceID;
	}

	/**
	 * Get the IMEI.
	 */
	public String getIMEI() {
		String imei = getTelephonyManager().getDeviceId();
        // Null, blank and "0" are rejected at once. The loop returns the IMEI at its first
        // non-zero character, so an all-zero value such as "000000" falls through to null.
        if(imei == null || imei.equalsIgnoreCase("0") ||
        		imei.trim().equalsIgnoreCase("") == true) {
                    return null;
        } else {
        		for(int i=0; i <imei.length() ; i++)  {
        			if (imei.charAt(i) != '0') {
    					return imei;
    				}
        		}
        }
        return null;
	}

	/**
	 * Returns the hardware serial number, if available
	 */
	public String getDeviceSerial() {
		// The property is read by reflection and comes back null on any failure. The null, blank
		// and all-zero checks are the same as in getIMEI.
		String serialNum = SystemProperties.get(KLMSContextManager.getContext(), "ril.serialnumber");
		if (serialNum == null || serialNum.equalsIgnoreCase("0") ||
				serialNum.trim().equalsIgnoreCase("") == true) {
            return null;
		}
		else {
            for(int i=0; i <serialNum.length() ; i++)  {
            	if (serialNum.charAt(i) != '0') {
                    return serialNum;
    			}
            }
		}
         
		return null;
	}

	/**
	 * Get the Wi-Fi MAC Address.
	 */
	public String getMAC() {
		String macStr = null;

		// Returns null when there is no connection info or no address; otherwise the address with
		// its colons removed.
		WifiInfo info = getWifiManager().getConnectionInfo();
		if (info != null) {
			String mac = info.getMacAddress();
			if(mac != null)
				macStr = mac.replaceAll(":", "");
		}
		
		return macStr;
	}

	/**
	 * Get the model name.
	 */
	public String getModelName() {
		return Build.MODEL;
	}

	/**
	 * Get the Android version.
	 */
	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Get the MCC.
	 */
	public String getMCC() {
		String strMCC = null;
		try {
			// The length check runs on the raw property, before commas are removed. After removal,
			// the first three characters are the MCC, so "310260" gives "310". If stripping leaves
			// fewer than three characters, substring throws and the catch returns null.
			String strMCCMNC = SystemProperties.get(KLMSContextManager.getContext(), "gsm.sim.operator.numeric");
			if(strMCCMNC != null && strMCCMNC.length() >= 3) {
				strMCC = strMCCMNC.replaceAll(",", "");
				strMCC = strMCC.substring(0, 3);
			}
		} catch (Exception e) {
			strMCC = null;
			e.printStackTrace();
		}
		return strMCC;
	}

	/**
	 * Get the first MNC value.
	 * 
	 * @return First MNC value
	 */
	public String getMNC1() {

		String strMNC = null;
		try {
			String strMCCMNC = SystemProperties.get(KLMSContextManager.getContext(), "gsm.sim.operator.numeric");
			// The characters at index 3 and 4 are taken, so "310260" gives "26"; any third MNC
			// digit is left out.
			if(strMCCMNC != null && strMCCMNC.length() >= 5) {
				strMNC = strMCCMNC.replaceAll(",", "");
				strMNC = strMNC.substring(3, 5);
			}
		} catch (Exception e) {
			strMNC = null;
			e.printStackTrace();
		}
		return strMNC;
	}

	/**
	 * Get the second MNC value.
	 */
	@SuppressLint("NewApi")
	public String getMNC2() {

		String strMNC = null;
		
		try {
			// This is the same extraction as getMNC1, but it reads the property for the second
			// SIM.
			String strMCCMNC = SystemProperties.get(KLMSContextManager.getContext(), "gsm.sim.operator.numeric2");
			if(strMCCMNC != null && strMCCMNC.length() >= 5) {
				strMNC = strMCCMNC.replaceAll(",", "");
				strMNC = strMNC.substring(3, 5);
			}
		} catch (Exception e) {
			strMNC = null;
			e.printStackTrace();
		}
		return strMNC;
	}

	/**
	 * Get eSDK(KNOX) version.
	 */
	public String getEsdkVer() {
		@SuppressWarnings("deprecation")
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(KLMSContextManager.getContext());
		// No exception is caught here, so any failure goes to the caller.
		return edm.getEnterpriseSdkVer().toString();
	}

	/**
	 * Get the Build Number.
	 */
	public String getBuildNumber() {
		return Build.DISPLAY;
	}

	/**
	 * Get the Build Carrier.
	 */
	public String getDeviceCarrier() {
		String deviceCarrier = Build.BRAND;
		
		// The brand is reported only when it is not "samsung" in any letter case, so "Samsung"
		// gives null.
		if (deviceCarrier == null || "samsung".equalsIgnoreCase(deviceCarrier))
			deviceCarrier = null;

		return deviceCarrier;
	}

	/**
	 * Get the client time zone.
	 */
	public String getClientTimeZone() {
		// Returns the ID of the JVM's default time zone, such as "Europe/London".
		return new GregorianCalendar().getTimeZone().getID();
	}

	/**
	 * Get the sales code.
	 */
	public String getSalesCodeFromCSC() {
		// getCustomerInstance parses customer.xml again on every call. A failed parse keeps the
		// previously loaded document, so isLoaded can be true for data from an earlier read.
		CscParser cscParser = CscParser.getCustomerInstance();
		String salesCode = null;

		if (cscParser != null && cscParser.isLoaded() == true) {
			// The dotted path is walked child by child from the root element, GeneralInfo and then
			// SalesCode. The text of the last element's first child is returned, or null if any
			// step is missing.
			salesCode = cscParser.get("GeneralInfo.SalesCode");
		}
		else {
			KLMSLogger.e("getCountryFromCSC : CscParser is null or no customer.xml");
		}
		
		return  salesCode;
	}

	/**
	 * Get the ISO country code.
	 */
	public String getCountryISOFromCSC() {

		CscParser cscParser = CscParser.getCustomerInstance();
		String countryISO = null;

		if (cscParser != null && cscParser.isLoaded() == true) {
			countryISO = cscParser.get("GeneralInfo.CountryISO");
		}
		else {
			KLMSLogger.e("getCountryFromCSC : CscParser is null or no customer.xml");
		}
		
		return countryISO;
	}

	/**
	 * Get the country code.
	 */
	public String getCountryCode() {

		// A null value is only logged and is still returned to the caller.
		String countryCode = SystemProperties.get(KLMSContextManager.getContext(), "ro.csc.country_code");
		if (countryCode == null) {
			KLMSLogger.e("getCountryCode : ro.csc.country_code is null");
		}
		
		return countryCode;
	}

	/**
	 * Get the Random number.
	 */
	@SuppressLint("TrulyRandom")
	public String getRandomNumber() {
		SecureRandom random = new SecureRandom();
		String newAndroidIdValue = null;
		if(random != null) {
			// Leading zeros are dropped and negative values print as unsigned, so the result is 1
			// to 16 hex digits long.
			newAndroidIdValue = Long.toHexString(random.nextLong());
	    }

		return newAndroidIdValue;
	}
}
