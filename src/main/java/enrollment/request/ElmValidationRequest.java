package enrollment.request;

import android.util.Log;

import java.security.SecureRandom;

import app.device.DeviceInfoCollector;
import app.device.LicenseUtils;
import crypto.SecureDataGenerator;
import license.bean.ElmValidateBean;
import license.bean.LicenseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build a {@link JSONObject} containing information for a validate request.
 */
public final class ElmValidationRequest extends ElmRequestBase {
  public static final String TAG4 = "ENTM:".concat(ElmValidationRequest.class.getSimpleName());

  public ElmValidationRequest(final LicenseBean requestData) {
    super(requestData);
  }

  /**
   * Retrieve the JSONObject that represents the data for the request
   *
   * @return the JSONObject to be sent to enrollment service as the request's data
   */
  @Override
  public final JSONObject getData() {
    Log.i(TAG4, "getData().START");
    JSONObject validationPayload;

    try {
      // The signature covers this payload's toString(), so the payload must not change after
      // signing. Any failure makes the request data null.
      validationPayload = getValidationPayload();

      /* Create the message to send, containing both the data and its signature */
      this.data = new JSONObject()
          .put("data", validationPayload)
          .put("signature",
              SecureDataGenerator.getSignatureData(validationPayload.toString(),
                  "ELM", this.request.packageName));
    } catch (final JSONException jsonException) {
      Log.e(TAG4, "JSON exception formatting ELMValidation payload");
      jsonException.printStackTrace();
      return null;
    } catch (final Exception exception) {
      Log.e(TAG4, "Exception while creating ELMValidation request");
      exception.printStackTrace();
      return null;
    } finally {
      Log.i(TAG4, "getData().END");
    }

    return this.data;
  }

  public final JSONObject getValidationPayload() throws JSONException {
    final JSONObject payload = new JSONObject()
        .putOpt("carrierId", DeviceInfoCollector.getCarrierId());
    // The cast throws for other bean types, and getData() reports that as null.
    final ElmValidateBean requestData = (ElmValidateBean) this.request;

    return payload
        .put("instance_id", requestData.instanceId)
        .put("RequestID", Double.toString(new SecureRandom().nextDouble() * 1000.0))
        .put("client_timezone", requestData.timeZone)
        .put("klm_active", LicenseUtils.isKnoxLicenseActivated() ? "KLMS" : "")
        .put("klm_enrollments", ElmRequestBase.getKlmEnrollments())
        .put("package_info", super.getPackageInfo());
  }
}
