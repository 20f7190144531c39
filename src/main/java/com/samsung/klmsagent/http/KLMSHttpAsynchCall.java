/*
 * Sends one license-server request per task over HTTP(S) on a background thread and hands the
 * reply to a handler chosen by request type on the main thread. httpCall resolves the endpoint,
 * applies any proxy and timeouts, and for non-GSLB calls signs and GCM-encrypts the body with a
 * fresh random key that is sent in derived form in headers. The reply is verified and decrypted
 * with that same key, so the key fields set while building the request must stay in place until
 * the response is read. A failure in doInBackground goes to processError, which either posts a
 * delayed retry through the intent service handler and marks the message so onPostExecute drops
 * this task's result, or clears the stored b2b server address.
 */
package com.samsung.klmsagent.http;

import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.security.KLMSCipherV3;
import com.samsung.klmsagent.services.KLMSIntentService;
import com.samsung.klmsagent.services.i.ContainerServices;
import com.samsung.klmsagent.services.i.DeviceServices;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.services.i.NetworkChangeOperations;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSystemProperties;
import com.samsung.klmsagent.util.KLMSUtility;
import com.samsung.klmsagent.security.PKCSsigner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one Message, and an AsyncTask can be executed only once, so a retry is a
 * new Message posted to the handler rather than a re-execution of this task.
 */
public class KLMSHttpAsynchCall extends AsyncTask<String, Integer, String> {

	protected static final String TAG = "KLMSHttpAsynchCall(): ";
	
	private static final String KLMS_CONTENT_TYPE = "application/knox-crypto-stream";
	private static final String GSLB_CONTENT_TYPE = "application/json";
	/**
	 * Sentinel compared against reqObj.arg2 in onPostExecute; a message carrying it has its result
	 * discarded, the same as arg2 == 1, which processError sets.
	 */
	protected static final int HTTPS_FAILED_CODE = -99999;
	
	/**
	 * The request message: what holds a KLMSRequestType ordinal, obj's toString() is the request
	 * body, the data bundle holds keys such as url, onPrem, initiator and packageName, and arg2
	 * flags results to ignore.
	 */
	protected Message reqObj;
	/**
	 * Connection type, try count and call type read by httpCall and processError.
	 */
	protected CallState call;
	
	/**
	 * K holds 48 random bytes, IV 12 random bytes, SignK the value KLMSCipherV3 derives from K for
	 * the chosen serial, and H the AES key derived from K; H decrypts the reply after the request
	 * is sent, so these are fields rather than locals.
	 */
	private byte[] K = null;
	private byte[] IV = null;
	private byte[] SignK = null;
	private SecretKeySpec H = null;
	
	/**
	 * Chosen per destination in httpCall and reused to verify the reply's signature; it stays null
	 * on GSLB calls.
	 */
	EnumSeries.PUBSerialNumber XSN = null;
	
	protected String test = null;
	
	/**
	 * Starts with a fresh CallState unless setCall replaces it before execute.
	 */
	public KLMSHttpAsynchCall(Message reqObj) {
		this.reqObj = reqObj;
		this.call = new CallState();
	}

	/**
	 * Takes exactly one argument, the base uri for httpCall; anything else throws before the
	 * request is logged. Any exception from httpCall, including a null obj in the log line, is
	 * caught and routed to processError with the same uri, and null is returned.
	 */
	@Override
	protected String doInBackground(String... objList) {
		KLMSLogger.u(TAG + "doInBackground().START");
		String response = null;
		if (objList == null || objList.length != 1) {
			throw new InvalidParameterException("Null Parameter or Empty.");
		}
		try {
			KLMSLogger.i(TAG + "doInBackground(): objList[0]: "
					+ objList[0]);
			KLMSLogger.i(TAG + "doInBackground(): reqObj.obj.toString(): "
					+ reqObj.obj.toString());
			response = httpCall(String.valueOf(objList[0]), reqObj);
		} catch (Exception e) {
			KLMSLogger.e("doInBackground() has Exception.", e);
			processError(reqObj, String.valueOf(objList[0]));
		} finally {
			KLMSLogger.u(TAG + "doInBackground().END");
		}
		return response;
	}

	/**
	 * A reply whose payLoad.responseCode is 6001 is first reported to KLMSValidator. For
	 * DEVICE_REGISTER nothing else happens. For any other type, handling stops if the bundle's
	 * initiator is 900 and otherwise goes on to the dispatch below. Parse failures are only
	 * logged, so a non-JSON reply, a reply without payLoad and a null result all still reach the
	 * per-type handler.
	 */
	@Override
	protected void onPostExecute(String result) {
		KLMSLogger.u(TAG + "onPostExecute().START");
		if (reqObj.arg2 == HTTPS_FAILED_CODE || reqObj.arg2 == 1) {
			// Do nothing if below conditions are satisfied:
			// 1. reqObj.arg2 == 1 : Ignore the response received from earlier
			// request since it is now delayed to send it.
			// 2. reqObj.arg2 == HTTPS_FAILED_CODE : Ignore the response
			// received since
			// invalid https request
		} else {
			KLMSLogger.i(TAG + "onPostExecute(): result: " + result);
			
			if (result != null) {
				try {
					
					JSONObject jObject_main = new JSONObject(result);
					// A missing payLoad throws JSONException, and a payLoad that is not an object
					// throws ClassCastException; both are caught below.
					JSONObject jObject = (JSONObject) jObject_main.get("payLoad");
					
					if(jObject.getInt("responseCode") == 6001){
						KLMSLogger.d(TAG + "onPostExecute(Wrong Date&Time).START: "+jObject.getInt("responseCode"));
 						if(reqObj.what == KLMSConstant.KLMSRequestType.DEVICE_REGISTER.ordinal()) {
 							KLMSValidator.processError(200, 6001, reqObj.getData().getInt("initiator"), 800, "fail", reqObj.getData().getString("packageName"));
 						return;
 						}else if(reqObj.what == KLMSConstant.KLMSRequestType.DEVICE_DEACTIVATION.ordinal()){
 							KLMSValidator.processError(200, 6001, reqObj.getData().getInt("initiator"), 802, "fail", reqObj.getData().getString("packageName"));
 						}
						if(reqObj.getData().getInt("initiator") ==900){
							KLMSLogger.u(TAG + "onPostExecute(Wrong Date&Time).END");
							return;
						}
					}
					
				} catch (JSONException e) {
					KLMSLogger.d(TAG + "onPostExecute(): JSONException.");
				} catch(Exception e){
					KLMSLogger.d(TAG + "onPostExecute() : Exception.");
				}
				
			}
			// reqObj.what is mapped back to its enum by indexing values(); an out-of-range value
			// throws inside the try and is only logged.
			KLMSConstant.KLMSRequestType[] requestArray = KLMSConstant.KLMSRequestType.values();
			super.onPostExecute(result);
			try {
				switch (requestArray[reqObj.what]) {
				case GSLB_REQ:
					KLMSGSLBManager.postProcessResponse(result, reqObj);
					break;
				case GSLB_REQ_POLICY:
					KLMSLogger.d(TAG
							+ "Setting the policy file now.");
					KLMSGSLBManager.postProcessResponseForPolicy(result,
							reqObj);
					break;
				case DEVICE_REGISTER:
					DeviceServices.postProcessResponse(result, reqObj);
					break;
				case DEVICE_VALIDATION:
					DeviceServices.postProcessResponseforValidation(result,
							reqObj);
					break;
				case DEVICE_DEACTIVATION:
					DeviceServices.postProcessResponseUninstall(result, reqObj);
					break;
				case CONTAINER_REGISTER:
					ContainerServices.postProcessResponse(result, reqObj);
					break;
				case CONTAINER_UNINSTALL:
					ContainerServices
							.postProcessResponseUninstall(result, reqObj);
					break;
				case CONTAINER_REGISTER_B2C:
					com.samsung.klmsagent.b2c.services.ContainerServices
							.postProcessResponse(result, reqObj);
					break;
				case CONTAINER_REMOVED_B2C:
					KLMSLogger.d(TAG + "B2C Conatiner is removed");
					com.samsung.klmsagent.b2c.services.ContainerServices
							.postProcessResponseUninstall(result, reqObj);
					break;
				case KNOX_ATTRIBUTION:
					com.samsung.klmsagent.b2c.services.ContainerServices
							.postProcessResponseAttribution(result, reqObj);
					break;
				default:
					KLMSLogger.d(TAG + "No mapping for this request type.");
					break;
				}
			} catch (Exception e) {
				KLMSLogger.e(TAG + "onPostExecute():", e);
			} finally {
				KLMSLogger.u(TAG + "onPostExecute().END");
			}
		}
	}

	/**
	 * Returns the reply body, or null when the network is down, no uri resolves, the status path
	 * reads no body, or signature verification fails; any other problem is thrown so that
	 * doInBackground passes it to processError.
	 */
	protected String httpCall(String uri, Message obj) throws Exception {
		KLMSLogger.u(TAG + "httpCall().START - time: " + new Date(System.currentTimeMillis()));

		if (!KLMSUtility.isNetworkAvailable(KLMSContextManager.getContext())) {
			KLMSLogger.d(TAG+
					"httpCall(): Network not available, stop the call return with null.");
			return null;
		}
		DefaultHttpClient httpclient = null;
		String returnBody = null;
		HttpHost proxy = null;
		try {
			// A url already stored in the bundle, such as one set for a retry, is used as is.
			// Otherwise call.getUri resolves the base uri under the first matching category,
			// checked in this order: the three B2C request types, GSLB_REQ, a true onPrem flag,
			// and b2b by default.
			if (obj.getData().getString("url", null) == null) {
				KLMSLogger.d(TAG+
						"httpCall(): Getting url from Normal call");
				
				if (reqObj.what == KLMSConstant.KLMSRequestType.CONTAINER_REMOVED_B2C.ordinal() 
						||reqObj.what == KLMSConstant.KLMSRequestType.CONTAINER_REGISTER_B2C.ordinal() ||reqObj.what == KLMSConstant.KLMSRequestType.KNOX_ATTRIBUTION.ordinal()) {
					KLMSLogger.d(TAG + "httpCall(): Get B2C URL");
					uri = call.getUri(uri, "b2c");
				} else if (reqObj.what == KLMSConstant.KLMSRequestType.GSLB_REQ.ordinal()) {
					KLMSLogger.d(TAG+"httpCall(): Get GSLB URL");
					uri = call.getUri(uri, "gslb");
				} else if (reqObj.getData().getBoolean("onPrem")) {
					KLMSLogger.d(TAG+"httpCall(): Get OnPremise URL");
					uri = call.getUri(uri, "onPrem");
				}
				else {
					KLMSLogger.d(TAG + "httpCall(): Get B2B URL");
					uri = call.getUri(uri, "b2b");
				}
			} else {
				KLMSLogger.d(TAG+"httpCall(): Retry already set");
				uri = obj.getData().getString("url", uri);
			}
			// A null uri ends the call with null and schedules no retry; for non-B2C types it also
			// starts NetworkChangeOperations.doGSLBJob().
			if(uri == null){
				if (reqObj.what == KLMSConstant.KLMSRequestType.CONTAINER_REMOVED_B2C.ordinal()		
						||reqObj.what == KLMSConstant.KLMSRequestType.CONTAINER_REGISTER_B2C.ordinal() ||reqObj.what == KLMSConstant.KLMSRequestType.KNOX_ATTRIBUTION.ordinal() ) {
					KLMSLogger.d(TAG +"httpCall(): uri is null. Request type is b2c case.");
					KLMSLogger.d(TAG +"httpCall(): No need to call GSLB as it will never be called back.");
				
				}
				else{
					NetworkChangeOperations.doGSLBJob();
				}
				return null;
			}
			URL url = new URL(uri);
			httpclient = new DefaultHttpClient();
			KLMSLogger.d(TAG
					+ "httpCall(): HTTPS proxy host : "
					+ System.getProperty("https.proxyHost"));
			KLMSLogger.d(TAG
					+ "httpCall(): HTTPS proxy port : "
					+ System.getProperty("https.proxyPort"));
			// The proxy host comes from the platform Proxy settings first and otherwise from the
			// https or http system property, matching the current connection type; a blank host
			// means no proxy is set.
			String proxyHost = Proxy.getHost(KLMSContextManager
					.getContext());
			KLMSLogger.d(TAG + "httpCall(): proxyHost: "
					+ proxyHost);
			if (proxyHost == null
					&& call.getCurrentConnection() == CallState.ConnectionType.HTTPS) {
				proxyHost = System.getProperty("https.proxyHost");
			} else if (proxyHost == null
					&& call.getCurrentConnection() == CallState.ConnectionType.HTTP) {
				proxyHost = System.getProperty("http.proxyHost");
			}
			KLMSLogger.d(TAG + "httpCall(): proxyHost: "
					+ proxyHost);
			if (proxyHost != null
					&& KLMSUtility.hasText(proxyHost.trim())) {
				// The port follows the same order. A missing or non-numeric property makes
				// Integer.valueOf throw, which leaves -1. For example, a host that is set without
				// a port property gives a direct connection, because the proxy is applied only
				// when the port is neither -1 nor 0.
				int proxyPort = Proxy
						.getPort(KLMSContextManager.getContext());
				if (proxyPort == -1
						&& call.getCurrentConnection() == CallState.ConnectionType.HTTP) {
					try {
						proxyPort = Integer.valueOf(System
								.getProperty("http.proxyPort"));
					} catch (Exception e) {

						KLMSLogger.e(TAG
								+ "httpCall(): Error in converting to port number",
								e);
						proxyPort = -1;
					}
				}
				else if (proxyPort == -1
						&& call.getCurrentConnection() == CallState.ConnectionType.HTTPS) {
					try {
						proxyPort = Integer.valueOf(System
								.getProperty("https.proxyPort"));
					} catch (Exception e) {
						KLMSLogger.e(TAG
										+ "httpCall(): Error in converting to port number",
								e);
						proxyPort = -1;
					}
				}
				KLMSLogger.d(TAG + "httpCall(): proxyHost: "
						+ proxyHost);
				KLMSLogger.d(TAG + "httpCall(): proxyPort: "
						+ proxyPort);

				if (proxyPort != -1 && KLMSUtility.hasText(proxyHost.trim()) && proxyPort != 0) {
					// The proxy takes the target URL's scheme, so an https uri yields an https
					// HttpHost.
					proxy = new HttpHost(proxyHost, proxyPort,
							url.getProtocol());
					KLMSLogger.d(TAG+proxy.getHostName()+":"+proxy.getPort()+":"+proxy.getSchemeName());
					httpclient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
			
			KLMSLogger.u(TAG + "httpCall(): uri: " + uri);
			URI reqUri = new URI(uri);
			HttpPost httppost = new HttpPost(reqUri);
			Header hostHeader = new BasicHeader("HOST",reqUri.getHost());
			httppost.addHeader(hostHeader);
			
			HttpParams httpParameters = httpclient.getParams();
			// Connect and read timeouts are both 25000 ms when ro.csc.country_code equals China,
			// ignoring case, and 10000 ms when it is null or anything else.
			String cc = KLMSSystemProperties.get(KLMSContextManager.getContext(), "ro.csc.country_code");
			if(cc != null && cc.equalsIgnoreCase("China")) {
				KLMSLogger.d(TAG + "httpCall(): Set Connection time for CHINA: 25sec");
				// Default Socket Timeout set for China as 25 sec
				HttpConnectionParams.setConnectionTimeout(
						httpParameters, 25000);
				HttpConnectionParams.setSoTimeout(httpParameters, 25000);
			} else {
				KLMSLogger.d(TAG + "httpCall(): Set Connection time for GLOBAL: 10sec");
				// Default Socket Timeout set for global as 10 sec
				HttpConnectionParams.setConnectionTimeout(
						httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			}

			String requestBody = obj.obj.toString();
			// The GSLB path sends the body as plain JSON with no key material or serial headers.
			if (call.getCallType() == CallState.CallType.GSLB) {
				KLMSLogger.u(TAG + "httpCall(): Request to GSLB Server");
				Header contentType = new BasicHeader("Content-type",
						GSLB_CONTENT_TYPE);
				httppost.addHeader(contentType);
				StringEntity bodyEntity = new StringEntity(requestBody);
				httppost.setEntity(bodyEntity);
			} else {
				KLMSLogger.u(TAG + "httpCall(): Request to KLMS Server");
				// If PKCS signing throws, the plain body is encrypted instead; X-SS tells the
				// server which form it gets, rna1.4b for the signed data and rna1.4a for the
				// unsigned body.
				byte[] bytePKCSSignData = null;
				try {
					bytePKCSSignData = PKCSsigner.makePKCSSignedData(
							KLMSContextManager.getContext(), requestBody);
				} catch (Exception e) {
					KLMSLogger.e(
							TAG
									+ "httpCall(): makePKCSSignedData has exception.",
							e);
					bytePKCSSignData = null;
				}
				// Add content type header
				Header contentType = new BasicHeader("Content-type",
						KLMS_CONTENT_TYPE);
				Header xSS;
				if (bytePKCSSignData != null) {
					KLMSLogger
							.u(TAG
									+ "httpCall(): getPKCSSignData != null >> RNA1.4-B");
					xSS = new BasicHeader("X-SS", "rna1.4b");
				} else {
					KLMSLogger
							.u(TAG
									+ "httpCall(): getPKCSSignData == null >> RNA1.4-A");
					xSS = new BasicHeader("X-SS", "rna1.4a");
				}

				// The serial is picked from the first check that matches: the two B2C container
				// types, the onPrem flag, a uri containing b2c, and CLOUD_SN otherwise. For
				// example, an onPrem request whose uri contains b2c still gets ONPREM_SN.
				if(reqObj.what == KLMSConstant.KLMSRequestType.CONTAINER_REMOVED_B2C.ordinal() ||
						reqObj.what == KLMSConstant.KLMSRequestType.CONTAINER_REGISTER_B2C.ordinal()){
					XSN = EnumSeries.PUBSerialNumber.B2C_CONTAINER_SN;
					KLMSLogger.d(TAG +"httpCall(): Request to B2C_CONTAINER Server: "+XSN.toString());
				}
				else if(reqObj.getData().getBoolean("onPrem")){
					XSN = EnumSeries.PUBSerialNumber.ONPREM_SN;
					KLMSLogger.d(TAG +"httpCall(): Request to ONPREMISE Server: "+XSN.toString());
				} else if(uri.contains("b2c")) {
					XSN = EnumSeries.PUBSerialNumber.B2C_RP_SN;
					KLMSLogger.d(TAG +"httpCall(): Request to B2C_RP server: "+XSN.toString());
				}					
				else{
					XSN = EnumSeries.PUBSerialNumber.CLOUD_SN;
					KLMSLogger.d(TAG +"httpCall(): Request to B2B Server: "+XSN.toString());
				}
				Header xSN = new BasicHeader("X-SN", XSN.getSerialNumebr());					
				// IV and K are new random bytes on every call, and SignK must be derived after K
				// because it is computed from it.
				IV = getIV();
				K = getK();
				SignK = getSignK(K, XSN);
				// X-ED carries the IV followed by the signed key
				byte[] ivAndSignKey = new byte[SignK.length + IV.length];
				System.arraycopy(IV, 0, ivAndSignKey, 0, IV.length);
				System.arraycopy(SignK, 0, ivAndSignKey, IV.length, SignK.length);
				// NO_WRAP keeps the Base64 on one line so it is a valid header value; for example,
				// 12 IV bytes plus a 64-byte SignK make 76 bytes, which encode to 104 characters.
				String encodedIVAndSignKey = new String(Base64.encode(ivAndSignKey, Base64.NO_WRAP));
				Header xED = new BasicHeader("X-ED",encodedIVAndSignKey);
				httppost.addHeader(contentType);
				httppost.addHeader(xSS);
				httppost.addHeader(xSN);
				httppost.addHeader(xED);
				long time = System.currentTimeMillis();
				// Milliseconds since the epoch, sent as a decimal string.
				Header clinetRequestTimeStamp= new BasicHeader("client_request_time_stamp",time+"");
				httppost.addHeader(clinetRequestTimeStamp);		

				// On a fresh task H is null, so getH derives it from this K here, and the same H
				// later decrypts the reply.
				H = getH(K);				
				StringEntity bodyEntity; 
				if (bytePKCSSignData == null) {
					bodyEntity = new StringEntity(KLMSCipherV3.getInstance().getGCMEncryptedDataBytes(H, IV, requestBody.getBytes()));
				} else {
					bodyEntity = new StringEntity(KLMSCipherV3.getInstance().getGCMEncryptedDataBytes(H, IV, bytePKCSSignData));
				}
				httppost.setEntity(bodyEntity);
			}
			Header[] requestReader = httppost.getAllHeaders();
			if(requestReader != null){
				for(int i =0; i<requestReader.length;i++){
					String headerName = requestReader[i].getName();
					String headerValue = requestReader[i].getValue();
					KLMSLogger.i(TAG+"RequestHeaders : "+headerName+" | "+headerValue);
				}
			}

			HttpResponse response = null;
			// With a proxy set, the proxy host is applied through the client parameters only.
			response = httpclient.execute(httppost);
			
			int status = response.getStatusLine().getStatusCode();
			KLMSLogger.u(TAG
					+ "httpCall(): Response return HTTPS>>>>STATUS : "
					+ status);
				Header[] allResponseHeader = response.getAllHeaders();
				if(allResponseHeader != null){
					for(int i =0;i<allResponseHeader.length;i++){
						String headerName = allResponseHeader[i].getName();
						String headerValue = allResponseHeader[i].getValue();
						KLMSLogger.i(TAG+"ResponseHeaders : "+headerName+" | "+headerValue);
					}
				}
				// A status of 200 or 400 takes the reply-reading path. Any other status of 300 or
				// more needs exactly one Content-type header naming one of the two known types,
				// otherwise it throws and so goes to retry; its body is kept only for GSLB calls
				// or 403, and otherwise null is returned. A status below 300 other than 200, such
				// as 204, falls through with a null body.
				if (status != HttpStatus.SC_OK && status != HttpStatus.SC_BAD_REQUEST) {
					KLMSLogger.d(TAG + "httpCall(): http Response(Fail): " + status);
					Header[] headArr = response.getHeaders("Content-type");
					if (status >= HttpStatus.SC_MULTIPLE_CHOICES && headArr != null && headArr.length == 1) {
						if((!GSLB_CONTENT_TYPE.equalsIgnoreCase(headArr[0].getValue())) && (!KLMS_CONTENT_TYPE.equalsIgnoreCase(headArr[0].getValue())) ) {
							throw new Exception("httpCall(): Invalid content-type returned by the server: "
									+ headArr[0].getValue());
						}
						HttpEntity resEntity = response.getEntity();
						if (resEntity == null) {
							throw new Exception("httpCall(): Inputstream is not valid");
						}
						if (call.getCallType() == CallState.CallType.GSLB) {
							returnBody = convertStreamToString(resEntity.getContent());
						} else if (status == HttpStatus.SC_FORBIDDEN) {
							returnBody = convertStreamToString(resEntity.getContent());
						}
					} else if(status >=HttpStatus.SC_MULTIPLE_CHOICES){
						KLMSLogger.u(TAG	+ "httpCall(): Error in processing the request. It will go in retry logic");
						throw new Exception("Inputstream is not valid");
					}
				} else {
					KLMSLogger.u(TAG
							+ "httpCall(): http Response(Success): " + status + "");
					HttpEntity resEntity = response.getEntity();
					if (resEntity == null) {
						throw new Exception("Inputstream is not valid");
					}
					if (call.getCallType() == CallState.CallType.GSLB) {
						KLMSLogger.u(TAG + "httpCall(): Response from GSLB Server");
						returnBody = convertStreamToString(resEntity
								.getContent());
					} else { //KLMS Response - Decrypt the data and verify signature
						KLMSLogger.u(TAG + "httpCall(): Response from KLMS Server");
						
						// The reply's X-ED is split into the first 12 bytes as the server IV and
						// the rest as the server signature value; for example, 76 decoded bytes
						// give a 12-byte IV and a 64-byte SignK. Fewer than 12 bytes make
						// arraycopy throw.
						Header[] headArr = response.getHeaders("X-ED");
						if(headArr != null && headArr.length ==1){
							KLMSLogger.d(TAG + "httpCall(): Get X-ED from Response.");
							byte[] bytes = Base64.decode(headArr[0].getValue(), Base64.NO_WRAP);
							byte[] serversideIv = new byte[12];
							System.arraycopy(bytes, 0, serversideIv, 0, serversideIv.length);
							byte[] serversideSignK = new byte[bytes.length - serversideIv.length];
							System.arraycopy(bytes, serversideIv.length, serversideSignK, 0, serversideSignK.length);						
							// The body must be single-line Base64, because convertStreamToString
							// stops at the first newline. It is decrypted with the request's H
							// only when verification against serversideSignK and XSN passes;
							// otherwise returnBody stays null.
							String serverResponseBody = convertStreamToString(resEntity.getContent());
							byte[] returnBodyECC = Base64.decode(serverResponseBody, Base64.NO_WRAP);
							if(KLMSCipherV3.getInstance().verifyBodydata(returnBodyECC, serversideSignK, XSN)){
								returnBody = KLMSCipherV3.getInstance().getGCMDecryptedDataBytes(returnBodyECC, H, serversideIv);
							}

						} else {
							throw new Exception("Inputstream is not valid");
						}
					}
				}
			
		} catch (Exception e) {
			KLMSLogger.e(TAG
					+ "httpCall(): Error ocurred for the call KLMSHttpAsynchCall.httpCall().");
			throw e;
		} finally {
			// The connection manager is shut down whether the call returned or threw, and the
			// exception is still rethrown afterwards.
			if(httpclient != null && httpclient.getConnectionManager() != null){
				httpclient.getConnectionManager().shutdown();
			}
			KLMSLogger.u(TAG + "httpCall().END");
		}
		return returnBody;
	}

	/**
	 * Acts only when the current connection is HTTPS; any other type returns with no retry. When
	 * the try count is 2 it stops retrying: onPrem requests break out, GSLB calls only log, B2C
	 * request types return, and any other request clears the stored b2b server address. Lower
	 * counts post a delayed copy of the message.
	 */
	protected void processError(Message obj, String uri) {
		CallState.ConnectionType[] typeArray = CallState.ConnectionType
				.values();
		KLMSConstant.HttpRetryFrequency[] freqArray = KLMSConstant.HttpRetryFrequency
				.values();
		long finalTime = 0;

		// Indexing values() by the ordinal yields the same constant as
		// call.getCurrentConnection().
		switch (typeArray[call.getCurrentConnection().ordinal()]) {

		case HTTPS:
			KLMSLogger.d(TAG + "processError()."
					+ "Current retry Count is : " + call.getTryCount()
					+ " Connection in use is HTTPS.");

			if (call.getTryCount() == 2) {
				KLMSLogger
						.d(TAG + "processError().Calling the new url with http type: "	+ uri);
				Message msg = new Message();
				msg.copyFrom(obj);
				if (obj.arg1 != 0) {
					KLMSLogger
							.v(TAG + "processError().Display the value for license expired set in validate key:"+obj.arg1);
				}
				
				if (msg.getData().getBoolean("onPrem")) {
					KLMSLogger.u(TAG + "processError().Using on premise key no need to toggle to http");					
					break;
				}
				KLMSLogger.u(TAG + "processError().Failed to call using https, call gslb to update the host name.");
				if (call.getCallType() == CallState.CallType.GSLB) {
					KLMSLogger.d(TAG+"processError().Failed to get the URL from the GSLB");
				}else if(obj.what == KLMSConstant.KLMSRequestType.CONTAINER_REGISTER_B2C.ordinal()	||	obj.what == KLMSConstant.KLMSRequestType.CONTAINER_REMOVED_B2C.ordinal() ||obj.what == KLMSConstant.KLMSRequestType.KNOX_ATTRIBUTION.ordinal() ) {
					KLMSLogger.d(TAG+"processError().Failed to get the URL from the GSLB");
					return;
				}else {
					KLMSGSLBManager.setKLMSServerAddr(null, "b2b");
					return;
				}
			} else {
				// The try count indexes KLMSConstant.HttpRetryFrequency.values(), and the matched
				// constant selects the delay from EnumSeries.HttpRetryFrequency; a constant that
				// is not listed leaves finalTime at 0, so the retry is posted with no delay.
				int count = call.getTryCount();
				switch (freqArray[count]) {
				case FIFTEEN_SEC:
					finalTime = KLMSUtility
							.getDelayedTimeInMillis(EnumSeries.HttpRetryFrequency.FIFTEEN_SEC);
					break;
				case FIVE_SEC:
					finalTime = KLMSUtility
							.getDelayedTimeInMillis(EnumSeries.HttpRetryFrequency.FIVE_SEC);
					break;
				case THREE_MIN:
					finalTime = KLMSUtility
							.getDelayedTimeInMillis(EnumSeries.HttpRetryFrequency.THREE_MIN);
					break;
				}
				// arg2 = 1 makes onPostExecute of this task ignore its null result. The count and
				// the HTTPS ordinal go into the bundle, and the posted copy carries them along
				// with arg2 = 1, since obj itself still belongs to this task.
				obj.arg2 = 1;
				Bundle data = obj.getData();
				if (data == null) {
					data = new Bundle();
				}
				data.putInt("current_count", count);
				data.putInt("current_call_type",
						CallState.ConnectionType.HTTPS.ordinal());
				obj.setData(data);
				Message newReq = new Message();
				newReq.copyFrom(obj);
				KLMSLogger.v(TAG+"processError().Going to retry request after: "+ finalTime);
				KLMSIntentService.mHandler.sendMessageDelayed(newReq,
						finalTime);
			}
			break;		
		default:
			return;
		}

	}

	/**
	 * Reads characters up to, but not including, the first newline or the end of the stream, so
	 * only the first line of a reply is returned and a trailing carriage return before the newline
	 * is kept. The reader uses the platform default charset, and the stream is closed in every
	 * case, even when reading throws.
	 */
	protected static String convertStreamToString(InputStream is)throws Exception {
		KLMSLogger.u(TAG + "convertStreamToString().START");
		try {
			StringBuilder total = new StringBuilder();
			// Wrap a BufferedReader around the InputStream
			InputStreamReader inStream = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(inStream);
			{
				int c = 0;
				// Read response until the end of the first line
				while (true) {
					try {
						c = br.read();
					} catch (IOException e) {
						throw new Exception(String.format(
								"class name: %s method name: %s at timestamp: %s",
								TAG, "httpCall()", System.currentTimeMillis()),
								e);
					}
					if (-1 == c)
						break;
					if ((char) c == '\n')
						break;
					// The cap is 512 * 1024 = 524288 characters; reaching it throws instead of
					// returning a truncated body.
					if (total.length() >= 512 * 1024) {
						throw new Exception("input too long");
					}
					// Append every char to a StringBuilder
					total.append((char) c);
				}
			}
			return total.toString();
		} finally {
			// Close Stream
			is.close();
			KLMSLogger.u(TAG + "convertStreamToString().END");
		}
	}
	
	public CallState getCall() {
		return call;
	}

	/**
	 * Replacing the state before execute changes the connection type, try count and call type that
	 * httpCall and processError read.
	 */
	public void setCall(CallState call) {
		this.call = call;
	}
	
	/**
	 * 48 bytes from a new SecureRandom on each call.
	 */
	private byte[] getK() {
		byte[] K = new byte[48];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(K);
		return K;
	}
	
	/**
	 * 12 bytes, the same length httpCall splits off the front of the reply's X-ED as the server
	 * IV.
	 */
	private byte[] getIV() {
		byte[] IV = new byte[12];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(IV);
		return IV;
	}
	
	/**
	 * Also stores the result in the SignK field as a side effect.
	 */
	private byte[] getSignK(byte[] K, EnumSeries.PUBSerialNumber XSN) {
		SignK = KLMSCipherV3.getInstance().getSignK(K, XSN);
		return SignK;
	}

	// AES key is the SHA-256 digest of K, unless one is already set
	private SecretKeySpec getH(byte[] K) {
			if(H != null) {
				return H;
			} else {
				MessageDigest md = null;
				try {
					md = MessageDigest.getInstance("SHA-256");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				// For example, the 48 bytes of K hash to a 32-byte digest, so the key is AES-256.
				md.update(K);
				return new SecretKeySpec(md.digest(), "AES");
			}
			
		}
	
}
