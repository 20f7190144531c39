/*
 * Sends a device activation request to the license server and then applies the server's answer on
 * the device. The request side builds JSON from the bean's license key and collected device
 * details. It hands that JSON to an LMAsyncTask aimed at the install endpoint, together with the
 * same bean. The response side writes or updates one DeviceData row per package, schedules that
 * row's alarm and reports the outcome to MDM. Whatever the outcome, the response side closes its
 * data source and stops the protect service in its finally block.
 */
package com.samsung.klmsagent.module;

import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.klm.KLMActivationBean;
import com.samsung.klmsagent.bean.klm.KLMActivationRequestBean;
import com.samsung.klmsagent.bean.klm.KLMActivationResponseBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.DataManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.datamanager.KLMConstant;
import com.samsung.klmsagent.deviceinfo.DeviceInfoCollector;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.MDMBridge;
import com.samsung.klmsagent.process.Systemprocess;
import com.samsung.klmsagent.service.ProtectService;
import com.samsung.klmsagent.state.LicenseState;
import com.samsung.klmsagent.util.CallotherLicense;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles KLM license activation requests and their server responses.
 */
public class KLMActivationModule extends ModuleBase {
    /**
     * Prefix put in front of every log line and every exception message built in this class.
     */
    private static final String TAG = "KLMActivationModule(): ";

    /**
     * Builds the activation request and sends it to the KLMS server.
     */
    public void processActivationRequest(KLMActivationBean mActivationBean) {
        KLMSLogger.i(TAG + "processActivationRequest().START");
        KLMSSharedPreferences psKLMS = KLMSSharedPreferences.getInstance();
        try {

            // Built from the application context and passed to DataManager, which fills the device
            // fields of the request JSON.
            DeviceInfoCollector mCollect = new DeviceInfoCollector(KLMSContextManager.getContext());

            JSONObject mRequest = null;

            String licKey = mActivationBean.getActivationRequestBean().getLicenseKey();

            /* Check for Licence Key before processing further */
            if (licKey == null) {
                // A missing license key is turned into an exception so that the generic catch
                // below reports a 1001 failure to MDM.
                throw new Exception(TAG + "LicenseKey is null.");
            } else {
                /* Compose Json object*/
                mRequest = DataManager.compriseKLMActivationRequestData(mActivationBean.getActivationRequestBean(), mCollect);
                /* Send Activation Request to KLMS Server */
                if (mRequest == null) {
                    throw new Exception(TAG + "compriseRegisterRequestData return Null.");
                } else {
                    // Without rights for "enrollDevice" the method returns quietly, so MDM gets no
                    // result, although the finally block still logs END.
                    if(!KLMSUtility.checkRightsToCallUrl("enrollDevice")){
                        KLMSLogger.d(TAG + "processActivationRequest(): No authorized to call this url.");
                        return;
                    }
                    String KLMServerUrl = psKLMS.getKLMSServerAddr();
                    // The install path is appended to the configured server address, and the bean
                    // is passed along with the KLM_ACTIVATE_REQUEST state.
                    LMAsyncTask LAT = new LMAsyncTask(mRequest, KLMServerUrl + "/klm-rest/v3/device/install.do", ProcessStates.KLM_ACTIVATE_REQUEST, mActivationBean);
                    startAsyncTask(LAT, ProcessStates.KLM_ACTIVATE_REQUEST.toString());
                }
            }
        } catch (InterruptedException e) {
            KLMSLogger.e(TAG + "processActivationRequest() has InterruptedException.");
            e.printStackTrace();
        } catch (Exception e) {
            KLMSLogger.e(TAG + "processActivationRequest() has Exception.");
            e.printStackTrace();
            // Any other failure reports result 1001 to MDM, using the package name from the
            // request bean.
            MDMBridge.sendResultToMDM(200, 1001, 900, 800, "fail", mActivationBean.getActivationRequestBean().getPackageName(), mActivationBean.getRequestPackageName());
        } finally {
            KLMSLogger.i(TAG + "processActivationRequest().END");
        }

    }

    /**
     * Stores the activation result from the server and reports it to MDM.
     */
    public void processActivationResponse(KLMActivationBean mActivationBean) {
        KLMSLogger.i(TAG + "processActivationResponse().START");
        DataSource dataStore = DataSourceManager.getDataSource();
        // Becomes true only when this response inserts a new row rather than updating an existing
        // one.
        boolean isFirstActivation = false;
        int REASON_ACTIVATED = 1;
        String packageName = null;
        try {
            DeviceData ddInfo = new DeviceData();

            // Time is stored as a decimal string of epoch milliseconds.
            ddInfo.setTime(System.currentTimeMillis() + "");
            KLMActivationRequestBean reqBean = mActivationBean.getActivationRequestBean();
            packageName = reqBean.getPackageName();
            KLMActivationResponseBean resBean = mActivationBean.getActivationResponseBean();
            final int responseCodePositive = 1000;
            int responseCode = resBean.getResponseCode();
            KLMSLogger.d(TAG + "processActivationResponse(): responseCode:" + responseCode);
            // Both 1000 and 3115 take the success branch. For example, a response code of 3115
            // stores the row and reports "success" with 3115 passed through to MDM.
            if (responseCode == responseCodePositive || responseCode == 3115 ) {
                KLMSLogger.d(TAG + "processActivationResponse(): Device enrolled successfully.");
                ddInfo.setTrackerId(resBean.getDeviceTrackerId());
                // The stored package name comes from the server response, but the lookup below
                // uses the package name from the device-side request.
                ddInfo.setPackageName(resBean.getPakcageName());
                ddInfo.setNextValidation(resBean.getNextValidation() + "");
                ddInfo.setExpiry(resBean.getExpiry() + "");
                ddInfo.setLicenseStatus(EnumSeries.LicenseStatus.ACTIVE.getCode());
                KLMSLogger.d(TAG + "pkgName(server): " + resBean.getPakcageName() + " |(device): " + packageName);

                // The key type is compared without regard to case. For an on-premise key, the
                // alarms of already stored rows marked 2 are disabled before this row is marked 1.
                if (EnumSeries.LicenseKeyType.KNOX_TYPE_ONS.toString().equalsIgnoreCase(reqBean.getLicenseKeyType())) {
                    KLMSLogger.d(TAG + "processActivationResponse().ON_PREMISE");
                    disableAlarm();
                    ddInfo.setOnPremInfo(1);
                } else {
                    KLMSLogger.d(TAG + "processActivationResponse().NORMAL");
                    ddInfo.setOnPremInfo(2);
                }
                ddInfo.setAlarmTime("");
                String[] whereArgs = new String[] { packageName };
                // Rows are matched on the request's package name in ascending order, and only the
                // first match is used.
                List<DeviceData> devLst = dataStore.fetchData("PACKAGE_NAME=?", ddInfo, "ASC", whereArgs);

                int dataID = 0;
                if(devLst!=null && !devLst.isEmpty()) {
                    dataID = devLst.get(0).get_id();
                    KLMSLogger.d(TAG + "Updating TrackID1 for activation id: " + dataID);
                    // Copying the existing _id makes the "_id=?" update hit that row instead of
                    // adding a duplicate.
                    ddInfo.set_id(devLst.get(0).get_id());
                    ddInfo.setTime(System.currentTimeMillis() + "");
                    dataStore.updateData("_id=?", ddInfo);
                } else  {
                    KLMSLogger.d(TAG + "Saved new activation data in database:");
                    // After the insert, the row is fetched again to learn its generated _id. The
                    // code reads element 0 and expects the fetch to return the row just saved.
                    dataStore.saveData(ddInfo);
                    List<DeviceData> devLst2 = dataStore.fetchData("PACKAGE_NAME=?", ddInfo, "ASC", whereArgs);
                    dataID = devLst2.get(0).get_id();
                    KLMSLogger.d(TAG + "activation id: " + dataID);
                    isFirstActivation = true;
                }
                LicenseState mLicenseState = new LicenseState(responseCode);
                mLicenseState.takeActionGeneral();
                KLMSSharedPreferences.getInstance().deleteNotificationAppList(packageName);
                KLMSUtility.getNotificationManager().cancel(KLMConstant.NOTIFICATION_STACK_ID);

                // The alarm is tied to the row id found or created above.
                Systemprocess.setUpAlarm(dataID);
                MDMBridge.sendResultToMDM(200, responseCode, 900, 800, "success", packageName, mActivationBean.getRequestPackageName());

                ContainerModule.checkLicenseStatusToSendContainer(90, packageName);

                // All rows are counted so the first-activation signal goes out only when this
                // insert produced the sole row. With no earlier rows the size is 1 and the signal
                // is sent. If another package is already stored the size is 2 and nothing is sent.
                List<DeviceData> devList = dataStore.fetchData(null, new DeviceData());

                if (isFirstActivation && devList.size() == 1) {
                    KLMSUtility.SendIntentToKAP(REASON_ACTIVATED, true);
                    KLMSLogger.d(TAG + "processActivationResponse().This is first Activation !");
                }
                CallotherLicense.getInstance().KLM_Active_Process();
            } else {
                KLMSLogger.d(TAG + "processActivationResponse(): Failed");
                // On failure the server's code drives LicenseState and is passed unchanged to MDM
                // as "fail".
                LicenseState mLicenseState = new LicenseState(responseCode);
                mLicenseState.takeActionGeneral();
                MDMBridge.sendResultToMDM(200, responseCode, 900, 800, "fail", packageName, mActivationBean.getRequestPackageName());
            }
        } catch (JSONException e) {
            KLMSLogger.e(TAG + "processActivationResponse() has JSONException.");
            e.printStackTrace();
            LicenseState mLicenseState = new LicenseState(8888);
            mLicenseState.takeActionGeneral();
            MDMBridge.sendResultToMDM(400, 8888, 900, 800, "fail", packageName, mActivationBean.getRequestPackageName());
        } catch (Exception e) {
            KLMSLogger.e(TAG + "processActivationResponse() has Exception.");
            e.printStackTrace();
            LicenseState mLicenseState = new LicenseState(8888);
            mLicenseState.takeActionGeneral();
            MDMBridge.sendResultToMDM(400, 8888, 900, 800, "fail", packageName, mActivationBean.getRequestPackageName());
        } finally {
            // Runs on every path, so the data source is closed and protection stopped even after
            // an exception.
            dataStore.close();
            /* stop service */
            ProtectService.getInstance().stopProtect();
            KLMSLogger.i(TAG + "processActivationResponse().END");
        }
    }

    /**
     * Disables the alarms of all stored activations that are not on-premise.
     */
    public static void disableAlarm() {
        // Obtains its own data source and closes it in finally, independent of any source the
        // caller holds.
        DataSource dataStoreCheck = DataSourceManager.getDataSource();
        try {
            List<DeviceData> devLst = dataStoreCheck.fetchData(null, new DeviceData());
            if(devLst.size() >0){
                for (DeviceData elem : devLst) {
                    // Only rows marked 2, the non-on-premise setting, lose their alarm; rows
                    // marked 1 are skipped.
                    if(elem.getOnPremInfo()==2) {
                        Systemprocess.disableAlarm(elem.get_id());
                    }
                }
            }
        } catch (Exception ce) {
            // Errors are logged and swallowed, so an on-premise activation continues even if
            // disabling alarms fails.
            KLMSLogger.e(TAG + "Exception found: ", ce);
        } finally {
            dataStoreCheck.close();
        }
    }
}
