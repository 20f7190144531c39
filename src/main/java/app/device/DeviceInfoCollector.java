package app.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import privacy.policy.util.PrivacyPolicyUtils;
import app.license.CscParser;
import app.license.KlmUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for extracting device information from the system,<br>
 * including identifiers (IMEI, carrier ID, CSC codes), device capabilities,<br>
 * telephony state, and compliance-related helpers.<br>
 */

public abstract class DeviceInfoCollector {
	private static final String TAG = "ENTM:" + DeviceInfoCollector.class.getSimpleName();
	public static final SecureRandom random = new SecureRandom();

	/**
	 * Obtains the carrier ID from system properties for identifying the mobile network operator.
	 * @return Cleaned carrier ID string (whitespace trimmed), or null if unavailable
	 */
	public static String getCarrierId() {
		// A missing property and an empty one both give null.
		String carrierID = SemSystemProperties.get("ro.boot.carrierid", "");
		if(TextUtils.isEmpty(carrierID)) {
			PrivacyPolicyUtils.logError(TAG, "getCarrierId : ro.boot.carrierid is null");
			return null;
		}else{
			PrivacyPolicyUtils.logDebug(TAG, "getCarrierId :" + carrierID);
			// A value of only spaces passes the empty check and comes back as an empty string.
			return carrierID.trim();
		}
	}

	/**
	 * Retrieves the country ISO code for the device from the system properties,<br>
	 * falling back to the CSC configuration.
	 */
	public static String getCountryIso() {
		// The platform value wins. CSC is read only when it is empty, and the CSC value is
		// returned unchecked.
		String countryISO = SemSystemProperties.getCountryIso();
		if (TextUtils.isEmpty(countryISO)) {
			CscParser cscParser = CscParser.getInstance();
			if (cscParser == null || !cscParser.isLoaded()) {
				Log.e(TAG, "getCountryISOFromCSC : CscParser is null or no customer.xml");
				return null;
			} else {
				countryISO = cscParser.getValue("GeneralInfo.CountryISO");
				Log.d(TAG, "countryISO :" + countryISO);
			}
		} else {
			PrivacyPolicyUtils.logDebug(TAG, "countryISO :" + countryISO);
		}
		return countryISO;
	}

	/**
	 * Retrieves the first API level of the device.
	 * 
	 * @return the value of ro.product.first_api_level, or 0 if not available
	 */
	public static int getFirstApiLevel() {
		// Returns 0 when the property is absent.
		return SemSystemProperties.getInt("ro.product.first_api_level",0);
	}

	/**
	 * Safely retrieves device IMEI using TelephonyManager with null checks.<br>
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceIdSafe(TelephonyManager tm) {
		try {
			// Exceptions from the call, such as a missing permission, are logged and become null.
			return tm != null ? tm.getDeviceId() : null;
		} catch (Exception e) {
			Log.e(TAG, "getDeviceId() has Exception: " + Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * Returns the hashed device main identifier.<br>
	 * Falls back to the stored or HDM identifier and finally to the serial number<br>
	 * when no IMEI is available.
	 * 
	 * @return hashed main identifier, or null if not available.
	 */
	public static String getHashedDeviceId() {
		String deviceId = getImeiForDevice();
		if (TextUtils.isEmpty(deviceId)) {
			Log.e(TAG, "getHashedDeviceMainIdentifier: IMEI not found.");
				// Wi-Fi-only or radio-less builds skip the stored identifier and fall through to
				// the serial number.
				String brand = SemSystemProperties.get("ro.carrier", "Unknown").trim();
				String noril = SemSystemProperties.get("ro.radio.noril", "no").trim();
				if ("wifi-only".equalsIgnoreCase(brand) || "yes".equalsIgnoreCase(noril)) {
					deviceId = null;
				} else {
					// A stored identifier is used first. Only when none is stored is one fetched
					// and saved, so later calls reuse it.
					deviceId = KlmsDataStore.getInstance().getDeviceIdentifier();
					if (TextUtils.isEmpty(deviceId)) {
						// Retrieve from HDM and store the result
						LicenseBridge.getInstance();
						deviceId = LicenseBridge.getHdmDeviceId();
						KlmsDataStore.getInstance().setDeviceIdentifier(deviceId);
					}
				}
			// This is the last resort for every path that left the identifier empty, including a
			// failed fetch.
			if(TextUtils.isEmpty(deviceId)) {
				PrivacyPolicyUtils.logDebug(TAG, "wifi-only model or failed to retrieve from HDM, using serial number");
				deviceId = KlmUtils.getHash(Build.getSerial());

			}
		} else {
			// When an IMEI is present, the stored fallback is dropped, so a later fallback fetches
			// afresh.
			KlmsDataStore.getInstance().clearDeviceIdentifier();
			deviceId = KlmUtils.getHash(deviceId);
		}
		return deviceId;
	}

	
	/**
	 * Safely retrieves Primary IMEI using TelephonyManager with null checks.<br>
	 * Returns null on devices without GSM telephony.
	 * 
	 * @param tm TelephonyManager instance to use for IMEI retrieval
	 */
	@TargetApi(34)
	public static String getPrimaryImeiSafe(TelephonyManager tm) {
		String primaryImei = null;
		try {
			// Both the GSM feature and a manager are required. Otherwise getPrimaryImei is never
			// called.
			primaryImei = (LicenseUtils.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM) && tm != null) ?
				tm.getPrimaryImei() : null;
		} catch (IllegalStateException e) {
			Log.e(TAG, "getPrimaryImei() has IllegalStateException: " + Log.getStackTraceString(e));
			primaryImei = null;
		} catch (Exception e) {
			Log.e(TAG, "getPrimaryImei() has Exception: " + Log.getStackTraceString(e));
			primaryImei = null;
		}
		return primaryImei;
	}

	/**
	 * Get the current device IMEI.<br>
	 * Uses the primary IMEI on MEP eUICC devices with API 34+,<br>
	 * otherwise the deprecated device ID.
	 *
	 * @return the IMEI, or null if not available.
	 */
	public static String getImeiForDevice() {
		String deviceImei = null;

		TelephonyManager tm = (TelephonyManager) LicenseUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			deviceImei = null;
		} else {
			// getPrimaryImei exists only from API 34, hence the version check alongside the MEP
			// eUICC feature.
			if (LicenseUtils.getAppContext().getPackageManager().hasSystemFeature("android.hardware.telephony.euicc.mep") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				deviceImei = getPrimaryImeiSafe(tm);
			} else {
				deviceImei = getDeviceIdSafe(tm);
			}
		}
		return deviceImei;
	}

	/**
	 * Get the current device IMEI via TelephonyManager.getImei().<br>
	 *
	 * @return the IMEI, or null if not available.
	 */
	public static String getDefaultImei() {
		String deviceImei = null;
		try {
			TelephonyManager tm = (TelephonyManager) LicenseUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			deviceImei = (LicenseUtils.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM) && tm != null) ? tm.getImei() : null;
		} catch (Exception e) {
			Log.e(TAG, "getImei() has Exception: " + Log.getStackTraceString(e));
			deviceImei = null;
		}
		return deviceImei;
	}

	/**
	 * Retrieves the device IMEI associated with the specified SIM slot index.<br>
	 * Provides a safe and null‑checked wrapper around TelephonyManager.getImei(slot).<br>
	 *
	 * @param slotIndex The SIM slot index (0 for first SIM, 1 for second SIM).
	 * @return The IMEI string for the specified slot index, or null if the device does not<br>
	 *         support GSM telephony or the IMEI could not be read.
	 *
	 * @see TelephonyManager#getImei(int)
	 */
	public static String getImeiForSlot(int slotIndex) {
		String deviceImei = null;

		try {
			TelephonyManager tm = (TelephonyManager)
					LicenseUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

			// Without the GSM feature this returns null without calling getImei.
			deviceImei = (LicenseUtils.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM) && tm != null)
					? tm.getImei(slotIndex)
					: null;

		} catch (Exception e) {
			Log.e(TAG, "getImeiSlot() has Exception for slot " + slotIndex + ": " +
					Log.getStackTraceString(e));

			deviceImei = null;
		}

		return deviceImei;
	}

	/**
	 * Reads a system property, removes its commas and returns the given part of it.
	 *
	 * @param start start index of the part
	 * @param end end index of the part
	 * @param key system property name
	 * @return the part of the property value, or null if it is too short or cannot be read
	 */
	public static String getPropertySubstring(int start, int end, String key) {
		try {
			String value = SemSystemProperties.get(key, "");
			// Length is checked before the commas are removed, and the indexes apply to the
			// comma-free text. For "ab,cd" with end 5, the check passes, "abcd".substring(0, 5)
			// throws, and the catch returns null.
			return value.length() >= end ? value.replace(",", "").substring(start, end) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the privacy policy folder for the device's country.
	 *
	 * @return the region folder name, "GLOBAL" if no specific region matches
	 */
	public static String getPPFolderByRegion() {
		String country = getCountryIso();
		Log.d(TAG, "getPPFolderByRegion for " + country);
		if (country == null) {
			return "GLOBAL";
		}
		// The GDPR list is checked before the single-country rules. A country matching none of
		// them gets GLOBAL.
		if ("'GR','NL', 'DK', 'DE', 'LV', 'RO', 'LU', 'LT', 'MT', 'BE', 'BG', 'SE', 'ES', 'SK','SI', 'IE', 'EE', 'GB', 'AT', 'IT ', 'CZ', 'HR', 'CY', 'PT', 'PL', 'FR', 'FI', 'HU','IS', 'LI', 'NO', 'CH'"
				.contains(country)) {
			return "GDPR";
		}
		if (country.equalsIgnoreCase("US")) {
			return "CCPA";
		}
		if (country.equalsIgnoreCase("BR")) {
			return "LGPD";
		}
		if (country.equalsIgnoreCase("KR")) {
			return "KO";
		}
		if (country.equalsIgnoreCase("TR")) {
			return "KVKK";
		}
		if (country.equalsIgnoreCase("CN")) {
			return "CHINA";
		}
		return "GLOBAL";
	}

	/**
	 * Get the phone type identifying the radio technology (e.g. CDMA, GSM),<br>
	 * but only on devices where a telephony system is available.
	 *
	 * @return the name of the matching {@link PhoneType}, or null if not able to detect
	 */
	public static String getPhoneTypeName() {
		TelephonyManager telephonyManager = (TelephonyManager) LicenseUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return null;
		}
		try {
			int phoneType = telephonyManager.getPhoneType();
			// Only codes 0 to 3 match a PhoneType, and any other value gives null. Code 1 yields
			// "GSM".
			return (String) Arrays.stream(PhoneType.values())
					.filter(new PhoneTypeMatcher(phoneType)).findFirst().map(new ValueMapper(0)).orElse(null);
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, "getPhoneType() has UnsupportedOperationException : "
					+ Log.getStackTraceString(e));
			return null;
		} catch (Exception e) {
			Log.e(TAG, "getPhoneType() has Exception : " + Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * Retrieves the sales code of the device.<br>
	 * First attempts to read the platform sales code; if unavailable,<br>
	 * falls back to parsing the CSC configuration via {@link CscParser}.<br>
	 *
	 * @return the device sales code, or {@code null} if not found.
	 */
	public static String getSalesCode() {
		// The platform sales code wins. CSC is read only when it is empty, and its value is
		// returned unchecked.
		String salesCode = SemSystemProperties.getSalesCode();
		if (TextUtils.isEmpty(salesCode)) {
			CscParser cscParser = CscParser.getInstance();
			if (cscParser == null || !cscParser.isLoaded()) {
				Log.e(TAG, "getSalesCodeFromCSC : CscParser is null or no customer.xml");
				return null;
			} else {
				salesCode = cscParser.getValue("GeneralInfo.SalesCode");
				Log.d(TAG, "salesCode :" + salesCode);
			}
		} else {
			PrivacyPolicyUtils.logDebug(TAG, "salesCode :" + salesCode);
		}
		return salesCode;
	}

	/**
	 * Function to get only 14 imei
	 *
	 * @param imeiNum
	 *            input imei 0 or 1
	 * @return 14 imie string, null for other string
	 */
	public static String getImei14ForSlot(int imeiNum) {
		String imei = getImeiForSlot(imeiNum);
		// Only a 15-character value is shortened, by dropping its last character. Null or any
		// other length gives null.
		return imei != null && imei.length() == 15 ? imei.substring(0, 14) : null;
	}

	/**
	 * Check whether this device supports dynamic IMEI or not
	 *
	 * @return true if dynamic IMEI is supported
	 */
	public static boolean supportsDynamicImei() {
		return SemSystemProperties.getBoolean("ril.support.dynamic_imei", false);
	}

	public static boolean isGdprCountry() {
		// Without a stored country list the device is never treated as GDPR here.
		String gdprCountries = ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("gdpr_countries", null);
		if (!TextUtils.isEmpty(gdprCountries)) {
			String country = getCountryIso();
			// The stored list is searched as plain text for the country value.
			if (country != null && gdprCountries.contains(country)) {
				Log.d(TAG, "Device is GDPR");
				return true ;
			}
		}
		return false;
	}

	public static boolean isChina() {
		String device_country = DeviceInfoCollector.getCountryIso();
		// Both the ISO code and the English country name are accepted.
		return "CN".equalsIgnoreCase(device_country) || "China".equalsIgnoreCase(device_country);
	}

	public static boolean isKorea() {
		String device_country = DeviceInfoCollector.getCountryIso();
		// Both the ISO code and the English country name are accepted.
		return "KR".equalsIgnoreCase(device_country) || "KOREA".equalsIgnoreCase(device_country);
	}

	public static boolean requiresPrivacyPolicy() {
		// A stored region decides on its own, even if the country would qualify. The country
		// checks run only when no region is stored.
		List<String> knoxPPRegions = Arrays.asList("GDPR", "LGPD", "KVKK");
		SharedPreferences prefs = (SharedPreferences) KlmsDataStore.getInstance().storage;
		String knoxPPRegion = prefs.getString("region", null);
		if (!TextUtils.isEmpty(knoxPPRegion)) {
			Log.d(TAG, "knoxPPRegion :" + knoxPPRegion);
			return knoxPPRegions.contains(knoxPPRegion);
		}
		if (DeviceInfoCollector.isGdprCountry())
			return true;
		// Brazil and Turkey match by ISO code or English name.
		String brCountry = DeviceInfoCollector.getCountryIso();
		if ("BR".equalsIgnoreCase(brCountry) || "Brazil".equalsIgnoreCase(brCountry))
			return true;
		String trCountry = DeviceInfoCollector.getCountryIso();
		if ("TR".equalsIgnoreCase(trCountry) || "Turkey".equalsIgnoreCase(trCountry))
			return true;
		else
			return false;
	}

}
