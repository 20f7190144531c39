package com.samsung.klmsagent.module;

import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.os.Message;
import android.os.PersonaManager;
import android.os.ServiceManager;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.bean.container.ContainerCreatedBean;
import com.samsung.klmsagent.bean.container.ContainerCreatedRequestBean;
import com.samsung.klmsagent.bean.container.ContainerCreatedResponseBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedRequestBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedResponseBean;
import com.samsung.klmsagent.bean.klm.KLMDeactivationBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.DataManager;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.LicenseEngine;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.List;

import org.json.JSONObject;

/**
 * Used for Handling the Container/Container Function
 *
 */
public class ContainerModule extends ModuleBase {

	private static final String TAG = "ContainerModule(): ";

	/**
	 * This function build the JSON Data from ContainerCreatedRequestBean Bean class and call the Async Task to Transfer the Data Towards the KLMS Server
	 * @param obj -  Object of ContainerCreatedBean Class
	 */
	public void processContainerCreatedRequest(ContainerCreatedBean obj) {
		KLMSLogger.i( TAG + "processContainerCreatedRequest().START");

		JSONObject containerCreatedRequestJSON = null;
		KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();
		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			String KLMSServerAddr = preferences.getKLMSServerAddr();

			// When the server address check fails, nothing is sent and the method returns.
			if (!checkConnectURL(KLMSServerAddr, obj)) {
				KLMSLogger.d( TAG + "connect URI is NULL CALL GSLB");
				return;
			}

			ContainerCreatedRequestBean containerCreatedRequestBean = obj.getContainerCreatedRequestBean();

			String pkgName = containerCreatedRequestBean.getPackageName();
			String[] statementArgs = { pkgName };

			DeviceData deviceDataObj = new DeviceData();
			deviceDataObj.setPackageName(pkgName);
			// Only the first row of the ascending fetch supplies the tracker ID.
			List<DeviceData> deviceDataList = dataSource.fetchData(
					"PACKAGE_NAME=?",
					deviceDataObj, "ASC", statementArgs);

			if (deviceDataList == null || deviceDataList.isEmpty()) {
				KLMSLogger.e(TAG + "No device data found, cannot enroll container");
			} else {
				containerCreatedRequestJSON = DataManager.compriseContainerCreatedRequestData(containerCreatedRequestBean,
								deviceDataList.get(0).getTrackerId());
			}

			// JSON stays null when no device row exists for the package. Throwing sends control to
			// the catch, so no request is sent.
			if (containerCreatedRequestJSON == null)
				throw new Exception("processContainerCreatedRequest return Null.");

			// Without rights to call enrollContainer the method returns before the request data is
			// stored or a task is started.
			if (!KLMSUtility.checkRightsToCallUrl("enrollContainer")) {
				KLMSLogger.d(TAG + "processContainerCreatedRequest(): No authorized to call this url.");
				return;
			}

			obj.getContainerCreatedRequestBean().setRequestData(containerCreatedRequestJSON.toString());

			LMAsyncTask LAT = new LMAsyncTask( containerCreatedRequestJSON, KLMSServerAddr + "/klm-rest/v3/container/install.do",
					ProcessStates.CONTAINER_CREATED_REQUEST, obj);
			startAsyncTask(LAT, ProcessStates.CONTAINER_CREATED_REQUEST
					.toString());

		} catch (Exception e) {
			KLMSLogger.i(TAG
					+ "processContainerCreatedRequest() has Exception.");
			e.printStackTrace();
		} finally {
			KLMSLogger.i(TAG + "processContainerCreatedRequest().END");
		}
		return;
	}

	/**
	 * This function come from KLMS server when the ContainerCreatedRequest continue to KLMS Server.
	 * This function does the processing like Store the Container ID in Container Table with Status or not.
	 * @param obj - Object of ContainerCreatedBean Class
	 */
	public void processContainerCreatedResponse(ContainerCreatedBean obj) {
		
		KLMSLogger.i( TAG + "processContainerCreatedResponse().START");

		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			ContainerCreatedRequestBean mRequest = obj.getContainerCreatedRequestBean();
			ContainerCreatedResponseBean mResponseBean = obj.getContainerCreatedResponseBean();

			int responseCode = mResponseBean.getResponseCode();
			KLMSLogger.d(TAG + "processContainerCreatedResponse().responseCode: " + responseCode);

			switch (responseCode) {
			case 3125:
			case 1000:
				KLMSLogger.d( TAG + "processContainerCreatedResponse().Response >> Success.");

				ContainerData containerData = new ContainerData();
				containerData.setContainerID("" + mResponseBean.getContainerID());
				containerData.setTrackerID(mResponseBean.getContainerTrackerId());
				containerData.setTimestamp("" + System.currentTimeMillis());
				containerData.setPackageName(mResponseBean.getPackageName());
				containerData.setContainerStatus(1);

				List<ContainerData> containerLst = dataSource
						.fetchData(null, new ContainerData());
				// With an empty container table the record is inserted. Otherwise it is updated by
				// CONTAINER_ID, and inserted when no row matched.
				if (containerLst == null || containerLst.isEmpty()) {
					dataSource.saveData(containerData);
					KLMSLogger.d( TAG + "Success to Save TrackID2 in DB");
				} else {
					if (dataSource.updateData("CONTAINER_ID=?",
									containerData) == 0){
						dataSource.saveData(containerData);
					}
					KLMSLogger.d(TAG +"Update to TrackID2 in DB");
				}

				// in case of successfully completing, delete previous failed response
				String _id = mRequest.getRequestID();
				// Deletes the request log entry with this request ID. Without an ID, nothing is
				// removed.
				if (_id != null) {
					JSONObject json = new JSONObject();
					json.put("packageName", mRequest.getPackageName());
					json.put("containerId", mRequest.getContainerID());
					RequestLog log = new RequestLog(json.toString(),
									obj.getStates().ordinal(),
									System.currentTimeMillis());
					log.setId(_id);
					KLMSLogger.d( TAG + "Cleaning the log DB. Log to be deleted is : "
									+ log);
					KLMSLogger.d(TAG + "Cleaning the log DB. Id to be deleted is : "
									+ _id);
					DataSourceManager.getDataSource().deleteData(log);
				}
				
				KLMSLogger.d( TAG + "Succesfully Uploaded the data to server for enroll container.");
				break;
			// Any other response code stores the package name and container ID in the request log
			// under the current state's ordinal. A failed save is only logged, so the finally
			// block still closes the data source.
			default:
				KLMSLogger.d( TAG + "processContainerCreatedResponse().Response >> Fail.");
				JSONObject json = new JSONObject();
				json.put("packageName", mRequest.getPackageName());
				json.put("containerId", mRequest.getContainerID());
				RequestLog log = new RequestLog(json.toString(), obj.getStates().ordinal(),
								System.currentTimeMillis());
				try {
					KLMSLogger.d( TAG + "processContainerCreatedResponse().saveData(log): "
									+ DataSourceManager.getDataSource().saveData(log));
				} catch (Exception e) {
					KLMSLogger.e("Error in saving the data for the request log.", e);
				}

				break;
			}
		} catch (Exception e) {
			KLMSLogger.d(TAG + "processContainerCreatedResponse() has Exception.");
			e.printStackTrace();
		} finally {
			// Closing here runs after both the success and failure paths and after exceptions.
			dataSource.close();
			KLMSLogger.i(TAG + "processContainerCreatedResponse().END");
		}
		
		return;
	}

	/**
	 * This function Created the JSON data from ContainerRemovedRequestBean Bean class and Called the Async Task to Transfer the data Towards KLMSServer
	 * @param obj - Object of ContainerRemovedBean Class
	 */
	public void processContainerRemovedRequest(ContainerRemovedBean obj) {
		KLMSLogger
				.i(TAG + "processContainerRemovedRequest().START");
		KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();
		try {
			String KLMSServerAddr = preferences.getKLMSServerAddr();

			// When the server address check fails, nothing is sent and the method returns.
			if (!checkConnectURL(KLMSServerAddr, obj)) {
				KLMSLogger.d( TAG + "connect URI is NULL CALL GSLB");
				return;
			}

			ContainerRemovedRequestBean containerRemovedRequestBean = obj
					.getContainerRemovedRequestBean();
			JSONObject containerRemovedRequestJSON = DataManager
					.compriseContainerRemovedRequestData(containerRemovedRequestBean);

			if (containerRemovedRequestJSON == null)
				throw new Exception(
						"processContainerRemovedRequest return Null.");

            // Without rights to call uninstallContainer the method returns before the request data
            // is stored or a task is started.
            if (!KLMSUtility.checkRightsToCallUrl("uninstallContainer")) {
				KLMSLogger.d(TAG + "processContainerRemovedRequest(): No authorized to call this url.");
				return;
			}

			// processContainerRemovedResponse parses this string back into JSON when it cleans the
			// request log, so it must be set before the task starts.
			obj.getContainerRemovedRequestBean().setRequestData(containerRemovedRequestJSON.toString());

			LMAsyncTask LAT = new LMAsyncTask(
					containerRemovedRequestJSON, KLMSServerAddr + "/klm-rest/v3/container/uninstall.do",
					ProcessStates.CONTAINER_REMOVED_REQUEST, obj);
			startAsyncTask(LAT,
					ProcessStates.CONTAINER_REMOVED_REQUEST.toString());
		} catch (Exception e) {
			KLMSLogger.i(TAG + "processContainerRemovedRequest() has Exception.");
			e.printStackTrace();
		} finally {
			KLMSLogger.i( TAG + "processContainerRemovedRequest().END");
		}
		return;
	}
	
	/**
	 * This function come from KLMS server when the ContainerRemovedRequest continue to KLMS Server.
	 * This function cleans up or stores the request log and deactivates the license if the package is gone.
	 * @param obj - Object of ContainerRemovedBean Class
	 */
	public void processContainerRemovedResponse(ContainerRemovedBean obj) {
		KLMSLogger.i( TAG + "processContainerRemovedResponse().START");

		// The request bean is read outside the try because the finally block needs its package
		// name.
		DataSource dataSource = DataSourceManager.getDataSource();
		ContainerRemovedRequestBean mRequest = obj
				.getContainerRemovedRequestBean();

		try {
			ContainerRemovedResponseBean mResponse = obj
					.getContainerRemovedResponseBean();
			int responseCode = mResponse.getResponseCode();
			KLMSLogger.d( TAG + "processContainerRemovedResponse().responseCode: " + responseCode);
			switch (responseCode) {
			case 1000:
			case 3123:
			case 3161:
				// in case of Success, delete previous failed response
				String _id = mRequest.getRequestID();
				if (_id != null) {
					JSONObject json = new JSONObject(mRequest.getRequestData());
					json.put("packageName", mRequest.getPackageName());
					RequestLog log = new RequestLog(json.toString(), mRequest.getRequestType(),
									System.currentTimeMillis());
					log.setId(_id);
					KLMSLogger.d( TAG + "Cleaning the log DB. Log to be deleted is : " + log);
					KLMSLogger.d( TAG + "Cleaning the log DB. ID to be deleted is : " + _id);
					DataSourceManager.getDataSource().deleteData(log);
				}

				KLMSLogger.d( TAG + "processContainerRemovedResponse().Succesfully Uninstall Container.");
				break;
			// Code 1005 stores package name, tracker ID and container ID in the request log. Codes
			// not listed here are only logged, and nothing is stored or deleted.
			case 1005:
				KLMSLogger.d( TAG + "processContainerCreatedResponse().Response >> Fail.");
				// in case of declining, save initiate info for later
				JSONObject json = new JSONObject();
				json.put("packageName", mRequest.getPackageName());
				json.put("trackerId", mRequest.getTrackerId());
				json.put("containerId", mRequest.getContainerID());
				RequestLog log = new RequestLog(json.toString(), obj.getStates().ordinal(),
								System.currentTimeMillis());
				try {
					KLMSLogger.d( TAG + "processContainerRemovedResponse().saveData(log): "
									+ DataSourceManager.getDataSource().saveData(log));
				} catch (Exception e) {
					KLMSLogger.e("Error in saving the data for the request log.", e);
				}
				break;

			default:
				KLMSLogger.d( TAG + "Error code is not mapped.");
				break;
			}
		} catch (Exception e) {
			KLMSLogger.d( TAG + "processContainerRemovedResponse() has Exception.");
			e.printStackTrace();
		} finally {
			dataSource.close();

			// if the package is not exist anymore, Let LicenseEngine to do lockout.
			if (mRequest.getPackageName() != null
					&& !mRequest.getPackageName().isEmpty()) {
				// This block sits in finally, so it runs for every response code and even after an
				// exception above. Deactivation is queued only when the request names a non-empty
				// package that is no longer installed.
				if (!KLMSUtility
						.IsPackageExistInDevice(mRequest.getPackageName())) {
					KLMSLogger.d(TAG + mRequest.getPackageName() + " is not exist. deactivateLicense()");

					// remove from the notification first
					KLMSSharedPreferences.getInstance().
							deleteNotificationAppList(mRequest.getPackageName());

					// The message what value is the ordinal of KLM_DEACTIVATION_REQUEST, and the
					// bean is attached as msg.obj before it is handed to LicenseEngine.
					Message msg = LicenseEngine
							.getInstance()
							.getObtainMessage(
									ProcessStates.KLM_DEACTIVATION_REQUEST
											.ordinal());
					KLMDeactivationBean klmDeactivationBean = new KLMDeactivationBean();
					klmDeactivationBean.getDeactivationRequestBean()
							.setPackageName(mRequest.getPackageName());

					// - 1 -> we set initiate info as -1.
					klmDeactivationBean.getDeactivationRequestBean()
							.setInitiator(-1);

					msg.obj = klmDeactivationBean;
					KLMSLogger.v(TAG + "listeningToPackageRemoved().msg: " + msg.toString());
					LicenseEngine.getInstance().SendMessageHandler(msg);
				}
			}
			
			KLMSLogger.i( TAG + "processContainerRemovedResponse().END");
		}
	}

	/**
	 * This function broadcasts the license status to the container agent together with the Container ID
	 * @param code - Status of Container Application
	 * @param containerID - Container ID
	 */
	public static void SendIntentToContainer(int code, String containerID) {
		KLMSLogger.i(TAG + "SendIntentToContainer().code: " + code + " | Container Id: " + containerID);

		Intent intent = new Intent("com.sec.knox.containeragent.klms.licensekey.status");
		// A null container ID is sent as 0. A non-numeric ID throws from Integer.valueOf, and this
		// method does not catch it.
		if (containerID == null) {
			intent.putExtra("container_id", 0);
		} else {
			intent.putExtra("container_id", Integer.valueOf(containerID));
		}

		// Codes 10, 20, 30, 40 and 90 are passed through unchanged, and every other code is sent
		// as 50.
		switch (code) {
			case 10:
				intent.putExtra("code", 10);
				break;
			case 20:
				intent.putExtra("code", 20);
				break;
			case 30:
				intent.putExtra("code", 30);
				break;
			case 40:
				intent.putExtra("code", 40);
				break;
			case 90:
                intent.putExtra("code", 90);
                // For 90, kad_url is attached when an on-premise KAD URL is stored. The check
                // below sends kad_url_error 9999 only when that URL is absent and an on-premise
                // GSLB URL is set, so at most one of the two extras is added.
                if (KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA() != null) {
                    KLMSLogger.d( TAG + "On premise case and KAD url available hence sending the CA kad url.");
                    KLMSLogger.d( TAG + "On premise KAD url : " + KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA());
                    intent.putExtra("kad_url",
                            KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA());
                }

				// The on premise GSLB url is set but no KAD url is available, so the error is sent to the container instead.
                if (KLMSSharedPreferences.getInstance().getOnPremiseKADUrlForCA() == null &&
                        KLMSSharedPreferences.getInstance().getKLMOnPremiseGSLBUrl() != null) {
                    KLMSLogger.d( TAG + "On premise case and KAD url not available hence sending the CA kad url error.");
                    intent.putExtra("kad_url_error", 9999);
                }
				break;
			default:
				intent.putExtra("code", 50);
				break;
		}

		// Only receivers holding the USE_KNOX_UI permission get this broadcast.
		KLMSContextManager.getContext().sendBroadcast(intent,
				"com.sec.knox.containeragent.USE_KNOX_UI");
	}

	/**
	 * This function returns the admin package of the given container from the PersonaInfo, otherwise
	 * the first active admin holding the container permission
	 */
	public static String getAdminPackage(int containerId) {
		// The PersonaInfo admin package wins. Active admins are consulted only when it is null or
		// empty, and then the first admin holding the container permission is taken.
		KLMSLogger.i(TAG + "getAdminPackage().containerId: " + containerId);

		String packageName = null;
		try {
			PersonaManager mPm = (PersonaManager) KLMSContextManager
					.getContext().getSystemService("persona");
			if (mPm != null) {
				PersonaInfo info = mPm.getPersonaInfo(containerId);
				if (info != null) {
					packageName = info.getAdminPackageName();
					KLMSLogger.d(TAG + "PersonaInfo.getAdminPackage(): " + packageName);
				}
			}

			// If the device policy service is unavailable, the resulting exception is caught and
			// the PersonaInfo result, possibly null, is returned.
			IDevicePolicyManager service = IDevicePolicyManager.Stub
					.asInterface(ServiceManager
							.getService("device_policy"));

			List<ComponentName> cur = service.getActiveAdmins(containerId);
			if (cur == null || cur.isEmpty()) {
				// no admin in the container
				return packageName;
			}
			for (int i = 0; i < cur.size(); i++) {
				KLMSLogger.d(TAG + "IDevicePolicyManager.getActiveAdmins(): "
						+ cur.get(i).getPackageName());
				// checks for installed containers only
				if (packageName == null || packageName.length() <= 0) {
					if (checkContainerPermission(cur.get(i).getPackageName())) {
						packageName = cur.get(i).getPackageName();
					}
				}
			}

		} catch (Exception e) {
			KLMSLogger.e(TAG + "getAdminPackage() has Exception.");
			e.printStackTrace();
		} finally {
			KLMSLogger.i(TAG + "getAdminPackage().containerId: " + containerId
					+ " | packageName: " + packageName);
		}
		return packageName;
	}

	/**
	 * This function checks in the Package Management for the MDM ENTERPRISE CONTAINER
	 * Permission for the Given Package Name and Return accordingly
	 */
	public static boolean checkContainerPermission(String pkgName) {
		KLMSLogger.i(TAG + "checkContainerPermission().START");
		// Any exception from the permission lookup is treated as not granted and returns false.
		try {
			PackageManager pm = KLMSContextManager.getContext().getPackageManager();
			int permissionCode = pm.checkPermission(
					"android.permission.sec.MDM_ENTERPRISE_CONTAINER",
					pkgName);
			if (permissionCode != PackageManager.PERMISSION_GRANTED) {
				return false;
			}

			KLMSLogger.d(TAG + "checkContainerPermission().pkgName: " + pkgName
					+ " | CONTAINER_PERMISSION>>TRUE");
			return true;

		} catch (Exception e) {
			KLMSLogger.d(TAG + "checkContainerPermission().pkgName: " + pkgName
					+ " | CONTAINER_PERMISSION>>FALSE");
			e.printStackTrace();
		} finally {
			KLMSLogger.i(TAG + "checkContainerPermission().END");
		}
		return false;
	}

	/**
	 * This function is to check the status of LicenseEngine to Broadcast the Intent to Container ( UNLOCK )
	 * or to lock containers ( LOCK ) only if the License Key get Deactivated. and set the Container Status.
	 * @param code - license status code
	 * @param pkgName - package name the status belongs to
	 */
	public static void checkLicenseStatusToSendContainer(int code,
			String pkgName) {
		KLMSLogger.i(TAG + "checkLicenseStatusToSendContainer().code: " + code+ "| pkgName: " + pkgName);

		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			// With no stored containers, no intent is broadcast and nothing is updated.
			List<ContainerData> containerList = dataSource.fetchData(null,
					new ContainerData());
			if (containerList == null || containerList.isEmpty()) {
				KLMSLogger.i(TAG + "Not found Container data. Don't Send intent to Container.");
				return;
			}

			for (ContainerData containerData : containerList) {
				String ContainerId = containerData.getContainerID();
				String containerPkgName = containerData.getPackageName();

				containerData.setContainerID(ContainerId);
				if (containerPkgName == null || containerPkgName.length() <= 0) {
					// A non-numeric container ID throws here, and the outer catch then ends the
					// loop, so later containers are neither broadcast to nor updated.
					containerPkgName = getAdminPackage(Integer.valueOf(ContainerId));
					if (containerPkgName != null) {
						containerData.setPackageName(containerPkgName);
					}
				}
				KLMSLogger.i(TAG + "ContainerID: " + ContainerId + " | PkgName: " + containerPkgName);

				// Decide which intent to broadcast depending on whether the container belongs to the given package.
				if (pkgName.equalsIgnoreCase(containerPkgName)) {
					// Matching ignores case. A null container package never matches and takes the
					// other branch.
					KLMSLogger.i(TAG + "Action_pkgName == Container_pkgName.");
					// For the container owned by this package, 90 unlocks and sets status 1, and
					// 50 locks and sets status 4. Any other code only logs.
					if (code == 90) {
						KLMSLogger.i(TAG + "Send intent to Container to UNLOCK.");
						SendIntentToContainer(
								90,
								ContainerId);
						containerData
								.setContainerStatus(1);
					} else if (code == 50) {
						KLMSLogger.i(TAG + "Send intent to Container to LOCK.");
						SendIntentToContainer(
								50,
								ContainerId);
						containerData
								.setContainerStatus(4);
					} else {
						KLMSLogger.i(TAG + "Not able to find action for this code: " + code);
					}
				} else {
					KLMSLogger.i(TAG + "Action_pkgName != Container_pkgName.");
					// For other containers, unlock is skipped while status is 4, so a container
					// locked for its own package stays locked. Lock is sent only when the
					// container's package lacks the container permission, and then status becomes
					// 0.
					if (code == 90) {
						// in case of sending UNLOCK intent, follow the
						// container status
						// don't occur unlock upon the just uninstalled
						// container is
						// locked
						if (containerData.getContainerStatus().intValue() != 4) {
							KLMSLogger.i(TAG + "Send intent to Container to UNLOCK.");
							SendIntentToContainer(
									90,
									ContainerId);
							containerData
									.setContainerStatus(1);
						}
					} else if (code == 50) {
						// in case of sending LOCK intent, follow the
						// uninstalled pkg
						// don't occur lock upon the just another container is
						// locked
						if (!checkContainerPermission(containerPkgName)) {
							KLMSLogger.i(TAG + "Send intent to Container to LOCK.");
							SendIntentToContainer(
									50,
									ContainerId);
							containerData
									.setContainerStatus(0);
						}
					} else {
						KLMSLogger.i(TAG + "Not able to find action for this code: " + code);
					}
				}

				// update the data base
				String where = "CONTAINER_ID=?";
				// The row is written back by CONTAINER_ID on every pass, even when no intent was
				// sent, which saves a package name resolved from the admin lookup.
				dataSource.updateData(where, containerData);
				KLMSLogger.i(TAG + "checkLicenseStatusToSendContainer() updateData in container DB.");

			} // for
		} catch (Exception e) {
			KLMSLogger.e( "checkLicenseStatusToSendContainer() Common Unkown Exception.", e);
		} finally {
			// The data source is closed after the loop, on return and on exception alike.
			dataSource.close();
		}
	}
}
