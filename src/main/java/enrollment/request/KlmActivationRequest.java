/*
 * Builds the KLM activation message, which pairs a transaction id under "signature" with the
 * payload under "payLoad". getData runs from the RequestBase constructor and calls
 * getKlmActivationPayload. That method adds the enroll time, license key, hashed device
 * identifiers, build and SIM details, and package info from KlmRequestBase. It then reads the
 * enrollments stored on the device, opening and closing a fresh store for each query, to choose an
 * installType: 3 for reset, 2 for replacement together with the old tracker id, or 1 for union.
 * Any exception makes getData return null.
 */
package enrollment.request;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;

import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseUtils;
import app.license.KlmUtils;
import license.LicenseAgentUtils;
import license.DeviceInfoRecord;
import license.bean.KlmActivationBean;
import license.bean.LicenseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build a {@link JSONObject} containing information for an activation request.
 */
public final class KlmActivationRequest extends KlmRequestBase {
  public static final String TAG5 = "ENTM:".concat(KlmActivationRequest.class.getSimpleName());

  public KlmActivationRequest(final LicenseBean requestData) {
    super(requestData);
  }

  /**
   * Retrieve the JSONObject that represents the data for the request
   *
   * @return the JSONObject to be sent to enrollment service as the request's data
   */
  @Override
  public final JSONObject getData() {
    // Nothing is signed here, unlike the ELM requests. The transaction id from RequestBase goes
    // under the signature key and is computed before the payload is built.
    Log.i(TAG5, "getData().START");

    try {
      /* Create the message to send, containing both the transaction id and the data */
      this.data = new JSONObject()
          .put("signature", RequestBase.getTransactionId())
          .put("payLoad", getKlmActivationPayload());
    } catch (final JSONException jsonException) {
      Log.e(TAG5, "JSON exception formatting KLMActivation payload");
      jsonException.printStackTrace();
      return null;
    } catch (final Exception exception) {
      Log.e(TAG5, "Exception while creating KLMActivation request");
      exception.printStackTrace();
      return null;
    } finally {
      Log.i(TAG5, "getData().END");
    }

    return this.data;
  }

  public final JSONObject getKlmActivationPayload() throws JSONException {
    final JSONObject payload;
    final LicenseBean requestData = this.request;
    // This stays null unless exactly one stored record shares this package's tracker id. Null
    // leads to UNION below.
    DeviceInfoRecord replacementRecord = null;

    /* Collect all device information that needs to be shared with KLM */
    payload = new JSONObject()
        .putOpt("carrierId", DeviceInfoCollector.getCarrierId())
        .put("deviceEnrollTime", String.valueOf(System.currentTimeMillis()))
        .put("licenseKey", ((KlmActivationBean) requestData).licenseKey)
        .put("deviceInfo", new JSONObject()
            .put("deviceId", DeviceInfoCollector.getHashedDeviceId())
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
            .put("platformVersion", Build.VERSION.RELEASE)
            .put("platformType", "android")
            .put("buildNumber", Build.DISPLAY)
            .putOpt("sdkVersion", String.valueOf(EnterpriseDeviceManager.getAPILevel()))
            .putOpt("mcc", DeviceInfoCollector.getPropertySubstring(0, 3, "gsm.sim.operator.numeric"))
            .putOpt("mnc", DeviceInfoCollector.getPropertySubstring(3, 5, "gsm.sim.operator.numeric"))
            .putOpt("mnc2",
                DeviceInfoCollector.getPropertySubstring(3, 5, "gsm.sim.operator.numeric2"))
            .putOpt("phoneType", DeviceInfoCollector.getPhoneTypeName()))
        .put("packageInfo", this.getPackageInfo());

    /*
     * Determine the install type from the enrollments stored on the device:
     * reset, replacement or union
     */
    final KlmsDataStore database = LicenseAgentUtils.getManager();
    final int recordCount;
    try {
      // This counts every stored enrollment. The store is closed in finally even when the fetch
      // throws, and such an exception leaves this method and makes getData return null.
      recordCount = database.fetchData(null, new DeviceInfoRecord()).size();
    } finally {
      database.close();
    }

    // No stored enrollments at all means a reset install (3), and no tracker lookup is done.
    if (recordCount == 0) {
      Log.i(TAG5, "installType: RESET");
      payload.put("installType", 3);
    } else {
      final String packageName = requestData.packageName;
      Log.d("ENTM:DataBaseUtils", "getTrackerIdByPkgName().pkgName: " + packageName);
      final KlmsDataStore packageStore = LicenseAgentUtils.getManager();
      String trackerID = null;
      // The tracker id comes from the first record whose PACKAGE_NAME matches. No match, or a
      // query error, leaves it null, which leads to UNION.
      try {
        final ArrayList records = packageStore.fetchDataWithArgs("PACKAGE_NAME=?",
            new DeviceInfoRecord(), new String[] {packageName});
        if (!records.isEmpty()) {
          trackerID = ((DeviceInfoRecord) records.get(0)).trackerId;
        }
      } catch (final Exception exception) {
        Log.e("ENTM:DataBaseUtils", "getTrackerIdByPkgName() has Exception.");
        exception.printStackTrace();
      } finally {
        packageStore.close();
      }

      // An empty tracker id is treated the same as null.
      if (trackerID != null && !trackerID.equalsIgnoreCase("")) {
        final KlmsDataStore trackerStore = LicenseAgentUtils.getManager();
        final String[] selectionArgs = {trackerID};
        final DeviceInfoRecord trackerQuery = new DeviceInfoRecord();
        trackerQuery.trackerId = trackerID;
        try {
          final ArrayList replacementRecordList =
              trackerStore.fetchDataWithArgs("TRACKER_ID=?", trackerQuery, selectionArgs);
          // More than one record with this tracker id is a union, and exactly one is a
          // replacement. With no records, get(0) throws, the catch logs it, and replacementRecord
          // stays null, so the result is also UNION. For example, stored records A(T1) and B(T1)
          // give union, while a single A(T1) gives replacement with oldDeviceTrackerId T1.
          if (replacementRecordList.size() > 1) {
            Log.d(TAG5, "Union Case(Same tracker ID is exist).");
          } else {
            Log.d(TAG5, "Replacement Case.");
            replacementRecord = (DeviceInfoRecord) replacementRecordList.get(0);
          }
        } catch (final Exception exception) {
          Log.e(TAG5, "checkReplacementOrUnion() has exception.");
        } finally {
          trackerStore.close();
        }
      } else {
        Log.d(TAG5, "Union Case.");
      }

      // A replacement record without a tracker id falls back to reset (3). Otherwise 2 is sent
      // along with that record's tracker id.
      if (replacementRecord != null) {
        if (replacementRecord.trackerId == null) {
          Log.i(TAG5, "installType: RESET(TrackerID is null)");
          payload.put("installType", 3);
        } else {
          Log.i(TAG5, "installType: REPLACEMENT");
          payload.put("installType", 2);
          payload.put("oldDeviceTrackerId", replacementRecord.trackerId);
        }
      } else {
        Log.i(TAG5, "installType: UNION");
        payload.put("installType", 1);
      }
    }

    // installType is always set by this point: 3 in both reset branches, and 2 or 1 otherwise.
    return payload;
  }
}
