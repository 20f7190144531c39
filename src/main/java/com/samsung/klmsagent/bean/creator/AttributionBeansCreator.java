/*
 * Turns an attribution server reply into the caller's attribution bean, and records only the
 * response code found in the reply's "payLoad" object. Any JSON failure inside the parse is logged
 * and swallowed, so the caller always gets back the bean it passed in, filled or not. The error
 * variant hands back that same bean unchanged.
 */
package com.samsung.klmsagent.bean.creator;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.attribution.AttributionBean;
import com.samsung.klmsagent.util.KLMSLogger;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AttributionBeansCreator extends BeansCreator{ 
	private String TAG = "AttributionBeansCreator(): ";

	public AttributionBeansCreator() {
	}

	public AttributionBean getAttributionResponseBean(LicenseBean bean, int responseCode, JSONObject requestData, JSONObject responseJSONData) {
			KLMSLogger.i(TAG + "getAttributionResponseBean().START - reponseCode: "+responseCode);
			// The cast sits outside the try block, so a bean of another type reaches the caller as
			// a ClassCastException instead of being logged.
			AttributionBean mContainer = (AttributionBean) bean;
			JSONObject payload;
			try {
				payload = (JSONObject) responseJSONData.get("payLoad");
				KLMSLogger.d(TAG + "getAttributionResponseBean().ServerReturn = "+ payload.getInt("responseCode"));
				KLMSLogger.v(TAG + "getAttributionResponseBean().payload: "+ payload.toString());
				mContainer.getAttributionResponseBean().setResponseCode(payload.getInt("responseCode"));
				if (responseCode == HttpURLConnection.HTTP_OK) {
					KLMSLogger.d(TAG + "getAttributionResponseBean(): SUCCESS");
				} else {
					KLMSLogger.d(TAG + "getAttributionResponseBean(): FAIL");
				}
			} catch (Exception e) {
				KLMSLogger.e(TAG + "getAttributionResponseBean() has Exception.");
				e.printStackTrace();
			} finally {
				KLMSLogger.i(TAG + "getAttributionResponseBean().END");	
			}	
		return mContainer;
	}

	public AttributionBean getAttributionErrorBean(android.app.enterprise.license.Error error,
			LicenseBean bean) {
		return (AttributionBean) bean;
	}

}
