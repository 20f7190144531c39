/*
 * Parses license key strings for on-premise details. Packed keys carry a fixed prefix followed by
 * Base64 text whose parts are split on "!": the text before the first "!" is the license key, the
 * text after the last one is the URL. checkForOnPremiseDetails calls unpackKey, which looks for a
 * "#"-separated server host, and then writes the host into KLMSSharedPreferences or clears the
 * stored host, policy and CA URL. Parse failures become null results instead of exceptions, except
 * a null key in checkForOnPremiseDetails.
 */
package com.samsung.klmsagent.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

public class LicenseKeyUtil {
    private final static String TAG = "LicenseKeyUtil(): ";
    private final static String MAGIC = "=1";
    private final static String DELIMINATOR = "!";

    public LicenseKeyUtil() {

    }

    public String getLicenseKeyFromPackedKey(String packedKey) {

        String result = null;

        try {

            // Keys without the prefix return null without decoding; a null key throws inside the
            // try and also gives null.
            if (packedKey.startsWith(MAGIC)) {

                String tmp = new String(Base64.decode(packedKey.substring(MAGIC.length()), Base64.NO_WRAP));

                // Example: decoded "KEY!x!srv" gives "KEY"; decoded text with no "!" makes indexOf
                // return -1, substring throws and the result stays null.
                result = tmp.substring(0, tmp.indexOf(DELIMINATOR));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public String getURLFromPackedKey(String packedKey) {
        String result = null;

        try {

            if (packedKey.startsWith(MAGIC)) {

                String tmp = new String(Base64.decode(packedKey.substring(MAGIC.length()), Base64.NO_WRAP));
                // Example: decoded "KEY!x!srv" gives "srv"; with no "!" lastIndexOf is -1, so the
                // whole decoded text is returned.
                result = tmp.substring(tmp.lastIndexOf(DELIMINATOR) + 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /* @description - Check whether it is On-Premise License key or not.*/
    public boolean isOnpremiseKey(String licenseKey) {

        // A null key throws here, as nothing catches it.
        return licenseKey.startsWith("=1");
    }

    /* @description - This method will check if the key is on premise
                  or normal and set the on premise url of the global server here.
             */
    public Map<String, String> checkForOnPremiseDetails(String licenseKey) throws InvalidKeyException {

        KLMSLogger.i(TAG + "checkForOnPremiseDetails().START");
        Map<String, String> unPackDt;

        // Only a null key throws; every other failure surfaces as a null or empty map.
        if (licenseKey == null) {
            throw new InvalidKeyException("Licenesekey is NULL");
        } else {
            unPackDt = unpackKey(licenseKey);

            if (unPackDt != null && !unPackDt.isEmpty()) {

                // A found host replaces the stored one, so the latest key decides where the agent
                // connects.
                if (unPackDt.containsKey("gslb") &&
                        unPackDt.get("gslb") != null) {

                    KLMSLogger.d(TAG + "checkForOnPremiseDetails(): This key has on premise details.");
                    KLMSSharedPreferences.getInstance().setKLMOnPremiseGSLBUrl(unPackDt.get("gslb"));
                } else {


                    KLMSLogger.d(TAG + "checkForOnPremiseDetails(): No gslb url present.");
                    // Without a host, a previously stored host is cleared, and with it the
                    // on-premise policy and CA URL, which belong to that server.
                    if (KLMSSharedPreferences.getInstance().getKLMOnPremiseGSLBUrl() != null) {

                        KLMSLogger.d(TAG + "checkForOnPremiseDetails(): Resetting the gslb of on premise.");
                        KLMSSharedPreferences.getInstance().setKLMOnPremiseGSLBUrl(null);

                        if (KLMSSharedPreferences.getInstance().getOnPremisePolicy() != null) {
                            KLMSSharedPreferences.getInstance().setOnPremisePolicy(null);
                        }

                        if (KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA() != null) {
                            KLMSSharedPreferences.getInstance().setOnPremiseKADUrlForCA(null);
                        }
                    }

                }

            } else {
                KLMSLogger.d(TAG + "checkForOnPremiseDetails(): No details fetched from the license key.");
                // Same clearing as above, applied when the key did not parse at all.
                if (KLMSSharedPreferences.getInstance().getKLMOnPremiseGSLBUrl() != null) {

                    KLMSLogger.d(TAG + "checkForOnPremiseDetails(): Resetting the gslb of on premise.");
                    KLMSSharedPreferences.getInstance().setKLMOnPremiseGSLBUrl(null);

                    if (KLMSSharedPreferences.getInstance().getOnPremisePolicy() != null) {
                        KLMSSharedPreferences.getInstance().setOnPremisePolicy(null);
                    }

                    if (KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA() != null) {
                        KLMSSharedPreferences.getInstance().setOnPremiseKADUrlForCA(null);
                    }
                }

            }

        }
        KLMSLogger.i(TAG + "checkForOnPremiseDetails().END");
        return unPackDt;
    }


    public Map<String, String> unpackKey(String packedKey) {
        Map<String, String> gslbLicenseMap = new HashMap<>();

        try {


            // Example: "abcd5-x#srv" has first segment "abcd5", whose fifth char is '5', so it
            // yields license "abcd5-x" and gslb "srv"; any other fifth char yields null.
            String[] part = packedKey.split("-");
            KLMSLogger.d(TAG + "unpackKey(): " + part[0]);
            if (part[0].charAt(4) == '5') {

                /*parsing */
                String[] url = packedKey.split("#");
                // A key without "#" makes url[1] throw, and a first segment shorter than five
                // chars fails at charAt; both are caught and return null.
                gslbLicenseMap.put("gslb", url[1]);
                gslbLicenseMap.put("license", url[0]);
                KLMSLogger.d(TAG + "KLMS_ONPREMISE_GSLB_HOST_URL: " + url[1]);
            } else {
                gslbLicenseMap = null;
            }

        } catch (Exception e) {
            KLMSLogger.e("unpackKey() hase Exception. error in on premise", e);
            gslbLicenseMap = null;
        }

        return gslbLicenseMap;
    }
}
