/*
 * Runs one license-server HTTP exchange off the main thread and reports the outcome to the
 * LicenseEngine handler as a Message. doInBackground uses LMNetworkRequest to check inputs,
 * connectivity and proxy, then connects, sends the JSON body and reads either the response or a
 * retry marker. onPostExecute then either re-posts the same request after a delay or routes the
 * JSON to LMNetworkResponse by process type. Failures go through processExceptionError, which
 * either schedules another attempt or builds an error bean, posts the matching response message
 * and cancels the task. Retry state lives in the LicenseBean, whose count rises by one per
 * scheduled attempt and stops further retries once it reaches 2.
 */
package com.samsung.klmsagent.http;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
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
import com.samsung.klmsagent.module.AttributionModule;
import com.samsung.klmsagent.process.LicenseEngine;
import com.samsung.klmsagent.util.ErrorMapper;
import com.samsung.klmsagent.util.KLMSLogger;

import java.security.InvalidParameterException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LMAsyncTask extends AsyncTask<String, Integer, String> {

	/**
	 * The constructor appends the AsyncID, so log lines from tasks running side by side can be
	 * told apart.
	 */
	private String TAG = "LMAsyncTask(): ";
	
	private JSONObject 	sendData 		= null;
	private String 		serverURI 		= null;
	private ProcessStates states 		= null;
	private LicenseBean licenseBean		= null;
	/**
	 * Stays -1 unless doInBackground reaches the response-code read; onPostExecute passes this
	 * value on to NetworkResponseProcess.
	 */
	private int responseCode 			= -1;
	private int AsyncID					= -1;
	/**
	 * Set only in doInBackground and read in onPostExecute, where it makes the task reschedule the
	 * request instead of parsing the result.
	 */
	private boolean retryFlag = false;
	
	/**
	 * Coarse category from ProcessStates.convertProcess that picks the error mapping in the catch
	 * blocks and the response handler in onPostExecute.
	 */
	private ProcessStates processType = null;
	
	
	/**
	 * Constructor
	 */
	public LMAsyncTask(JSONObject sendData, String serverURI,
			ProcessStates states, LicenseBean licenseBean) {
		this.sendData = sendData;
		this.serverURI = serverURI;
		this.states = states;
		this.licenseBean = licenseBean;
		
		// nextInt(900) yields 0..899, so adding 100 gives a three-digit id from 100 to 999; it
		// only labels logs and two tasks may share one.
		Random rand = new Random();
		rand.setSeed(System.currentTimeMillis());
		this.AsyncID = rand.nextInt(900) + 100;
		this.TAG += "(" + this.AsyncID + ") : ";
		KLMSLogger.d(this.TAG + "URI >> " + serverURI + " || states >> " + states.toString());
		
	}
	 
	
	@Override
	protected String doInBackground(String... params) 
	{
		KLMSLogger.i(TAG + "doInbackground().START");
		
		// Derived from the bean's own state here, while onPostExecute derives it from the states
		// field instead.
		this.processType = this.states.convertProcess(this.licenseBean.getStates());
		KLMSLogger.d(TAG + "doInbackground().states = " + this.states + ", processType = " + processType);
		
		String responseData = null;
		android.app.enterprise.license.Error error = null;
		// One request helper per run, given the same states and AsyncID so its logs match this
		// task's.
		LMNetworkRequest RequestManager = new LMNetworkRequest(this.states, this.AsyncID);
		
		
        try {
        	/**
        	 * Verification Parameters
			 */
        	KLMSLogger.d(TAG + "doInbackground().NullParameterCheck()");
			// Each step below may throw, so the first failure skips the remaining steps and lands
			// in the matching catch block.
			RequestManager.NullParameterCheck(sendData, serverURI, states, licenseBean);
			
			
			/**
			 * Network IsConnected Check
			 */
			KLMSLogger.d(TAG + "doInbackground().NetworkEnableCheck()");
			RequestManager.NetworkEnableCheck();
			
			
			/**
			 * Setup Proxy Check
			 */
			KLMSLogger.d(TAG + "doInbackground().CheckProxyEnable()");
			RequestManager.CheckProxyEnable(serverURI);
			
			
			/**
			 * Setup Network Connection
			 */
			KLMSLogger.d(TAG + "doInbackground().setNetworkConnection()");
			RequestManager.setNetworkConnection(serverURI);
			
			/**
			 * Data Send
			 */
			KLMSLogger.d(TAG + "doInbackground().SendData()");
			// The current retry count goes along with the body, so the request helper knows which
			// attempt this is.
			RequestManager.SendData(sendData, this.licenseBean.getRetryCount());
			responseCode = RequestManager.receiverNetworkResponseCode();
			KLMSLogger.d(TAG + "doInBackground().responsecode >> "+ responseCode);
			
			// Another attempt is flagged only while the count is below 2; at 0 or 1 the marker
			// string gives onPostExecute a non-null result so it reschedules instead of taking the
			// null-result error path, and at 2 the body is read even if checkRetry asks for a
			// retry.
			boolean retrychk = RequestManager.checkRetry(responseCode, this.licenseBean);
			if (retrychk == true && this.licenseBean.getRetryCount()< 2)
			{
				this.retryFlag = retrychk;
				responseData = "Call ReTry " + this.licenseBean.getStates();
			}
			else
			{
				responseData = RequestManager.readResponseData(responseCode);
			}			
			RequestManager.Disconnect();
			KLMSLogger.v(TAG + "doInBackground().responseDATA >> " +responseData);
			
		} catch (NetworkErrorException e) {
			/**
			 * NetworkException : Error Code (9999)
			 */
			KLMSLogger.e(TAG + "doInbackground().NetworkErrorException is occured. processType = " + processType);
			// For ELM and KLM the mapped error goes to processExceptionError, which cancels the
			// task, so AsyncTask skips onPostExecute. For other types nothing is posted here; the
			// null result then sends onPostExecute into its generic Exception handler.
			if(processType == ProcessStates.ELM) 
			{
				error = ErrorMapper.getELMErrorDescription(10000);
				KLMSLogger.e(TAG + "doInbackground().NetworkErrorException >> ELM " + error);
				processExceptionError(error);
			}
			else if(processType == ProcessStates.KLM) 
			{
				// Code 9999 is one of the two codes that make processExceptionError skip retries
				// and report straight away.
				error = new android.app.enterprise.license.Error(500, 9999, "Network disconnected.");
				KLMSLogger.e(TAG + "doInbackground().NetworkErrorException >> KLM " + error);
				processExceptionError(error);
			}
			else {
				KLMSLogger.e(TAG + "doInBackground().NetworkErrorException() Unknown processType : " + processType.toString());
			}
			e.printStackTrace();
		} catch (InvalidParameterException e) {
			KLMSLogger.e(TAG + "doInbackground().InvalidParameterException is occured. processType = " + processType);
			if(processType == ProcessStates.ELM) 
			{
				// A bad parameter is reported with the same ELM and KLM errors as a JSON failure
				// below.
				error = ErrorMapper.getELMErrorDescription(3001);
				KLMSLogger.e(TAG + "doInbackground().InvalidParameterException >> ELM " + error);
				processExceptionError(error);
			}
			else if(processType == ProcessStates.KLM) 
			{
				error = new android.app.enterprise.license.Error(400, 4444, "Internal error.");
				KLMSLogger.e(TAG + "doInbackground().InvalidParameterException >> KLM " + error);
				processExceptionError(error);
			}
			else {
				KLMSLogger.e(TAG + "doInBackground().NetworkErrorException() Unknown processType : " + processType.toString());
			}
			e.printStackTrace();
		} catch (NullPointerException e) {
			/**
			 * NullPointerException : Error Code (10002)
			 */
			KLMSLogger.e(TAG + "doInbackground().NullPointerException is occured. processType = " + processType);
			if(processType == ProcessStates.ELM) 
			{
				error = ErrorMapper.getELMErrorDescription(10002);
				KLMSLogger.e(TAG + "doInbackground().NullPointerException >> ELM " + error);
				processExceptionError(error);
			}
			else if(processType == ProcessStates.KLM) 
			{
				// Code 1001 is not 9999 or 501, so a KLM null-parameter failure is still retried
				// while the count is below 2.
				error = new android.app.enterprise.license.Error(400, 1001, "Null parameter.");
				KLMSLogger.e(TAG + "doInbackground().NullPointerException >> KLM " + error);
				processExceptionError(error);
			}
			else {
				KLMSLogger.e(TAG + "doInBackground().NullPointerException() Unknown processType = " + processType);
			}
			e.printStackTrace();
		} catch (JSONException e) {
			/**
			 * JSONException : Error Code (3001)
			 */
			KLMSLogger.e(TAG + "doInbackground().JSONException is occured. processType = " + processType);
			if(processType == ProcessStates.ELM) 
			{
				error = ErrorMapper.getELMErrorDescription(3001);
				KLMSLogger.e(TAG + "doInbackground().JSONException >> ELM " + error);
				processExceptionError(error);
			}
			else if(processType == ProcessStates.KLM) 
			{
				error = new android.app.enterprise.license.Error(400, 4444, "Internal error.");
				KLMSLogger.e(TAG + "doInbackground().JSONException >> KLM " + error);
				processExceptionError(error);
			}
			else {
				KLMSLogger.e(TAG + "doInBackground().JSONException() Unknown processType = " + processType);
			}
			e.printStackTrace();
		} catch (Exception e) {
			/**
			 * Exception : Error Code (10001)
			 */
			KLMSLogger.e(TAG + "doInbackground().Exception is occured. processType = " + processType);
			if(processType == ProcessStates.ELM) 
			{
				error = ErrorMapper.getELMErrorDescription(10001);
				KLMSLogger.e(TAG + "doInbackground().Exception >> ELM " + error);
				processExceptionError(error);
			}
			else if(processType == ProcessStates.KLM) 
			{
				error = new android.app.enterprise.license.Error(400, 5555, "General network error.");
				KLMSLogger.e(TAG + "doInbackground().Exception >> KLM " + error);
				processExceptionError(error);
			}
			else {
				KLMSLogger.e(TAG + "doInBackground().Exception() Unknown processType = " + processType);
			}
			e.printStackTrace();
		} finally {
			KLMSLogger.i(TAG + "doInbackground().END");
		}
		// Null after any caught exception, the response body on success, or the retry marker.
		return responseData;
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		KLMSLogger.i(TAG + "onPostExecute().START >> " + states.toString());
		LMNetworkResponse ResponseManager = new LMNetworkResponse(this.states, this.AsyncID);
		// Recomputed from the task's own states rather than the bean's, so GSLB_CALL here comes
		// from the state this task was created with.
		this.processType = this.states.convertProcess(states);
		
		android.app.enterprise.license.Error error = null;
		
		try {
			// Throwing routes a null result, i.e. a background failure that posted nothing, to the
			// generic catch, where B2C and attribution calls set a retry alarm.
			if( result == null) {
				throw new Exception(TAG + "onPostExecute().result is Null");
			}
			
			if(this.retryFlag==true)
			{
				// The delay is computed before the count is raised: count 0 waits 5000 ms and
				// becomes 1; count 1 waits 10000 ms and becomes 2, after which doInBackground
				// stops flagging retries. what is the request state's ordinal, so the engine
				// re-runs the same request.
				Message msg = LicenseEngine.getInstance().getObtainMessage();
				msg.what = this.states.ordinal();
				msg.obj = this.licenseBean;
				LicenseEngine.getInstance().SendMessageDelayedHandler(msg, getReTryTime(licenseBean.getRetryCount()));
				this.licenseBean.increseRetryCount();
				return;
			}
			
			JSONObject responseJSONData = new JSONObject(result);
			
			// A GSLB_CALL reply carrying a non-null "status" field is treated as a failure. The
			// 401 error built from its nested error object is kept in the local variable, so the
			// JSONException handler reports it instead of the default. The switch below still
			// passes the result to saveResponseJSONData.
			if(this.processType == ProcessStates.GSLB_CALL && responseJSONData.isNull("status")==false) {
				KLMSLogger.i(TAG + "onPostExecute().GSLB_CALL fail.");
				
				// The "error" value is read as a string and parsed again as JSON; a missing key or
				// non-object text raises JSONException.
				JSONObject errorJSONData = new JSONObject( new JSONObject(result).getString("error"));
				int error_code = errorJSONData.getInt("error_code");
				String error_description = errorJSONData.getString("error_description");
				error = new android.app.enterprise.license.Error(401, error_code, error_description);
			}
			
			// ELM, KLM, CONTAINER and ATTRIBUTION share NetworkResponseProcess, which also gets
			// the HTTP code and sent body; each GSLB variant has its own save method.
			switch(this.processType){
			case GSLB_CALL :
				KLMSLogger.d(TAG + "onPostExecute().GSLB_CALL");
				ResponseManager.saveResponseJSONData(result , this.licenseBean);
				break;
			case GSLB_POLICY_CALL :
				KLMSLogger.d(TAG + "onPostExecute().GSLB_POLICY_CALL");
				ResponseManager.saveResponsePolicyJSONData(result , this.licenseBean);
				break;
			case GSLB_B2C_CALL : 
				KLMSLogger.d(TAG + "onPostExecute().GSLB_B2C_CALL");
				ResponseManager.saveResponseJSONData_B2C(result , this.licenseBean);
				break;
			case ELM : 
				KLMSLogger.d(TAG + "onPostExecute().ELM REQUEST");
				ResponseManager.NetworkResponseProcess(licenseBean, responseCode, sendData, result);
				break;
			case KLM : 
				KLMSLogger.d(TAG + "onPostExecute().KLM REQUEST");
				ResponseManager.NetworkResponseProcess(licenseBean, responseCode, sendData, result);
				break;
			case CONTAINER :
				KLMSLogger.d(TAG + "onPostExecute().CONTAINER REQUEST");
				ResponseManager.NetworkResponseProcess(licenseBean, responseCode, sendData, result);
				break;
			case ATTRIBUTION : 
				KLMSLogger.d(TAG + "onPostExecute().ATTRIBUTION");
				ResponseManager.NetworkResponseProcess(licenseBean, responseCode, sendData, result);
				break;
			default : 
				KLMSLogger.d(TAG + "onPostExecute().UNKNOWN");
				break;
			}
		} catch (JSONException e) {
			KLMSLogger.e(TAG + "onPostExecute().JSONException is occured. ErrorStates = " + processType);
			if(this.processType == ProcessStates.ELM) 
			{
				error = ErrorMapper.getELMErrorDescription(3001);
				KLMSLogger.e(TAG + "onPostExecute().JSONException >> ELM " + error);
				processExceptionError(error);
			}
			else if(this.processType == ProcessStates.KLM) 
			{
				error = new android.app.enterprise.license.Error(400, 4444, "Internal error.");
				KLMSLogger.e(TAG + "onPostExecute().JSONException >> KLM " + error);
				processExceptionError(error);
			}
			else if(this.processType == ProcessStates.GSLB_CALL)
			{
				KLMSLogger.e(TAG + "onPostExecute().JSONException >> GSLB_CALL, " + this.licenseBean.getStates() );
				
				// A GSLB_CALL parse failure is reported only when the bean is waiting on an ELM or
				// KLM activation; any other bean state is just logged.
				if(this.licenseBean.getStates() == ProcessStates.ELM_ACTIVATE_REQUEST)
				{
					if(error==null)
						error = ErrorMapper.getELMErrorDescription(3001);
					KLMSLogger.e(TAG + "onPostExecute().JSONException >> GSLB_CALL_ELM " + error);
					processExceptionError(error);
				}
				else if (this.licenseBean.getStates() == ProcessStates.KLM_ACTIVATE_REQUEST) 
				{
					if(error==null)
						error = new android.app.enterprise.license.Error(400, 4444, "Internal error.");
					KLMSLogger.e(TAG + "onPostExecute().JSONException >> GSLB_CALL_KLM " + error);
					processExceptionError(error);
				}
			}
			else {
				KLMSLogger.e(TAG + "onPostExecute().JSONException() Unknown ProcessStates : " + processType.toString());
			}
			e.printStackTrace();
		} catch (Exception e) {
			KLMSLogger.e(TAG + "onPostExecute().Exception is occured. ErrorStates = " + processType);
			if(this.processType == ProcessStates.ELM) 
			{
				error = ErrorMapper.getELMErrorDescription(10001);
				KLMSLogger.e(TAG + "onPostExecute().Exception >> ELM " + error);
				processExceptionError(error);
			}
			else if(this.processType == ProcessStates.KLM) 
			{
				error = new android.app.enterprise.license.Error(400, 5555, "General network error.");
				KLMSLogger.e(TAG + "onPostExecute().Exception >> KLM " + error);
				processExceptionError(error);
			}
			else if(this.processType == ProcessStates.GSLB_B2C_CALL || this.processType == ProcessStates.ATTRIBUTION)
			{
				KLMSLogger.e(TAG + "onPostExecute().Exception >> ATTRIBUTION ");
				AttributionModule.setAttributionRetryAlarm();
			}
			else {
				KLMSLogger.e(TAG + "onPostExecute().Exception() Unknown ProcessStates : " + processType.toString());
			}
			e.printStackTrace();
		}
		finally
		{
			KLMSLogger.i(TAG + "onPostExecute().END");
		}
		super.onPostExecute(result);
	}
	
	
	/**
	 * Either re-posts the request after a delay or turns the error into a typed response bean for
	 * the engine. Called from doInBackground on the worker thread and from onPostExecute on the
	 * main thread. Always ends by cancelling the task.
	 */
	public void processExceptionError(android.app.enterprise.license.Error error)
	{
		KLMSLogger.i(TAG + "processExceptionError().START. states = " + this.states + ", processType = " + processType);
		KLMSLogger.i(TAG + "processExceptionError().START. error = " + error.getHttpResponseCode() + ", "+ error.getErrorCode());
		Message msg = LicenseEngine.getInstance().getObtainMessage();
		
		try {
			if(this.states==null) {
				states = ProcessStates.UNKNOWN_STATE;
			}
			KLMSLogger.d(TAG + "processExceptionError(). states = " + this.states);
			
			// 9999 and 501 are treated as no network: forcing the count to 2 skips the retry
			// branch and reports the error at once.
			if(error.getErrorCode() == 9999 || error.getErrorCode() == 501)
			{
				KLMSLogger.v(TAG + "processExceptionError(). NO Network. ");
				this.licenseBean.setRetryCount(2);
			}
			KLMSLogger.v(TAG + "processExceptionError(). RE-TRY Count : " + this.licenseBean.getRetryCount());
			
			// Retry path: the original request state and bean are re-posted. For example, count 1
			// waits getReTryTime(1) = 10000 ms, then the count becomes 2.
			if(this.licenseBean.getRetryCount() < 2) {
				msg.what = this.states.ordinal();
				msg.obj = this.licenseBean;
				LicenseEngine.getInstance().SendMessageDelayedHandler(msg, getReTryTime(this.licenseBean.getRetryCount()));
				this.licenseBean.increseRetryCount();
			}
			else {
				// A failed server-lookup call is reported as a failure of the activation that
				// needed it, so the caller gets ELM_ACTIVATE_RESPONSE or KLM_ACTIVATE_RESPONSE.
				if(this.states == ProcessStates.GSLB_CALL) {
					if(this.licenseBean.getStates()==ProcessStates.ELM_ACTIVATE_REQUEST) {
						this.states = ProcessStates.ELM_ACTIVATE_REQUEST;
					}
					else if (this.licenseBean.getStates()==ProcessStates.KLM_ACTIVATE_REQUEST)	{
						this.states = ProcessStates.KLM_ACTIVATE_REQUEST;
					}
				}
				// Each case below casts the creator to the subtype for its state. A null creator
				// or a failed cast lands in the catch, which posts UNKNOWN_STATE.
				BeansCreator beansCreator = BeansCreator.getBeans(states);
				if (beansCreator == null) {throw new Exception(TAG + "beansCreator is Null.");}
				
				switch (this.states) {
				case ELM_ACTIVATE_REQUEST : 
					KLMSLogger.d(TAG + "processExceptionError >> ELM Register Request");
					ELMActivationBean registerContainer= ((ELMBeansCreator)beansCreator).getELMActivationErrorBean(error, this.licenseBean);		
					msg.what = ProcessStates.ELM_ACTIVATE_RESPONSE.ordinal();
					msg.obj = registerContainer;
					break;
				case ELM_VALIDATE_REQUEST : 
					KLMSLogger.d(TAG + "processExceptionError >> ELM Validate Request");
					ELMValidationBean validateContainer = ((ELMBeansCreator)beansCreator).getELMValidateErrorBean(error, this.licenseBean);
					msg.what = ProcessStates.ELM_VALIDATE_RESPONSE.ordinal();
					msg.obj = validateContainer;
					break;
				case UPLOAD_REQUEST : 
					KLMSLogger.d(TAG + "processExceptionError >> Log Upload Request");
					ELMUploadBean uploadContainer = ((ELMBeansCreator)beansCreator).getELMUploadErrorBean(error, this.licenseBean);
					msg.what = ProcessStates.UPLOAD_RESPONSE.ordinal();
					msg.obj = uploadContainer;
					break;
				case KLM_ACTIVATE_REQUEST :
					KLMSLogger.d(TAG + "processExceptionError >> KLM Register Request");
					KLMActivationBean KLMregisterContainer = ((KLMBeansCreator)beansCreator).getKLMActivationErrorBean(error, this.licenseBean);
					msg.what = ProcessStates.KLM_ACTIVATE_RESPONSE.ordinal();
					msg.obj = KLMregisterContainer;
					break;
				case KLM_DEACTIVATION_REQUEST :
					KLMSLogger.d(TAG + "processExceptionError >> KLM Deactivation Request");
					KLMDeactivationBean KLMdeactivationBean = ((KLMBeansCreator)beansCreator).getKLMDeactivationErrorBean(error, this.licenseBean);
					msg.what = ProcessStates.KLM_DEACTIVATION_RESPONSE.ordinal();
					msg.obj = KLMdeactivationBean;
					break;			
				case KLM_VALIDATION_REQUEST :
					KLMSLogger.d(TAG + "processExceptionError >> KLM Validation Request");
					KLMValidationBean KLMValidationBean = ((KLMBeansCreator)beansCreator).getKLMValidationBeanErrorBean(error, this.licenseBean);
					msg.what = ProcessStates.KLM_VALIDATION_RESPONSE.ordinal();
					msg.obj = KLMValidationBean;
					break;
				case CONTAINER_CREATED_REQUEST :
					KLMSLogger.d(TAG + "processExceptionError >> CONTAINER CREATED REQUEST");
					ContainerCreatedBean containerCreatedBean = ((ContainerBeansCreator)beansCreator).getContainerCreatedErrorBean(error, this.licenseBean);
					msg.what = ProcessStates.CONTAINER_CREATED_RESPONSE.ordinal();
					msg.obj = containerCreatedBean;
					break;
				case CONTAINER_REMOVED_REQUEST : 
					KLMSLogger.d(TAG + "processExceptionError >> CONTAINER CREATED REQUEST");
					ContainerRemovedBean containerRemovedBean = ((ContainerBeansCreator)beansCreator).getContainerRemovedErrorBean(error, this.licenseBean);
					msg.what = ProcessStates.CONTAINER_REMOVED_RESPONSE.ordinal();
					msg.obj = containerRemovedBean;
					break;
				case ATTRIBUTION_REQUEST : 
					KLMSLogger.d(TAG + "processExceptionError >> ATTRIBUTION REQUEST");
					AttributionBean attributionBean = ((AttributionBeansCreator) beansCreator).getAttributionErrorBean(error, this.licenseBean);
					msg.what = ProcessStates.ATTRIBUTION_RESPONSE.ordinal();
					msg.obj = attributionBean;
					break;
				// No bean is attached here, so the engine gets an UNKNOWN_STATE message with no
				// object.
				default :
					KLMSLogger.d(TAG + "processExceptionError >> Unknow State");
					msg.what = ProcessStates.UNKNOWN_STATE.ordinal();
					break;
				}
				LicenseEngine.getInstance().SendMessageHandler(msg);
			}
			// Reset after both the retry and report branches, so later logs from this task show
			// UNKNOWN_STATE.
			this.states = ProcessStates.UNKNOWN_STATE;
			
		} catch (Exception e) {
			KLMSLogger.i(TAG + "processExceptionError >> Exception was occurred" + e);
			msg.what = ProcessStates.UNKNOWN_STATE.ordinal();
			LicenseEngine.getInstance().SendMessageHandler(msg);
			e.printStackTrace();
		} finally {
			// When this runs from doInBackground, cancelling makes AsyncTask call onCancelled
			// instead of onPostExecute, so the error is not handled a second time.
			cancel(true);
			KLMSLogger.i(TAG + "processExceptionError().END");
		}
	}

	
	
	/**
	 * Maps the retry count to a delay in ms: 0 gives 5000, 1 gives 10000, 2 gives 15000, and any
	 * other value gives 0. Callers here pass only counts below 2.
	 */
	public long getReTryTime(int _count)
	{
		KLMSLogger.i(TAG + "getReTryTime().START - Count : " + _count);
		long time = 0;
		switch (_count)
		{
		case 0 :
			time = 5000;
			break;
		case 1 :
			time = 10000;
			break;
		case 2 :
			time = 15000;
			break;
		}
		KLMSLogger.i(TAG + "getReTryTime().END - TIME : " + time);
		return time;
	}
}
