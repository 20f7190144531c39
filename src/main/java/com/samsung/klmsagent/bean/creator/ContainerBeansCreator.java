/*
 * Fills container-created and container-removed beans from a server reply held under "payLoad".
 * Each parser first records the server's own response code. Only when the HTTP status is 200 does
 * it check the request and response signatures through the shared check and copy the remaining
 * fields, taking the package name from the bean's request half. Failures, including a signature
 * mismatch, are logged and swallowed, so the caller always receives the bean it passed in. The
 * error variants only cast the bean and ignore the error.
 */
package com.samsung.klmsagent.bean.creator;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.container.ContainerCreatedBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedBean;
import com.samsung.klmsagent.util.KLMSLogger;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ContainerBeansCreator extends BeansCreator{

	private String TAG = "ContatinerBeansCreator() : ";
	
	public ContainerBeansCreator() {
	}

	public ContainerCreatedBean getContainerCreatedResponseBean(LicenseBean bean, int responseCode, JSONObject requestData, JSONObject responseJSONData) {
			KLMSLogger.i(TAG + "getContainerCreatedResponseBean().START - reponseCode: "+responseCode);
			// The cast is outside the try, so a wrong bean type reaches the caller as a
			// ClassCastException.
			ContainerCreatedBean mContainer = (ContainerCreatedBean) bean;
			JSONObject payload;
			try {
				payload = (JSONObject) responseJSONData.get("payLoad");
				KLMSLogger.d(TAG + "getContainerCreatedResponseBean().ServerReturn = "+ payload.getInt("responseCode"));
				KLMSLogger.v(TAG + "getContainerCreatedResponseBean().payload: "+ payload.toString());
				// This is set before the HTTP check, so a failed call or a later signature
				// mismatch still leaves this code in the bean.
				mContainer.getContainerCreatedResponseBean().setResponseCode(payload.getInt("responseCode"));
				if (responseCode == HttpURLConnection.HTTP_OK) {
					KLMSLogger.d(TAG+ "getContainerCreatedResponseBean(): SUCCESS");
					if (!CheckSignature(requestData, responseJSONData)) {
						// Thrown only to jump to the catch below; the fields after it stay unset,
						// so a mismatched reply keeps just the response code.
						throw new Exception(TAG+ "Invalid Response signature");
					}
					
					mContainer.getContainerCreatedResponseBean().setPackageName(mContainer.getContainerCreatedRequestBean().getPackageName());
					// Fields are written one by one, so if a key such as "expiry" is missing, the
					// values set before it stay and the rest are skipped.
					mContainer.getContainerCreatedResponseBean().setContainerTrackerId(payload.getString("containerTrackerId"));
					mContainer.getContainerCreatedResponseBean().setContainerID(payload.getInt("containerId"));
					mContainer.getContainerCreatedResponseBean().setExpiry(payload.getLong("expiry"));
					mContainer.getContainerCreatedResponseBean().setNextValidation(payload.getLong("nextValidation"));
				} else {
					KLMSLogger.d(TAG + "getContainerCreatedResponseBean(): FAIL");
				}
				
			} catch (Exception e) {
				KLMSLogger.e(TAG
						+ "getContainerCreatedResponseBean() has Exception.");
				e.printStackTrace();
			} finally {
				KLMSLogger.i(TAG + "getContainerCreatedResponseBean().END");	
			}


		return mContainer;
	}

	public ContainerRemovedBean getContainerRemovedResponseBean(LicenseBean bean, int responseCode, JSONObject requestData,  JSONObject responseJSONData) {
			KLMSLogger
					.i(TAG + "getContainerRemovedResponseBean().START");
			// As in the created parser, this cast runs outside the try and is not caught here.
			ContainerRemovedBean mContainer = (ContainerRemovedBean) bean;
			JSONObject payload;
			try {
				payload = (JSONObject) responseJSONData.get("payLoad");
				KLMSLogger.d(TAG +"getContainerRemovedResponseBean().ServerReturn = "+ payload.getInt("responseCode"));
				KLMSLogger.v(TAG +"getContainerRemovedResponseBean().payload: "+ payload.toString());
				mContainer.getContainerRemovedResponseBean().setResponseCode(payload.getInt("responseCode"));
				if (responseCode == HttpURLConnection.HTTP_OK) {
					KLMSLogger.d(TAG +"getContainerRemovedResponseBean(): SUCCESS");
					if (!CheckSignature(requestData, responseJSONData)) {
						throw new Exception(TAG +"Invalid Response signature");
					}

					// This reply uses the keys "trackerId" and "id", unlike "containerTrackerId"
					// and "containerId" in the created reply.
					mContainer.getContainerRemovedResponseBean().setContainerTrackerId(payload.getString("trackerId"));
					mContainer.getContainerRemovedResponseBean().setContainerID(payload.getInt("id"));
					mContainer.getContainerRemovedResponseBean().setPackageName(mContainer.getContainerRemovedRequestBean().getPackageName());
				} else {
					KLMSLogger.d(TAG + "getContainerRemovedResponseBean(): FAIL");
				}
			} catch (Exception e) {
				KLMSLogger.e(TAG + "getContainerRemovedResponseBean() has Exception.");
				e.printStackTrace();
			} finally {
				KLMSLogger.i(TAG + "getContainerRemovedResponseBean().END");
			}
		return mContainer;
	}

	public ContainerCreatedBean getContainerCreatedErrorBean(android.app.enterprise.license.Error error,
			LicenseBean bean) {
		// The error argument is not stored; the bean comes back as given, and a null bean stays
		// null.
		return (ContainerCreatedBean) bean;
	}

	public ContainerRemovedBean getContainerRemovedErrorBean(android.app.enterprise.license.Error error,
			LicenseBean bean) {
		return (ContainerRemovedBean) bean;
	}

}
