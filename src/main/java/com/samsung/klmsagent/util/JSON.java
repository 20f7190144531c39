/*
 * Assembles the signed request bodies for the GSLB lookup and the ELM service. Each comprise*
 * method fills a data object, adds the package fields through packageInfo where needed, and passes
 * the object to sign, which adds a SecureDataGenerator signature. Any exception, including a null
 * argument reaching a getter, is logged through KLMSLogger and becomes the null return, so callers
 * have to check for null. getHash and getAPKHashString give base64 SHA-256 values, the second one
 * read from the installed APK file.
 */
package com.samsung.klmsagent.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.klmsagent.bean.DeviceInfo;
import com.samsung.klmsagent.bean.PackageInfo;
import com.samsung.klmsagent.bean.RedirectionRequestInfo;
import com.samsung.klmsagent.security.SecureDataGenerator;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Builds the GSLB and ELM request bodies ({"data":{...},"signature":...}) and the SHA-256 hashes
 * they carry. Every builder returns null on failure.
 */
public class JSON {

    /** Base64 (no wrap) of the SHA-256 of the UTF-8 bytes; null for empty input. */
    public static String getHash(String data) {
        // TextUtils.isEmpty is true for both null and "", so neither of them is hashed.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashing the UTF-8 bytes makes the result independent of the platform's default
            // charset, and NO_WRAP keeps the base64 text on one line.
            return Base64.encodeToString(digest.digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            KLMSLogger.e("JSON.getHash() : Exception was occurred.", e);
            return null;
        }
    }

    /** Base64 (no wrap) of the SHA-256 of the package's APK; null when it is not installed. */
    public static String getAPKHashString(Context context, String packageName) {
        // An unknown package makes getApplicationInfo throw; that is caught below. The stream is
        // closed by try-with-resources on success and on failure.
        try (FileInputStream fis = new FileInputStream(
                context.getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[10240];
            int read;
            // The APK is hashed in 10 KB chunks, so it is never held in memory whole; read returns
            // -1 at the end of the file.
            while ((read = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            KLMSLogger.e("JSON.getAPKHashString() : " + packageName + " : " + e);
            return null;
        }
    }

    /** country_iso, csc and mcc are left out when null, while deviceid is always put. */
    public static JSONObject compriseRedirectionRequestJSON(RedirectionRequestInfo info) {
        try {
            JSONObject data = new JSONObject().put("deviceid", info.getDeviceID())
                    .putOpt("country_iso", info.getCountryISO())
                    .putOpt("csc", info.getSalesCode())
                    .putOpt("mcc", info.getMCC());
            // The lookup request is signed for the GSLB service with no package name.
            return sign(data, SecureDataGenerator.GSLB_SERVICE_NAME, null);
        } catch (Exception e) {
            KLMSLogger.e("compriseRedirectionRequestJSON : Exception was occurred : " + e);
            return null;
        }
    }

    public static JSONObject compriseRegisterRequestJSON(String licenseKey, DeviceInfo device, PackageInfo pkg) {
        try {
            // The first five device fields use put and the last five use putOpt, which leaves out
            // a field whose value is null.
            JSONObject deviceInfo = new JSONObject().put("imei", device.getIMEI())
                    .put("model", device.getModel())
                    .put("android_version", device.getAndroidVersion())
                    .put("build_number", device.getBuildNumber())
                    .put("client_timezone", device.getCilentTimeZone())
                    .putOpt("esdk_version", device.getEsdkVer())
                    .putOpt("device_carrier", device.getDeviceCarrier())
                    .putOpt("mcc", device.getMCC())
                    .putOpt("sim_carrier_1", device.getSimCarrier1())
                    .putOpt("sim_carrier_2", device.getSimCarrier2());
            // The licence key is sent together with the nested device and package objects.
            JSONObject data = new JSONObject().put("license_key", licenseKey)
                    .put("device_info", deviceInfo)
                    .put("package_info", packageInfo(pkg));
            // Requests for the ELM service are signed with the package name of the request's
            // package.
            return sign(data, SecureDataGenerator.ELM_SERVICE_NAME, pkg.getPackageName());
        } catch (Exception e) {
            KLMSLogger.e("compriseRegisterRequestJSON : Exception was occurred : " + e);
            return null;
        }
    }

    public static JSONObject compriseValidateRequestJSON(String instanceId, PackageInfo pkg, String clientTimezone,
                                                         String intentType) {
        try {
            // The intentType argument is sent under the key klm_active.
            JSONObject data = new JSONObject().put("instance_id", instanceId)
                    .put("client_timezone", clientTimezone)
                    .put("klm_active", intentType)
                    .put("package_info", packageInfo(pkg));
            return sign(data, SecureDataGenerator.ELM_SERVICE_NAME, pkg.getPackageName());
        } catch (Exception e) {
            KLMSLogger.e("compriseValidateRequestJSON : Exception was occurred : " + e);
            return null;
        }
    }

    public static JSONObject compriseUploadRequestJSON(String instanceId, PackageInfo pkg, JSONObject logData) {
        try {
            JSONObject data = new JSONObject().put("instance_id", instanceId)
                    .put("package_info", packageInfo(pkg))
                    .put("log_data", logData);
            return sign(data, SecureDataGenerator.ELM_SERVICE_NAME, pkg.getPackageName());
        } catch (Exception e) {
            KLMSLogger.e("compriseUploadRequestJSON : Exception was occurred : " + e);
            return null;
        }
    }

    /**
     * This throws on a null pkg; the calling comprise* method catches that and returns null.
     */
    private static JSONObject packageInfo(PackageInfo pkg) throws Exception {
        return new JSONObject().put("package_name", pkg.getPackageName())
                .put("package_version", pkg.getPackageVersion())
                .put("apk_hash", pkg.getApkHash());
    }

    /** The signature covers data.toString() as it stands here. */
    private static JSONObject sign(JSONObject data, String service, String packageName) throws Exception {
        // The data object is not changed after this point; any key added later would make the sent
        // text differ from the text that was signed.
        String signature = new SecureDataGenerator().getSignatureData(data.toString(), service, packageName, 0L);
        return new JSONObject().put("data", data).put("signature", signature);
    }
}
