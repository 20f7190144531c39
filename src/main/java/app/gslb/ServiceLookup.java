/*
 * Builds the URLs and JSON bodies for license lookup requests and hands each pair, with its bean,
 * to runTask as a LicenseTask. The constructor fixes a base URL from the build type, and every
 * field is final, so the object's settings never change after construction. lookupType picks one
 * of two paths. Type 0 posts an unsigned body with a license prefix to the fixed base URL. Any
 * other type can switch active beans to an on-premise host read from KlmsDataStore preferences,
 * and wraps the body with a signature. Each request runs processRequest or
 * processOnPremisePolicyRequest, then buildRequestJson, buildBaseJson, attachRequestFields and
 * finally runTask.
 */
package app.gslb;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import common.ConstantsUtil;
import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.license.task.LicenseTask;
import privacy.policy.util.PrivacyPolicyUtils;
import common.StateMapper;

import crypto.SecureDataGenerator;

import license.bean.ElmActivationBean;
import license.bean.ElmValidateBean;
import license.bean.KlmActivationBean;
import license.bean.KlmDeactivationBean;
import license.bean.KlmValidationBean;
import license.bean.LicenseBean;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceLookup extends PrivacyPolicyUtils
{
    // 0 selects the plain GSL lookup, any other value the GSLB lookup
    public final int lookupType;
    /**
     * Appended to the host when StateMapper maps the service code to 3, while gslbSuffix is used
     * for 8.
     */
    public final String serviceSuffix;
    public final String baseUrl;
    /**
     * JSON key under which buildBaseJson stores the country ISO value.
     */
    public final String idKey;
    public final String appId;
    public final String gslbSuffix;

    public ServiceLookup(String serviceSuffix, String gslbSuffix, String appId, String idKey, int lookupType)
    {
        this.lookupType = lookupType;
        this.serviceSuffix = serviceSuffix;
        this.gslbSuffix = gslbSuffix;
        this.appId = appId;
        this.idKey = idKey;

        // Only the scheme and host are stored here, so callers append the path through one of the
        // suffixes.
        StringBuilder sb = new StringBuilder("https://");

        // A "user" build gets the production host, and any other build type, such as eng or
        // userdebug, gets the stage host.
        if ("user".equals(Build.TYPE))
        {
            sb.append("service-lookup.example");
        }
        else
        {
            Log.d("ENTM:ServiceLookup", "Stage environment");

            sb.append("stage.service-lookup.example");
        }

        baseUrl = sb.toString();
    }

    /**
     * Type 0 lookups return at once without sending anything. Other types send a task to the
     * policy path on the on-premise host saved in preferences.
     */
    public final void processOnPremisePolicyRequest(LicenseBean request)
    {
        switch (lookupType)
        {
            case 0:
                return;
            default:
                Log.i("ENTM:GSLB", "processOnPremisePolicyRequest().START");

                StringBuilder baseUrl;

                baseUrl = new StringBuilder ("https://");

                KlmsDataStore instance = KlmsDataStore.getInstance();
                int licenseType = request.type;
                switch (licenseType)
                {
                    // Throwing null raises a NullPointerException, so an unset type stops the
                    // request before any URL is built.
                    case 0:
                        // 0 marks an unset type
                        throw null;
                    default:
                        switch (ConstantsUtil.toServiceCode(licenseType))
                        {
                            case 4:
                                baseUrl.append(((SharedPreferences) instance.storage).getString("S_ELM_URL", null));

                                break;
                            case 9:
                                baseUrl.append(((SharedPreferences) instance.storage).getString("on_premise_gslb", null));

                                break;
                            default:
                                Log.e("ENTM:GSLB", "Not Case GSLB POLICY");

                                break;
                        }

                        break;
                }

                baseUrl.append("/KnoxGSLB/policy");
                // Task type 3 marks a policy request, while processRequest uses type 2.
                runTask(new LicenseTask(3, baseUrl.toString(), request, buildRequestJson(request)));

                Log.i("ENTM:GSLB", "processOnPremisePolicyRequest.END");

                return;
        }
    }

    /**
     * The host comes from this.baseUrl for type 0 lookups and for inactive beans. Active beans
     * under other types use the on-premise host chosen by service code. The path suffix is then
     * chosen by the mapped state.
     */
    public final void processRequest(LicenseBean licenseBean)
    {
        try
        {
            Log.i("ENTM:ServiceLookup", "processRequest().START - ".concat(ConstantsUtil.describeType(licenseBean.type)));

            int licenseType = licenseBean.type;

            // 0 marks an unset type
            if (licenseType == 0)
            {
                throw null;
            }

            int serviceCode = ConstantsUtil.toServiceCode(licenseType);

            String baseUrl;

            switch (lookupType)
            {
                case 0:
                    baseUrl = this.baseUrl;
                    break;

                default:
                    // Only beans that report isActive() are sent to an on-premise host, and the
                    // rest fall back to the fixed base URL.
                    if (licenseBean.isActive())
                    {
                        StringBuilder sb;

                        sb = new StringBuilder ("https://");

                        if (serviceCode == 4)
                        {
                            sb.append(((SharedPreferences) KlmsDataStore.getInstance().storage).getString("S_ELM_URL", null));
                        }
                        else if (serviceCode == 9)
                        {
                            sb.append(((SharedPreferences) KlmsDataStore.getInstance().storage).getString("on_premise_gslb", null));
                        }

                        else
                        {
                            Log.e("ENTM:GSLB", "Not Case GSLB");

                            // An active bean whose service code is neither 4 nor 9 aborts here,
                            // before any task is created.
                            throw new Exception("ENTM:GSLBgetServiceUrl() >> invalid OnPremise state");
                        }

                        baseUrl = sb.toString();
                    }
                    else
                    {
                        baseUrl = this.baseUrl;
                    }

                    break;
            }

            StringBuilder sb = new StringBuilder(baseUrl);
            int resolved = StateMapper.mapState(serviceCode);

            if (resolved == 3)
            {
                sb.append(serviceSuffix);
            }
            else if (resolved == 8)
            {
                sb.append(gslbSuffix);
            }
            else
            {
                Log.e("ENTM:ServiceLookup", "Not Case GSLB");
                throw new Exception("ENTM:ServiceLookupServiceLookup.processRequest >> Invalid state");
            }

            // The body passed here is null if buildRequestJson hit a JSONException.
            runTask(new LicenseTask(2, sb.toString(), licenseBean, buildRequestJson(licenseBean)));

            Log.i("ENTM:ServiceLookup", "processRequest().END");
        }
        catch (Throwable thrown)
        {
            // Lets checked exceptions, including the ones thrown above, escape without a throws
            // clause. sneakyThrow never returns, and the throw keyword only satisfies the
            // compiler.
            throw sneakyThrow(thrown);
        }
    }

    private void ignoreRequest(LicenseBean licenseBean)
    {
        // Intentionally does nothing
    }

    /**
     * Collects four device values: mcc from getPropertySubstring(0, 3, ...) on the SIM operator
     * property, the sales code, the country ISO under idKey, and a hashed device id. Returns null
     * on a JSONException, so callers must accept a null base.
     */
    public final JSONObject buildBaseJson()
    {
        JSONObject json;
        json = new JSONObject();

        try
        {
            json.put("mcc", DeviceInfoCollector.getPropertySubstring(0, 3, "gsm.sim.operator.numeric"));
            json.put("csc", DeviceInfoCollector.getSalesCode());
            json.put(this.idKey, DeviceInfoCollector.getCountryIso());
            json.put("deviceid", DeviceInfoCollector.getHashedDeviceId());
        }
        catch (JSONException e)
        {
            Log.e("ENTM:ServiceLookup", "makeJSONRequest() has JSONException: " + Log.getStackTraceString(e));
            json = null;
        }

        return json;
    }

    /**
     * A null base from buildBaseJson is passed on. attachRequestFields then returns null on the
     * GSL path or an empty object on the GSLB path, and this method itself yields null only when a
     * JSONException is thrown.
     */
    public final JSONObject buildRequestJson(LicenseBean request)
    {
        JSONObject base = buildBaseJson();
        JSONObject result = null;

        try
        {
            result = attachRequestFields(request, base);
        }
        catch (JSONException e)
        {
            Log.e("ENTM:ServiceLookup", "makeJSONRequest() has JSONException: " + Log.getStackTraceString(e));
        }

        return result;
    }

    public final JSONObject attachRequestFields(LicenseBean request,JSONObject json)
    throws JSONException
    {
        switch (lookupType)
        {
            case 0:
                Log.i("ENTM:GSL", "makeJSONRequest().START");

                if (json != null)
                {
                    // Bean types not listed below keep the empty prefix.
                    String licensePrefix = "";

                    if (request instanceof KlmActivationBean)
                    {
                        licensePrefix = ((KlmActivationBean) request).licenseKey;
                    }
                    else if (request instanceof KlmDeactivationBean)
                    {
                        licensePrefix = ((KlmDeactivationBean) request).licenseKey;
                    }
                    else if (request instanceof ElmActivationBean)
                    {
                        licensePrefix = ((ElmActivationBean) request).licenseType;
                    }
                    else if (request instanceof KlmValidationBean)
                    {
                        licensePrefix = ((KlmValidationBean) request).licenseKey;
                    }
                    else if (request instanceof ElmValidateBean)
                    {
                        licensePrefix = "ELM";
                    }
                    // A key "ABCDE-12345" becomes "ABCDE". Shorter values such as "ELM" are kept
                    // whole, and null or empty values skip the truncation.
                    if (!TextUtils.isEmpty(licensePrefix) && licensePrefix.length() >= 5)
                    {
                        licensePrefix = licensePrefix.substring(0, 5);
                    }

                    json.put("licensePrefix", licensePrefix);
                    // Logs the whole payload at debug level, indented by four spaces.
                    Log.d("ENTM:GSL", "makeJSONRequest.toString(): " + json.toString(4));
                }

                Log.i("ENTM:GSL", "makeJSONRequest().END");

                return json;
            default:
                Log.i("ENTM:GSLB", "makeJSONRequest().START");

                // The GSLB body has the form {"data": base, "signature": sig}, where the signature
                // is computed over the base object's serialized text with the "GSLB" argument. A
                // null base yields an empty object rather than null.
                JSONObject data = new JSONObject();

                if (json != null)
                {
                    String information = json.toString();
                    String signature = SecureDataGenerator.getSignatureData( information, "GSLB", null);

                    data.put("data", json);
                    data.put("signature", signature);

                    Log.d("ENTM:GSLB", "makeJSONRequest.toString(): " + data.toString(4));
                }
                Log.i("ENTM:GSLB", "makeJSONRequest().END");

                return data;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at runtime, so the original throwable is rethrown
        // unchanged whatever its type.
        throw (T) thrown;
    }
}
