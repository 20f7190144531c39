/*
 * Builds the signed activation message sent to ELM. The RequestBase constructor calls getData
 * while the object is being built, and getData calls getActivationPayload. That method gathers the
 * license key, hashed device identifiers, build and SIM details, package info from
 * ElmRequestBase.getPackageInfo, requester info, stored KLM enrollments and a first-activation
 * flag. The finished payload is serialized and signed, and the payload and its signature are
 * wrapped together in the object kept in data. Any failure while building gives null instead of a
 * partial message.
 */
package enrollment.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.LicenseInfo;

import java.security.SecureRandom;
import java.util.GregorianCalendar;

import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;
import app.license.KlmUtils;
import crypto.SecureDataGenerator;
import license.bean.ElmActivationBean;
import license.bean.LicenseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build a {@link JSONObject} containing information for an activation request.
 */
public final class ElmActivationRequest extends ElmRequestBase {
  public static final String TAG3 = "ENTM:".concat(ElmActivationRequest.class.getSimpleName());

  public ElmActivationRequest(final LicenseBean requestData) {
    super(requestData);
  }

  @Override
  public final JSONObject getData() {
    // This runs from the RequestBase constructor, which stores the return value in data. When an
    // exception is caught, data is never assigned here, null is returned, and data ends up null.
    Log.i(TAG3, "getData().START");
    JSONObject activationPayload;

    try {
      // The signature is computed over activationPayload.toString(), so the payload must be
      // complete before signing. Any change made to it afterwards would not be covered by the
      // signature.
      activationPayload = getActivationPayload();

      /* Create the message to send, containing both the data and its signature */
      this.data = new JSONObject()
          .put("data", activationPayload)
          .put("signature",
              SecureDataGenerator.getSignatureData(activationPayload.toString(),
                  "ELM", this.request.packageName));
    } catch (final JSONException jsonException) {
      Log.e(TAG3, "JSON exception formatting ELMActivation payload");
      jsonException.printStackTrace();
      return null;
    } catch (final Exception exception) {
      Log.e(TAG3, "Exception while creating ELMActivation request");
      exception.printStackTrace();
      return null;
    } finally {
      Log.i(TAG3, "getData().END");
    }

    return this.data;
  }

  public final JSONObject getActivationPayload() throws JSONException {
    final JSONObject deviceInfo;
    final JSONObject payload;
    final JSONObject packageInfo;
    final boolean isFirstActivation;
    final LicenseBean requestData = this.request;

    // The cast needs an ElmActivationBean, and any other bean throws ClassCastException, which
    // getData turns into null. RequestID is a SecureRandom double in [0, 1) scaled by 1000, so a
    // draw of 0.4213 becomes a string near "421.3".
    payload = new JSONObject()
        .putOpt("carrierId", DeviceInfoCollector.getCarrierId())
        .put("license_key", ((ElmActivationBean) requestData).licenseKey)
        .put("RequestID", Double.toString(new SecureRandom().nextDouble() * 1000.0));

    /* Collect all device information that needs to be shared with ELM */
    final String brand = Build.BRAND;
    // Identifiers are hashed with getHash before sending. putOpt omits any that are unavailable,
    // such as a second IMEI slot on a single-SIM device.
    deviceInfo = new JSONObject()
        .put("imei", DeviceInfoCollector.getHashedDeviceId())
        .put("supportsMep",
            LicenseUtils.getAppContext().getPackageManager()
                .hasSystemFeature("android.hardware.telephony.euicc.mep"))
        .put("supportsDynamicImei", DeviceInfoCollector.supportsDynamicImei())
        .putOpt("primaryImei",
            KlmUtils.getHash(DeviceInfoCollector.getPrimaryImeiSafe(
                (TelephonyManager) LicenseUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE))))
        .putOpt("imeiDefault", KlmUtils.getHash(DeviceInfoCollector.getDefaultImei()))
        .putOpt("legacyDeviceId",
            KlmUtils.getHash(DeviceInfoCollector.getDeviceIdSafe(
                (TelephonyManager) LicenseUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE))))
        .putOpt("imei1Hash", KlmUtils.getHash(DeviceInfoCollector.getImeiForSlot(0)))
        .putOpt("imei1TrimmedHash", KlmUtils.getHash(DeviceInfoCollector.getImei14ForSlot(0)))
        .putOpt("imei2Hash", KlmUtils.getHash(DeviceInfoCollector.getImeiForSlot(1)))
        .putOpt("imei2TrimmedHash", KlmUtils.getHash(DeviceInfoCollector.getImei14ForSlot(1)))
        .put("deviceSerial", KlmUtils.getHash(Build.getSerial()))
        .put("model", Build.MODEL)
        .put("android_version", Build.VERSION.RELEASE)
        .put("build_number", Build.DISPLAY)
        .put("client_timezone", new GregorianCalendar().getTimeZone().getID())
        .putOpt("esdk_version", String.valueOf(EnterpriseDeviceManager.getAPILevel()))
        /* Samsung's own brand is not reported as a carrier */
        .putOpt("device_carrier",
            brand == null || "samsung".equalsIgnoreCase(brand) ? null : brand)
        .putOpt("mcc", DeviceInfoCollector.getPropertySubstring(0, 3, "gsm.sim.operator.numeric"))
        .putOpt("sim_carrier_1",
            DeviceInfoCollector.getPropertySubstring(3, 5, "gsm.sim.operator.numeric"))
        .putOpt("sim_carrier_2",
            DeviceInfoCollector.getPropertySubstring(3, 5, "gsm.sim.operator.numeric2"))
        .putOpt("phoneType", DeviceInfoCollector.getPhoneTypeName());

    payload.put("device_info", deviceInfo);

    // When the request is not active, getPackageInfo has already added publickey_hash_list.
    // putRequesterInfo below then adds the requester name and the requester's hash list. It adds
    // nothing when the requester name is empty.
    packageInfo = this.getPackageInfo();

    /* If the request is not active, add the requester info to the package */
    if (!requestData.isActive()) {
      putRequesterInfo(packageInfo, ((ElmActivationBean) requestData).requesterPackageName);
    }

    payload.put("package_info", packageInfo)
        /* Additionally the klmEnrollments are needed, so get them from the device */
        .put("klm_enrollments", ElmRequestBase.getKlmEnrollments());

    // isFirstActivation is true only when three things all hold: the stored
    // HAS_ACTIVATED_AFTER_RESET flag is false or absent, the Knox license is not activated, and no
    // license info is returned. A single entry in licenseInfo makes it false even when the flag is
    // unset.
    LicenseInfo[] licenseInfo = LicenseBridge.getInstance().getAllLicenseInfo();
    isFirstActivation = !((SharedPreferences) KlmsDataStore.getInstance().storage)
          .getBoolean("HAS_ACTIVATED_AFTER_RESET", false)
        && !LicenseUtils.isKnoxLicenseActivated()
        && (licenseInfo == null || licenseInfo.length == 0);

    // put returns the same object, so this returns the complete payload that getData then signs.
    return payload.put("is_first_activation", isFirstActivation);
  }
}
