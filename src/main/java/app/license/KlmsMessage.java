/*
 * Turns server replies into follow-up messages for the license engine that
 * KlmsDataStore.getLicenseEngine() returns. A message holds an integer state, an untyped payload
 * and a kind fixed by its constructor. handleNetworkResponse picks its branch from
 * StateMapper.mapState(state) and fills the request bean with the parsed reply.
 * handleServiceLookupResponse stores an https server address, and handleOnPremisePolicyResponse
 * stores policy flags. Each then posts a new message whose state names the next step. The three
 * handlers cast payload to String for their log tag, so they need a message whose payload is a
 * String or null, and they rethrow every throwable unchanged through sneakyThrow.
 */
package app.license;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.knox.license.RightsObject;

import app.device.KlmsDataStore;
import app.device.KlmsException;
import app.device.LicenseBridge;
import app.device.LicenseUtils;
import app.gslb.ServiceLookup;
import license.LicenseAgentUtils;
import license.bean.ElmActivationBean;
import license.bean.ElmValidateBean;
import license.bean.KlmActivationBean;
import license.bean.KlmBean;
import license.bean.KlmDeactivationBean;
import license.bean.KlmValidationBean;
import license.bean.LicenseBean;
import license.creator.ElmBeanCreator;
import license.creator.KlmBeanCreator;
import common.StateMapper;
import common.ConstantsUtil;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KlmsMessage
{
    /**
     * Set once by the constructor: 0 for the ComponentName form, 1 for the two state forms, 2 for
     * the empty form; toString formats only kind 1.
     */
    public final int       kind;
    /**
     * Step number; the handlers map it through StateMapper.mapState to choose a branch, and
     * follow-up messages overwrite it with the next step, for example 10 after 9.
     */
    public int             state;
    /**
     * Holds a LicenseBean, a ComponentName or, as the handlers read it, a String log tag,
     * depending on how the message was built or later assigned.
     */
    public Object payload;

    /**
     * Kind 1 without a bean; payload stays null, so toString prints messageBean=null.
     */
    public KlmsMessage(int state) {
        super();
        this.kind = 1;
        this.state = state;
    }

    /**
     * Kind 0: the ComponentName goes into payload and the int into state, the reverse of what the
     * parameter names read.
     */
    public KlmsMessage(ComponentName state, int payload) {
        super();
        this.kind = 0;
        this.payload = state;
        this.state = payload;
    }

    /**
     * Kind 2 with state left at 0 and payload left null.
     */
    public KlmsMessage() {
        super();
        this.kind = 2;
    }

    /**
     * Kind 1 with a bean; the handlers use this form for the messages they post.
     */
    public KlmsMessage(int state, LicenseBean payload) {
        super();
        this.kind = 1;
        this.state = state;
        this.payload = payload;
    }

    /**
     * Parses responseBody, gets a creator for the raw state and fills paramLicenseBean according
     * to the mapped state. It then posts one follow-up: 9 gives 10, 13 gives 14, 11 gives 12, 4
     * gives 5 and 6 gives 7. The two KLM deactivation and validation branches catch their own
     * errors and still post the bean. In the other branches, an exception leaves the method before
     * anything is posted.
     */
    public void handleNetworkResponse(int httpResponseCode, String responseBody, LicenseBean paramLicenseBean, JSONObject requestJson) {

        try {
            Log.i((String)this.payload, "networkResponseProcess().START");

            // The creator comes from the raw state, while the switch uses the mapped one; each
            // branch casts it to KlmBeanCreator or ElmBeanCreator, and a mismatch throws
            // ClassCastException, rethrown below.
            LicenseAgentUtils beansCreator = LicenseAgentUtils.createStateHandler(this.state);
            if(beansCreator == null)
            {
                throw new Exception(ConstantsUtil.concat((String)this.payload, "beansCreator is Null."));
            }

            // Placeholder follow-up: every matched case overwrites state and payload, while the
            // default case posts it as state 0 with a null payload.
            KlmsMessage newMessage = new KlmsMessage(0);
            // Analyzing the response beans
            JSONObject responseJobj = new JSONObject(responseBody);
            switch ( StateMapper.mapState(this.state) )
            {
                case 9: // KLM_ACTIVATE_REQUEST
                {
                    Log.i((String)this.payload, "networkResponseProcess(): KLM_ACTIVATE_REQUEST");

                    KlmBeanCreator kLMBeanCreator = (KlmBeanCreator)beansCreator;
                    // The creator builds the whole activation bean from the request bean, HTTP
                    // code, request JSON and parsed reply.
                    KlmActivationBean activationBean = kLMBeanCreator.createActivationBean(paramLicenseBean, httpResponseCode, requestJson, responseJobj);
                    newMessage.state = 10;
                    newMessage.payload = activationBean;
                    break;
                }
                case 13: // KLM_DEACTIVATION_REQUEST
                {
                    Log.d((String)this.payload, "networkResponseProcess(): KLM_DEACTIVATION_REQUEST");

                    KlmBeanCreator kLMBeanCreator = (KlmBeanCreator)beansCreator;
                    Log.i("ENTM:KLMBeanCreator", "getKLMDeactivationBean().START - httpResponseCode: " + httpResponseCode);
                    KlmBean deactivationBean  = (KlmDeactivationBean)paramLicenseBean;
                    try
                    {
                        // A missing or non-object payLoad throws; the generic catch below logs it
                        // and the bean is still posted with its fields unchanged.
                        JSONObject payloadObj       = (JSONObject)responseJobj.get("payLoad");
                        final int serverResponseCode       = payloadObj.getInt("responseCode");
                        Log.d("ENTM:KLMBeanCreator", "getKLMDeactivationBean().serverResponseCode = "+serverResponseCode);
                        // Only HTTP 200 gets its signature checked and fields filled; any other
                        // HTTP code just records the server's code.
                        if (httpResponseCode == HttpURLConnection.HTTP_OK)
                        {   /******************************************************
                             * http response code checking
                             *****************************************************/
                            Log.d("ENTM:KLMBeanCreator", "getKLMDeactivationBean(): SUCCESS");
                            // The signature is checked against the request JSON; failure throws
                            // before responseCode is written, and the catch below still lets the
                            // bean be posted.
                            if (!LicenseAgentUtils.checkSignature(requestJson, responseJobj))
                            {
                                throw new KlmsException("Invalid Response signature");
                            }
                            // The code is stored before it is judged, so a reply other than 1000
                            // is recorded and then the throw below skips the tracker fields.
                            deactivationBean.responseCode       = serverResponseCode;

                            if (serverResponseCode == 1000)
                            {
                                deactivationBean.deviceTrackerId      = payloadObj.getString("deviceTrackerId");
                                deactivationBean.permissionProcessType      = payloadObj.getInt("permissionProcessType");
                            }
                            else {
                                throw new KlmsException("Server return fail : "+serverResponseCode);
                            }
                        } else {
                            deactivationBean.responseCode       = serverResponseCode;
                            Log.d("ENTM:KLMBeanCreator", "getKLMDeactivationBean(): FAIL");
                        }
                    }
                    catch(KlmsException e) {
                        Log.d("ENTM:KLMBeanCreator", "getKLMDeactivationBean() : " + e.getMessage());
                    } catch(Exception e) {
                        Log.e("ENTM:KLMBeanCreator", "getKLMDeactivationBean() has Exception.");
                        e.printStackTrace();
                    } finally {
                        Log.i("ENTM:KLMBeanCreator", "getKLMDeactivationBean().END");  
                    }
                    newMessage.state = 14;
                    newMessage.payload = deactivationBean;

                    break;
                }
                case 11: // KLM_VALIDATION_REQUEST
                {
                    Log.d((String)this.payload, "networkResponseProcess(): KLM_VALIDATION_REQUEST");

                    KlmBeanCreator kLMBeanCreator = (KlmBeanCreator)beansCreator;

                    Log.i("ENTM:KLMBeanCreator", "getKLMValidationBean().START - httpResponseCode: " + httpResponseCode);
                    KlmValidationBean klmvalidationBean = (KlmValidationBean)paramLicenseBean;
                    try
                    {
                        JSONObject payloadObj = (JSONObject)responseJobj.get("payLoad");
                        // Read before the HTTP check, so even a non-200 reply must carry
                        // payLoad.responseCode or the bean keeps its old code.
                        final int serverResponseCode = payloadObj.getInt("responseCode");

                        if (httpResponseCode == HttpURLConnection.HTTP_OK)
                        {
                            Log.d("ENTM:KLMBeanCreator", "getKLMValidationBean(): SUCCESS");

                            if (!LicenseAgentUtils.checkSignature(requestJson, responseJobj))
                            {
                                throw new KlmsException("Invalid Response signature");
                            }
                            // Stored before validateResponseCode, so the server's code is kept
                            // even if that call throws and skips the remaining fields.
                            klmvalidationBean.responseCode = serverResponseCode;

                            kLMBeanCreator.validateResponseCode(serverResponseCode);

                            // These log lines call getInt and getString, so a missing
                            // licenseStatus or deviceTrackerId throws here before any status field
                            // is set.
                            Log.d("ENTM:KLMBeanCreator", "License status from server: " + payloadObj.getInt("licenseStatus"));
                            Log.d("ENTM:KLMBeanCreator", "Device trackerId(server): " + payloadObj.getString("deviceTrackerId"));
                            Log.d("ENTM:KLMBeanCreator", "Device trackerId(device): " + LicenseUtils.getTrackerIdByActivationId(klmvalidationBean.activationId));

                            // getInt and getLong throw on a missing key; the generic catch then
                            // leaves this and later fields as they were.
                            klmvalidationBean.licenseStatus = payloadObj.getInt("licenseStatus");
                            klmvalidationBean.enrollStatus = payloadObj.getInt("enrollStatus");
                            klmvalidationBean.nextValidationTime = payloadObj.getLong("nextValidation");
                            klmvalidationBean.permissionProcessType       = payloadObj.getInt("permissionProcessType");

                            // licenseInfo is optional: licenseKey keeps its current value when
                            // absent, but sku and productType become empty strings when
                            // licenseInfo exists without them.
                            JSONObject  licenseInfoObj =  payloadObj.optJSONObject("licenseInfo");
                            if(licenseInfoObj != null) {
                                klmvalidationBean.licenseKey    = licenseInfoObj.optString("licenseKey", klmvalidationBean.licenseKey);
                                klmvalidationBean.sku           = licenseInfoObj.optString("sku");
                                klmvalidationBean.productType   = licenseInfoObj.optString("productType");
                            }

                            // Only type 2 builds a rights object from the payload; every other
                            // value clears any previous one.
                            if( klmvalidationBean.permissionProcessType == 2 ) {
                                Log.d("ENTM:KLMBeanCreator", "getKLMValidationBean(): key is per license.");
                                klmvalidationBean.rightsObject = kLMBeanCreator.createRightsObject(klmvalidationBean, payloadObj);
                            } else {
                                //key is per device
                                Log.d("ENTM:KLMBeanCreator", "getKLMValidationBean(): key is per device, RO = null.");
                                klmvalidationBean.rightsObject = null;
                            }

                        } else {
                            klmvalidationBean.responseCode = serverResponseCode;
                            Log.d("ENTM:KLMBeanCreator", "getKLMValidationBean(): FAIL");
                        }
                    } catch (KlmsException e) {
                        Log.d("ENTM:KLMBeanCreator", "getKLMValidationBean() : " + e.getMessage());
                    } catch (Exception e) {
                        Log.e("ENTM:KLMBeanCreator", "getKLMValidationBean() has Exception: " + Log.getStackTraceString(e));
                    } finally {
                        Log.i("ENTM:KLMBeanCreator", "getKLMValidationBean().END");
                    }
                    newMessage.state = 12;
                    newMessage.payload = klmvalidationBean;

                    break;
                }
                case 4: // ELM_ACTIVATE_REQUEST
                {
                    Log.i((String)this.payload, "networkResponseProcess(): ELM_ACTIVATE_REQUEST");

                    ElmBeanCreator elmBeanCreator = (ElmBeanCreator) beansCreator;
                    Log.i("ENTM:ELMBeansCreator", "getELMActivationBean().START - httpResponseCode: " + httpResponseCode);
                    // This branch has no inner catch, so a missing key or bad signature leaves the
                    // method and nothing is posted.
                    ElmActivationBean elmActivationBean  = (ElmActivationBean)paramLicenseBean;
                    // result is set before the check, so any status other than exactly "success"
                    // takes the error path, and a missing status throws.
                    elmActivationBean.result = responseJobj.getString("status");
                    if (responseJobj.getString("status").equals("success"))
                    {
                        if (!LicenseAgentUtils.checkSignature(requestJson, responseJobj))
                        {
                            throw new Exception("ENTM:ELMBeansCreatorInvalid Response signature");
                        }
                        
                        // Optional flag: only the string "true" writes 1, other values write
                        // nothing, and a missing key or failed write is only logged.
                        try {
                            if (responseJobj.getString("enterprise_edition").equals("true")) {
                                Settings.Secure.putInt(LicenseUtils.getAppContext().getContentResolver(), "enterprise_edition", 1);
                                Log.d("ENTM:ELMBeansCreator", "getELMActivationBean().enterprise_edition: 1");
                            }
                        } catch (Exception e) {
                            Log.e("ENTM:ELMBeansCreator", "getELMActivationBean().enterprise_edition has Exception.");
                        }

                        // instance_id is required on success; its absence throws out of the
                        // method.
                        elmActivationBean.issuedInstanceId = responseJobj.getString("instance_id");

                        RightsObject rightsObject;
                        // permissionGroup records the chosen object: 3 for RO, 2 for BRO. The chosen
                        // key must be present or the call throws.
                        if (LicenseUtils.isKnoxLicenseActivated() || elmActivationBean.isActive())
                        {   /******************************************************
                             * use RO when KLM is activated, otherwise BRO
                             *****************************************************/
                            Log.i("ENTM:ELMBeansCreator", "Select RO: KLM is activated.");
                            rightsObject = elmBeanCreator.createRightsObject(responseJobj.getJSONObject("RO"));
                            elmActivationBean.permissionGroup = 3;
                        } else {
                            Log.i("ENTM:ELMBeansCreator", "Select BRO: KLM is not activated.");
                            rightsObject = elmBeanCreator.createRightsObject(responseJobj.getJSONObject("BRO"));
                            elmActivationBean.permissionGroup = 2;
                        }

                        // A DEV type is normalised to upper case; any other type is replaced by
                        // the bean's licenseType.
                        if(rightsObject.getLicenseType().equalsIgnoreCase("DEV"))
                            rightsObject.setLicenseType("DEV");
                        else
                            rightsObject.setLicenseType(elmActivationBean.licenseType);

                        // Set now but may be replaced by the stored entitlement object below.
                        elmActivationBean.rightsObject = rightsObject;

                        /******************************************************
                         * set instance id for Entitlement
                         *****************************************************/
                        {
                            String pkgName = elmActivationBean.packageName;

                            // The override happens only for license type 3 with status 1 and a
                            // stored rights object for this package. That stored object, given the
                            // new instance id, replaces the one built from the reply, while
                            // permissionGroup keeps the value chosen above.
                            int permissionProcessType = LicenseUtils.getLicenseTypeByPkgName(pkgName);
                            int licenseStatus = LicenseUtils.getLicenseStatusByPkgName(pkgName);

                            Log.d("ENTM:ELMBeansCreator", "permissionProcessType: " + permissionProcessType +"| LicenseStatus : "+ licenseStatus);

                            if (permissionProcessType == 3 && licenseStatus == 1)
                            {
                                Log.d("ENTM:ELMBeansCreator", "getELMActivationBean(): Entitlement License is activated.");

                                if (pkgName != null) {
                                    LicenseBridge bridge = LicenseBridge.getInstance();
                                    rightsObject = bridge.getRightsObjectByAdmin(pkgName);
                                    if (rightsObject != null) {
                                        rightsObject.setInstanceId(responseJobj.getString("instance_id"));
                                        elmActivationBean.rightsObject = rightsObject;
                                    }
                                }
                            }
                        }
                        
                    } else {
                        // Failure path: error, error_code and error_description must all be
                        // present or the method throws without posting; the Error pairs them with
                        // the HTTP code.
                        JSONObject errorObj =  responseJobj.getJSONObject("error");
                        elmActivationBean.error = new com.samsung.android.knox.license.Error(httpResponseCode, errorObj.getInt("error_code"), errorObj.getString("error_description"));
                    }
                    Log.i("ENTM:ELMBeansCreator", "getELMActivationBean().END");
                    newMessage.state = 5;
                    newMessage.payload = elmActivationBean;

                    break;
                }
                case 6: // ELM_VALIDATE_REQUEST
                {
                    Log.i((String)this.payload, "networkResponseProcess(): ELM_VALIDATE_REQUEST");

                    ElmBeanCreator elmBeanCreator = (ElmBeanCreator) beansCreator;

                    Log.i("ENTM:ELMBeansCreator", "getELMValidationBean().START - httpResponseCode: " + httpResponseCode);
                    ElmValidateBean elmValidateBean  = (ElmValidateBean)paramLicenseBean;
                    // As in activation, result copies status and only "success" fills rights data.
                    elmValidateBean.result = responseJobj.getString("status");
                    if (responseJobj.getString("status").equals("success"))
                    {
                        if (!LicenseAgentUtils.checkSignature(requestJson, responseJobj))
                        {
                            throw new Exception("Invalid Response signature");
                        }

                        // servertime is required on success.
                        elmValidateBean.serverTime = responseJobj.getString("servertime");
                        
                        // Without RO the bean keeps its earlier rightsObject and permissionGroup;
                        // with RO but KLM inactive, BRO is read instead and must exist.
                        if (responseJobj.has("RO"))
                        {
                            RightsObject rightsObject; 
                            if (LicenseUtils.isKnoxLicenseActivated() || elmValidateBean.isActive())
                            {   /******************************************************
                                 * use RO when KLM is activated, otherwise BRO
                                 *****************************************************/
                                Log.i("ENTM:ELMBeansCreator", "Select RO: KLM is activated.");
                                rightsObject = elmBeanCreator.createRightsObject(responseJobj.getJSONObject("RO"));
                                elmValidateBean.permissionGroup = 3;
                            } else {
                                Log.i("ENTM:ELMBeansCreator", "Select BRO: KLM is not activated.");
                                rightsObject = elmBeanCreator.createRightsObject(responseJobj.getJSONObject("BRO"));
                                elmValidateBean.permissionGroup = 2;
                            }

                            if(rightsObject.getLicenseType().equalsIgnoreCase("DEV"))
                                rightsObject.setLicenseType("DEV");
                            else
                                rightsObject.setLicenseType(elmValidateBean.licenseType);

                            elmValidateBean.rightsObject = rightsObject;
                        }
                    } else {
                        JSONObject errorObj =  responseJobj.getJSONObject("error");
                        elmValidateBean.error = new com.samsung.android.knox.license.Error(httpResponseCode, errorObj.getInt("error_code"), errorObj.getString("error_description"));
                    }
                    Log.i("ENTM:ELMBeansCreator", "getELMValidationBean().END");
                    newMessage.state = 7;
                    newMessage.payload = elmValidateBean;

                    break;
                }
                // Unmatched mapped states still post the placeholder message below.
                default:
                    Log.e((String)this.payload, "networkResponseProcess(): Not matched to state.");
                    break;
            }

            KlmsDataStore dataStore = KlmsDataStore.getLicenseEngine();
            dataStore.processKlmsMessage(newMessage);
            Log.i((String)this.payload, "NetworkResponseProcess().END");
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
            // original throwable, checked or not, leaves unwrapped.
            throw sneakyThrow(thrown);
        }

    }

    public void handleServiceLookupResponse(LicenseBean paramLicenseBean, JSONObject responseObj) {
        try {
            Log.i((String)this.payload, "processGlobalServiceLookupResponse().START");

            // isActive selects the server config here and the on-premise keys below.
            ServiceLookup serviceLookup = LicenseUtils.getServerConfig(paramLicenseBean.isActive());
            // serviceLookup.appId names the reply key holding the application id; a missing key
            // throws, so nothing is stored or posted.
            String applicationId = responseObj.getString(serviceLookup.appId);
            String serverAddress = null;
            switch (serviceLookup.lookupType)
            {
                default:
                    StringBuilder serverAddr = new StringBuilder();
                    // getJSONArray throws when "endpoint" is missing or not an array.
                    JSONArray endpointArr = responseObj.getJSONArray("endpoint");
                    if (endpointArr != null && endpointArr.length() > 0)
                    {
                        for (int i = 0; i < endpointArr.length(); i++)
                        {
                            JSONObject endpointObj = endpointArr.getJSONObject(i);
                            if (endpointObj.getString("protocol").equalsIgnoreCase("https"))
                            {
                                serverAddr.append("https://").append(endpointObj.getString("url")).append(":").append(endpointObj.getString("port"));
                                break;
                            }
                        }
                    }
                    serverAddress = serverAddr.toString();
                    break;

                case 0:
                    JSONArray serviceUrlArr = responseObj.getJSONArray("serviceUrl");
                    if (serviceUrlArr != null && serviceUrlArr.length() > 0)
                    {
                        for (int i = 0; i < serviceUrlArr.length(); i++)
                        {
                            String serverAddrStr = (String)serviceUrlArr.get(i);
                            if (serverAddrStr.startsWith("https://"))
                            {
                                serverAddress = serverAddrStr;
                                break;
                            }
                        }
                    }

                    break;
            }

            // Ids are compared ignoring case; ids other than elm and klms store nothing, but the
            // follow-up is still posted.
            if ("elm".equalsIgnoreCase(applicationId))
            {
                if (paramLicenseBean.isActive()) {
                    KlmsDataStore klmsData = KlmsDataStore.getInstance();
                    // The address, possibly null or empty, is written as is; storage must be a
                    // SharedPreferences, and apply() commits asynchronously.
                    Log.d("ENTM:KLMSharedPreferences", "setELMOnPremiseServerAddr(): " + serverAddress);
                    ((SharedPreferences) klmsData.storage).edit().putString("ELM_ONPREMISE_SERVER_ADDR", serverAddress).apply();
                } else {
                    KlmsDataStore klmsData = KlmsDataStore.getInstance();
                    Log.d("ENTM:KLMSharedPreferences", "setElmServerAddr(): " + serverAddress);
                    ((SharedPreferences) klmsData.storage).edit().putString("ELM_SERVER_ADDR", serverAddress).apply();
                }
            } else if ("klms".equalsIgnoreCase(applicationId))
            {
                if (paramLicenseBean.isActive()) {
                    KlmsDataStore klmsData = KlmsDataStore.getInstance();
                    Log.d("ENTM:KLMSharedPreferences", "setKLMOnPremiseServerAddr(): " + serverAddress);
                    ((SharedPreferences) klmsData.storage).edit().putString("ON_PREM_KLMS_SERVER_ADDR", serverAddress).apply();
                } else {
                    // The non-on-premise KLMS address goes through setKlmsServerAddr instead of a
                    // direct preference write.
                    KlmsDataStore.getInstance().setKlmsServerAddr(serverAddress);
                }
            }

            KlmsMessage newMessage;
            // An active bean always continues at state 2; otherwise the next state is mapped from
            // the bean's type.
            if (paramLicenseBean.isActive())
            {
                // on-premise server
                newMessage = new KlmsMessage(2, paramLicenseBean);
            } else {
                newMessage= new KlmsMessage(StateMapper.mapState(paramLicenseBean.type), paramLicenseBean);
            }
            KlmsDataStore.getLicenseEngine().processKlmsMessage(newMessage);

            Log.i((String)this.payload, "processGlobalServiceLookupResponse().END");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Reads a policy body that must contain "elm" and "klm" objects; either one missing throws
     * before anything is stored or posted. The klm policy goes to setPolicyKey. The validate flag
     * from elm and the top-level spd flag become true only for "on" in any case and false for any
     * other value. A missing flag is logged and its stored value left unchanged, and the bean is
     * then posted with its mapped type.
     */
    public void handleOnPremisePolicyResponse(String responseBody, LicenseBean paramLicenseBean) {
        try {
            Log.i((String)this.payload, "processOnPremisePolicyResponse().START");

            JSONObject policyObj = new JSONObject(responseBody);
            JSONObject elmPolicy = policyObj.getJSONObject("elm");
            Log.d((String)this.payload, "processOnPremisePolicyResponse() - elmPolicy: " + elmPolicy.toString(4));

            JSONObject klmPolicy = policyObj.getJSONObject("klm");
            Log.d((String)this.payload, "processOnPremisePolicyResponse() - klmPolicy: " + klmPolicy.toString(4));

            KlmsDataStore klmsData = KlmsDataStore.getInstance();
            // Stored before the flags; the flag steps catch their own JSONException, so they
            // cannot undo this.
            klmsData.setPolicyKey(klmPolicy);

            try {
                if ("on".equalsIgnoreCase(elmPolicy.getString("validate")))
                    ((SharedPreferences) klmsData.storage).edit().putBoolean("S_ELM_VALIDATE", true).apply();
                else
                    ((SharedPreferences) klmsData.storage).edit().putBoolean("S_ELM_VALIDATE", false).apply();
            } catch (JSONException e) {
                Log.e((String)this.payload, "processOnPremisePolicyResponse(): validate is not exist.");
                e.printStackTrace();
            }

            try {
                // spd is read from the top level of the body, not from the elm object.
                if ("on".equalsIgnoreCase(policyObj.getString("spd")))
                    ((SharedPreferences) klmsData.storage).edit().putBoolean("S_ELM_SPD", true).apply();
                else
                    ((SharedPreferences) klmsData.storage).edit().putBoolean("S_ELM_SPD", false).apply();
            } catch (JSONException e) {
                Log.e((String)this.payload, "processOnPremisePolicyResponse(): spd is not exist.");
                e.printStackTrace();
            }

            // Posts the same bean again with its mapped type as the next state.
            KlmsMessage newMessage = new KlmsMessage(StateMapper.mapState(paramLicenseBean.type), paramLicenseBean);
            KlmsDataStore.getLicenseEngine().processKlmsMessage(newMessage);

            Log.i((String)this.payload, "processOnPremisePolicyResponse().END");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Only kind 1 is formatted, and its cast needs payload to be null or a LicenseBean; other
     * kinds fall back to Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "KLMSMessage{currentProcessState=" + this.state + ", messageBean=" + (LicenseBean) this.payload + "}";
            default:
                return super.toString();
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as is; T is inferred as
        // unchecked at call sites, so callers need no throws clause.
        throw (T) thrown;
    }
}
