/*
 * Handles license deactivation for a package in three steps. processDeactivationRequest looks up
 * the stored activation record by package name, builds a JSON body carrying its tracker id, and
 * starts an async POST to the uninstall endpoint, passing along the same bean.
 * processDeactivationResponse reads the server code from that bean and, on code 1000, calls
 * deactivationProcess. deactivationProcess deletes the record and every record sharing its tracker
 * id, disables their alarms, and wipes preferences and most request logs once none remain. Each
 * method opens its own DataSource and closes it in finally. enableAlarm re-arms alarms for records
 * whose on-prem info is 2.
 */
package com.samsung.klmsagent.module;

import android.provider.Settings;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.bean.klm.KLMDeactivationBean;
import com.samsung.klmsagent.bean.klm.KLMDeactivationRequestBean;
import com.samsung.klmsagent.bean.klm.KLMDeactivationResponseBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.DataManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.deviceinfo.DeviceInfoCollector;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.MDMBridge;
import com.samsung.klmsagent.process.Systemprocess;
import com.samsung.klmsagent.service.ProtectService;
import com.samsung.klmsagent.state.LicenseState;
import com.samsung.klmsagent.util.CallotherLicense;
import com.samsung.klmsagent.util.DataBaseUtils;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.security.InvalidKeyException;
import java.util.List;

import org.json.JSONObject;

public class KLMDeactivationModule extends ModuleBase{
    private static final String TAG = "KLMDeactivationModule(): ";

    /**
     * Package name and initiator are read first so the catch blocks can report. If reading the
     * bean fails, initiator stays 0, and no MDM report or local cleanup happens.
     */
    public void processDeactivationRequest(KLMDeactivationBean obj) {
        KLMSLogger.i(TAG + "processDeactivationRequest().START");

        int initiator = 0;
        String pkgName = null;

        DataSource dataSource = DataSourceManager.getDataSource();

        try {
            KLMDeactivationRequestBean mRequest = obj.getDeactivationRequestBean();
            pkgName = mRequest.getPackageName();
            initiator = mRequest.getInitiator();

            KLMSLogger.i(TAG + "processDeactivationRequest().pkgName " + pkgName);
            KLMSLogger.i(TAG + "processDeactivationRequest().initiator " + initiator);

            String KLMSServerAddr = KLMSSharedPreferences.getInstance().getKLMSServerAddr();

            // A false result from checkConnectURL aborts through the generic catch. With initiator
            // 900 that sends MDM code 4444; with initiator -1 it still runs local cleanup.
            if (!checkConnectURL(KLMSServerAddr, obj)) throw new Exception(TAG + "connect URI is NULL CALL GSLB.");

            String mPackageName = obj.getDeactivationRequestBean().getPackageName();
            String whereClause = "PACKAGE_NAME=?";
            String[] whereArgs = new String[] {mPackageName};
            DeviceData deviceDataObj;
            deviceDataObj = new DeviceData();
            deviceDataObj.setPackageName(mPackageName);
            List<DeviceData> deviceList;
            // Fetches every stored record whose PACKAGE_NAME matches, in ascending order.
            deviceList = dataSource.fetchData(whereClause, deviceDataObj, "ASC", whereArgs);
            // An empty result goes the same way as a failed URL check. For initiator -1,
            // deactivationProcess then finds no row, and its get(0) throws into its own catch.
            if (deviceList == null || deviceList.isEmpty()) throw new Exception(TAG + "Activation Record does not exist.");
            else {
                for (DeviceData deviceData : deviceList) {
                    // Every matching row starts its own request. If the table holds two rows for
                    // one package, two uninstall calls are sent.
                    if (deviceData.getPackageName().equals(
                            mPackageName)) {

                        // This throws InvalidKeyException rather than a plain Exception, so an MDM
                        // caller gets code 3103 instead of 4444.
                        if (deviceData.getOnPremInfo() == 2 && DataBaseUtils.checkIfOnPrem())
                            throw new InvalidKeyException(TAG + "On premise is set.");

                        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(KLMSContextManager.getContext());

                        JSONObject deactivationRequestJSON = DataManager.compriseKLMDeactivationRequestData(obj.getDeactivationRequestBean(), deviceInfoCollector, deviceData.getTrackerId());

                        if (deactivationRequestJSON == null) throw new Exception(TAG + "deactivationRequestJSON is Null.");

                        // The URL is only called when the rights check for "uninstallLicense"
                        // passes. Otherwise the failure is handled like any other exception.
                        if(!KLMSUtility.checkRightsToCallUrl("uninstallLicense")){
                            KLMSLogger.d(TAG + "processDeactivationRequest(): No authorized to call this url.");
                            throw new Exception(TAG + "No authorized to call this url.");
                        }
                        // The endpoint is the stored server address with the uninstall path
                        // appended. The bean is handed to the task so the response step can read
                        // both request and response.
                        LMAsyncTask
                                LAT = new LMAsyncTask(deactivationRequestJSON,
                                KLMSServerAddr + "/klm-rest/v3/device/uninstall.do",
                                ProcessStates.KLM_DEACTIVATION_REQUEST, obj);
                        startAsyncTask(LAT, ProcessStates.KLM_DEACTIVATION_REQUEST.toString());
                    }
                }
            }
        } catch (InterruptedException e) {
            KLMSLogger.e(TAG + "processDeactivationRequest() has InterruptedException.");
            e.printStackTrace();
            // An MDM report needs initiator 900 and a package name. Initiator -1 instead removes
            // the record locally even though the server call failed, and any other initiator is
            // only logged.
            if (initiator == 900 && pkgName != null && initiator != 0) {
                MDMBridge.sendResultToMDM(200, 4444, initiator, 802, "fail", pkgName, pkgName);
            } else if (initiator == -1) {
                deactivationProcess(initiator, pkgName);
            }
        } catch (InvalidKeyException e) {
            KLMSLogger.e(TAG + "processDeactivationRequest() has InvalidKeyException.");
            e.printStackTrace();
            if (initiator == 900 && pkgName != null && initiator != 0) {
                // 3103 marks the on-premise case, as opposed to 4444 in the other two catch
                // blocks.
                MDMBridge.sendResultToMDM(200, 3103, initiator, 802, "fail", pkgName, pkgName);
            } else if (initiator == -1) {
                deactivationProcess(initiator, pkgName);
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "processDeactivationRequest() has Exception.");
            e.printStackTrace();
            if (initiator == 900 && pkgName != null && initiator != 0) {
                MDMBridge.sendResultToMDM(200, 4444, initiator, 802, "fail", pkgName, pkgName);
            } else if (initiator == -1) {
                deactivationProcess(initiator, pkgName);
            }
        } finally {
            // Runs on every path, including after the async task has been started.
            dataSource.close();
            KLMSLogger.i(TAG + "processDeactivationRequest().END");
        }
    }

    public void processDeactivationResponse(KLMDeactivationBean klmsDeactivationBean) {
        KLMSLogger.i(TAG + "processDeactivationResponse().START");

        int initiator = 0;
        String pkgName = null;

        try{
            KLMDeactivationRequestBean mRequest = klmsDeactivationBean.getDeactivationRequestBean();
            pkgName = mRequest.getPackageName();
            initiator = mRequest.getInitiator();

            KLMDeactivationResponseBean mResponse = klmsDeactivationBean.getDeactivationResponseBean();
            int responseCode = mResponse.getResponseCode();
            KLMSLogger.d(TAG + "processDeactivationResponse().responseCode: " + responseCode);

            // For example, with responseCode 1000 and initiator 900, local cleanup runs first and
            // then "success" goes to MDM. Code 9999 goes to LicenseState and leaves the record in
            // place. Any other code reports "fail" for initiator 900, or cleans up for initiator
            // -1.
            switch (responseCode){
                case 1000:
                    KLMSLogger.d(TAG + "processDeactivationResponse().Response>>Success.");
                    deactivationProcess(initiator, pkgName);
                    if (initiator == 900) {
                        MDMBridge.sendResultToMDM(200, responseCode, initiator, 802, "success", pkgName, pkgName);
                    }
                    break;
                case 9999:
                    KLMSLogger.d( TAG + "processDeactivationResponse().Response>>Failed. KLMS_NO_NETWORK_MDM. ");
                    new LicenseState(responseCode).takeActionGeneral();
                    if (initiator == 900) {
                        MDMBridge.sendResultToMDM(200, responseCode, initiator, 802, "fail", pkgName, pkgName);
                    }
                    break;
                default:
                    KLMSLogger.d(TAG + "processDeactivationResponse().Response>>Failed.");
                    if (initiator == 900) {
                        MDMBridge.sendResultToMDM(200, responseCode, initiator, 802, "fail", pkgName, pkgName);
                    } else if (initiator == -1) {
                        deactivationProcess(initiator, pkgName);
                    }
                    break;
            }

        } catch(Exception e) {
            KLMSLogger.e("processDeactivationResponse() has Exception.");
            e.printStackTrace();
            if (initiator == 900) {
                MDMBridge.sendResultToMDM(200, 4444, initiator, 802, "fail", pkgName, pkgName);
            } else if (initiator == -1) {
                deactivationProcess(initiator, pkgName);
            }
        } finally{
            // Runs after every response, including when an exception was caught.
            ProtectService.getInstance().stopProtect();
            KLMSLogger.i(TAG + "processDeactivationResponse().END");
        }
    }

    /**
     * This is the local teardown, and it is reused by both request and response failure paths.
     * Every exception, including one from an empty lookup, is only logged, and the rest of the
     * teardown is skipped.
     */
    public static void deactivationProcess(int initiator, String packageName) {
        KLMSLogger.i(TAG + "deactivationProcess().START");

        DataSource dataSource = DataSourceManager.getDataSource();
        try{
            String whereClause = "PACKAGE_NAME=?";
            String[] whereArgs = new String[] { packageName };
            DeviceData deviceData = new DeviceData();
            deviceData.setPackageName(packageName);
            List<DeviceData> deviceList;
            deviceList = dataSource.fetchData( whereClause, deviceData, "ASC", whereArgs);
            // Only the first matching row is used for the activation id and tracker id. A null or
            // empty list throws here before anything is deleted.
            int activationId = deviceList.get(0).get_id();
            String trackerId = deviceList.get(0).getTrackerId();

            // On-prem info 1 clears the on-prem preferences and re-arms alarms for rows with
            // on-prem info 2. enableAlarm opens a separate DataSource for this.
            if (deviceList.get(0).getOnPremInfo() == 1) {
                KLMSSharedPreferences.getInstance().clearOnPremData();
                enableAlarm();
            }
            // The alarm is keyed by the row id, so it is disabled before the row is deleted and
            // the id is lost.
            Systemprocess.disableAlarm(activationId);

            // Only MDM-initiated deactivations add the package itself to the notification list.
            // Rows that share the tracker id are always added below.
            if (initiator == 900) {
                KLMSLogger.d(TAG + "deactivationProcess().addNotificationAppList: " + packageName);
                KLMSSharedPreferences.getInstance().addNotificationAppList(packageName);
            }

            // Removes every deviceinfo row for this package, not just the first one.
            dataSource.deleteTables("deviceinfo", whereClause, whereArgs);

            // Tracker ID
            whereClause = "TRACKER_ID=?";
            whereArgs = new String[] { trackerId };
            deviceData = new DeviceData();
            deviceData.setTrackerId(trackerId);
            // The row deleted above no longer matches, so this finds only other packages activated
            // with the same tracker id.
            deviceList = dataSource.fetchData( whereClause, deviceData, "ASC", whereArgs);

            if (deviceList != null && !deviceList.isEmpty()) {
                for (DeviceData dataDevice : deviceList) {
                    if (dataDevice.getTrackerId().equals(trackerId)) {
                        KLMSLogger.d(TAG + "Same tracker ID Found. Add Notification and Show.");
                        KLMSSharedPreferences.getInstance().addNotificationAppList(dataDevice.getPackageName());
                        // Each sibling goes through the same steps as the main package:
                        // notification entry, alarm off, row deleted by its package name, then a
                        // container status check with 50.
                        Systemprocess.disableAlarm(dataDevice.get_id()); //disable alarm for corresponding activation record
                        whereClause = "PACKAGE_NAME=?";
                        whereArgs = new String[] { dataDevice.getPackageName() };
                        KLMSLogger.d(TAG + " Activation record is found with same tracker id. Deleting the record.");

                        dataSource.deleteTables("deviceinfo", whereClause, whereArgs);

                        ContainerModule.checkLicenseStatusToSendContainer(50, dataDevice.getPackageName());
                    }
                }
            }

            // Runs once no activation record is left. Preferences are wiped, and every request log
            // except the ATTRIBUTION_REQUEST type is deleted.
            if (dataSource.fetchData(null, new DeviceData()).size() == 0 ) {
                KLMSLogger.d(TAG + " No activation record is found. reseting shared pref");
                KLMSSharedPreferences.getInstance().clear();
                List<RequestLog> requestLogs = dataSource.fetchData(null, new RequestLog());
                if (requestLogs != null && !requestLogs.isEmpty()) {
                    KLMSLogger.d("removing all log data related to KLMS except RP log data.");
                    for(RequestLog log : requestLogs) {
                        int reqType = log.getRequestType();
                        // Logs are compared by the stored int against the enum ordinal, so
                        // reordering ProcessStates would change which logs survive.
                        if (reqType != ProcessStates.ATTRIBUTION_REQUEST.ordinal()) { // reserved (RP log)
                            dataSource.deleteData(log);
                        }
                    }
                }
            }

            // These run whether or not records remain, so a notification is shown after every
            // deactivation that gets this far.
            CallotherLicense.getInstance().KLM_Status_Change_Process();
            ContainerModule.checkLicenseStatusToSendContainer(50, packageName);
            KLMSUtility.showNotification(KLMSContextManager.getContext().getString(R.string.notification_content));

            // The table is re-read after the deletions and the preference wipe. A count of zero
            // means this was the last activation.
            List<DeviceData> deviceLst2 = dataSource.fetchData(null, new DeviceData());
            if (deviceLst2.size() == 0) {
                KLMSLogger.d(TAG + "deactivationProcess().This is last De-Activation !");
                KLMSUtility.SendIntentToKAP(2, false);

                // The EULA flag, both the preference and the secure setting klm_eula_shown, is
                // reset only when the SDK reports no licenses at all, either null or an empty
                // array.
                if (MDMBridge.getAllLicenseInfoFromSDK() == null || MDMBridge.getAllLicenseInfoFromSDK().length == 0) {
                    KLMSLogger.d(TAG + "deactivationProcess(). EULA sets False.");
                    KLMSSharedPreferences.getInstance().setEula(false);
                    Settings.Secure.putInt(KLMSContextManager.getContext().getContentResolver(), "klm_eula_shown", 0);
                }
            }
        } catch (final NullPointerException e) {
            KLMSLogger.e(TAG + "deactivationProcess() has NullPointerException.");
            e.printStackTrace();
        } catch (final RuntimeException e) {
            KLMSLogger.e(TAG + "deactivationProcess() has RuntimeException.");
            e.printStackTrace();
        } catch (final Exception e) {
            KLMSLogger.e(TAG + "deactivationProcess() has Exception.");
            e.printStackTrace();
        } finally {
            dataSource.close();
            KLMSLogger.i(TAG + "deactivationProcess().END");
        }
    }

    /**
     * Re-arms the alarm of each stored record whose on-prem info is 2 and leaves all others
     * untouched. Failures are only logged, and the data source is closed in every case.
     */
    public static void enableAlarm() {
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        try {
            List<DeviceData> deviceLst = dataSourceCheck.fetchData(null, new DeviceData());
            if (deviceLst.size() > 0) {
                for (DeviceData deviceData : deviceLst) {
                    if (deviceData.getOnPremInfo() == 2) {
                        Systemprocess.setUpAlarm(deviceData.get_id());
                    }
                }
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "enableAlarm() has Exception.");
            e.printStackTrace();
        } finally {
            dataSourceCheck.close();
        }
    }
}
