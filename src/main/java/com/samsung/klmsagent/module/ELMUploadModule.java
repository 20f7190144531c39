/*
 * Uploads a package's recorded API-call log to a stored server address and handles the server's
 * reply. processUploadRequest reads the log for a package and instance from file, adds the APK
 * hash, builds the JSON body and passes it to an async task under the UPLOAD_REQUEST state. If the
 * request cannot be built, UploadRequestfailProcess schedules a validation bean for one hour
 * later. processUploadResponse deletes the stored call data on success; on failure,
 * UploadResponsefailProcess schedules the same upload bean again for status codes 500 and 1000
 * only. Retry counts travel on the beans and limit how often each path schedules another attempt.
 */
package com.samsung.klmsagent.module;

import android.app.enterprise.license.RightsObject;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.elm.ELMUploadBean;
import com.samsung.klmsagent.bean.elm.ELMValidationBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.DataManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.MDMBridge;
import com.samsung.klmsagent.util.ELMFileUtil;
import com.samsung.klmsagent.util.ErrorMapper;
import com.samsung.klmsagent.util.JSON;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import org.json.JSONObject;

public class ELMUploadModule extends ModuleBase {
	private String TAG = "ELMUploadModule(): "; 
	
	public void processUploadRequest(ELMUploadBean uploadBean) {
		KLMSLogger.i(TAG +"processUploadRequest().START");
		
		try{
			// When isONSELMActivated() is true the method returns at once: nothing is sent and no
			// retry is scheduled.
			if(isONSELMActivated())
				return;
			
			KLMSSharedPreferences pref = KLMSSharedPreferences.getInstance();
			String GSLBServerAddr = pref.getElmServerAddr();
			// checkConnectURL gets both the address and the bean; when it rejects them, the method
			// returns without calling the failure handler.
			if(!checkConnectURL(GSLBServerAddr, uploadBean)) {
				KLMSLogger.d(TAG + "connet URI is NULL CALL GSLB");
				return;
			}
			
			KLMSLogger.v("UploadRequestModule.processUploadRequest()., "+ uploadBean.getRetryCount()+", " +
						uploadBean.getUploadRequestContainer().getInstanceId() + ", "+
						uploadBean.getUploadRequestContainer().getPackageName()+ ", " +
						uploadBean.getUploadRequestContainer().getPackageVersion() );
			
			// A missing container or identifier becomes an exception, so the catch block below
			// sends it through UploadRequestfailProcess.
			if( uploadBean.getUploadRequestContainer() == null || 
				uploadBean.getUploadRequestContainer().getInstanceId() == null || 
				uploadBean.getUploadRequestContainer().getPackageName() == null || 
				uploadBean.getUploadRequestContainer().getPackageVersion() == null)
			{
				KLMSLogger.e(TAG + "processUploadRequest(). Has Null.");
				throw new Exception();
			}
			
			ELMFileUtil elmFileUtil = ELMFileUtil.getELMFileUtil();
			String pkg = uploadBean.getUploadRequestContainer().getPackageName();
			String instanceId = uploadBean.getUploadRequestContainer().getInstanceId();
			JSONObject jsonLog = elmFileUtil.getAPICallLogFromFile(pkg,instanceId);
			
			// If no log is stored for this package and instance, the method ends with no request
			// and no retry.
			if(jsonLog !=null)
			{
				String apk_hash =  JSON.getAPKHashString(KLMSContextManager.getContext(), uploadBean.getUploadRequestContainer().getPackageName());
				// The hash is set on the container before the request data is built from it.
				uploadBean.getUploadRequestContainer().setApkHash(apk_hash);
				
				JSONObject resobj = DataManager.compriseUploadRequestData(
						uploadBean.getUploadRequestContainer(),
						jsonLog);
				if (resobj == null) {
					KLMSLogger.e(TAG + "processUploadRequest(). DataManager.compriseUploadRequestData() return null.");
					throw new Exception();
				}
				// The endpoint is the stored address with "/elm/logs/upload" appended, and the
				// bean goes with the task. The return after startAsyncTask skips the failure path.
				LMAsyncTask LAT = new LMAsyncTask(resobj, GSLBServerAddr + "/elm/logs/upload", ProcessStates.UPLOAD_REQUEST, uploadBean);
				startAsyncTask(LAT, ProcessStates.UPLOAD_REQUEST.toString());
				return;
			}
			else
			{
				KLMSLogger.d(TAG + "processUploadRequest(). logData is null.");
			}
			
		} 
		catch (Exception e) {
			KLMSLogger.i(TAG + "processUploadRequest(). Exception." +e.getMessage());
			e.printStackTrace();			
			UploadRequestfailProcess(uploadBean);
			return;
		}
		finally {
			KLMSLogger.i(TAG +"processUploadRequest().END");
		}		
	}
	
	/**
	 * Turns a failed request into a validation bean carrying the same instance, package and
	 * version, plus the license type from that instance's rights object. The bean is scheduled for
	 * one hour later. Any exception here is printed and dropped, so in that case no retry is
	 * scheduled.
	 */
	private void UploadRequestfailProcess(ELMUploadBean uploadBean) {
		KLMSLogger.i(TAG +"UploadRequestfailProcess().START");
		if( uploadBean.getUploadRequestContainer().getInstanceId() == null ||
				uploadBean.getUploadRequestContainer().getPackageName() == null ||
				uploadBean.getUploadRequestContainer().getPackageVersion() == null)
				return;
		
		// Counts 0, 1 and 2 are allowed. The new bean copies the count and then increments it, so
		// a count of 2 becomes 3 and the next failure stops here.
		if (uploadBean.getRetryCount() <= 2) {
			
			RightsObject mRo = null;
			try {			
				mRo = MDMBridge.getRightsObject(uploadBean.getUploadRequestContainer().getInstanceId());
				assert (mRo !=null );
				ELMValidationBean verifi_Bean = new ELMValidationBean();
				
				verifi_Bean.setRetryCount(uploadBean.getRetryCount());
				verifi_Bean.increseRetryCount();
				verifi_Bean.getValidateRequestContainer().setInstanceId(uploadBean.getUploadRequestContainer().getInstanceId());
				verifi_Bean.getValidateRequestContainer().setPackageName(uploadBean.getUploadRequestContainer().getPackageName());
				verifi_Bean.getValidateRequestContainer().setPackageVersion(uploadBean.getUploadRequestContainer().getPackageVersion());
				verifi_Bean.getValidateRequestContainer().setLicenseKeyType(mRo.getLicenseType());
				
				SendRetryAlarm(verifi_Bean, getTime(EnumSeries.FailFrequency.ONE_HOUR));
			}
			catch(NullPointerException e) {
				e.printStackTrace();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				KLMSLogger.i(TAG +"UploadRequestfailProcess().END");
			}	
		}
	}
	
	public void processUploadResponse(ELMUploadBean uploadBean) {
		KLMSLogger.i(TAG + "processUploadResponse().START");
		
		try{
			KLMSLogger.v(TAG + "processUploadResponse()., " +uploadBean.getUploadResponseContainer().getInstanceId() + ", " + uploadBean.getUploadResponseContainer().getServerTime() +", "+ uploadBean.getUploadResponseContainer().getStatus() +", " + uploadBean.getUploadResponseContainer().getError()  );
			EnumSeries.ResponseStatusVaule value = getResponseStatusVaule(uploadBean.getUploadResponseContainer().getStatus());						
			String strInstanceId = uploadBean.getUploadResponseContainer().getInstanceId();
			
			// A missing instance ID forces the FAIL branch, so the success-path deletion never
			// runs without an ID.
			if(strInstanceId == null) {
				KLMSLogger.d(TAG + "processUploadResponse(). Instance ID is Null. Status is changing to fail.");
				value = getResponseStatusVaule("fail");
			}
			
			switch (value) {
			case SUCCESS:
				KLMSLogger.d(TAG + "processUploadResponse(). Success to Upload Process");
				// Deletes the stored API-call data for this instance, so the same log is not found
				// and uploaded again.
				MDMBridge.deleteApiCallData("success", strInstanceId, null);
				UploadResponsesuccessProcess(uploadBean);
				break;
			case FAIL:
				KLMSLogger.d(TAG + "processUploadResponse(). Fail to Upload Response");
				UploadResponsefailProcess(uploadBean, EnumSeries.FailFrequency.ONE_HOUR);
				break;
			// Any status other than SUCCESS or FAIL is ignored, with no retry.
			default:
				return;				
			}
		}
		catch (NullPointerException npe) {
			KLMSLogger.e(TAG + "processUploadResponse()() has NullPointException." +npe);
			UploadResponsefailProcess(uploadBean, EnumSeries.FailFrequency.ONE_HOUR);
		}
		catch (Exception e) {
			KLMSLogger.e(TAG + "processUploadResponse()() has Exception." +e);
			UploadResponsefailProcess(uploadBean, EnumSeries.FailFrequency.ONE_HOUR);
		}
		finally {
			KLMSLogger.i(TAG + "processUploadResponse().END");
		}
			
}
	
	/**
	 * Only logs; success needs no work beyond the deletion done by the caller.
	 */
	public void UploadResponsesuccessProcess(LicenseBean licenseBean) {
		KLMSLogger.i(TAG + "successProcessing().");
	}

	/**
	 * The caller must pass an ELMUploadBean, or the cast below throws. A retry happens only for
	 * codes 500 and 1000 while the count is below 2. A count of 0 becomes 1 and is retried, 1
	 * becomes 2 and is retried, and at 2 it stops, so this path retries at most twice.
	 */
	public void UploadResponsefailProcess(LicenseBean muploadBean, EnumSeries.FailFrequency in_freq) {
		KLMSLogger.i(TAG +"UploadResponsefailProcessing().START");
		
		ELMUploadBean uploadBean = (ELMUploadBean)muploadBean;
		
		android.app.enterprise.license.Error err = uploadBean.getUploadResponseContainer().getError();
		// Replacing a null error gives the switch a code to branch on. With this mapping, a
		// missing error is never retried under code 1000.
		if(err ==null) {
			// 10002: null input parameter
			err = ErrorMapper.getELMErrorDescription(10002);
			KLMSLogger.e(TAG + "UploadResponsefailProcessing(). Error is null. change to NullInputParam.");
		}
		
		// Codes 200, 400, 301, 300 and any other code only log; no retry is scheduled for them.
		switch(err.getHttpResponseCode()) {
		case 200:
			KLMSLogger.d(TAG + "UploadResponsefailProcessing(). Fail to Upload Response. CODE : 200");
			break;
			
		case 400:
			KLMSLogger.d(TAG + "UploadResponsefailProcessing(). Fail to Upload Response. CODE : 400");
			break;
		
		case 301:
			KLMSLogger.d(TAG + "UploadResponsefailProcessing(). Fail to Upload Response. CODE : 301");
			break;
			
		case 300:
			KLMSLogger.d(TAG + "UploadResponsefailProcessing(). Fail to Upload Response. CODE : 300");
			break;
		
		case 500:
			if(uploadBean.getRetryCount() < 2) {
				uploadBean.increseRetryCount();
				
				// The same upload bean, with its raised count, is sent again after the delay that
				// getTime derives from the frequency the caller passed in.
				SendRetryAlarm(uploadBean, getTime(in_freq));
				KLMSLogger.d(TAG + "UploadResponsefailProcessing(). Fail to Upload Response. CODE : 500 Retry "+ uploadBean.getRetryCount());
			}
			break;
			
		case 1000:
			// retry unless the error was a null input parameter
			if(err.getErrorCode() != 10002 && uploadBean.getRetryCount() < 2) {
				uploadBean.increseRetryCount();
				
				SendRetryAlarm(uploadBean, getTime(in_freq));
				KLMSLogger.d(TAG + "UploadResponsefailProcessing(). Fail to Upload Response. CODE : 1000 Retry " + uploadBean.getRetryCount());
			}
			break;
			
		default:
			KLMSLogger.e(TAG + "UploadResponsefailProcessing(). Fail to Upload Response. CODE : ???");
			break;
		}
		KLMSLogger.i(TAG +"UploadResponsefailProcessing().END");
	}
}
