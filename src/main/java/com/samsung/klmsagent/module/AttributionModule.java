/*
 * Sends attribution requests to a B2C server, handles their responses, and replays request logs
 * kept in the local database. processAttributionRequest checks the stored server address, builds
 * the JSON body through DataManager and starts an LMAsyncTask tagged ATTRIBUTION_REQUEST.
 * processAttributionResponse deletes the matching stored log when the code is 1000, and otherwise
 * schedules a retry broadcast through setAttributionRetryAlarm. uploadRequestLog reads the stored
 * logs, oldest first, and turns each into a LicenseEngine message chosen by the ProcessStates
 * ordinal saved with it. A request id carried from a stored log into the rebuilt request is what
 * lets a later success delete that log.
 */
package com.samsung.klmsagent.module;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.bean.attribution.AttributionBean;
import com.samsung.klmsagent.bean.attribution.AttributionRequestBean;
import com.samsung.klmsagent.bean.attribution.AttributionResponseBean;
import com.samsung.klmsagent.bean.container.ContainerCreatedBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.DataManager;
import com.samsung.klmsagent.deviceinfo.DeviceInfoCollector;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.LicenseEngine;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.List;

import org.json.JSONObject;

public class AttributionModule extends ModuleBase {

	private static final String TAG = "AttributionModule(): ";

	/**
	 * Sends an attribution request (gear, rkp or sell out) to the B2C KLMS server.
	 * @param attributionBean
	 */
	public void processAttributionRequest(AttributionBean attributionBean) {
		KLMSLogger.i(TAG+"processAttributionRequest().START");

		KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();

		try{

			String B2CKLMSServerAddr = preferences.getB2CKLMSServerAddr();
			LMAsyncTask LAT;

			// When checkConnectURL rejects the address, nothing is composed or sent, and the
			// finally block still logs END.
			if(!checkConnectURL(B2CKLMSServerAddr , attributionBean )){
				KLMSLogger.d(TAG+"connect URI is NULL CALL GSLB");
				return;
			}

			DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(KLMSContextManager.getContext());
			// A null body is turned into an exception so that the shared catch logs it and the
			// task is never started.
			JSONObject returnJsonObject = DataManager.compriseAttributionRequestData(attributionBean.getAttributionRequestBean(),deviceInfoCollector);
			if(returnJsonObject == null)
				throw new Exception("processAttributionRequest return Null.");

			//KLMOnpremise GSLB custom feature
			String url = preferences.getKLMOnPremiseGSLBUrl();

			// When a KLM on-premise GSLB URL is stored, the method returns before any task is
			// created, so no request reaches the B2C server.
			if (url != null) {
				KLMSLogger.d(TAG + "processAttributionRequest(): No authorized to call this url.");
				return;
			}

			LAT = new LMAsyncTask(returnJsonObject , B2CKLMSServerAddr + "/knox-license/attribution/settings.do" , ProcessStates.ATTRIBUTION_REQUEST,  attributionBean);
			startAsyncTask(LAT, ProcessStates.ATTRIBUTION_REQUEST.toString());
			
		}catch (Exception e) {
			KLMSLogger.e(TAG+"processAttributionRequest() has Exception.");
            e.printStackTrace();
		} finally {
			KLMSLogger.i(TAG+"processAttributionRequest().END");
		}
		
	}
	
	/**
	 * Any exception, including a null request or response bean, is caught and logged. The data
	 * source is closed in finally on every path.
	 */
	public void processAttributionResponse(AttributionBean attributionBean) {
		KLMSLogger.i(TAG+"processAttributionResponse().START");
		
		DataSource mDataSource = DataSourceManager.getDataSource();

		try{
			AttributionRequestBean mRequest = attributionBean.getAttributionRequestBean();
			AttributionResponseBean mResponse = attributionBean.getAttributionResponseBean();
			int responseCode = mResponse.getResponseCode();
			KLMSLogger.d(TAG+"processAttributionResponse().responseCode: " +responseCode);

			// Only code 1000 counts as success. Every other code, for example 4000, goes to the
			// else branch and arms the retry alarm.
			if(responseCode == 1000){
				//Success
				KLMSLogger.d(TAG+"processAttributionResponse() >> Success.");

				String requestId = mRequest.getRequestID();
				// A request without an id did not come from a stored log, so there is no row to
				// delete.
				if(requestId != null){
					JSONObject jObj = new JSONObject();
					// The empty JSON object and the current time only fill the constructor. The id
					// set next is what identifies the stored log passed to deleteData, and the
					// ordinal records which state the log belongs to.
					RequestLog log = new RequestLog(jObj.toString(), attributionBean.getStates().ordinal(),System.currentTimeMillis());
					log.setId(requestId);

					KLMSLogger.v(TAG + "Cleaning the log DB. Log to be deleted is : " + log);
					KLMSLogger.d(TAG + "Cleaning the log DB. Id to be deleted is : " + requestId);

					KLMSLogger.d(TAG+"processAttributionResponse().deleteData(log): " +DataSourceManager.getDataSource().deleteData(log));

				}

				// The result is sent to the license test app only when one of these two packages
				// is installed.
				if(KLMSUtility.IsPackageExistInDevice("com.sec.esdk.elmagenttest")
								|| KLMSUtility.IsPackageExistInDevice("com.sec.esdk.elmagenttest2")){
					KLMSLogger.d(TAG+"processAttributionResponse().License Test apk exgist");
					KLMSUtility.SendIntentToLicenseTest("Success", responseCode);
				}

			}else{
				//Fail
				KLMSLogger.d(TAG+"processAttributionResponse() >> Fail.");
				setAttributionRetryAlarm();
			}

		}catch (Exception e) {
			KLMSLogger.e(TAG+"processAttributionResponse() has Exception.");
            e.printStackTrace();
		} finally {
			mDataSource.close();
			KLMSLogger.i(TAG+"processAttributionResponse().END");
		}
		
	}

    public static void setAttributionRetryAlarm() {
        KLMSLogger.i(TAG+"setAttributionRetryAlarm()");

        // 17,280,000 ms is 4.8 hours, added to the current wall-clock time.
        long delayedTime = 17280000L;

        AlarmManager am = (AlarmManager)KLMSContextManager.getContext().getSystemService(Context.ALARM_SERVICE);
        String intentAction = "com.samsung.klmsagent.attribution.retryintent";
        Intent intent = new Intent(intentAction);
        intent.setPackage("com.samsung.klmsagent");
        // The same action, package, request code 0 and FLAG_UPDATE_CURRENT yield an equal
        // PendingIntent on each call. AlarmManager.set then replaces any pending retry alarm
        // instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(KLMSContextManager.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP fires even if the device is asleep. set() lets the system delay delivery on
        // newer Android versions.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayedTime, sender);
    }

	public void uploadRequestLog(){
        KLMSLogger.i(TAG+"uploadRequestLog().START");

        KLMSSharedPreferences mPreferences = KLMSSharedPreferences.getInstance();

        // With either on-premise GSLB URL stored, no logs are replayed and the data source is
        // never opened.
        if((mPreferences.getELMOnPremiseGSLBUrl() != null || mPreferences.getKLMOnPremiseGSLBUrl() != null)) {

            KLMSLogger.d(TAG + "uploadRequestLog() Enable ONS Attribution is FIN");
            return;
        }
        String reqId = null;
		DataSource mDataSource = DataSourceManager.getDataSource();
		try
		{
			// Sorting by TIME ASC replays the oldest requests first.
			List<RequestLog> listRequestLog = mDataSource.fetchData(null,new RequestLog(),"TIME ASC",null);
			if(listRequestLog != null && !listRequestLog.isEmpty()){				
					for(RequestLog log: listRequestLog){
						KLMSLogger.v(TAG+"uploadRequestLog().log => "+log.toString());
						JSONObject jObj = new JSONObject(log.getJsonRequest());
						reqId = log.getId();
						int reqType = log.getRequestType();
						// The stored request type is an enum ordinal. An index outside
						// ProcessStates throws, the catch logs it, and the logs after it are not
						// processed in this call.
						ProcessStates pState = ProcessStates.values()[reqType];
						switch(pState){
						case CONTAINER_CREATED_REQUEST:
							KLMSLogger.d(TAG+"uploadRequestLog(): CONTAINER_REGISTER");

							String packageName = jObj.getString("packageName");
							int containerId = jObj.getInt("containerId");
							Message msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.CONTAINER_CREATED_REQUEST.ordinal());
							ContainerCreatedBean containerCreatedBean = new ContainerCreatedBean();
							containerCreatedBean.getContainerCreatedRequestBean().setPackageName(packageName);
							containerCreatedBean.getContainerCreatedRequestBean().setContainerID(containerId);
							containerCreatedBean.getContainerCreatedRequestBean().setRequestID(reqId);
							// Each replayed message carries a retry count of 2, set the same way
							// in all three cases.
							containerCreatedBean.setRetryCount(2);
							msg.obj = containerCreatedBean;
							
							KLMSLogger.v(TAG+"uploadRequestLog().msg: " + msg.toString());
							LicenseEngine.getInstance().SendMessageHandler(msg);
							break;
						case CONTAINER_REMOVED_REQUEST:
							KLMSLogger.d(TAG+"uploadRequestLog(): CONTAINER_UNINSTALL");

							String trackerId = jObj.getString("trackerId");
							packageName = jObj.getString("packageName");
							containerId = jObj.getInt("containerId");

							msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.CONTAINER_REMOVED_REQUEST.ordinal());

							ContainerRemovedBean containerRemoveBean = new ContainerRemovedBean();
							containerRemoveBean.getContainerRemovedRequestBean().setTrackerId(trackerId);
							containerRemoveBean.getContainerRemovedRequestBean().setPackageName(packageName);
							containerRemoveBean.getContainerRemovedRequestBean().setContainerID(containerId);
							containerRemoveBean.getContainerRemovedRequestBean().setRequestID(reqId);
							containerRemoveBean.setRetryCount(2);
							msg.obj = containerRemoveBean;
							KLMSLogger.v(TAG+"uploadRequestLog().msg: " + msg.toString());												
							LicenseEngine.getInstance().SendMessageHandler(msg);
							break;
						case ATTRIBUTION_REQUEST:
							KLMSLogger.d(TAG+"uploadRequestLog(): KNOX_ATTRIBUTION");

							String type = jObj.getString("type");
							String modeStatus = jObj.getString("state");
							msg = null;

							// A gear log without accepted EULA returns from the whole method, not
							// just this case. Later logs wait for the next call, and finally still
							// closes the data source.
							if(type.equalsIgnoreCase("gear") && (KLMSSharedPreferences.getInstance().isEulaAccepted() == false)) {
								KLMSLogger.e(TAG + "uploadRequestLog(): Gear EULA should be agreed.");
								return;
							}

							String B2CKLMSServerAddr = KLMSSharedPreferences.getInstance().getB2CKLMSServerAddr();

		                    // With no B2C address stored, the message is sent as GSLB_B2C_CALL
		                    // instead, but it carries the same attribution bean.
		                    if(B2CKLMSServerAddr != null && !B2CKLMSServerAddr.isEmpty()){
		                    	msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.ATTRIBUTION_REQUEST.ordinal());
		                    }else {
		                    	KLMSLogger.d(TAG+"uploadRequestLog(): B2C Server Address is null. Call GSLB_B2C");
		                    	msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.GSLB_B2C_CALL.ordinal());
		                    }

							AttributionBean attributionBean = new AttributionBean();
							attributionBean.getAttributionRequestBean().setType(type);
							attributionBean.getAttributionRequestBean().setMode_Status(modeStatus);

							// "rkp" needs no extra fields. "gear" reads platform, deviceId and
							// model. Any other type is treated as sell out and reads packageName.
							// A missing key makes getString throw and ends the loop.
							if(type.equalsIgnoreCase("rkp")){
								KLMSLogger.d(TAG+"uploadRequestLog(): KNOX_ATTRIBUTION - KAP");
							} else if(type.equalsIgnoreCase("gear")){
								KLMSLogger.d(TAG+"uploadRequestLog(): KNOX_ATTRIBUTION - GEAR");
								attributionBean.getAttributionRequestBean().setGear_Platform(jObj.getString("platform"));
								attributionBean.getAttributionRequestBean().setGear_DeviceId(jObj.getString("deviceId"));
								attributionBean.getAttributionRequestBean().setGear_Model(jObj.getString("model"));
							} else {//sell out
								KLMSLogger.d(TAG+"uploadRequestLog(): KNOX_ATTRIBUTION - SELL_OUT");
								attributionBean.getAttributionRequestBean().setPackageName(jObj.getString("packageName"));
							}

							// Copying the log id into the request lets processAttributionResponse
							// delete this row once the server answers 1000.
							attributionBean.getAttributionRequestBean().setRequestID(reqId);
							attributionBean.setRetryCount(2);
							msg.obj = attributionBean;
							KLMSLogger.v(TAG+"uploadRequestLog().msg: " + msg.toString());
							LicenseEngine.getInstance().SendMessageHandler(msg);
							break;
						default:
							// A state with no handler is deleted at once, inside the log call, so
							// it is not fetched again on the next upload.
							KLMSLogger.e(TAG+"uploadRequestLog(): No mapping for this handler." +"deleteData(log): " +mDataSource.deleteData(log));
							break;
						}
					}
					
			}
		}catch(Exception e){
			KLMSLogger.e(TAG+"uploadRequestLog() has Exception.");
			e.printStackTrace();
		}finally {
			mDataSource.close();
			KLMSLogger.i(TAG+"uploadRequestLog().END ");
		}
	}
}
