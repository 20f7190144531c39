/*
 * Runs GSLB lookups and keeps their results in KLMSSharedPreferences, where later calls read them
 * back. setKLMSServerAddr signs a device-details request and sends it asynchronously with a GSLB
 * CallState. postProcessResponse then stores the returned endpoint array as the B2B, on-premise or
 * B2C address list, may start a policy fetch, and resends requests flagged as waiting to
 * KLMSIntentService's handler. getKLMSServerAddr picks a host:port from a stored list for
 * CallState.getUri. The wait-for-GSLB flags are shared state: they are read after a successful
 * lookup and cleared after a failed b2b one.
 */
package com.samsung.klmsagent.http;

import android.os.Bundle;
import android.os.Message;

import com.samsung.klmsagent.bean.RedirectionRequestInfo;
import com.samsung.klmsagent.security.SecureDataGenerator;
import com.samsung.klmsagent.services.KLMSIntentService;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.util.DeviceDetailsUtility;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KLMSGSLBManager {

    protected static final String TAG = "KLMSGSLBManager(): ";

    /**
     * Only static members are used, so no instance is created.
     */
    private KLMSGSLBManager() {
    }

    /**
     * The type must be non-null because it is compared with equalsIgnoreCase; "b2c" in any case
     * picks the klmb2c lookup path and any other value picks the klms path. It is also put in the
     * message data so postProcessResponse can tell a failed b2b lookup from others.
     */
    public static void setKLMSServerAddr(Bundle bundle, String type) {
        KLMSLogger.d(TAG + "setKLMSServerAddr()." + "RedirectionDataManager: " + type);

        RedirectionRequestInfo info = new RedirectionRequestInfo();
        info.setDeviceID(DeviceDetailsUtility.getRandomNumber());
        info.setSalesCode(DeviceDetailsUtility.getSalesCodeFromCSC());
        info.setCountryISO(DeviceDetailsUtility.getCountryISOFromCSC());
        info.setMCC(DeviceDetailsUtility.getMCC());

        JSONObject redirectionData = compriseRedirectionRequestJSON(info);
        // Nothing is sent when the signed request can't be built, so no response handling runs and
        // the wait flags stay as they were.
        if (redirectionData == null) {
            KLMSLogger.e(TAG + "error in creating json for gslb");
            return;
        }
        Message reqMsg = new Message();
        reqMsg.what = KLMSConstant.KLMSRequestType.GSLB_REQ.ordinal();
        reqMsg.obj = redirectionData;
        boolean isOnPrem = false;
        if(bundle != null) {
            reqMsg.setData(bundle);
            if(bundle.getString("packageName") != null) {
                reqMsg.getData().putString("packageName",bundle.getString("packageName"));
            }
            // onPrem stays false when the bundle is null or lacks the key; it is written
            // explicitly below so postProcessResponse can choose where to store the endpoints.
            if(bundle.getBoolean("onPrem")) {
                isOnPrem = true;
            }
        }
        // getData returns the attached bundle, or a new empty one when none was set, so type is
        // added even for a null bundle.
        reqMsg.getData().putString("type",type);
        KLMSHttpAsynchCall baseCall = new KLMSHttpAsynchCall(reqMsg);
        CallState call = new CallState();
        if(isOnPrem) {
            reqMsg.getData().putBoolean("onPrem",true);
        } else {
            reqMsg.getData().putBoolean("onPrem",false);
        }
        // A GSLB CallState over HTTPS makes getUri put the redirection host in front of the lookup
        // path.
        call.setCurrentConnection(CallState.ConnectionType.HTTPS);
        call.setCallType(CallState.CallType.GSLB);
        baseCall.setCall(call);
        if(type.equalsIgnoreCase("b2c")) {
            baseCall.execute("/KnoxGSLB/lookup/klmb2c");
        } else {
            baseCall.execute("/KnoxGSLB/lookup/klms");
        }
    }

    /**
     * 
     * @param bundle - bundle can be null.
     */
    public static void setKLMServerPolicy(Bundle bundle){
        // postProcessResponse calls this method with a null bundle whenever an on-premise GSLB URL
        // is stored; it uses the same GSLB HTTPS CallState as the address lookup, and the message
        // carries no request object.
        KLMSLogger.d(TAG + "setKLMSServerPolicy()");
        
        Message reqMsg = new Message();
        reqMsg.what = KLMSConstant.KLMSRequestType.GSLB_REQ_POLICY.ordinal();
        if(bundle != null) reqMsg.setData(bundle);
        KLMSHTTPOnPremise baseCall = new KLMSHTTPOnPremise(reqMsg);
        CallState call = new CallState();
        call.setCurrentConnection(CallState.ConnectionType.HTTPS);
        call.setCallType(CallState.CallType.GSLB);
        baseCall.setCall(call);
        baseCall.execute("/KnoxGSLB/policy");
    }
    
    /**
     * A connType of "b2c" or "onPrem" (any case) picks that list, and anything else picks the B2B
     * list. The protocol argument must be exactly "HTTP" or "HTTPS", while the stored protocol
     * matches in any case, and the first matching entry wins. For example, an entry with protocol
     * "https", url "h" and port "443" yields "h:443" when asked for HTTPS.
     */
    public static String getKLMSServerAddr(String protocol,String connType) {
        JSONArray KLMSServerAddr;
        int KLMSServerAddrSize, idx;
        String Address = null, url, port;
        KLMSLogger.d(TAG + "getKLMSServerAddr() : " + protocol + " | " + connType);
        
        try {
            String addressList;
            if(connType.equalsIgnoreCase("b2c")) {
                addressList = KLMSSharedPreferences.getInstance()
                        .getB2CKLMSServerAddr();
            } else if(connType.equalsIgnoreCase("onPrem")) {
                addressList = KLMSSharedPreferences.getInstance()
                        .getKLMOnPremServerAddr();
            } else {
                addressList = KLMSSharedPreferences.getInstance()
                    .getKLMSServerAddr();
            }
            if (addressList == null) {
                // Throwing here sends a missing list through the same catch as a parse error, so
                // the result is null.
                throw new Exception();
            }
            KLMSServerAddr = new JSONArray(addressList);
            KLMSServerAddrSize = KLMSServerAddr.length();

            JSONObject KLMSServerAddrObject;

            for (idx = 0; idx < KLMSServerAddrSize; idx++) {
                KLMSServerAddrObject = KLMSServerAddr.getJSONObject(idx);

                // getString throws when an entry lacks protocol, url or port, which also ends the
                // search with null.
                String protocolType = KLMSServerAddrObject.getString("protocol");

                if ("HTTP".equals(protocol) && protocolType.equalsIgnoreCase("http")) {

                    url = KLMSServerAddrObject.getString("url");
                    port = KLMSServerAddrObject.getString("port");
                    Address = url + ":" + port;
                    break;

                } else if ("HTTPS".equals(protocol)
                        && protocolType.equalsIgnoreCase("https")) {

                    url = KLMSServerAddrObject.getString("url");
                    port = KLMSServerAddrObject.getString("port");
                    Address = url + ":" + port;
                    break;
                }
            }
            KLMSLogger.d(TAG + "getKLMSServerAddr()." + "RedirectionDataManager : " + Address);
        } catch (Exception e) {
            KLMSLogger.e("getKLMSServerAddr()." + "RedirectionDataManager has Exception.\n" + e);
            Address = null;
        }
        return Address;
    }

    /**
     * Builds {"data": {...}, "signature": ...}, where deviceid is always put and country_iso, csc
     * and mcc only when non-null. Returns null when building or signing throws, which
     * setKLMSServerAddr checks before sending.
     */
    public static JSONObject compriseRedirectionRequestJSON(RedirectionRequestInfo info) {

        JSONObject requestData = new JSONObject();
        JSONObject requestDatawithSig = new JSONObject();

        try {
            requestData.put("deviceid", info.getDeviceID());

            if (info.getCountryISO() != null) {
                requestData.put("country_iso", info.getCountryISO());
            }
            if (info.getSalesCode() != null) {
                requestData.put("csc", info.getSalesCode());
            }
            if (info.getMCC() != null) {
                requestData.put("mcc", info.getMCC());
            }

            SecureDataGenerator secureData = new SecureDataGenerator();
            // The signature covers the data object's string form, so the data must not change
            // after this point.
            String signedData = secureData.getSignatureData(
                    requestData.toString(), "GSLB",
                    null, 0L);

            requestDatawithSig.put("data", requestData);
            requestDatawithSig.put("signature", signedData);
        } catch (JSONException e) {
            KLMSLogger
                    .e("compriseRedirectionRequestJSON : JSONException was occurred : "
                            + e);
            KLMSLogger.e("Error Occured.", e);
            requestDatawithSig = null;
        } catch (Exception e) {
            KLMSLogger
                    .e("compriseRedirectionRequestJSON : Exception was occurred : "
                            + e);
            KLMSLogger.e("Error Occured.", e);
            requestDatawithSig = null;
        }
        return requestDatawithSig;
    }

    public static void postProcessResponse(String result,Message msg) {
        KLMSLogger.u(TAG + "postProcessResponse().START");
        
        // A null result means the lookup failed; a non-null one must be JSON with a service string
        // and an endpoint array.
        if (result != null) {
            JSONObject responseJSONData = null;
            try {
                responseJSONData = new JSONObject(result);
                String service = responseJSONData.getString("service");
                JSONArray endpoint = responseJSONData.getJSONArray("endpoint");

                KLMSLogger.d(TAG + "postProcessResponse.GSLB type: "+msg.getData().getString("type"));
                
                // A service of "klms" is stored in the on-premise or B2B list according to the
                // onPrem flag, and "klmb2c" in the B2C list. Any other service stores nothing but
                // still reaches the pending-request checks. The array is stored as JSON text,
                // which getKLMSServerAddr parses.
                if(service.equalsIgnoreCase("klms")) {
                    if(msg.getData().getBoolean("onPrem")) {
                        KLMSLogger.d(TAG + "Set Onprem Server Address.");
                        KLMSSharedPreferences.getInstance().setOnPremServerAddr(
                                endpoint.toString());
                    } else {
                        KLMSLogger.d(TAG + "Set B2B Server Address.");
                        KLMSSharedPreferences.getInstance().setKLMSServerAddr(
                                endpoint.toString());
                    }
                    
                } else if("klmb2c".equalsIgnoreCase(service)) {
                    KLMSLogger.d(TAG + "Set B2C Server Address.");
                    KLMSSharedPreferences.getInstance().setB2CKLMSServerAddr(
                            endpoint.toString());
                }
                // The policy fetch runs after every successful parse while an on-premise GSLB URL
                // is stored, whatever the service.
                if(KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() !=null) {
                    KLMSLogger.d(TAG + "Loading the policy files now.");
                    setKLMServerPolicy(null);
                }
            } catch (Exception e) {
                KLMSLogger.e("Error Occured.", e);
                KLMSLogger.u(TAG + "GSLB failed. Had an exception in parsing.");
                // Only a b2b lookup reports the error and clears the wait flags; a b2c failure
                // leaves them as they are. setKLMSServerAddr puts type in every request it sends.
                if(msg.getData().getString("type").equalsIgnoreCase("b2b")) {
                    if(msg.getData().getString("packageName") != null){
                        KLMSValidator.processError(200, 8888, 900,
                                800, "fail", msg.getData().getString("packageName"));
                    }
                    KLMSSharedPreferences.getInstance().setWaitForGslbResponse(false);
                    KLMSSharedPreferences.getInstance().setWaitForGslbResponseForDeviceReg(false);
                }
                // Returning here skips resending the pending requests.
                return;
            }
            
            //Check if there was some request pending for GSLB response
            //if so , send message for that request
            if(KLMSSharedPreferences.getInstance().getWaitForGslbResponse()){
                // The original message is reused with a new what, keeping its bundle with type,
                // onPrem and packageName.
                msg.what = KLMSConstant.KLMSRequestType.GSLB_REQ_PROCESS.ordinal();
                KLMSIntentService.mHandler.sendMessage(msg);
            }
            if(KLMSSharedPreferences.getInstance().getWaitForGslbResponseForDeviceReg()) {
                KLMSLogger.d(TAG + "Pending request is device register , sending to handler to process it.");
                // Message.obtain makes a copy because msg may already have been sent above, and
                // the device-register request needs its own message with a different what.
                Message devRegMsg = Message.obtain(msg);
                devRegMsg.what = KLMSConstant.KLMSRequestType.GSLB_REQ_PROCESS_DEVICE_REG.ordinal();
                KLMSIntentService.mHandler.sendMessage(devRegMsg);
            }
            KLMSLogger.u(TAG + "postProcessResponse().END");
        } else {
            KLMSLogger.d(TAG + "GSLB failed.");
            if(msg.getData().getString("type").equalsIgnoreCase("b2b")) {
                if(msg.getData().getString("packageName") != null) {
                    KLMSValidator.processError(200, 8888, 900,
                            800, "fail", msg.getData().getString("packageName"));
                }
                KLMSSharedPreferences.getInstance().setWaitForGslbResponse(false);
                KLMSSharedPreferences.getInstance().setWaitForGslbResponseForDeviceReg(false);
            }
        }
    }
    /**
     * Expects a klm object and a kad string. Both getters run before either value is stored, so a
     * response missing one leaves both stored values untouched. Failures are only logged.
     */
    public static void postProcessResponseForPolicy(String result,Message msg) {
        
        if (result != null) {
            JSONObject responseJSONData = null, policy;
            try {
                responseJSONData = new JSONObject(result);
                policy = responseJSONData.getJSONObject("klm"); 
                String KADurl = responseJSONData.getString("kad");
                
                KLMSSharedPreferences.getInstance().setOnPremiseKADUrlForCA(
                        KADurl);
                KLMSSharedPreferences.getInstance().setOnPremisePolicy(
                        policy);

                KLMSLogger.d(TAG + "postProcessResponseForPolicy() - Policy: "+policy + " | KADUrl: " + KADurl);                
            } catch (Exception e) {
                KLMSLogger.e("Error Occured in getting the policy.", e);
            }
        } else {
            KLMSLogger.u(TAG + "GSLB failed to get the policy. postProcessResponseForPolicy.result is NULL.");
        }
    }
}
