/*
 * Builds the container license requests for the B2C flow and handles their server responses.
 * validateRegister sends an enrollment request for one container, and postProcessResponse stores
 * the tracker and container ids that come back in the KLMSSharedPreferences singleton. onDestroy
 * sends an uninstall request that carries the stored tracker id, and postProcessResponseUninstall
 * then clears the stored values. attributionRegister records an attribution request in the request
 * log store, and postProcessResponseAttribution deletes that record once the server answers with
 * 1000. The uninstall request includes the tracker id only if an enrollment response was processed
 * first.
 */
package com.samsung.klmsagent.b2c.services;

import android.os.Message;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.http.KLMSHttpAsynchCall;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.util.DeviceDetailsUtility;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import org.apache.http.MethodNotSupportedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KLMSServices implementation for ContainerData. The registered check and the tracking-key check
 * do no work here, and the remaining methods build JSON payloads of the form {"payLoad": {...}}.
 */
public class ContainerServices extends KLMSServices<ContainerData>{
	
	private static final String TAG = "B2C-ContainerServices(): "; 

	/**
	 * Always returns false, so this service never reports a container as already registered.
	 */
	@Override
	public boolean isAlreadyRegisterd(ContainerData obj) throws MethodNotSupportedException {
		return false;
	}
	/**
	 * Empty body, so a track-key validation call has no effect for containers.
	 */
	@Override
	public void validateTrackKey(ContainerData obj, int licenseStatus, int activationId) throws MethodNotSupportedException {
	}
	/**
	 * Sends one container, with its id and event time, in a single-element containerPayInfo array
	 * with operationId 1 and a fixed licKey to enrollContainer.do. The call is asynchronous and
	 * any exception is only logged, so the caller learns nothing of the result here.
	 */
	@Override
	public void validateRegister(ContainerData appdata, KLMSConstant.KLMSRequestType type, KLMSConstant.KeySource source) throws MethodNotSupportedException {
		
		KLMSLogger.u(TAG + "validateRegister().START");
     	
    	try {
    		
    		Message msg = new Message();
    		JSONObject payloadJSON = new JSONObject();
    		JSONObject payLoad = new JSONObject();
    		JSONArray containerPayInfo = new JSONArray();
    		JSONObject container = new JSONObject();
    		container.put("containerId", appdata.getContainerID());
    		container.put("containerEventTime", appdata.getTimestamp());
    		containerPayInfo.put(container);
    		payLoad.put("level", "container");
    		payLoad.put("platform", DeviceDetailsUtility.getAndroidVersion());
    		payLoad.put("operationId", 1);
    		payLoad.put("containerPayInfo", containerPayInfo);
    		payLoad.put("licKey", "KLMB2C");
    		payLoad.put("devId", DeviceDetailsUtility.getDeviceId());
    		payLoad.put("model", DeviceDetailsUtility.getModelName());
    		
    		// Each optional location field is added only when the device helper returns a
    		// non-null, non-empty value, and the helper is called twice for each check.
    		if(DeviceDetailsUtility.getCountryISOFromCSC()!=null && !DeviceDetailsUtility.getCountryISOFromCSC().isEmpty()){
    			payLoad.put("countryCode", DeviceDetailsUtility.getCountryISOFromCSC());
    		}
    		if(DeviceDetailsUtility.getCountryCode()!=null && !DeviceDetailsUtility.getCountryCode().isEmpty()){
    			payLoad.put("countryName", DeviceDetailsUtility.getCountryCode());
    		}
    		if(DeviceDetailsUtility.getMCC()!=null && !DeviceDetailsUtility.getMCC().isEmpty()){
    			payLoad.put("mccCode", DeviceDetailsUtility.getMCC());
    		}

    		if(DeviceDetailsUtility.getMNC1()!=null && !DeviceDetailsUtility.getMNC1().isEmpty()){
    			payLoad.put("mncCode", DeviceDetailsUtility.getMNC1());
    		}
    		
    		payloadJSON.put("payLoad", payLoad);
    		
    		msg.obj = payloadJSON;
    		// what and arg1 carry enum ordinals so the response side can tell the request type and
    		// key source apart; reordering the enum constants changes the values sent.
    		msg.what = type.ordinal();
    		msg.arg1 = source.ordinal();
    		
    		KLMSHttpAsynchCall task = new KLMSHttpAsynchCall(msg);
    		task.execute("/klm-rest/enrollContainer.do");
			
		} catch (Exception e) {
			KLMSLogger.e("validateRegister() has Exception", e);
		} finally {
			KLMSLogger.u("validateRegister().END");
		}
		
	}
	
	/**
	 * Parses the enrollment response and walks containerResponsePayInfo. For example, codes [1000,
	 * 2000, 1000] store the first entry's ids and stop at the second entry, so successes before a
	 * failure stay stored. A null result does nothing, and bad JSON or a missing key is caught and
	 * logged.
	 */
	public static void postProcessResponse(String result, Message reqObj) {
		KLMSLogger.u(TAG + "postProcessResponse()" +  ".START");
		try {
			if (result != null ) {
				int responseCode;
	    		JSONObject responseObj = new JSONObject(result);
	    		if (responseObj.has("payLoad")) {
	    			JSONObject payLoad = (JSONObject) responseObj.get("payLoad");

		    		if (payLoad.has("containerResponsePayInfo")) {

		    			JSONArray contResp = payLoad.getJSONArray("containerResponsePayInfo");

		    			for(int i = 0;i<contResp.length();i++){
		    				JSONObject obj = contResp.getJSONObject(i);
		    				responseCode = obj.getInt("responseCode");
		    				// Codes 1000 and 3125 are both treated as success.
		    				if (obj.getInt("responseCode") == 1000||obj.getInt("responseCode") == 3125) {
		    					KLMSLogger.u(TAG + "postProcessResponse(): "+responseCode+"|Success");
		    					// The tracker id is read from the key "contrainerTrackerId" as
		    					// spelled. Each successful entry overwrites the single stored
		    					// slot, and onDestroy sends this value later.
		    					KLMSSharedPreferences.getInstance().setB2CTrackerId(obj.getString("contrainerTrackerId"));
		    					KLMSSharedPreferences.getInstance().setB2ContainerId(obj.getString("containerId"));
		    				} else {
		    					KLMSLogger.e(TAG + "postProcessResponse(): "+responseCode+"|Fail");
		    					// the first failed entry ends the processing
		    					break;
		    				}
		    			}
		    			
		    		} else {
		    			KLMSLogger.u(TAG + "Payload error code recived.");
		    		}
	    		} else {
	    			KLMSLogger.u(TAG + "postProcessResponse() : "+"Result from Server is null.");
				}
			}
		} catch (Exception e) {
			KLMSLogger.e("postProcessResponse()"+ " has Exception", e);
		} finally {
			KLMSLogger.u(TAG + "postProcessResponse()" +  ".START");
		}
	}
	
	/**
	 * Builds an uninstall request that sends containerId as a string under "contId" to
	 * uninstallContainer.do.
	 */
	@Override
	public void onDestroy(int containerId, String packageName) {
		KLMSLogger.u(TAG + "onDestroy().START - Container ID: " + containerId);
		try {
			Message msg = new Message();
			JSONObject payloadJSON = new JSONObject();
			JSONObject payLoad = new JSONObject();
    		JSONArray containerPayInfo = new JSONArray();
    		JSONObject container = new JSONObject();
    		payLoad.put("level", "container");
    		payLoad.put("devId", DeviceDetailsUtility.getDeviceId());
    		payLoad.put("platform", DeviceDetailsUtility.getAndroidVersion());
    		payLoad.put("licKey", "KLMB2C");
    		payLoad.put("model", DeviceDetailsUtility.getModelName());
    		payLoad.put("contId", Integer.toString(containerId));
    		
    		if(DeviceDetailsUtility.getCountryISOFromCSC()!=null && !DeviceDetailsUtility.getCountryISOFromCSC().isEmpty()){
    			payLoad.put("countryCode", DeviceDetailsUtility.getCountryISOFromCSC());
    		}
    		if(DeviceDetailsUtility.getCountryCode()!=null && !DeviceDetailsUtility.getCountryCode().isEmpty()){
    			payLoad.put("countryName", DeviceDetailsUtility.getCountryCode());
    		}
    		if(DeviceDetailsUtility.getMCC()!=null && !DeviceDetailsUtility.getMCC().isEmpty()){
    			payLoad.put("mccCode", DeviceDetailsUtility.getMCC());
    		}

    		if(DeviceDetailsUtility.getMNC1()!=null && !DeviceDetailsUtility.getMNC1().isEmpty()){
    			payLoad.put("mncCode", DeviceDetailsUtility.getMNC1());
    		}
    		
    		// containerPayInfo is attached only when a tracker id has been stored by a successful
    		// enrollment response; otherwise the request goes without it.
    		if(KLMSSharedPreferences.getInstance().getB2CTrackerId()!=null){
    			container.put("containerTrackerId", KLMSSharedPreferences.getInstance().getB2CTrackerId());
    			containerPayInfo.put(container);
    			payLoad.put("containerPayInfo", containerPayInfo);
    		}
    		
    		payloadJSON.put("payLoad", payLoad);
    		
    		msg.obj = payloadJSON;
    		// arg1 is not set here, so it keeps the Message default of 0.
    		msg.what = KLMSConstant.KLMSRequestType.CONTAINER_REMOVED_B2C.ordinal();
    		
    		KLMSHttpAsynchCall task = new KLMSHttpAsynchCall(msg);
    		task.execute("/klm-rest/uninstallContainer.do");
			
		} catch (JSONException e) {
			KLMSLogger.e("Json error.", e);
		} catch (Exception e) {
			KLMSLogger.e("onDestroy()" + " has Exception.", e);
		} finally {
			KLMSLogger.u(TAG +"onDestroy()" +  ".END");
		}
	}
	
	/**
	 * Only logs each entry's code. Unlike the enrollment handler, the loop never stops early.
	 */
	public static void postProcessResponseUninstall(String result, Message reqObj) {
		KLMSLogger.u(TAG + "postProcessResponseUninstall()" +  ".START");
		try {
			if (result != null ) {
				int responseCode;
	    		JSONObject responseObj = new JSONObject(result);
	    		if (responseObj.has("payLoad")) {
	    			JSONObject payLoad = (JSONObject) responseObj.get("payLoad");

		    		if (payLoad.has("containerResponsePayInfo")) {

		    			JSONArray contResp = payLoad.getJSONArray("containerResponsePayInfo");

		    			for(int i = 0;i<contResp.length();i++){
		    				JSONObject obj = contResp.getJSONObject(i);
		    				responseCode = obj.getInt("responseCode");
		    				if (obj.getInt("responseCode") == 1000) {
		    					KLMSLogger.u(TAG + "postProcessResponseUninstall(): "+responseCode+"|Success");
		    				} else {
		    					KLMSLogger.u(TAG + "postProcessResponseUninstall(): "+responseCode+"|Fail");
		    				}
		    			}
		    			
		    		} else {
		    			KLMSLogger.u(TAG + "Payload error code recived.");
		    		}
	    		} else {
	    			KLMSLogger.u(TAG + "postProcessResponseUninstall() : "+"Result from Server is null.");
				}
			}
		} catch (Exception e) {
			KLMSLogger.e("postProcessResponseUninstall()"+ " has Exception", e);
		} finally {

			// Runs in finally, so the server address, tracker id and container id are cleared
			// whether the response succeeded, failed, was null or threw. A later onDestroy then
			// sends no containerPayInfo until a new enrollment stores an id.
			KLMSSharedPreferences.getInstance().setB2CKLMSServerAddr(null);
			KLMSSharedPreferences.getInstance().setB2CTrackerId(null);
			KLMSSharedPreferences.getInstance().setB2ContainerId(null);
			KLMSLogger.u(TAG + "postProcessResponseUninstall()" +  ".END");
		}
	}
	
	
	/**
	 * Builds a one-element params array holding the request type, an "on"/"off" state from
	 * isRPKStatus and an optional package name. The request is then saved to the request log
	 * store; no HTTP call is started in this method.
	 */
	public static void attributionRegister (KLMSConstant.KLMSRequestType type, KLMSConstant.KeySource source, boolean isRPKStatus, String requestType, 
												String pkName, String platform, String model, String deviceId) throws MethodNotSupportedException {
		
		KLMSLogger.u(TAG + "attributionRegister().START");
     	
    	try {
    		
    		JSONObject payloadJSON = new JSONObject();
    		JSONObject payLoad = new JSONObject();
    		String RPMode = isRPKStatus ? "on" : "off";
    		JSONArray params = new JSONArray();
    		JSONObject param = new JSONObject();
    		
    		param.put("type", requestType);
    		param.put("state",  RPMode);
    		
    		if (pkName!=null && pkName.isEmpty()==false) {
    			param.put("packageName",  pkName);
    		}
    		
    		params.put(param);
    		
    		payLoad.put("params", params);
    		
    		// For the "gear" request type, compared without regard to case, the caller-supplied
    		// platform, model and deviceId are used; any other type uses this device's own values.
    		if("gear".equalsIgnoreCase(requestType)){
    			payLoad.put("platform", platform);
        		payLoad.put("model", model);
        		payLoad.put("deviceId", deviceId);
    		} else {
    			payLoad.put("platform", DeviceDetailsUtility.getAndroidVersion());
        		payLoad.put("model", DeviceDetailsUtility.getModelName());
        		payLoad.put("deviceId", DeviceDetailsUtility.getDeviceId());
    		}
    		
    		// eventTime is sent as a string of epoch milliseconds.
    		payLoad.put("eventTime", System.currentTimeMillis()+"");
    		if(DeviceDetailsUtility.getCountryISOFromCSC()!=null && !DeviceDetailsUtility.getCountryISOFromCSC().isEmpty()){
    			payLoad.put("countryCode", DeviceDetailsUtility.getCountryISOFromCSC());
    		}

    		// These keys are "mnc" and "mcc", unlike the "mncCode" and "mccCode" used by the
    		// container requests.
    		if(DeviceDetailsUtility.getMNC1()!=null && !DeviceDetailsUtility.getMNC1().isEmpty()){
    			payLoad.put("mnc", DeviceDetailsUtility.getMNC1());
    		}
    		if(DeviceDetailsUtility.getMCC()!=null && !DeviceDetailsUtility.getMCC().isEmpty()){
    			payLoad.put("mcc", DeviceDetailsUtility.getMCC());
    		}
    		

    		payloadJSON.put("payLoad", payLoad);
    		
    		Message msg = new Message();
    		msg.obj = payloadJSON;
    		msg.what = type.ordinal();
    		msg.arg1 = source.ordinal();
    		
    		KLMSLogger.d(TAG + "attributionRegister().msg.obj = " + msg.obj);
    		
    		KLMSLogger.u(TAG + "attributionRegister().Save the request in the Log DB.");
    		// A new Message returns an empty Bundle from getData, so REQUEST_DB_ID is absent and
    		// the request is saved. A save failure is logged by the inner catch and does not reach
    		// the outer one.
    		if(msg.getData().getString("REQUEST_DB_ID")==null){
    			RequestLog requestLog = new RequestLog(msg.obj.toString(), msg.what, System.currentTimeMillis());
        		try {
        			DataSourceManager.getDataSource().saveData(requestLog);
        			KLMSLogger.d(TAG + "attributionRegister().Save the Log in the DB.");
        		}catch(Exception e){
        			KLMSLogger.e("attributionRegister().Error in saving the data for the request log.", e);
        		}
    		}
    		
		} catch (Exception e) {
			KLMSLogger.e("attributionRegister() has Exception.", e);
		} finally {
			KLMSLogger.u("attributionRegister().END");
		}
		
	}
	
	
	
	/**
	 * reqObj must be non-null, because it is dereferenced before the try. A null or empty result,
	 * or a missing payLoad, throws into the catch and is only logged. Here responseCode is read
	 * straight from payLoad rather than from an array.
	 */
	public static void postProcessResponseAttribution (String result, Message reqObj) {
		KLMSLogger.u(TAG + "postProcessResponseAttribution()" +  ".START");
		KLMSLogger.d(TAG + "result = " + result);
		KLMSLogger.d(TAG + "reqObj = " + reqObj);
		KLMSLogger.d(TAG + "reqObj.getData().toString() = " + reqObj.getData().toString());
		try {
			if (result == null || "".equalsIgnoreCase(result)) {
				throw new Exception(TAG + "postProcessResponseAttribution(): result == null");
			}
			int responseCode;
    		JSONObject responseObj = new JSONObject(result);
    		
    		if (!responseObj.has("payLoad")) {
    			throw new Exception(TAG + "postProcessResponseAttribution(): payLoad == null");
    		}
    			
    		JSONObject payLoad = (JSONObject) responseObj.get("payLoad");
    		responseCode = payLoad.getInt("responseCode");

    		KLMSLogger.u(TAG + "postProcessResponseAttribution().responseCode : " + responseCode);

    		String requestDBId = null;
    		// Only code 1000 removes the stored request; any other code leaves the record in the
    		// log store.
    		if (responseCode == 1000) {
    			
				KLMSLogger.u(TAG + "postProcessResponseAttribution().Success. Deleting Log DB.");
				requestDBId = reqObj.getData().getString("REQUEST_DB_ID");
				if(requestDBId!=null){
					// The record is rebuilt from the original request and given the stored id
					// before the delete call.
					RequestLog requestLog = new RequestLog(reqObj.obj.toString(), reqObj.what, System.currentTimeMillis());
					requestLog.setId(requestDBId);
					KLMSLogger.d(TAG + "postProcessResponseAttribution().Cleaning the log DB.ID: "+requestDBId);
					DataSourceManager.getDataSource().deleteData(requestLog);
				}
			
    				
    			// When either of the two test packages is installed, the response message, the
    			// code and the request's "type" extra are forwarded. If responseMessage is
    			// missing, the resulting JSONException is caught after the deletion has already
    			// happened.
    			if(KLMSUtility.IsPackageExistInDevice("com.sec.esdk.elmagenttest") || KLMSUtility.IsPackageExistInDevice("com.sec.esdk.elmagenttest2")){
    				KLMSLogger.u(TAG + "postProcessResponseAttribution().License Test apk exgist");
    				
    				KLMSValidator.SendIntentToLicenseTest(payLoad.getString("responseMessage"), responseCode,reqObj.getData().getString("type"));
    			}
    			
    		} else {
    			// requestDBId is still null on this branch, so the log line prints null.
    			KLMSLogger.u(TAG + "postProcessResponseAttribution().Fail. Remaining the log DB. ID : "+requestDBId);
    		}
		} catch (Exception e) {
			KLMSLogger.e("postProcessResponseAttribution() has Exception.", e);
		} finally {
			KLMSLogger.u(TAG + "postProcessResponseAttribution().END");
		}
	}
}
