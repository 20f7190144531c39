package enrollment.request;

import android.util.Log;

import app.device.DeviceInfoCollector;
import license.bean.KlmValidationBean;
import license.bean.LicenseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build a {@link JSONObject} containing information for a validate request.
 */
public final class KlmValidationRequest extends KlmRequestBase {
  public static final String TAG7 = "ENTM:".concat(KlmValidationRequest.class.getSimpleName());

  public KlmValidationRequest(final LicenseBean requestData) {
    super(requestData);
  }

  /**
   * Retrieve the JSONObject that represents the data for the request
   *
   * @return the JSONObject to be sent to enrollment service as the request's data
   */
  @Override
  public final JSONObject getData() {
    Log.i(TAG7, "getData().START");

    try {
      /* Create the message to send, containing both the transaction id and the data */
      this.data = new JSONObject()
          .put("signature", RequestBase.getTransactionId())
          .put("payLoad", getKlmValidationPayload());
    } catch (final JSONException jsonException) {
      Log.e(TAG7, "JSON exception formatting KLMValidation payload");
      jsonException.printStackTrace();
      return null;
    } catch (final Exception exception) {
      Log.e(TAG7, "Exception while creating KLMValidation request");
      exception.printStackTrace();
      return null;
    } finally {
      Log.i(TAG7, "getData().END");
    }

    return this.data;
  }

  public final JSONObject getKlmValidationPayload() throws JSONException {
    // The tracker id comes from the bean's deviceTrackerId field. A null carrier id is omitted. No device
    // identifiers are sent beyond the package info.
    return new JSONObject()
        .putOpt("carrierId", DeviceInfoCollector.getCarrierId())
        .put("deviceTrackerId", ((KlmValidationBean) this.request).deviceTrackerId)
        .put("platformType", "android")
        .put("packageInfo", super.getPackageInfo());
  }
}
