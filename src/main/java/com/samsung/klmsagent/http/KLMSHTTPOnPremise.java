/*
 * Runs one GET request for a queued Message in the background. It resolves the server address
 * through CallState, applies an Android or JVM proxy if one is set, and picks timeouts from the
 * device country code. doInBackground passes the single URI to httpCall, and any exception there
 * goes to processError. processError sets arg2 to 1 on the Message and reposts a copy to
 * KLMSIntentService.mHandler after a delay chosen by the CallState try count. onPostExecute skips
 * Messages marked that way, so only completed, unretried calls reach KLMSGSLBManager. The Message
 * and the CallState are shared state read by every step.
 */
package com.samsung.klmsagent.http;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.http.CallState.CallType;
import com.samsung.klmsagent.http.CallState.ConnectionType;
import com.samsung.klmsagent.services.KLMSIntentService;
import com.samsung.klmsagent.services.i.NetworkChangeOperations;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.datamanager.EnumSeries.HttpRetryFrequency;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSystemProperties;
import com.samsung.klmsagent.util.KLMSUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 *
 * This class implements the asynchronous http call to KLMS and GSLB servers.
 */
public class KLMSHTTPOnPremise extends AsyncTask<String, Integer, String> {

	/**
	 * Read and written only through getCounter and setCounter; nothing else here uses it.
	 */
	protected int counter = 0;
	/**
	 * Its what field selects the request type, its arg2 field marks a scheduled retry, and its
	 * data bundle carries retry state into the reposted copy.
	 */
	protected Message reqObj = null;
	/**
	 * Supplies the resolved URI, the connection type, the call type and the try count that drive
	 * proxy choice, error-body handling and retry scheduling.
	 */
	protected CallState call = null;
	protected static final String TAG = "KLMSHTTPOnPremise(): ";
	/**
	 * An arg2 value that onPostExecute treats like a scheduled retry, so the result is not
	 * post-processed.
	 */
	protected static final int HTTPS_FAILED_CODE = -99999;

	/**
	 * Each task gets a fresh CallState; setCall can replace it before execution.
	 */
	public KLMSHTTPOnPremise(Message reqObj) {
		this.reqObj = reqObj;
		this.call = new CallState();
	}

	@Override
	protected String doInBackground(String... objList) {
		String response = null;
		/* check parameter */

		if (objList == null || objList.length != 1) {
			throw new InvalidParameterException("Null Parameter or Empty.");
		}
		
		try {
			KLMSLogger.d(TAG + "doInBackground(): " + objList[0] );
			response = httpCall(String.valueOf(objList[0]), reqObj);
		} catch (Exception e) {
			KLMSLogger.e("doInBackground() has Exception.", e);
			processError(reqObj,String.valueOf(objList[0]));
		}

		return response;
	}

	/** Performs the GET request and returns the server response, or null when nothing could be sent. **/
	protected String httpCall(String uri, Message requestObj) throws Exception {
		long start1 = System.currentTimeMillis();
		KLMSLogger.i( "KLMSHTTPOnPremise(): httpCall() exceution. Start time: "
				+ start1);

		String serverResponse = null;
		HttpHost proxy = null;
		HttpClient httpclient = null;

		if (KLMSUtility.isNetworkAvailable(KLMSContextManager.getContext())) {

			try {

				URL url = null;
				// The given URI is replaced by what CallState resolves for it; null means no
				// server address is available yet.
				uri = call.getUri(uri, "gslb");
				/** No server address available for this call **/
				if (uri == null) {
					/**
					 * For b2c container requests, GSLB is not called
					 **/
					if (reqObj.what == KLMSConstant.KLMSRequestType.CONTAINER_REMOVED_B2C
							.ordinal()
							|| reqObj.what == KLMSConstant.KLMSRequestType.CONTAINER_REGISTER_B2C
									.ordinal()) {
						KLMSLogger.d( "KLMSHTTPOnPremise(): Container uninstall for b2c case.");
						KLMSLogger.d( "KLMSHTTPOnPremise(): No need to call GSLB as it will never be called back.");
						return null;
					}

					/** Request a GSLB lookup to refresh the server address **/
					NetworkChangeOperations.doGSLBJob();
					// Returning null rather than throwing skips processError, so no retry is
					// scheduled for this request.
					return null;
				}

				url = new URL(uri);
				httpclient = new DefaultHttpClient();
				/**
				 * Adding proxy if available.
				 **/
				KLMSLogger.d( "KLMSHTTPOnPremise(): Http proxy host: "
						+ System.getProperty("http.proxyHost"));
				KLMSLogger.d( "KLMSHTTPOnPremise(): Http proxy port: "
						+ System.getProperty("http.proxyPort"));

				KLMSLogger.d( "KLMSHTTPOnPremise(): Https proxy host: "
						+ System.getProperty("https.proxyHost"));
				KLMSLogger.d( "KLMSHTTPOnPremise(): Https proxy port: "
						+ System.getProperty("https.proxyPort"));

				KLMSLogger.i("KLMSHTTPOnPremise(): using proxy if available.");

				// The Android system proxy takes priority. The JVM property for the current
				// connection type is read only when Android reports no host.
				String proxyHost = android.net.Proxy
						.getHost(KLMSContextManager.getContext());
				KLMSLogger.d(TAG + "Proxy is : " + proxyHost);
				int proxyPort = -1;
				if (proxyHost == null) {
					if (call.getCurrentConnection() == ConnectionType.HTTP) {
						proxyHost = System
								.getProperty("http.proxyHost");
					} else if (call.getCurrentConnection() == ConnectionType.HTTPS) {
						proxyHost = System
								.getProperty("https.proxyHost");
					}
				}
				KLMSLogger.d(TAG + "Proxy is : " + proxyHost);
				if (proxyHost != null && KLMSUtility.hasText(proxyHost.trim())) {
					// The port follows the same order: the Android port first, then the matching
					// JVM property. A missing or non-numeric property is caught and leaves -1.
					proxyPort = android.net.Proxy.getPort(KLMSContextManager
							.getContext());
					if (proxyPort == -1) {

						if (call.getCurrentConnection() == ConnectionType.HTTP) {
							try {
								proxyPort = Integer.valueOf(System
										.getProperty("http.proxyPort"));
							} catch (Exception e) {
								KLMSLogger.e( "Error in converting to port number",
										e);
								proxyPort = -1;
							}
						} else if (call.getCurrentConnection() == ConnectionType.HTTPS) {
							try {
								proxyPort = Integer
										.valueOf(System
												.getProperty("https.proxyPort"));
							} catch (Exception e) {
								KLMSLogger.e( "Error in converting to port number",
										e);
								proxyPort = -1;
							}
						}
					}
					KLMSLogger.d(TAG + "Proxy host is : " + proxyHost);
					KLMSLogger.d(TAG + "Proxy port is : " + proxyPort);
					// A port property of "8080" parses to 8080 and the proxy is applied using the
					// URL's scheme. A value of "abc" fails to parse, stays -1, and no proxy is
					// set. A port of 0 is also rejected.
					if (proxyHost != null && proxyPort != -1
							&& KLMSUtility.hasText(proxyHost.trim())
							&& proxyPort != 0) {
						proxy = new HttpHost(proxyHost, proxyPort,
								url.getProtocol());
						KLMSLogger.d(proxy.getHostName() + ":"
								+ proxy.getPort() + ":"
								+ proxy.getSchemeName());
						httpclient.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
				}

				KLMSLogger.d( "KLMSHTTPOnPremise(): uri : " + uri);
				URI clientURI = new URI(uri);
				HttpGet get = new HttpGet(clientURI);
				// The Host header is set explicitly from the parsed URI host.
				BasicHeader host = new BasicHeader("HOST", clientURI.getHost());
				get.addHeader(host);
				HttpParams httpParameters = httpclient.getParams();

				/** Check for China for setting additional parameter */
				String country_code = KLMSSystemProperties.get(KLMSContextManager.getContext(), "ro.csc.country_code");
				// The connect and read timeouts are 25 s each when the CSC country code equals
				// "China", ignoring case. Otherwise, including when the property is null, both are
				// 10 s.
				if (null != country_code && country_code.equalsIgnoreCase("China")) {
					KLMSLogger .d(TAG + "timeOutConnection for china in sec-25");
					KLMSLogger .d(TAG + "timeOutSocket for china in sec-25");

					HttpConnectionParams.setConnectionTimeout(httpParameters,
							25 * 1000);
					HttpConnectionParams.setSoTimeout(httpParameters,
							25 * 1000);
					
				} else {
					KLMSLogger.d( "KLMSHTTPOnPremise(): timeOutConnection in sec-10");
					KLMSLogger.d( "KLMSHTTPOnPremise(): timeOutSocket in sec-10");

					HttpConnectionParams.setConnectionTimeout(httpParameters,
							10 * 1000);
					HttpConnectionParams.setSoTimeout(httpParameters,
							10 * 1000);
				}

				BasicHeader contentType = new BasicHeader("Content-type",
						"application/json");

				BasicHeader version = new BasicHeader("version", "v2");

				get.addHeader(contentType);
				get.addHeader(version);

				HttpResponse httpresponse = null;
				HttpEntity entity = null;

				// A proxy is applied through the client parameters.
				httpresponse = httpclient.execute(get);

				KLMSLogger.d(TAG + "Response return HTTP>>>>STATUS: "
						+ httpresponse.getStatusLine().getStatusCode());

				// Any status from 200 to 299 is a success; everything from 300 up goes through the
				// checks below.
				int statusCode = httpresponse.getStatusLine().getStatusCode();

				// Statuses 200 through 299 are read as success. A success with no entity
				// throws, which triggers the retry path.
				if (statusCode >= HttpStatus.SC_OK
						&& statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {

					entity = httpresponse.getEntity();
					// A 2xx response with no entity throws, so even an empty success is retried.
					// Only the first line of the body becomes the result.
					if (entity != null) {
						InputStream is = entity.getContent();
						serverResponse = convertStreamToString(is);
						KLMSLogger .d(TAG + "KLMSHttpAsynchCall.httpCall(): Succeess Code: " + statusCode);
					} else {
						throw new Exception("Inputstream is not valid");
					}
				} else {
					KLMSLogger.d(TAG + "KLMSHttpAsynchCall.httpCall(): Fail Code: "+ statusCode);
				}

				/** Error responses are only accepted with a single JSON content-type header **/
				Header[] contentHeader = httpresponse.getHeaders("Content-type");

				// An error status with exactly one Content-type header is accepted only if the
				// header is exactly "application/json", ignoring case. For example,
				// "application/json; charset=utf-8" fails the check and throws.
				if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES
						&& contentHeader != null && contentHeader.length == 1) {
					if (!"application/json".equalsIgnoreCase(contentHeader[0].getValue())){
						KLMSLogger.v("Invalid content-type returned by the server, returned content-type: " + contentHeader[0].getValue());
						throw new Exception("Inputstream is not valid, content-type: " + contentHeader[0].getValue());
					}

					entity = httpresponse.getEntity();
					if (entity != null) {

						KLMSLogger.d(TAG + "response entity not equal to null");
						// Only GSLB calls keep the error body as the return value. Other call
						// types log it and return null without a retry.
						if (call.getCallType() == CallType.GSLB) {
							InputStream is = entity.getContent();
							serverResponse = convertStreamToString(is);
							KLMSLogger.d(TAG + "Response Entity not equal to null. ServerResponse:"+ serverResponse);
						} else {
							InputStream is = entity.getContent();
							KLMSLogger.d(TAG + "Error recived from the KLMS server : " + (convertStreamToString(is)));
						}

					} else {
						KLMSLogger.d(TAG + "response entity is equal to null");
						throw new Exception("Inputstream is not valid");
					}
				} else if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
					KLMSLogger.u("Error in processing the request. It will go in retry logic");
					throw new Exception("Inputstream is not valid");
				}

				KLMSLogger.d(TAG	+ "httpCall().serverResponse: " + serverResponse);

			} catch (Exception e) {
				KLMSLogger.e(TAG+ "Error ocurred for the call KLMSHttpAsynchCall.httpCall().");
				throw e;
			} finally {
				// This runs on every exit from the try. On the early null returns no client has
				// been created yet, so nothing is shut down.
				if (httpclient != null) {
					if (httpclient.getConnectionManager() != null) {
						httpclient.getConnectionManager().shutdown();
					}
				}
			}

		} else {
			KLMSLogger.d(TAG+"Network not available, Return null.");
			serverResponse = null;
		}

		return serverResponse;
	}

	@Override
	protected void onPostExecute(String result) {
		// arg2 is 1 when processError has scheduled a retry. Returning here keeps a null result
		// from a failed attempt away from the handlers.
		if (reqObj.arg2 == HTTPS_FAILED_CODE || reqObj.arg2 == 1) {
			return;
		}

	    KLMSConstant.KLMSRequestType[] requests = KLMSConstant.KLMSRequestType.values();

		super.onPostExecute(result);

		try {
			// reqObj.what is read as a KLMSRequestType ordinal. Only GSLB_REQ_POLICY is
			// dispatched; every other type is logged and dropped.
			switch (requests[reqObj.what]) {
				case GSLB_REQ_POLICY :
					KLMSLogger.d(TAG + "Setting the policy file now.");
					KLMSGSLBManager.postProcessResponseForPolicy(result, reqObj);
					break;
				default:
					KLMSLogger.d(TAG + "No mapping for this request type.");
					break;
				}
		} finally {
			KLMSLogger.v(TAG + "Processing in there respective handlers.");
		}
	}

    /**
     * Chooses a retry from the connection type and try count held by CallState. The uri argument
     * is compared only in the HTTPS branch.
     */
    protected void processError(Message obj,String uri){
   	 /** check the retry count and schedule a retry **/
   	Message msg;

    ConnectionType[] connType = ConnectionType.values();

   	HttpRetryFrequency[] httpRetryFreq = HttpRetryFrequency.values();

   	switch(connType[call.getCurrentConnection().ordinal()]){

   		case HTTP :
       			// Try counts 0 and 1 are retried. The delay comes from the HttpRetryFrequency
       			// constant at that index, so count 0 uses the first declared constant.
       			if(call.getTryCount()< 2){
               	long delayTime = 0l;
           		int incTryCount = call.getTryCount();
           		switch(httpRetryFreq[incTryCount]){
           		 case FIVE_SEC:{
           			delayTime = KLMSUtility.getDelayedTimeInMillis(HttpRetryFrequency.FIVE_SEC);
           			}
           			break;
           		 case THREE_MIN:{
           			delayTime = KLMSUtility.getDelayedTimeInMillis(HttpRetryFrequency.THREE_MIN);
           			}
           			break;
           		 case FIFTEEN_SEC:{
           			delayTime = KLMSUtility.getDelayedTimeInMillis(HttpRetryFrequency.FIFTEEN_SEC);
           			}
           			break;
           		}

           		// Setting arg2 on the original Message makes onPostExecute skip it. The bundle
           		// records the try count as read from CallState and the HTTP ordinal for the
           		// reposted copy.
           		obj.arg2=1;
           		/* packing bundle with current count*/
           		Bundle bundle = obj.getData();
           		if(bundle == null)
           			bundle = new Bundle();
           		bundle.putInt("current_count", incTryCount);
           		bundle.putInt("current_call_type",CallState.ConnectionType.HTTP.ordinal());
           		obj.setData(bundle);

           		msg = new Message();
           		msg.copyFrom(obj);
           		KLMSLogger.v(TAG+"Going to retry request after: "+delayTime);
           		KLMSIntentService.mHandler.sendMessageDelayed(msg,delayTime);

               	}else{
               		// After the HTTP retries, a GSLB call only logs. Any other call passes a null
               		// address with the b2b service type to KLMSGSLBManager.
               		KLMSLogger.d("Failed to even call using http, call gslb to update the host name.");
               	    if(call.getCallType() == CallType.GSLB){
	               	   KLMSLogger.u(TAG+"Failed to get the URL from the GSLB.");
               	    }else{
               	    	/** Ask for a GSLB update **/
               	    	KLMSGSLBManager.setKLMSServerAddr(null,"b2b"); /* always with default service type b2b */
               	    }
               	}
   			break;
   		case HTTPS:
   			KLMSLogger.d(TAG+"Current retry Count is : "+ call.getTryCount()+" Connection in use is HTTPS.");
				// At try count 2 no retry is sent in any case; the on-premise GSLB lookup and
				// policy paths only add a log line. getBoolean("onPrem") returns false when the
				// key is absent.
				if(call.getTryCount() == 2){
					 /** No toggle to http for the on premise case **/

					msg = new Message();

					msg.copyFrom(obj);
					if ( (uri.equals("/KnoxGSLB/lookup/klms") || uri.equals("/KnoxGSLB/policy") )
							&& msg.getData().getBoolean("onPrem")) {
						KLMSLogger.u(TAG+"No need to toggle to http as its on premise case");
						break;
						}

				}else{
		    		/* packing bundle with current count*/
					long delayTime = 0l;
               		// Any count other than 2 takes this branch and is scheduled like the HTTP
               		// retry, indexing HttpRetryFrequency by the try count.
               		int incTryCount = call.getTryCount();
               		switch(httpRetryFreq[incTryCount]){
               		 case FIVE_SEC:{
               			delayTime = KLMSUtility.getDelayedTimeInMillis(HttpRetryFrequency.FIVE_SEC);
               			}
               			break;
               		 case THREE_MIN:{
               			delayTime = KLMSUtility.getDelayedTimeInMillis(HttpRetryFrequency.THREE_MIN);
               			}
               			break;
               		 case FIFTEEN_SEC:{
               			delayTime = KLMSUtility.getDelayedTimeInMillis(HttpRetryFrequency.FIFTEEN_SEC);
               			}
               			break;
					}

               		obj.arg2=1;
               		/* packing bundle with current count*/
		    		Bundle bundle = obj.getData();
		    		if(bundle == null)
		    			bundle = new Bundle();
		    		bundle.putInt("current_count", incTryCount);
		    		// Records the HTTPS ordinal so the reposted request carries its connection
		    		// type in the bundle.
		    		bundle.putInt("current_call_type",CallState.ConnectionType.HTTPS.ordinal());
		    		obj.setData(bundle);

               		msg = new Message();
               		msg.copyFrom(obj);
               		KLMSLogger.v(TAG+"Going to retry request after: "+delayTime);
               		KLMSIntentService.mHandler.sendMessageDelayed(msg,delayTime);
				}
   			break;
   	}
   }

	/**
	 * Copy the data in http response from server.
	 * 
	 * @param is
	 *            - response stream
	 * @Return JSON string
	 * @throws Exception
	 */
	protected static String convertStreamToString(InputStream is) throws Exception {
		// Reads one character at a time with the platform default charset and stops at end of
		// stream or at the first newline, so only the first line is returned. For example, a body
		// of "{"a":1}\n{"b":2}" yields "{"a":1}", and an empty stream yields "".
		KLMSLogger.u(TAG + "convertStreamToString().START");
		StringBuilder sb = null;
		try {
			final int bufferSize = 512 * 1024;
			InputStreamReader inStream = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(inStream);

			sb = new StringBuilder();
			String line = "\n";
			for (int intC = 0; (-1 != (intC = br.read())); ) {
				char c = (char) intC;
				if (c == line.charAt(0)) {
					break;
				}
				// More than 512 * 1024 characters before a newline throws "input too long". That
				// exception is not an IOException, so it propagates unwrapped.
				if (sb.length() < bufferSize) {
					sb.append(c);
				} else {
					throw new Exception("input too long");
				}
			}

		} catch (IOException e) {
			// An IOException is wrapped in a message that holds the class tag and a timestamp, and
			// the cause is kept.
			String message = String.format(
					"class name: %s method name: %s at timestamp: %s",
					TAG, "httpCall()", Long.valueOf(System.currentTimeMillis()));
			throw new Exception(message, e);
		} finally {
			// The stream is closed on every path, including errors, so callers must not reuse it.
			is.close();
			KLMSLogger.u(TAG + "convertStreamToString().END");
		}
		return sb.toString();
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public CallState getCall() {
		return call;
	}

	/**
	 * Replacing the CallState before execution changes URI resolution, proxy lookup, error-body
	 * handling and retry decisions.
	 */
	public void setCall(CallState call) {
		this.call = call;
	}

}
