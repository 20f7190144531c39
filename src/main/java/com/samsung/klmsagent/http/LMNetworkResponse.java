/*
 * Turns server replies into stored settings and follow-up messages for the license engine. Three
 * save methods parse a JSON body and write endpoint addresses or policy flags into the shared
 * preferences. Each then posts a message carrying the caller's LicenseBean through LicenseEngine
 * so its state flow continues. NetworkResponseProcess uses the state fixed at construction to pick
 * a bean creator, builds the typed response bean and posts it under the matching *_RESPONSE code.
 * A body that does not parse throws before any message is posted.
 */
package com.samsung.klmsagent.http;

import android.os.Message;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.attribution.AttributionBean;
import com.samsung.klmsagent.bean.container.ContainerCreatedBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedBean;
import com.samsung.klmsagent.bean.creator.AttributionBeansCreator;
import com.samsung.klmsagent.bean.creator.BeansCreator;
import com.samsung.klmsagent.bean.creator.ContainerBeansCreator;
import com.samsung.klmsagent.bean.creator.ELMBeansCreator;
import com.samsung.klmsagent.bean.creator.KLMBeansCreator;
import com.samsung.klmsagent.bean.elm.ELMActivationBean;
import com.samsung.klmsagent.bean.elm.ELMUploadBean;
import com.samsung.klmsagent.bean.elm.ELMValidationBean;
import com.samsung.klmsagent.bean.klm.KLMActivationBean;
import com.samsung.klmsagent.bean.klm.KLMDeactivationBean;
import com.samsung.klmsagent.bean.klm.KLMValidationBean;
import com.samsung.klmsagent.process.LicenseEngine;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class LMNetworkResponse {
	/**
	 * Kept per instance because the constructor appends the async ID, so log lines from concurrent
	 * requests differ; ID 7 gives "LMNetworkResponse(): (7) : ".
	 */
	private String TAG = "LMNetworkResponse(): ";
	/**
	 * Fixed at construction; it picks both the creator returned by BeansCreator.getBeans and the
	 * switch branch in NetworkResponseProcess.
	 */
	private ProcessStates states = null;
	
	public LMNetworkResponse(ProcessStates states, int AsyncID) {
		this.states = states;
		this.TAG = TAG + "(" + AsyncID + ") : ";
	}
	
	/**
	 * Stores the endpoint address for the service named in the reply. It then either resumes the
	 * bean's own state or, when an on-premise URL is set, detours through GSLB_POLICY_CALL.
	 * "service" and "endpoint" are both read before anything is written, so a missing key leaves
	 * preferences unchanged.
	 */
	public void saveResponseJSONData(String in_responseData, LicenseBean licenseBean) throws JSONException, Exception{
		KLMSLogger.i(this.TAG + "saveResponseJSONData().START");
		
		KLMSSharedPreferences mPreferences = KLMSSharedPreferences.getInstance();

		JSONObject responseJSONData = new JSONObject(in_responseData);
		String service = responseJSONData.getString("service");

		String Address = KLMSUtility.makeAddress(responseJSONData.getJSONArray("endpoint"));

		// A service other than "elm" or "klms" (case-insensitive) stores nothing, but a message is
		// still posted below.
		if (service.equalsIgnoreCase("elm")) {
			mPreferences.setElmServerAddr(Address);
		}else if(service.equalsIgnoreCase("klms")){
			mPreferences.setKLMSServerAddr(Address);
		}

		Message msg = null;
		// Only when both on-premise URLs are null does control go straight back to the bean's
		// state. If either is set, the policy call runs next, with the same bean attached so it
		// can resume later.
		if (mPreferences.getELMOnPremiseGSLBUrl() == null && mPreferences.getKLMOnPremiseGSLBUrl() == null) {
			msg = LicenseEngine.getInstance().getObtainMessage(licenseBean.getStates().ordinal());
			msg.obj = licenseBean;
			LicenseEngine.getInstance().SendMessageHandler(msg);
		} else {
			msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.GSLB_POLICY_CALL.ordinal());
			msg.obj = licenseBean;
			LicenseEngine.getInstance().SendMessageHandler(msg);
		}
		KLMSLogger.i(this.TAG + "saveResponseJSONData().END");
	}

	/**
	 * Reads "elm.validate", "spd", the "klm" object and "kad" before writing any preference. A
	 * reply missing any of them throws and leaves stored policy untouched.
	 */
	public void saveResponsePolicyJSONData(String in_responseData, LicenseBean licenseBean) throws JSONException, Exception{
		KLMSLogger.i(this.TAG + "saveResponsePolicyJSONData().START");

		JSONObject responseJSONData = new JSONObject(in_responseData);

		String validate = responseJSONData.getJSONObject("elm").getString("validate");
		String spd = responseJSONData.getString("spd");

		KLMSSharedPreferences mPreferences = KLMSSharedPreferences.getInstance();

		JSONObject policy = responseJSONData.getJSONObject("klm");
		String kadUrl = responseJSONData.getString("kad");

		mPreferences.setOnPremiseKADUrlForCA(kadUrl);
		mPreferences.setOnPremisePolicy(policy);
		KLMSLogger.d(TAG + "postProcessResponseForPolicy() - Policy: " + policy + " | KADUrl: " + kadUrl);

		// Only "on" in any case enables the option: "ON" gives true, "off" or "yes" gives false.
		// The same rule applies to spd below.
		if (validate.equalsIgnoreCase("on")) {
			mPreferences.setELMValidateOption(true);
		} else {
			mPreferences.setELMValidateOption(false);
		}

		if (spd.equalsIgnoreCase("on")) {
			mPreferences.setSPDOption(true);
		} else {
			mPreferences.setSPDOption(false);
		}

		// Resumes the bean's own state directly; unlike saveResponseJSONData, the on-premise URLs
		// are not checked again here.
		Message msg = LicenseEngine.getInstance().getObtainMessage(licenseBean.getStates().ordinal());
		msg.obj = licenseBean;
		LicenseEngine.getInstance().SendMessageHandler(msg);

		KLMSLogger.i(this.TAG + "saveResponsePolicyJSONData().END");
	}

	/**
	 * Reads no "service" key. The address always goes into the B2C slot, and the bean's own state
	 * always resumes.
	 */
	public void saveResponseJSONData_B2C(String in_responseData, LicenseBean licenseBean) throws JSONException, Exception{
		KLMSLogger.i(this.TAG + "saveResponseJSONData_B2C().START");
		
		KLMSSharedPreferences mPreferences = KLMSSharedPreferences.getInstance();

		JSONObject responseJSONData = new JSONObject(in_responseData);

		String Address = KLMSUtility.makeAddress(responseJSONData.getJSONArray("endpoint"));

		mPreferences.setB2CKLMSServerAddr(Address);

		Message msg = LicenseEngine.getInstance().getObtainMessage(licenseBean.getStates().ordinal());
		msg.obj = licenseBean;

		LicenseEngine.getInstance().SendMessageHandler(msg);
		KLMSLogger.i(this.TAG + "saveResponseJSONData_B2C().END");
	}

	/**
	 * Wraps one HTTP result in the response bean for this instance's request state and posts it to
	 * LicenseEngine. The responseCode and requestData are passed through for the creator to
	 * interpret.
	 */
	public void NetworkResponseProcess(LicenseBean licenseBean,
														int responseCode,
														JSONObject requestData,
														String result)
																throws JSONException, Exception{
		KLMSLogger.i(TAG + "NetworkResponseProcess().START");

		// A null creator throws here, before a message is obtained or the result is parsed.
		BeansCreator beansCreator = BeansCreator.getBeans(this.states);
		if (beansCreator == null) {
			throw new Exception(TAG + "beansCreator is Null.");
		}

		// Obtained without a code; the switch below sets what and obj.
		Message msg = LicenseEngine.getInstance().getObtainMessage();
		
		JSONObject responseJSONData = new JSONObject(result);

		switch (this.states) {
		case ELM_ACTIVATE_REQUEST:
			KLMSLogger.i(TAG + "NetworkResponseProcess(): ELM_ACTIVATE_REQUEST");
			// Each cast relies on getBeans having returned the creator subclass that matches this
			// state; a mismatch throws ClassCastException.
			ELMBeansCreator eLMBeansCreatorForActivate = (ELMBeansCreator)beansCreator;
			ELMActivationBean activationContainer = eLMBeansCreatorForActivate.getELMActivationBean(licenseBean, responseCode, requestData, responseJSONData);
			msg.what = ProcessStates.ELM_ACTIVATE_RESPONSE.ordinal();
			msg.obj = activationContainer;
			break;
		case ELM_VALIDATE_REQUEST:
			KLMSLogger.i(TAG + "NetworkResponseProcess(): ELM_VALIDATE_REQUEST");
			ELMBeansCreator eLMBeansCreatorForValidate = (ELMBeansCreator)beansCreator;
			ELMValidationBean validateContainer = eLMBeansCreatorForValidate.getELMValidationBean(licenseBean, responseCode, requestData, responseJSONData);
			msg.what = ProcessStates.ELM_VALIDATE_RESPONSE.ordinal();
			msg.obj = validateContainer;
			break;
		case UPLOAD_REQUEST:
			KLMSLogger.i(TAG + "NetworkResponseProcess(): UPLOAD_REQUEST");
			ELMBeansCreator eLMBeansCreatorForUpload = (ELMBeansCreator)beansCreator;
			// The upload branch is the only one that does not hand requestData to its creator.
			ELMUploadBean uploadContainer = eLMBeansCreatorForUpload.getELMUploadBean(licenseBean, responseCode, responseJSONData);
			msg.what = ProcessStates.UPLOAD_RESPONSE.ordinal();
			msg.obj = uploadContainer;
			break;
		case KLM_ACTIVATE_REQUEST:
			KLMSLogger.i(TAG + "NetworkResponseProcess(): KLM_ACTIVATE_REQUEST");
			KLMBeansCreator kLMBeansActiviation = (KLMBeansCreator)beansCreator;
			KLMActivationBean klmActivationbean = kLMBeansActiviation.getKLMActivatoinResponseBean(licenseBean, responseCode, requestData, responseJSONData);
			msg.what = ProcessStates.KLM_ACTIVATE_RESPONSE.ordinal();
			msg.obj = klmActivationbean;
			break;
		case KLM_DEACTIVATION_REQUEST:
			KLMSLogger.d(TAG + "NetworkResponseProcess(): KLM_DEACTIVATION_REQUEST");
			KLMBeansCreator kLMBeansDeactivation = (KLMBeansCreator) beansCreator;
			KLMDeactivationBean klmDeactivationBean = kLMBeansDeactivation.getKLMDeactivatoinResponseBean(licenseBean, responseCode, requestData, responseJSONData);
			msg.what = ProcessStates.KLM_DEACTIVATION_RESPONSE.ordinal();
			msg.obj = klmDeactivationBean;
			break;
		case KLM_VALIDATION_REQUEST:
			KLMSLogger.d(TAG + "NetworkResponseProcess(): KLM_VALIDATION_REQUEST");
			KLMBeansCreator kLMBeansValidation = (KLMBeansCreator) beansCreator;
			KLMValidationBean klmValidationBean = kLMBeansValidation.getKLMValidationResponseBean(licenseBean, responseCode, requestData, responseJSONData);
			msg.what = ProcessStates.KLM_VALIDATION_RESPONSE.ordinal();
			msg.obj = klmValidationBean;
			break;
		case CONTAINER_CREATED_REQUEST:
			KLMSLogger.d(TAG + "NetworkResponseProcess(): CONTAINER_CREATED_REQUEST");
			ContainerBeansCreator containerBeansCreatorForCreated = (ContainerBeansCreator)beansCreator;
			ContainerCreatedBean containerCreatedBean = containerBeansCreatorForCreated.getContainerCreatedResponseBean(licenseBean, responseCode, requestData, responseJSONData);
			msg.what = ProcessStates.CONTAINER_CREATED_RESPONSE.ordinal();
			msg.obj = containerCreatedBean;
			break;
		case CONTAINER_REMOVED_REQUEST:
			KLMSLogger.d(TAG + "NetworkResponseProcess(): CONTAINER_REMOVED_REQUEST");
			ContainerBeansCreator containerBeansCreatorForRemove = (ContainerBeansCreator)beansCreator;
			ContainerRemovedBean containerRemovedBean = containerBeansCreatorForRemove.getContainerRemovedResponseBean(licenseBean, responseCode, requestData, responseJSONData);
			msg.what = ProcessStates.CONTAINER_REMOVED_RESPONSE.ordinal();
			msg.obj = containerRemovedBean;
			break;
		case ATTRIBUTION_REQUEST:
			KLMSLogger.d(TAG + "NetworkResponseProcess(): ATTRIBUTION_REQUEST");
			AttributionBeansCreator attributionBeansCreator = (AttributionBeansCreator)beansCreator;
			AttributionBean attributionBean = attributionBeansCreator.getAttributionResponseBean(licenseBean, responseCode, requestData, responseJSONData);
			msg.what = ProcessStates.ATTRIBUTION_RESPONSE.ordinal();
			msg.obj = attributionBean;
			break;
		// Any other state still reaches the post below, with what and obj left as obtained.
		default:
			KLMSLogger.e(TAG + "NetworkResponseProcess(): Not mached to state.");
			break;
		}

		LicenseEngine.getInstance().SendMessageHandler(msg);
		KLMSLogger.i(TAG + "NetworkResponseProcess().END");
	}
}
