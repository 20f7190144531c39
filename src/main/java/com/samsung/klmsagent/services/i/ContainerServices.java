/*
 * Sends container enroll and uninstall requests to a license server and applies the replies to the
 * local database. validateRegister builds a signed install request from the package's device
 * record and hands it to KLMSHttpAsynchCall; onDestroy builds an uninstall request for a stored
 * container and deletes that container's row right away. The static postProcessResponse and
 * postProcessResponseUninstall take a reply string with the original Message: a new request that
 * fails or gets no reply is saved as a RequestLog row, and a request carrying REQUEST_DB_ID has
 * its log row deleted on success. postProcessResponse uses the static source field, so a
 * constructor call must have set it first.
 */
package com.samsung.klmsagent.services.i;

import android.os.Message;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.http.KLMSHttpAsynchCall;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.List;

import org.apache.http.MethodNotSupportedException;
import org.json.JSONException;
import org.json.JSONObject;

public class ContainerServices extends KLMSServices<ContainerData> {
	private static final String TAG = "B2B-ContainerServices(): ";
	/**
	 * Shared by all instances: each constructor call replaces it, and the static
	 * postProcessResponse both reads it and closes it.
	 */
	private static DataSource source = null;
	
	public ContainerServices(){
		source = DataSourceManager.getDataSource();
	}
	/**
	 * Sends nothing when the enrollContainer right is missing, when no device row exists for the
	 * package, or when the stored on-premise state is 2 and checkIfOnPrem is true; otherwise it
	 * sends the request asynchronously and returns before any reply.
	 */
	@Override
	public void validateRegister(ContainerData obj,
			KLMSConstant.KLMSRequestType requestType, KLMSConstant.KeySource keySource) throws MethodNotSupportedException {
		KLMSLogger.u(TAG + "validateRegister().START");
		// This local source, not the static field, is used here, and the finally block closes it
		// on every path, early returns included.
		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			Message msg = new Message();
			if(!KLMSUtility.checkRightsToCallUrl("enrollContainer")){
			      KLMSLogger.d(TAG + "No authorized to call this url.");
			      return;
			}
			JSONObject request = new JSONObject();
			JSONObject payLoad = new JSONObject();
			
	      String pkgName = obj.getPackageName();
	      String[] whereArgs = { pkgName };    
	      String where = "PACKAGE_NAME=?";	      	      
	   	  DeviceData _data = new DeviceData();
	   	  _data.setPackageName(pkgName);
	   	  
	   	  int onPremState = 0;
	   	  
	   	  List<DeviceData> deviceDataList = dataSource.fetchData(where, _data, "ASC", whereArgs);
		  if(!(deviceDataList == null || deviceDataList.isEmpty())) {
			  // Each pass overwrites both values, so with two device rows the second row's tracker
			  // id and on-premise state are the ones used.
			  for(DeviceData deviceData: deviceDataList) {
				  onPremState = deviceData.getOnPremInfo();
				  payLoad.put("deviceTrackId",
					      deviceData.getTrackerId());
			  }
			  if(onPremState == 2 && KLMSValidator.checkIfOnPrem()){
				  //return the control cannot update the container in this condition.
				  KLMSLogger.u("Cannot enroll Container api return. As on premise activation is present");
				  return;
			  }
		  }else {
			  KLMSLogger.e(TAG + "No device data found, cannot enroll container");
			  return;
		  }
			// The same transaction id goes into the request body as the signature and into the
			// Message bundle, where checkTransactionId can later compare it with the reply.
			String signature = KLMSUtility.getTransactionId();
			payLoad.put("containerId", obj.getContainerID());
			payLoad.put("timestamp", System.currentTimeMillis());
			request.put("payLoad", payLoad);
			request.put("signature", signature);
			msg.obj = request;
			// Request type and key source travel as enum ordinals, so reordering either enum
			// changes the values sent.
			msg.what = requestType.ordinal();
			msg.arg1 = keySource.ordinal();

			// Only state 1 marks the request on-premise; state 0, or state 2 when checkIfOnPrem is
			// false, goes out as a normal request.
			if(onPremState == 1){
				KLMSLogger.u(TAG + "validateRegister().ON_PREMISE");
				msg.getData().putBoolean("onPrem", true);
			}else{
				KLMSLogger.u(TAG + "validateRegister().NORMAL");
				msg.getData().putBoolean("onPrem", false);
			}
			
			msg.getData().putString("packageName", obj.getPackageName());
			msg.getData().putString("transaction_id", signature);
			
			KLMSHttpAsynchCall task = new KLMSHttpAsynchCall(msg);
         task.execute("/klm-rest/v3/container/install.do");
		} catch (Exception e) {
			KLMSLogger.e("ContainerComponentRegistration.register(): Exception", e);
		} finally {
			KLMSLogger.u("B2B-ContainerServices(): ContainerComponentRegistration.register(): execution completed.");
			dataSource.close();
		}
	}

	/**
	 * An empty or null result saves a new request to the log; a failed transaction check or a
	 * missing payLoad returns with nothing stored; codes 3125 and 1000 store the container; any
	 * other code saves a new request to the log.
	 */
	public static void postProcessResponse(String result, Message reqObj)
			throws RuntimeException, NullPointerException {
		KLMSLogger.u(TAG + "postProcessResponse().START");
		try {
		
		if (null == result || "".equalsIgnoreCase(result)) {
			KLMSLogger.u(TAG + "postProcessResponse() : Result from Server is null.");
			if(reqObj.getData().getString("REQUEST_DB_ID") == null){
				// This is a new request, needs to be saved in the db
				KLMSLogger.d(TAG + "This is a new request, needs to be saved in the db");
				RequestLog log = new RequestLog(reqObj.obj.toString(),
						reqObj.what, System.currentTimeMillis());
				try {          
					DataSourceManager.getDataSource().saveData(log);  
				} catch (Exception e) {
					KLMSLogger.e(
							"Error in saving the data for the request log.", e);
				}
			}
			return;
		}
		
		// A mismatched reply is dropped without saving a RequestLog or touching container data.
		if (!KLMSValidator.checkTransactionId(result, reqObj)) {
			KLMSLogger.u(TAG
					+ "Container Enrollment failed due to incorrect signature");
				return;
		}
		
		JSONObject response = new JSONObject(result);
		// Unlike the empty-result branch, a missing payLoad saves no RequestLog.
		if (null == response.opt("payLoad")) {
		    KLMSLogger.u(TAG + "postProcessResponse() : Payload from Server is null.");
		    return;
		}
		// A payLoad that is not a JSON object throws ClassCastException here, which the generic
		// catch logs.
		JSONObject payload = (JSONObject) response.get("payLoad");
		KLMSLogger.u(TAG + "Response code in enroll container:"+ payload.getInt("responseCode")); 
		if (payload.getInt("responseCode") == 3125
	            || payload.getInt("responseCode") == 1000) {
		  KLMSLogger.d(TAG + "Container registered. update/save data based on conatiner/mdm call.");
		  ContainerData containerData = new ContainerData();
		  containerData.setContainerID(payload.getString("containerId"));
		  containerData.setTrackerID(payload.getString("containerTrackerId"));
		  containerData.setTimestamp(System.currentTimeMillis()+"");
		  containerData.setPackageName(reqObj.getData().getString("packageName"));
		  // Status 1 is stored for every container accepted by either success code.
		  containerData.setContainerStatus(1);
		  // All container rows are fetched with no filter. If the table has any rows, an update
		  // keyed on CONTAINER_ID is tried first and a save follows only when it changes no row.
		  // For example, a table holding container 7 and a reply for container 9: the update
		  // changes 0 rows, so 9 is saved. An empty table goes straight to save.
		  List<ContainerData> containerLst = source.fetchData(null, new ContainerData());
		  if (!(containerLst == null || containerLst.isEmpty())){
			  if(source.updateData("CONTAINER_ID=?", containerData) == 0)
				  source.saveData(containerData);
			  KLMSLogger.d(TAG + "Update to TrackID2 in DB");
		  } else {
			  source.saveData(containerData);
			  KLMSLogger.d(TAG + "Success to Save TrackID2 in DB");
		  }
		  // A REQUEST_DB_ID in the bundle marks a request that was already logged; its row is
		  // removed once the request succeeds.
		  String _id = reqObj.getData().getString("REQUEST_DB_ID");
		  if(_id != null){
			  // Clean up the log DB now that the stored request succeeded.
			  RequestLog log = new RequestLog(reqObj.obj.toString(),
			     reqObj.what, System.currentTimeMillis());
			  // The rebuilt log carries the stored id, and deleteData is given that object.
			  log.setId(_id);
			  KLMSLogger.d(TAG + "Cleaning the log DB. Log to be deleted is : "
			    + log);
			  KLMSLogger.d(TAG + "Cleaning the log DB. Id to be deleted is : "
			    + _id);
			  DataSourceManager.getDataSource().deleteData(log);
		  }
		  KLMSLogger.d(TAG + "Succesfully Uploaded the data to server for enroll container.");
		  return;
	}

	KLMSLogger.e(TAG + "Container enrollment not successfull:"+ payload.getInt("responseCode"));
	// Only a request with no REQUEST_DB_ID is saved, so repeated failures of a logged request do
	// not add duplicate rows.
	if(reqObj.getData().getString("REQUEST_DB_ID") == null) {
		RequestLog log = new RequestLog(reqObj.obj.toString(), reqObj.what, System.currentTimeMillis());
		try {          
			DataSourceManager.getDataSource().saveData(log);  
		}catch (Exception e) {
			KLMSLogger.e("Error in saving the data for the request log.", e);
		}
	}
		} catch (JSONException e) {
		    KLMSLogger.e(
		      "common unkown exception.", e);
		} catch (Exception e) {
			KLMSLogger.e(
					"common unkown exception.", e);
		} finally{
			// Closes the shared static source after every path, including the early returns and
			// caught exceptions.
			source.close();
			KLMSLogger.u(TAG + "postProcessResponse().END");
		}
		
	}

	/**
	 * Containers need no tracked-key handling, so this does nothing.
	 */
	@Override
	public void validateTrackKey(ContainerData obj, int requestid,
			int responseCode) throws MethodNotSupportedException {
	}

	@Override
	public boolean isAlreadyRegisterd(ContainerData obj)
			throws MethodNotSupportedException {
		// Always reports not registered.
		return false;
	}
	
	/**
	 * Sends an uninstall request for container id and deletes its containerinfo row. The row is
	 * deleted even when the uninstallContainer right blocks the request, and whatever the later
	 * reply is.
	 */
	@Override
	public void onDestroy(int id, String packageName) throws RuntimeException, NullPointerException {
		KLMSLogger.u(TAG + "onDestroy().START"+ " - Container ID: " + id + "");
		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			ContainerData containerDataObj = new ContainerData();
			// The int id is stored as a string, so id 12 is matched as "12" against CONTAINER_ID.
			containerDataObj.setContainerID(id+"");
			int onPremState = 0;
			
			String pkgName = packageName; //App package Name which is active.
		    String[] whereArgs1 = { pkgName };    		    	  	    
		  	  String where = "PACKAGE_NAME=?";	 
		  	  DeviceData _data = new DeviceData();
		  	 
		  	  _data.setPackageName(pkgName);
		  	  // The last device row's on-premise state wins; with no rows the state stays 0 and
		  	  // the request is sent as normal.
		  	  List<DeviceData> deviceDataList = dataSource.fetchData(where, _data, "ASC", whereArgs1);
		  	  if(!(deviceDataList == null || deviceDataList.isEmpty())) {
		  		  for(DeviceData deviceData: deviceDataList) {
		  			  onPremState = deviceData.getOnPremInfo();
		  		  }
		  	  }
		  	  
			List<ContainerData> containerLst = dataSource.fetchData(
					"CONTAINER_ID=?", containerDataObj);
			if (!(containerLst == null || containerLst.isEmpty())) {
				for (ContainerData containerData : containerLst) {
					if (containerData.getContainerID().equals(id+"")){
						Message msg = new Message();
						JSONObject request = new JSONObject();
						JSONObject payLoad = new JSONObject();
						String signature = KLMSUtility.getTransactionId();
						 payLoad.put("level", 1);
						payLoad.put("trackerId", containerData.getTrackerID());
						payLoad.put("id", containerData.getContainerID());
						payLoad.put("timestamp", System.currentTimeMillis());
						request.put("payLoad", payLoad);
						request.put("signature", signature);
						msg.obj = request;
						// arg1 is left unset here, unlike the install request, which carries the
						// key source in arg1.
						msg.what = KLMSConstant.KLMSRequestType.CONTAINER_UNINSTALL
							.ordinal();
						if(onPremState == 1){
							KLMSLogger.u(TAG + "onDestroy().ON_PREMISE");
							msg.getData().putBoolean("onPrem", true);
						}else{
							KLMSLogger.u(TAG + "onDestroy().NORMAL");
							msg.getData().putBoolean("onPrem", false);
						}
						// The package name is added only when non-empty;
						// postProcessResponseUninstall reads it in its finally block to decide on
						// deactivation.
						if(packageName != null && !packageName.isEmpty())
							msg.getData().putString("packageName", packageName);
						
						msg.getData().putString("transaction_id", signature);
						// Without the right, no request or reply follows, so
						// postProcessResponseUninstall never runs for this container.
						if(!KLMSUtility.checkRightsToCallUrl("uninstallContainer")){
					   		  KLMSLogger.d(TAG + "Not authorized to call this url.");
						}else {
				    		KLMSHttpAsynchCall task = new KLMSHttpAsynchCall(msg);
				            task.execute("/klm-rest/v3/container/uninstall.do");
						}
						String[] whereArgs = { containerData.getContainerID() };
						
						// deleteTables returns the number of rows removed; zero only skips the log
						// line.
						if(dataSource.deleteTables("containerinfo", "CONTAINER_ID=?", whereArgs) != 0) {
							KLMSLogger.u(TAG + "Success Deleted Container ID: "+ containerData.getContainerID());
						}
					}
				}
			} else {
				KLMSLogger.u(TAG + "Not able to find data for Container ID:"+ id+ "");
			}
		}catch (JSONException j) {
			KLMSLogger.e(
					"Json error.", j);
		} catch (Exception e) {
			KLMSLogger.e(
					"onDestroy() has Exception.", e);
		} finally {
			dataSource.close();
			KLMSLogger.u(TAG + "onDestroy().execution completed.");
		}
	}
	
	/**
	 * Handles the uninstall reply. A missing reply or payLoad saves a new request to the log, code
	 * 1005 does the same, codes 1000, 3123 and 3161 delete a logged request's row, and other codes
	 * are only logged. Afterwards, if the request's package is no longer installed, its license is
	 * deactivated.
	 */
	public static void postProcessResponseUninstall(String result, Message reqObj) throws RuntimeException,
	NullPointerException {
	 KLMSLogger.u(TAG + "postProcessResponseUninstall().START");
	 try {
	  // Only null counts as no reply here; an empty string goes on to checkTransactionId and JSON
	  // parsing, and any exception there is caught and logged.
	  if (null == result) {
	   KLMSLogger.u(TAG + "postProcessResponseUninstall() : Result from Server is Null.");
	   if(reqObj.getData().getString("REQUEST_DB_ID") == null) {
	    RequestLog log = new RequestLog(reqObj.obj.toString(), reqObj.what, System.currentTimeMillis());
	    try {
	     DataSourceManager.getDataSource().saveData(log);
	     KLMSLogger.d(TAG + "Save the Log in the DB.");
	    } catch (Exception e) {
	     KLMSLogger.e("Error in saving the data for the request log.", e);
	    }
	   }
	   return;
	  }
	  
	  // A mismatched reply returns without logging the request, but the finally block still runs
	  // the package check.
	  if (!KLMSValidator.checkTransactionId(result, reqObj)) {
	   KLMSLogger.u(TAG
	     + "Container uninstall failed due to incorrect signature");
	   return;
	  }
	  
	  JSONObject response = new JSONObject(result);
	  if (null == response.opt("payLoad")) {
	   KLMSLogger.u(TAG + "postProcessResponseUninstall() : payLoad from Server is Null.");
	   if(reqObj.getData().getString("REQUEST_DB_ID") == null) {
	    RequestLog log = new RequestLog(reqObj.obj.toString(), reqObj.what, System.currentTimeMillis());
	    try {
	     DataSourceManager.getDataSource().saveData(log);
	     KLMSLogger.d(TAG + "Save the Log in the DB.");
	    } catch (Exception e) {
	     KLMSLogger.e("Error in saving the data for the request log.", e);
	    }
	   }
	   return;
	  }
	  // A payLoad without an int responseCode throws a JSONException, which the outer catch logs.
	  int responseCode = ((JSONObject) response.get("payLoad")).getInt("responseCode");
			  KLMSLogger.u(TAG + "postProcessResponseUninstall() : responseCode : " + responseCode);
			  switch (responseCode) {
			  case 1005: {
			   KLMSLogger.u(TAG + "Remove Container Failed: responseCode : " + responseCode);
			   if(reqObj.getData().getString("REQUEST_DB_ID") == null) {
			    RequestLog log = new RequestLog(reqObj.obj.toString(), reqObj.what, System.currentTimeMillis());
			    try {
			     DataSourceManager.getDataSource().saveData(log);
			    } catch (Exception e) {
			     KLMSLogger.e("Error in saving the data for the request log.", e);
			    }
			   }
			   break;
			  }
			  case 1000: {
			   KLMSLogger.u(TAG + "Container uninsatll Success. Deleting all DB.");
			   String _id = reqObj.getData().getString("REQUEST_DB_ID");
			   if ( null != _id) {
			    RequestLog log = new RequestLog(reqObj.obj.toString(), reqObj.what, System.currentTimeMillis());
			    log.setId(_id);
			    KLMSLogger.d(TAG + "Cleaning the log DB. Log to be deleted is : " + log);
			    KLMSLogger.d(TAG + "Cleaning the log DB. ID to be deleted is : "+ _id);
			    DataSourceManager.getDataSource().deleteData(log);
			    
			   }
			   KLMSLogger.u(TAG + "Succesfully Uploaded the data to server for uninstall.");
			   break;
			  }
			   // These codes clear a logged request's row like success does, and for a new request
			   // they save nothing.
			   case 3123:
			   case 3161: {
			    String _id = reqObj.getData().getString("REQUEST_DB_ID");
			    if ( null != _id) {
			     RequestLog log = new RequestLog(reqObj.obj.toString(),reqObj.what, System.currentTimeMillis());
			     log.setId(_id);
			     KLMSLogger.d(TAG + "Cleaning the log DB. Log to be deleted is : "+ log);
			     DataSourceManager.getDataSource().deleteData(log);
			    }
			    break;
			   }
			   // An unmapped code neither saves nor deletes a log row.
			   default:
			    KLMSLogger.d(TAG + "Error code is not mapped.");
			  }
			 } catch (Exception e) {
			  KLMSLogger.e("common unkown exception.", e);
			 } finally {
			  // Runs after every outcome, early returns and exceptions included. For example, if
			  // package "x" was set on the request and has been removed from the device by the
			  // time the reply arrives, "x" is dropped from the notification app list and
			  // DeviceServices.onDestroy(-1, "x") is called.
			  KLMSLogger.u(TAG + "postProcessResponseUninstall().Completed. Check packagName for Daecativation.");
			  String pkgName = reqObj.getData().getString("packageName");
			  if ( null != pkgName && !pkgName.isEmpty() && !KLMSUtility.IsPackageExistInDevice(pkgName)){
			   KLMSLogger.u(TAG + pkgName +" is not exist. deactivateLicense()");
			   KLMSSharedPreferences.getInstance().deleteNotificationAppList(pkgName);
			   DeviceServices mDeviceStateHandler = new DeviceServices();
			   mDeviceStateHandler.onDestroy(-1, pkgName);
			  }
			 }
			}
}
