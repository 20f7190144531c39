/*
 * Fills the response half of KLM activation, deactivation and validation beans, either from a
 * server reply or from a local Error. The three reply methods share one path: they take the
 * payLoad object from the reply. On HTTP 200 they call the inherited CheckSignature with the
 * request and reply JSON before copying payload fields. On any other status they store only the
 * server's responseCode. The three error methods instead clear the response fields and store the
 * error code, and each method hands back the bean it was given, cast to its concrete type.
 */
package com.samsung.klmsagent.bean.creator;

import android.app.enterprise.license.Error;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.klm.KLMActivationBean;
import com.samsung.klmsagent.bean.klm.KLMDeactivationBean;
import com.samsung.klmsagent.bean.klm.KLMValidationBean;
import com.samsung.klmsagent.util.DataBaseUtils;
import com.samsung.klmsagent.util.KLMSLogger;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KLMBeansCreator extends BeansCreator {

    /**
     * Prefix put in front of every log message written by this class.
     */
    private String TAG = "KLMBeanCreator(): ";
    
    public KLMBeansCreator() {}

    /**
     * Returns the passed bean with its activation response filled in. The payLoad and its
     * responseCode are read before the try block, so a reply missing either throws JSONException
     * to the caller. Every later failure, including a signature mismatch, is caught and logged,
     * and the bean comes back with only the fields that were set before the failure. For example,
     * a 200 reply that fails CheckSignature returns with no response code set at all.
     */
    public KLMActivationBean getKLMActivatoinResponseBean(LicenseBean bean,
            int reponseCode, JSONObject jsonReqData, JSONObject jsonResData)
            throws JSONException {

        KLMSLogger.i(TAG + "getKLMActivatoinResponseBean().START");

        // This cast sits outside the try, so a bean of another type throws ClassCastException
        // straight to the caller.
        KLMActivationBean activationBean = (KLMActivationBean) bean;
        JSONObject payLoad = (JSONObject) jsonResData.get("payLoad");
        
        int result = payLoad.getInt("responseCode");
        KLMSLogger.d(TAG+ "Response code in enroll device : "+result+"|"+payLoad.toString());

        KLMSLogger.d(TAG + "getKLMActivatoinResponseBean().ResponseCode = " + payLoad.getInt("responseCode"));

        try {
            // reponseCode is the HTTP status, while the payload's responseCode is a separate
            // server result code that is stored in both branches.
            if (reponseCode == HttpURLConnection.HTTP_OK) {
                KLMSLogger.d(TAG + "getKLMActivatoinResponseBean(): SUCCESS");
                
                // Check signature.
                if( !CheckSignature(jsonReqData,jsonResData) ) {
                    // Thrown only to jump to the catch below, which swallows it, so the caller
                    // sees no signature error, only a response left unfilled.
                    throw new Exception("Invalid Response signature");
                }
                
                // If a key is missing from here on, the fields already set keep their new values
                // and the rest keep their old ones.
                activationBean.getActivationResponseBean().setResponseCode(payLoad.getInt("responseCode"));
                activationBean.getActivationResponseBean().setgetDeviceTrackerId(payLoad.getString("deviceTrackerId"));
                activationBean.getActivationResponseBean().setPakcageName(payLoad.getString("mdmId"));
                activationBean.getActivationResponseBean().setExpiry(payLoad.getInt("expiry"));
                activationBean.getActivationResponseBean().setNextValidation(payLoad.getInt("nextValidation"));
            } else {
                // On a non-200 status the tracker id, package, expiry and next validation are left
                // as they were.
                activationBean.getActivationResponseBean().setResponseCode(payLoad.getInt("responseCode"));
                KLMSLogger.d(TAG + "getKLMActivatoinResponseBean(): responseCode != 200");
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getKLMActivatoinResponseBean() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "getKLMActivatoinResponseBean().END");
        }

        return activationBean;
    }

    /**
     * This method set KLMDeactivationBean response information from server response.
     */
    public KLMDeactivationBean getKLMDeactivatoinResponseBean(LicenseBean bean,
            int reponseCode, JSONObject jsonReqHeader, JSONObject jsonResData)
            throws JSONException
    {
        KLMSLogger.i(TAG + "getKLMDeactivatoinResponseBean().START - reponseCode: " + reponseCode);

        // A bean of another type throws ClassCastException to the caller. A null bean passes the
        // cast and fails later inside the try, where the NullPointerException is caught and null
        // is returned.
        KLMDeactivationBean deactivationBean = (KLMDeactivationBean) bean;
        // Unlike activation, payLoad is read inside the try, so a reply missing payLoad or
        // responseCode is caught and logged here, and the bean returns unchanged instead of the
        // JSONException reaching the caller.
        try {
            JSONObject payLoad = (JSONObject) jsonResData.get("payLoad");
            
            KLMSLogger.d(TAG + "getKLMDeactivatoinResponseBean().ServerReturn = " + payLoad.getInt("responseCode"));
            KLMSLogger.v(TAG + "getKLMDeactivatoinResponseBean().payload: " + payLoad.toString());

            if (reponseCode == HttpURLConnection.HTTP_OK) {
                KLMSLogger.d(TAG + "getDeactivationResponseBean(): SUCCESS");
                
                // Check signature.
                if( !CheckSignature(jsonReqHeader,jsonResData) ) {
                    // A bad signature skips every setter below, so even the response code is not
                    // recorded.
                    throw new Exception("Invalid Response signature");
                }
                
                deactivationBean.getDeactivationResponseBean().setResponseCode(payLoad.getInt("responseCode"));
                deactivationBean.getDeactivationResponseBean().setPackageName(payLoad.getString("mdmId"));
                deactivationBean.getDeactivationResponseBean().setTrackerId(payLoad.getString("trackerId"));
            } else {
                deactivationBean.getDeactivationResponseBean().setResponseCode(payLoad.getInt("responseCode"));
                KLMSLogger.d(TAG + "getDeactivationResponseBean(): FAIL");
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getDeactivationResponseBean() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "getDeactivationResponseBean().END");
        }

        return deactivationBean;
    }
    
    /**
     * This method set KLMValdationBean response information from server response.
     */
    public KLMValidationBean getKLMValidationResponseBean(LicenseBean bean,
            int reponseCode, JSONObject jsonReqHeader, JSONObject jsonResData)
    {
        KLMSLogger.i(TAG + "getKLMValidationResponseBean().START - reponseCode: " + reponseCode);

        KLMValidationBean validationBean = (KLMValidationBean) bean;
        try {
            JSONObject payLoad = (JSONObject) jsonResData.get("payLoad");
            
            KLMSLogger.d(TAG + "getKLMValidationResponseBean().ServerReturn = " + payLoad.getInt("responseCode"));
            KLMSLogger.v(TAG + "getKLMValidationResponseBean().payload: " + payLoad.toString());

            if (reponseCode == HttpURLConnection.HTTP_OK) {
                KLMSLogger.d(TAG + "getKLMValidationResponseBean(): SUCCESS");
                // Check signature.
                if( !CheckSignature(jsonReqHeader,jsonResData) ) {
                    throw new Exception("Invalid Response signature");
                }
                
                // isNull is true for an absent key as well as a JSON null; either one aborts
                // through the catch before responseCode is stored.
                if( payLoad.isNull("trackIds") ) {
                    throw new Exception("LicenseStatus is not valid.");
                }
                
                validationBean.getValidationResponseBean().setResponseCode(payLoad.getInt("responseCode"));
                
                // trackIds is read as text and parsed again, and each element must be an object
                // holding trackerId, licenseStatus, enrollStatus and expiry. A malformed element
                // ends the loop through the catch, which skips nextValidation.
                JSONArray trackIds = new JSONArray(payLoad.getString("trackIds"));
                
                // Each entry overwrites the same four response fields, so only the last entry
                // survives: with entries for trackers A then B, the response ends up holding B's
                // values. An empty array leaves those fields untouched but still reaches
                // nextValidation.
                for( int i = 0; i < trackIds.length(); i++) {
                    JSONObject obj = trackIds.getJSONObject(i);

                    KLMSLogger.d("License status from server: " + obj.getInt("licenseStatus"));
                    KLMSLogger.v("Device trackerId(server): " + obj.getString("trackerId"));
                    // The device-side tracker id is looked up only for this log line and is never
                    // compared with the server's value.
                    KLMSLogger.v("Device trackerId(device): " + DataBaseUtils.getDeviceTrackerId(validationBean.getValidationRequestBean().getActivationId()));
                    
                    validationBean.getValidationResponseBean().setTrackerId(obj.getString("trackerId"));
                    validationBean.getValidationResponseBean().setLicenseStatus(obj.getInt("licenseStatus"));
                    validationBean.getValidationResponseBean().setEnrollStatus(obj.getInt("enrollStatus"));
                    validationBean.getValidationResponseBean().setExpriry(obj.getInt("expiry"));
                }
                
                validationBean.getValidationResponseBean().setNextValidation(payLoad.getLong("nextValidation"));
            } else {
                validationBean.getValidationResponseBean().setResponseCode(payLoad.getInt("responseCode"));
                KLMSLogger.d(TAG + "getKLMValidationResponseBean(): FAIL");
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getKLMValidationResponseBean() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "getKLMValidationResponseBean().END");
        }

        return validationBean;
    }

    /**
     * Turns a local Error into an activation response. A null bean is replaced by a fresh
     * KLMActivationBean, the response fields are cleared to zero or null, and the response code
     * becomes the error's code. A null error throws NullPointerException, because getErrorCode is
     * called without a check.
     */
    public KLMActivationBean getKLMActivationErrorBean(Error error,
            LicenseBean bean) {
        KLMSLogger.i(TAG + "getKLMActivationErrorBean().START");

        KLMActivationBean activationBean = (KLMActivationBean) bean;

        if (activationBean == null) {
            activationBean = new KLMActivationBean();
        }

        activationBean.getActivationResponseBean().setExpiry(0L);
        activationBean.getActivationResponseBean().setgetDeviceTrackerId(null);
        activationBean.getActivationResponseBean().setNextValidation(0L);
        // The package name is copied from the request side, so the response still names the
        // package whose activation failed. On a freshly created bean it is whatever the new
        // request bean holds.
        activationBean.getActivationResponseBean().setPakcageName(activationBean.getActivationRequestBean().getPackageName());
        activationBean.getActivationResponseBean().setResponseCode(error.getErrorCode());
        
        KLMSLogger.d(TAG + "getKLMActivationErrorBean().setResponseCode : "+ error.getErrorCode());

        KLMSLogger.i(TAG + "getKLMActivationErrorBean().END");

        return activationBean;
    }

    /**
     * Same pattern for deactivation: the package name comes from the request bean, the tracker id
     * is cleared, and the code comes from error, which must not be null.
     */
    public KLMDeactivationBean getKLMDeactivationErrorBean(Error error,
            LicenseBean bean) {
        KLMSLogger.i(TAG + "getKLMDeactivationErrorBean().START");

        KLMDeactivationBean deactivationBean = (KLMDeactivationBean) bean;

        if (deactivationBean == null) {
            deactivationBean = new KLMDeactivationBean();
        }

        deactivationBean.getDeactivationResponseBean().setPackageName(deactivationBean.getDeactivationRequestBean().getPackageName());
        deactivationBean.getDeactivationResponseBean().setResponseCode(error.getErrorCode());
        deactivationBean.getDeactivationResponseBean().setTrackerId(null);
        
        KLMSLogger.d(TAG + "getDeactivationResponseBean().setResponseCode : "+ error.getErrorCode());

        KLMSLogger.i(TAG + "getKLMDeactivationErrorBean().END");
        return deactivationBean;
    }
    
    /**
     * Clears every validation response field to zero or null and stores the error code. Unlike the
     * other two error builders, it leaves the package name alone.
     */
    public KLMValidationBean getKLMValidationBeanErrorBean(Error error, LicenseBean bean) {
        KLMSLogger.i(TAG + "getKLMValidationBeanErrorBean().START");

        KLMValidationBean validationBean = (KLMValidationBean) bean;

        if (validationBean == null) {
            validationBean = new KLMValidationBean();
        }

        validationBean.getValidationResponseBean().setEnrollStatus(0);
        validationBean.getValidationResponseBean().setExpriry(0L);
        validationBean.getValidationResponseBean().setLicenseStatus(0);
        validationBean.getValidationResponseBean().setNextValidation(0L);
        validationBean.getValidationResponseBean().setResponseCode(error.getErrorCode());
        validationBean.getValidationResponseBean().setTrackerId(null);
        
        KLMSLogger.d(TAG + "getKLMValidationBeanErrorBean().setResponseCode : "+ error.getErrorCode());

        KLMSLogger.i(TAG + "getKLMValidationBeanErrorBean().END");
        return validationBean;
    }
}
