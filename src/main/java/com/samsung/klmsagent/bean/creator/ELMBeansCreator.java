/*
 * Builds the results of ELM activation, validation and upload calls from the server payload,
 * writing into the response half of the bean passed in. For activation and validation, a "success"
 * status leads to the shared signature check, which hashes the request signature, and then to
 * parsing a rights object whose source key and permission group depend on two preference flags.
 * Any other status turns the payload's "error" object into an error together with the HTTP code.
 * JSON and signature failures propagate to the caller. The error-bean methods set a bean, or a
 * fresh one when given null, to a "fail" state.
 */
package com.samsung.klmsagent.bean.creator;

import android.app.enterprise.license.RightsObject;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.elm.ELMActivationBean;
import com.samsung.klmsagent.bean.elm.ELMUploadBean;
import com.samsung.klmsagent.bean.elm.ELMValidationBean;
import com.samsung.klmsagent.bean.elm.ELMValidationResponseBean;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELMBeansCreator extends BeansCreator {
	public String TAG = "ELMBeansCreator(): ";

	public ELMActivationBean getELMActivationBean(LicenseBean lmBean, int responseCode, JSONObject request, JSONObject payload) throws Exception{
        KLMSLogger.i(TAG + "getELMActivationBean().START");

		// The cast throws ClassCastException for a bean of another type, before any payload key is
		// read.
		ELMActivationBean activationContainer = (ELMActivationBean) lmBean;
        // Package name and version are copied from the request before the status is read, so they
        // are set even when the reply reports failure or a later key is missing.
        activationContainer.getRegisterResponseContainer().setPackageName(activationContainer.getRegisterRequestContainer().getPakcageName());
        activationContainer.getRegisterResponseContainer().setPackageVer(activationContainer.getRegisterRequestContainer().getPakcageVer());
        activationContainer.getRegisterResponseContainer().setStatus(payload.getString("status"));

		// Any status other than exactly "success", including one that differs only in case, takes
		// the error branch, which requires an "error" object with "error_code" and
		// "error_description".
		if(payload.getString("status").equals("success")) {
			if(CheckSignature(request, payload)) {
				activationContainer.getRegisterResponseContainer().setInstanceId(payload.getString("instance_id"));
				activationContainer.getRegisterResponseContainer().setServerTime(payload.getString("servertime"));
				KLMSSharedPreferences mPrefrences = KLMSSharedPreferences.getInstance();
				
				RightsObject RO = null;
				// When both preference flags are false, the "BRO" object and SAFE_GROUP are used;
				// when either flag is true, or there is no preferences instance, "RO" and
				// KNOX_GROUP are used.
				if(mPrefrences != null && !mPrefrences.getKLMSStatus() && !mPrefrences.getKnoxStatusFromKLAT()) {
					KLMSLogger.i("HttpsManager.run BRO");
					RO = getRightObject(payload.getJSONObject("BRO"));
					activationContainer.getRegisterResponseContainer().setLicensePermissionGroup(EnumSeries.LicensePermissionGroup.SAFE_GROUP);
				} else {
					KLMSLogger.i("HttpsManager.run RO");
					RO = getRightObject(payload.getJSONObject("RO"));
					activationContainer.getRegisterResponseContainer().setLicensePermissionGroup(EnumSeries.LicensePermissionGroup.KNOX_GROUP);
				}

				// A dev license type from the server is kept, and is rewritten to the enum's exact
				// spelling if it differs only in case; any other type is replaced with the key
				// type the request was sent with.
				if(RO.getLicenseType().equalsIgnoreCase(EnumSeries.LicenseKeyType.KEY_TYPE_DEV.toString())) {
                    RO.setLicenseType(EnumSeries.LicenseKeyType.KEY_TYPE_DEV.toString());
                }else {
					RO.setLicenseType(activationContainer.getRegisterRequestContainer().getLicenseKeyType());
                }
				
				activationContainer.getRegisterResponseContainer().setRO(RO);
			}else {
				// A mismatch leaves the response half with package, version and status already
				// set, but with no instance id or rights object.
				throw new Exception("Invalid Response signature");
			}
		}else {
			JSONObject responseErrorJSON = payload.getJSONObject("error");
			// Combines the HTTP response code with the payload's own error code and description
			// into one error object.
			android.app.enterprise.license.Error responseError = new android.app.enterprise.license.Error(responseCode, responseErrorJSON.getInt("error_code"), responseErrorJSON.getString("error_description"));
			activationContainer.getRegisterResponseContainer().setError(responseError);
		}
        KLMSLogger.i(TAG + "getELMActivationBean().END");
		return activationContainer;
	}

	public ELMValidationBean getELMValidationBean(LicenseBean lmContainer, int responseCode, JSONObject request, JSONObject payload) throws Exception{
		KLMSLogger.i(TAG + "getELMValidationBean().START");
		ELMValidationBean validateContainer = (ELMValidationBean) lmContainer;
		// A fresh response bean replaces any earlier one, so nothing from a previous validation
		// carries into this result.
		validateContainer.setValidateResponseContainer(new ELMValidationResponseBean());
        validateContainer.getValidateResponseContainer().setInstanceId(validateContainer.getValidateRequestContainer().getInstanceId());
        validateContainer.getValidateResponseContainer().setStatus(payload.getString("status"));

        if(payload.getString("status").equals("success")) {
            // The comparison hashes the request signature only while the last getBeans call was
            // for ELM, because the shared check reads that static state.
            if (CheckSignature(request, payload)) {
				
            	validateContainer.getValidateResponseContainer().setServerTime(payload.getString("servertime"));
				// Rights data is optional here. It is parsed only when an "RO" key is present, and
				// the flags below still decide whether "RO" or "BRO" is read; without the key,
				// neither the rights object nor the permission group is set.
				if(payload.has("RO")){
					KLMSSharedPreferences mPrefrences = KLMSSharedPreferences.getInstance();
					
					RightsObject RO = null;
					
					if(mPrefrences != null && !mPrefrences.getKLMSStatus() && !mPrefrences.getKnoxStatusFromKLAT()){
						KLMSLogger.i("HttpsManager.run BRO");
						RO = getRightObject(payload.getJSONObject("BRO"));
						validateContainer.getValidateResponseContainer().setLicensePermissionGroup(EnumSeries.LicensePermissionGroup.SAFE_GROUP);
					}else{
						KLMSLogger.i("HttpsManager.run RO");
						RO = getRightObject(payload.getJSONObject("RO"));
						validateContainer.getValidateResponseContainer().setLicensePermissionGroup(EnumSeries.LicensePermissionGroup.KNOX_GROUP);
					}
					
					if(RO.getLicenseType().equalsIgnoreCase(EnumSeries.LicenseKeyType.KEY_TYPE_DEV.toString())){
						RO.setLicenseType(EnumSeries.LicenseKeyType.KEY_TYPE_DEV.toString());
					}else{
						RO.setLicenseType(validateContainer.getValidateRequestContainer().getLicenseKeyType());
					}
					validateContainer.getValidateResponseContainer().setRO(RO);
				
				}
            } else{
                throw new Exception("Invalid Response signature");
            }
        } else {
        	JSONObject responseErrorJSON = payload.getJSONObject("error");
        	android.app.enterprise.license.Error responseError = new android.app.enterprise.license.Error(responseCode, responseErrorJSON.getInt("error_code"), responseErrorJSON.getString("error_description"));
        	validateContainer.getValidateResponseContainer().setError(responseError);
        }
        KLMSLogger.i(TAG + "getELMValidationBean().END");
		return validateContainer;
	}

	/**
	 * Upload replies get no signature check and no request object. A "success" status records only
	 * the server time, and any other status records the error.
	 */
	public ELMUploadBean getELMUploadBean(LicenseBean lmContainer, int responseCode, JSONObject payload) throws JSONException{
		KLMSLogger.i(TAG + "getELMUploadBean().START");
		ELMUploadBean uploadContainer = (ELMUploadBean) lmContainer;
        uploadContainer.getUploadResponseContainer().setInstanceId(uploadContainer.getUploadRequestContainer().getInstanceId());
        uploadContainer.getUploadResponseContainer().setStatus(payload.getString("status"));
        if(payload.getString("status").equals("success")) {
            uploadContainer.getUploadResponseContainer().setServerTime(payload.getString("servertime"));
		}else {
			JSONObject responseErrorJSON = payload.getJSONObject("error");
			android.app.enterprise.license.Error responseError = new android.app.enterprise.license.Error(responseCode, responseErrorJSON.getInt("error_code"), responseErrorJSON.getString("error_description"));
            uploadContainer.getUploadResponseContainer().setError(responseError);
		}
        KLMSLogger.i(TAG + "getELMUploadBean().END");
		return uploadContainer;
	}

	/**
	 * Maps one rights JSON object onto a RightsObject; every key read here except
	 * "upload_frequency" must be present, or JSONException ends the parse.
	 */
	private RightsObject getRightObject(JSONObject RO) throws JSONException {
		RightsObject mRO = new RightsObject();
		
		KLMSSharedPreferences mPrefrences = KLMSSharedPreferences.getInstance();

		mRO.setInstanceId(RO.getString("instance_id"));
		mRO.setState(RO.getString("state"));
		mRO.setIssueDate(RO.getLong("issue_date"));
		mRO.setExpiryDate(RO.getLong("expire_date"));
		mRO.setLicenseType(RO.getString("license_type"));

		// upload frequency is taken from the server only while SELM is not activated
		if(!mPrefrences.getSELMActivated()) {
			mRO.setUploadFrequencyTime(RO.getLong("upload_frequency"));
		}
		mRO.setUploadTime(RO.getLong("upload_time"));
		// Permissions keep the array order; an empty array gives an empty list rather than null.
		JSONArray mPermissionsJSON = RO.getJSONArray("permissions");
		List<String> mPermissions = new ArrayList<String>();
		for(int i =0 ; i < mPermissionsJSON.length(); i++) {
			mPermissions.add(mPermissionsJSON.getString(i));
		}
		mRO.setPermissions(mPermissions);
		return mRO;
	}



	/**
	 * Reuses the given bean, or creates one when it is null, then marks the response failed. The
	 * error is stored, the instance id, rights object and server time are cleared, and the package
	 * name and version are copied from the request.
	 */
	public ELMActivationBean getELMActivationErrorBean(android.app.enterprise.license.Error e, LicenseBean lmContainer) throws Exception{
		KLMSLogger.i(TAG + "getELMActivationErrorContainer().START");
		ELMActivationBean activationContainer  = null;
		
		if(lmContainer == null) {
			activationContainer = new ELMActivationBean();
		}else {
			activationContainer = (ELMActivationBean) lmContainer;
		}

		activationContainer.getRegisterResponseContainer().setError(e);

		activationContainer.getRegisterResponseContainer().setInstanceId(null);
		activationContainer.getRegisterResponseContainer().setRO(null);
		activationContainer.getRegisterResponseContainer().setServerTime(null);
		activationContainer.getRegisterResponseContainer().setStatus("fail");
        activationContainer.getRegisterResponseContainer().setPackageName(activationContainer.getRegisterRequestContainer().getPakcageName());
        activationContainer.getRegisterResponseContainer().setPackageVer(activationContainer.getRegisterRequestContainer().getPakcageVer());
		KLMSLogger.i(TAG + "getELMActivationErrorContainer().END");
		return activationContainer;
	}

	/**
	 * Same reset as the activation variant, except that the instance id is copied from the
	 * validation request rather than cleared.
	 */
	public ELMValidationBean getELMValidateErrorBean(android.app.enterprise.license.Error e, LicenseBean lmContainer) throws Exception{
		KLMSLogger.i(TAG + "getELMValidateErrorBean().START");
		ELMValidationBean ELMvalidateContainer  = null;
		if(lmContainer == null) {
			ELMvalidateContainer = new ELMValidationBean();
		}else {
			ELMvalidateContainer = (ELMValidationBean) lmContainer;
		}
		ELMvalidateContainer.getValidateResponseContainer().setError(e);
		ELMvalidateContainer.getValidateResponseContainer().setRO(null);
		ELMvalidateContainer.getValidateResponseContainer().setServerTime(null);
		ELMvalidateContainer.getValidateResponseContainer().setStatus("fail");
        ELMvalidateContainer.getValidateResponseContainer().setInstanceId(ELMvalidateContainer.getValidateRequestContainer().getInstanceId());
		KLMSLogger.i(TAG + "getELMValidateErrorBean().END");
		return ELMvalidateContainer;
	}

	/**
	 * Stores the error, clears the server time and sets "fail"; the instance id is carried over
	 * from the upload request so the result still names its instance.
	 */
	public ELMUploadBean getELMUploadErrorBean(android.app.enterprise.license.Error e, LicenseBean lmContainer) throws Exception{
		KLMSLogger.i(TAG + "getELMUploadErrorBean().START");
		ELMUploadBean ELMuploadContainer  = null;
		if(lmContainer == null) {
			ELMuploadContainer = new ELMUploadBean();
		}else {
			ELMuploadContainer = (ELMUploadBean) lmContainer;
		}

        ELMuploadContainer.getUploadResponseContainer().setError(e);
        ELMuploadContainer.getUploadResponseContainer().setInstanceId(ELMuploadContainer.getUploadRequestContainer().getInstanceId());
        ELMuploadContainer.getUploadResponseContainer().setServerTime(null);
        ELMuploadContainer.getUploadResponseContainer().setStatus("fail");
		KLMSLogger.i(TAG + "getELMUploadErrorBean().END");
		return ELMuploadContainer;
	}


}
