/*
 * Turns KLM server replies into beans and builds error beans for failed activation, deactivation
 * and validation. createActivationBean fills the caller's KlmActivationBean in place. It copies
 * the payload's responseCode first. For HTTP 200 it then checks the signature, accepts only codes
 * 1000, 3115 and 3117, and copies the license data; a per-license key also gets a RightsObject
 * built from the payload and from the instance id that LicenseBridge holds for the package. Each
 * failure is logged and the partly filled bean is still returned, so callers read responseCode
 * instead of catching.
 */
package license.creator;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.license.RightsObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.device.KlmsException;
import app.device.LicenseBridge;
import app.device.LicenseUtils;

import license.LicenseAgentUtils;
import license.bean.KlmActivationBean;
import license.bean.KlmDeactivationBean;
import license.bean.KlmValidationBean;
import license.bean.LicenseBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KlmBeanCreator extends LicenseAgentUtils {
    public static KlmActivationBean createActivationBean(LicenseBean requestBean, int httpResponseCode, JSONObject requestJson, JSONObject responseBody) {
        String enterpriseEdition;
        Log.i("ENTM:KLMBeanCreator", "getKLMActivationBean().START - httpResponseCode: " + httpResponseCode);
        // A null requestBean is not replaced: the first field write throws NullPointerException,
        // the generic handler logs it, and null is returned.
        KlmActivationBean bean = (KlmActivationBean) requestBean;
        try {
            try {
                try {
                    // get throws JSONException when payLoad is missing, and the cast throws
                    // ClassCastException if payLoad is not an object; both are caught below and
                    // leave responseCode at its previous value.
                    JSONObject payLoad = (JSONObject) responseBody.get("payLoad");
                    int responseCode = payLoad.getInt("responseCode");
                    // Stored before the HTTP status check, so even a non-200 reply reports the
                    // server's code.
                    bean.responseCode = responseCode;
                    if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                        Log.d("ENTM:KLMBeanCreator", "getKLMActivationBean(): SUCCESS");
                        // A bad signature stops the method before responseCode is validated or any
                        // license data is copied.
                        if (!checkSignature(requestJson, responseBody)) {
                            throw new KlmsException("Invalid Response signature");
                        }
                        // Example: 3115 returns normally and parsing continues; 2000 throws
                        // KlmsException, which leaves deviceTrackerId and expiry untouched.
                        validateResponseCode(responseCode);
                        try {
                            // Only the exact lowercase string true sets the flag. This method
                            // never clears it, and a failed write is logged without stopping
                            // activation.
                            if (payLoad.has("enterpriseEdition") && (enterpriseEdition = payLoad.getString("enterpriseEdition")) != null && enterpriseEdition.equals("true")) {
                                Settings.Secure.putInt(LicenseUtils.getAppContext().getContentResolver(), "enterprise_edition", 1);
                                Log.d("ENTM:KLMBeanCreator", "getKLMActivationBean().enterprise_edition: 1");
                            }
                        } catch (Exception e) {
                            Log.e("ENTM:KLMBeanCreator", "getKLMActivationBean().enterpriseEdition has Exception.");
                        }
                        // These four reads are mandatory; a missing key throws JSONException after
                        // earlier fields may already have been written, so the bean can end up
                        // partly updated.
                        bean.deviceTrackerId = payLoad.getString("deviceTrackerId");
                        bean.expiry = payLoad.getLong("expiry");
                        bean.nextValidationTime = payLoad.getLong("nextValidation");
                        bean.permissionProcessType = payLoad.getInt("permissionProcessType");
                        // licenseInfo is optional; optString gives an empty string for a missing
                        // key, so sku and productType become empty rather than null.
                        JSONObject licenseInfo = payLoad.optJSONObject("licenseInfo");
                        if (licenseInfo != null) {
                            bean.sku = licenseInfo.optString("sku");
                            bean.productType = licenseInfo.optString("productType");
                            // A key the caller already set, non-null and non-empty, wins over the
                            // server's copy.
                            if (TextUtils.isEmpty(bean.licenseKey)) {
                                bean.licenseKey = licenseInfo.optString("licenseKey");
                            }
                        }
                        // Any other value, including -1, leaves rightsObject null.
                        if (bean.permissionProcessType == 2) {
                            Log.d("ENTM:KLMBeanCreator", "getKLMActivationBean(): key is per license.");
                            bean.rightsObject = createRightsObject(bean, payLoad);
                        } else {
                            Log.d("ENTM:KLMBeanCreator", "getKLMActivationBean(): key is per device, RO = null.");
                            bean.rightsObject = null;
                        }
                    } else {
                        Log.d("ENTM:KLMBeanCreator", "getKLMActivationBean(): FAIL");
                    }
                } catch (KlmsException e2) {
                    Log.e("ENTM:KLMBeanCreator", "getKLMActivationBean() has LicenseServerException. Message: " + e2.getMessage() + ", stack trace: " + Log.getStackTraceString(e2));
                }
            } catch (JSONException ex) {
                Log.e("ENTM:KLMBeanCreator", "getKLMActivationBean() has JSONException. Message: " + ex.getMessage() + ", stack trace: " + Log.getStackTraceString(ex));
            } catch (Exception ex2) {
                Log.e("ENTM:KLMBeanCreator", "getKLMActivationBean() has Exception. Message: " + ex2.getMessage() + ", stack trace: " + Log.getStackTraceString(ex2));
            }
            return bean;
        } finally {
            Log.i("ENTM:KLMBeanCreator", "getKLMActivationBean().END");
        }
    }

    public static KlmActivationBean createActivationErrorBean(com.samsung.android.knox.license.Error error, LicenseBean prevActivationBean) {
        Log.i("ENTM:KLMBeanCreator", "getKLMActivationErrorBean().START");
        KlmActivationBean bean = (KlmActivationBean) prevActivationBean;
        if (bean == null) {
            bean = new KlmActivationBean();
        }
        // The time fields go to 0 here, not back to their initial -1.
        bean.expiry = 0L;
        bean.deviceTrackerId = null;
        bean.nextValidationTime = 0L;
        // A null error throws NullPointerException; licenseKey, rightsObject and the other fields
        // keep their previous values.
        bean.responseCode = error.getErrorCode();
        Log.d("ENTM:KLMBeanCreator", "getKLMActivationErrorBean().setResponseCode : " + error.getErrorCode());
        Log.i("ENTM:KLMBeanCreator", "getKLMActivationErrorBean().END");
        return bean;
    }

    /**
     * Reuses prevDeactivationBean if one is given. processUuid and deactivationType keep their old values.
     */
    public static KlmDeactivationBean createDeactivationErrorBean(com.samsung.android.knox.license.Error error, LicenseBean prevDeactivationBean) {
        Log.i("ENTM:KLMBeanCreator", "getKLMDeactivationErrorBean().START");
        KlmDeactivationBean bean = (KlmDeactivationBean) prevDeactivationBean;
        if (bean == null) {
            bean = new KlmDeactivationBean();
        }
        bean.responseCode = error.getErrorCode();
        // Only responseCode and deviceTrackerId change; a null error throws NullPointerException.
        bean.deviceTrackerId = null;
        Log.d("ENTM:KLMBeanCreator", "getDeactivationResponseBean().setResponseCode : " + error.getErrorCode());
        Log.i("ENTM:KLMBeanCreator", "getKLMDeactivationErrorBean().END");
        return bean;
    }

    /**
     * Sets enrollStatus, checkType and nextValidationTime to 0, and copies the error code into
     * responseCode. A null error throws NullPointerException.
     */
    public static KlmValidationBean createValidationErrorBean(com.samsung.android.knox.license.Error error, LicenseBean prevValidateBean) {
        Log.i("ENTM:KLMBeanCreator", "getKLMValidationErrorBean().START");
        // Another KLM subtype passed here throws ClassCastException; rightsObject, licenseStatus
        // and the remaining fields keep their previous values.
        KlmValidationBean bean = (KlmValidationBean) prevValidateBean;
        if (bean == null) {
            bean = new KlmValidationBean();
        }
        bean.enrollStatus = 0;
        bean.checkType = 0;
        bean.nextValidationTime = 0L;
        bean.responseCode = error.getErrorCode();
        Log.d("ENTM:KLMBeanCreator", "getKLMValidationErrorBean().setResponseCode : " + error.getErrorCode());
        Log.i("ENTM:KLMBeanCreator", "getKLMValidationErrorBean().END");
        return bean;
    }

    public static RightsObject createRightsObject(LicenseBean requestBean, JSONObject payLoad) {
        try {
            RightsObject rightsObject = new RightsObject();
            // The instance id comes from LicenseBridge for the request's package, not from the
            // payload; a null or "-1" answer is stored as "-1".
            String instanceIdFromEdm = LicenseBridge.getInstance().getInstanceId(requestBean.packageName);
            if (instanceIdFromEdm == null || instanceIdFromEdm.equalsIgnoreCase("-1")) {
                Log.d("ENTM:KLMBeanCreator", "instanceId doesn't exist in enterprise.db");
                rightsObject.setInstanceId("-1");
            } else {
                Log.d("ENTM:KLMBeanCreator", "instanceId exist in enterprise.db: " + instanceIdFromEdm);
                rightsObject.setInstanceId(instanceIdFromEdm);
            }
            // The current UTC time in milliseconds becomes the issue date and the base for the
            // upload time.
            long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            long nextValidationTime = payLoad.getLong("nextValidation");
            long expiry = payLoad.getLong("expiry");
            rightsObject.setState("success");
            rightsObject.setIssueDate(now);
            rightsObject.setExpiryDate(expiry);
            rightsObject.setLicenseType("entitlement");
            rightsObject.setUploadFrequencyTime(nextValidationTime);
            // Example: nextValidation 86400000 with now at 1000 gives an upload time of 86401000;
            // the raw interval itself becomes the upload frequency.
            rightsObject.setUploadTime(nextValidationTime + now);
            // permissions is required; if it is absent, the JSONException escapes undeclared and
            // createActivationBean's JSONException handler logs it.
            JSONArray permissionJSONArray = payLoad.getJSONArray("permissions");
            Log.d("ENTM:KLMBeanCreator", "getRightsObjectForKLMBean(): permissionsJSON is not null.");
            ArrayList<String> permissionList = new ArrayList<>();
            for (int j = 0; j < permissionJSONArray.length(); j++) {
                permissionList.add(permissionJSONArray.getString(j));
                Log.i("ENTM:KLMBeanCreator", permissionJSONArray.getString(j));
            }
            rightsObject.setPermissions(permissionList);
            return rightsObject;
        } catch (JSONException e) {
            // The return is never reached; writing throw lets the method end without a return
            // statement.
            throw sneakyThrow(e);
        }
    }

    /**
     * Accepts only 1000, 3115 and 3117; any other code, including 0 or -1, throws a KlmsException
     * whose message carries the code.
     */
    public static void validateResponseCode(int responseCode) throws KlmsException {
        Log.d("ENTM:KLMBeanCreator", "validateResponseCode() = " + responseCode);
        switch (responseCode) {
            case 1000:
            case 3115:
            case 3117:
                return;
            default:
                throw new KlmsException("Server return fail - " + responseCode);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
