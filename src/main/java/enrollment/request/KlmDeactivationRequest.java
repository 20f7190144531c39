package enrollment.request;

import android.util.Log;

import app.device.DeviceInfoCollector;
import license.bean.KlmDeactivationBean;
import license.bean.LicenseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build a {@link JSONObject} containing information for a deactivation request.
 */
public final class KlmDeactivationRequest extends KlmRequestBase {
  public static final String TAG6 = "ENTM:".concat(KlmDeactivationRequest.class.getSimpleName());

  public KlmDeactivationRequest(final LicenseBean requestData) {
    super(requestData);
  }

  /**
   * Retrieve the JSONObject that represents the data for the request
   *
   * @return the JSONObject to be sent to enrollment service as the request's data
   */
  @Override
  public final JSONObject getData() {
    Log.i(TAG6, "getData().START");

    try {
      /* Create the message to send, containing both the transaction id and the data */
      this.data = new JSONObject()
          .put("signature", RequestBase.getTransactionId())
          .put("payLoad", getKlmDeactivationPayload());
    } catch (final JSONException jsonException) {
      Log.e(TAG6, "JSON exception formatting KLMDeactivation payload");
      jsonException.printStackTrace();
      return null;
    } catch (final Exception exception) {
      Log.e(TAG6, "Exception while creating KLMDeactivation request");
      exception.printStackTrace();
      return null;
    } finally {
      Log.i(TAG6, "getData().END");
    }

    return this.data;
  }

  public final JSONObject getKlmDeactivationPayload() throws JSONException {
    final JSONObject carrierInfo = new JSONObject()
        .putOpt("carrierId", DeviceInfoCollector.getCarrierId());
    final KlmDeactivationBean requestData = (KlmDeactivationBean) this.request;
    // carrierInfo and payload are the same object. deviceTrackerId is read from the bean's
    // deviceTrackerId field.
    final JSONObject payload = carrierInfo
        .put("deviceTrackerId", requestData.deviceTrackerId)
        .put("platformType", "android")
        .put("deviceId", DeviceInfoCollector.getHashedDeviceId())
        .put("packageInfo", this.getPackageInfo());

    // The license key is sent only when the bean's error code (state2) equals 900.
    if (requestData.deactivationType == 900) {
      payload.put("licenseKey", requestData.licenseKey);
    }

    return payload;
  }
}
