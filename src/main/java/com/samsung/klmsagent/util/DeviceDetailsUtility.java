/*
 * Static helpers that collect device identifiers and settings from telephony, Wi-Fi, build
 * constants, system properties and the CSC customer file. The telephony and Wi-Fi managers are
 * fetched lazily from the shared context and cached in static fields. getDeviceId picks one
 * hardware identifier by a fixed priority and hashes it. Most getters return null when a value is
 * missing or unusable.
 */
package com.samsung.klmsagent.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.samsung.klmsagent.context.KLMSContextManager;

import java.security.SecureRandom;
import java.util.GregorianCalendar;

/**
 * All util Get Info methods of device goes here.
 * Used for collect methods for device info
 */
public class DeviceDetailsUtility {

    /**
     * The private constructor prevents instances; every member is static.
     */
    private DeviceDetailsUtility() {
    }

    private static TelephonyManager mTelephonyMgr = null;
    private static WifiManager mWifiManager = null;
    
    /**
     * The manager is fetched from the shared context on the first call and reused afterwards.
     */
    private static TelephonyManager getTelephonyManager() {
        if (mTelephonyMgr == null) {
            mTelephonyMgr = (TelephonyManager) KLMSContextManager.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
        }
        return mTelephonyMgr;
    }

    private static WifiManager getWifiManager() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) KLMSContextManager.getContext().getSystemService(
                    Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }

    public static String getDeviceId()
    {
        String id    = null;
        String imei  = getIMEI();
        String serialNum  = getDeviceSerial();
        String mac   = getMAC();

        // The priority is IMEI, then serial, then MAC, and only the first non-null one is hashed;
        // the result is null when all three are missing.
        if(imei != null) {
            id = JSON.getHash(imei);
        } else if (serialNum != null) {
            id = JSON.getHash(serialNum);
        } else if (mac != null) {
            id = JSON.getHash(mac.replaceAll(":", ""));
        }

        return id;
    }

    public static String getIMEI() {
        String ret = getTelephonyManager().getDeviceId();
        if (null != ret){
            // "0", a blank string and a string of only zeros such as "000000" all give null; at
            // the first non-zero character the raw value is returned unchanged.
            if (ret.equalsIgnoreCase("0") || ret.trim().equalsIgnoreCase("")) {
                return null;
            }
            else {
                for (int i = 0; i<ret.length(); i++) {
                    if (ret.charAt(i)!= '0') {
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    public static String getDeviceSerial() {
        // The same rejection rules as getIMEI are applied to the serial number system property.
        String ret = KLMSSystemProperties.get(KLMSContextManager.getContext(), "ril.serialnumber");
        if (null != ret){
            if (ret.equalsIgnoreCase("0") || ret.trim().equalsIgnoreCase("")) {
                return null;
            }
            else {
                for (int i = 0; i<ret.length(); i++) {
                    if (ret.charAt(i)!= '0') {
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    public static String getMAC() 
    {
        // Colons are stripped, so six colon-separated pairs become twelve characters; a null
        // address stays null.
        String p = getWifiManager().getConnectionInfo().getMacAddress();
        if (p != null) {
            p = p.replaceAll(":","");
        }

        return p;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMCC() {
        String ret = null;
        String mcc = null;
        try {
             ret = KLMSSystemProperties.get(KLMSContextManager.getContext(), "gsm.sim.operator.numeric");
             if (ret != null) {
                 // The first three characters of the numeric operator value are the country code,
                 // so "12345" gives "123"; the length is checked before the commas are removed.
                 if (ret.length() >= 3) {
                     mcc = ret.replaceAll(",", "").substring(0, 3);
                 }
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mcc;
    }

    public static String getMNC1() {
        String ret = null;
        String mnc = null;
        try {
             ret = KLMSSystemProperties.get(KLMSContextManager.getContext(), "gsm.sim.operator.numeric");
             if (ret != null) {
                 if (ret.length() >= 5) {
                     // Characters four and five are taken, so "12345" gives "45"; only two digits
                     // are ever returned.
                     mnc = ret.replaceAll(",", "").substring(3, 5);
                 }
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mnc;
    }

    @SuppressLint("NewApi")
    public static String getMNC2() {
        String ret = null;
        String mnc = null;
        try {
            // Reads the numeric2 property and slices it the same way as getMNC1.
            ret = KLMSSystemProperties.get(KLMSContextManager.getContext(), "gsm.sim.operator.numeric2");
            if (ret != null) {
                if (ret.length() >= 5) {
                    mnc = ret.replaceAll(",", "").substring(3, 5);
                }
            }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return mnc;
    }
    

    public static String getBuildNumber() {
        return Build.DISPLAY;
    }

    public static String getDeviceCarrier() {
        String carrier = null;
        carrier = Build.BRAND;
        // The brand is returned unless it is null or equals the one excluded brand string ignoring
        // case, in which case the result is null.
        if (carrier == null || Build.BRAND.equalsIgnoreCase("samsung")) {
            carrier = null;
        }

        return carrier;
    }

    public static String getClientTimeZone() {
        // Returns the ID of the default time zone, for example "America/New_York".
        return new GregorianCalendar().getTimeZone().getID();
    }

    public static String getSalesCodeFromCSC() {
        // Each call reparses the customer file through getCustomerInstance; the result is null
        // when no document is held or the element is missing.
        CscParser customerInstance =  CscParser.getCustomerInstance();
        String salesCode = null;
        
        if (customerInstance != null && customerInstance.isLoaded()) {
        	salesCode = customerInstance.get("GeneralInfo.SalesCode");
        } else {
        	KLMSLogger.e("getCountryFromCSC : CscParser is null or no customer.xml");
        }
        
        return salesCode;
    }
    
    public static String getCountryISOFromCSC() {
    	CscParser customerInstance =  CscParser.getCustomerInstance();
    	String countryISO = null;
        
        if (customerInstance != null && customerInstance.isLoaded()) {
        	// Uses the same path lookup as getSalesCodeFromCSC, reading the CountryISO element
        	// instead.
        	countryISO = customerInstance.get("GeneralInfo.CountryISO");
        } else {
        	KLMSLogger.e("getCountryFromCSC : CscParser is null or no customer.xml");
        }
        
        return countryISO;
    }

    public static String getCountryCode() {
        String country = null;

        country = KLMSSystemProperties.get(KLMSContextManager.getContext(), "ro.csc.country_code");
        // A missing property is logged and returned as null.
        if (country == null) {
            country = null;
            KLMSLogger.e("getCountryCode : ro.csc.country_code is null");
        }
        
        return country;
    }

    public static String getRandomNumber() {
        SecureRandom sr = new SecureRandom();
        String result = null;

        if (sr != null) {
            // Formats 64 random bits as unsigned hex without leading zeros, so the result is 1 to
            // 16 characters long; for example 255 gives "ff".
            result = Long.toHexString(sr.nextLong());
        }

        return result;
    }

}
