/*
 * Turns a license status, given directly or mapped from a numeric server result code, into actions
 * on the device. takeAction reacts to an activation's status by updating the notification app list
 * and stored records, reporting a result to the MDM bridge and checking container status;
 * takeActionGeneral only shows a popup for the status. deactivationProcess deletes an activation's
 * deviceinfo rows and those sharing its tracker ID, clearing shared preferences and request logs
 * once no rows remain. enableAlarm and disableAlarm set up or cancel alarms for stored rows whose
 * on-prem value is 2.
 */
package com.samsung.klmsagent.state;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.datamanager.KLMConstant;
import com.samsung.klmsagent.module.ContainerModule;
import com.samsung.klmsagent.process.MDMBridge;
import com.samsung.klmsagent.process.Systemprocess;
import com.samsung.klmsagent.util.DataBaseUtils;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.List;

/**
 * This class manage the license state and take appropriate action based on
 * error code
 */
public class LicenseState {
    /**
     * Set once by a constructor and never changed afterwards; both action methods switch on it.
     */
    private EnumSeries.LicenseStatus currentState;

    private static final String TAG = "State(): ";

    /**
     * Leaves currentState null; switching on a null enum throws NullPointerException, so
     * takeAction and takeActionGeneral must not be called on an instance built this way.
     */
    public LicenseState() {
    }

    /**
     * Constructor to assign LicenseStatus
     *
     * @param lStatus LicenseStatus
     */
    public LicenseState(EnumSeries.LicenseStatus lStatus) {
        // Stores the status as given; this is the only way to obtain UI_FORMAT_ERROR or
        // SMS_FORMAT_ERROR, which the error-code constructor never produces.
        this.currentState = lStatus;
    }

    /**
     * Constructor to assign LicenseStatus by mapping error code
     *
     * @param err_code Error Code
     */
    public LicenseState(int err_code) {
        KLMSLogger.d(TAG + "Check license state with Error Code : "
                + err_code);
        // Several codes can share a status: 1000, 3115 and 3125 all give ACTIVE, so takeAction
        // later reports 1000 to the MDM for any of them.
        switch (err_code) {
            case 1000:
            case 3115:
            case 3125:
                KLMSLogger.d(TAG + "LicenseStatus.ACTIVE");
                currentState = EnumSeries.LicenseStatus.ACTIVE;
                break;
            case 1005:
                KLMSLogger.d(TAG + "LicenseStatus.INTERNAl_SERVER_ERROR");
                currentState = EnumSeries.LicenseStatus.INTERNAl_SERVER_ERROR;
                break;
            case 3101:
                KLMSLogger.d(TAG + "LicenseStatus.EXPIRED");
                currentState = EnumSeries.LicenseStatus.EXPIRED;
                break;
            case 3102:
                KLMSLogger.d(TAG + "LicenseStatus.DEACTIVE");
                currentState = EnumSeries.LicenseStatus.DEACTIVE;
                break;
            case 3103:
                KLMSLogger.d(TAG + "LicenseStatus.INVALID");
                currentState = EnumSeries.LicenseStatus.INVALID;
                break;
            case 3104:
                KLMSLogger.d(TAG + "LicenseStatus.TERMINATED");
                currentState = EnumSeries.LicenseStatus.TERMINATED;
                break;
            case 3122:
                KLMSLogger.d(TAG + "LicenseStatus.QUANTITY_OVER");
                currentState = EnumSeries.LicenseStatus.QUANTITY_OVER;
                break;
            case 6001:
                KLMSLogger.d(TAG + "LicenseStatus.DATE_ERROR");
                currentState = EnumSeries.LicenseStatus.DATE_ERROR;
                break;
            case 7777:
                KLMSLogger.d(TAG + "LicenseStatus.EULA_NOT_AGRRED");
                currentState = EnumSeries.LicenseStatus.EULA_NOT_AGRRED;
                break;
            case 8888:
                KLMSLogger.d(TAG + "LicenseStatus.HTTP_ERROR");
                currentState = EnumSeries.LicenseStatus.HTTP_ERROR;
                break;
            case 9999:
                KLMSLogger.d(TAG + "LicenseStatus.NO_NETWORK");
                currentState = EnumSeries.LicenseStatus.NO_NETWORK;
                break;
            // Any unlisted code falls back to HTTP_ERROR, the same result as 8888; for example
            // 4000 gives HTTP_ERROR, and takeAction then does nothing but log.
            default:
                KLMSLogger.d(TAG + "Default+erroce code=" + err_code);
                currentState = EnumSeries.LicenseStatus.HTTP_ERROR;
                break;

        }
    }

    /**
     * Get Current State
     *
     * @return current LicenseStatus
     */
    public EnumSeries.LicenseStatus getCurrentState() {
        return currentState;
    }

    /**
     * Take Action based on current error code describes by LicenseStatus
     */
    public void takeAction(int activationId) {
        KLMSLogger.d(TAG + "takeAction(): "
                + "getCurrentState: " + getCurrentState());

        // The MDM ID for the activation is used as the package name for every lookup, notification
        // list update and MDM result below.
        String pkgName = DataBaseUtils.getMDMId(activationId);
        // Only ACTIVE, DEACTIVE, EXPIRED and TERMINATED trigger work; every other status reaches
        // the default branch and is only logged.
        switch (getCurrentState()) {
            case ACTIVE:
                KLMSLogger.d(TAG + "takeAction() : "
                        + "License state is ACTIVE.");
                // An active license takes the package off the notification app list and cancels
                // the stacked notification before the success result is reported.
                KLMSSharedPreferences.getInstance().deleteNotificationAppList(pkgName);
                KLMSUtility.getNotificationManager().cancel(
                        KLMConstant.NOTIFICATION_STACK_ID);
                MDMBridge.sendResultToMDM(200,
                        1000, -1,
                        801,
                        "success", pkgName, pkgName);

                // Container status is checked with 90 here and with 50 in the expired and
                // deactivation paths.
                ContainerModule.checkLicenseStatusToSendContainer(90,pkgName);
                break;

            case DEACTIVE:
                KLMSLogger.d(TAG + "takeAction() : "
                        + "License state is DEACTIVE.");
                // Deactivation runs first and swallows its own exceptions, so the 3102 result
                // below is sent even if the cleanup failed part way.
                deactivationProcess(DataBaseUtils.getMDMId(activationId));
                MDMBridge
                        .sendResultToMDM(
                                200,
                                3102,
                                -1,
                                801,
                                "fail",
                                pkgName,
                                pkgName);
                break;
            // Unlike DEACTIVE and TERMINATED, an expired license keeps its stored rows; it only
            // marks the package, and every package sharing its tracker ID, for notification.
            case EXPIRED:
                KLMSLogger.d(TAG + "takeAction() : "
                        + "License state is EXPIRED.");
                KLMSSharedPreferences.getInstance().addNotificationAppList(pkgName);
                // Opened for the tracker lookup only and closed in the finally block, whether or
                // not the lookup succeeds.
                DataSource dataSource = DataSourceManager.getDataSource();
                String trackerID = null;
                try {
                    DeviceData deviceData = new DeviceData();
                    String whereClause = "PACKAGE_NAME=?";
                    String[] whereArgs = {pkgName};
                    deviceData.setPackageName(pkgName);
                    List<DeviceData> deviceList = dataSource.fetchData(whereClause,
                            deviceData, "ASC", whereArgs);
                    // Takes the tracker ID from the first row for the package; if the lookup
                    // returns no rows, get(0) throws, the catch logs it, and the MDM result and
                    // notification below are still sent.
                    trackerID = deviceList.get(0).getTrackerId();
                    whereClause = "TRACKER_ID=?";
                    String[] whereArgs1 = {trackerID};
                    DeviceData trackerData = new DeviceData();
                    trackerData.setTrackerId(trackerID);
                    deviceList = dataSource.fetchData(whereClause, trackerData,
                            "ASC", whereArgs1);
                    // The package's own row also matches this tracker query, so the package is
                    // passed to addNotificationAppList a second time alongside any other packages
                    // sharing the tracker.
                    if (deviceList != null && !deviceList.isEmpty()) {
                        for (DeviceData devicedata : deviceList) {
                            if (devicedata.getTrackerId().equals(trackerID)) {
                                KLMSLogger.i(TAG + "Same tracker ID Found. Add Notification");
                                KLMSSharedPreferences.getInstance().addNotificationAppList(devicedata.getPackageName());
                            }
                        }
                    }
                } catch (Exception e) {
                    KLMSLogger.e("Common Unkown Exception.", e);
                } finally {
                    // Closing in finally releases the source even when the lookup throws.
                    dataSource.close();
                }

                // Reports 3101, the same code the error-code constructor maps to EXPIRED, with a
                // fail status.
                MDMBridge
                        .sendResultToMDM(
                                200,
                                3101,
                                -1,
                                801,
                                "fail",
                                pkgName,
                                pkgName);

                ContainerModule.checkLicenseStatusToSendContainer(50,pkgName);

                // The notification is shown after the MDM result and container check on every
                // expired path, including when the tracker lookup failed.
                KLMSUtility.showNotification(KLMSContextManager.getContext().getString(R.string.notification_content));

                break;
            case TERMINATED:
                KLMSLogger.d(TAG + "takeAction() : " + "License state is terminated");
                // Handled like DEACTIVE, running the full deactivation cleanup, but reports 3104,
                // the code mapped to TERMINATED.
                deactivationProcess(DataBaseUtils.getMDMId(activationId));
                MDMBridge.sendResultToMDM( 200,
                        3104,
                        -1,
                        801,
                        "fail", pkgName, pkgName);

                break;
            default:
                KLMSLogger.d(TAG + "takeAction(defalut) : No matching case.");
                break;
        }
    }

    /**
     * Removes the deviceinfo rows for the package and for packages sharing its tracker ID, cancels
     * their alarms and adds them to the notification app list. Rows are read before any delete so
     * the activation ID, tracker ID and on-prem value are still available; all failures, including
     * a package with no rows, are logged and swallowed.
     */
    public static void deactivationProcess(String pkgName) {

        KLMSLogger.i(TAG + "deactivationProcess().Start");

        // Opened once for every lookup and delete in this method and closed in finally.
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            String whereClause = "PACKAGE_NAME=?";
            String[] whereArgs = {pkgName};
            DeviceData deviceData = new DeviceData();
            deviceData.setPackageName(pkgName);
            List<DeviceData> deviceList = dataSource.fetchData(whereClause,
                    deviceData, "ASC", whereArgs);
            String trackerID = null;
            int activationID = -1;
            // The first row found for the package supplies the activation ID for its alarm and the
            // tracker ID for the second lookup; an empty result throws here and skips the rest of
            // the method apart from closing the source.
            activationID = deviceList.get(0).get_id();
            trackerID = deviceList.get(0).getTrackerId();

            // When the package's row has on-prem value 1, stored on-prem data is cleared and
            // alarms are set up for every stored row whose on-prem value is 2.
            if (deviceList.get(0).getOnPremInfo() == 1) {
                KLMSSharedPreferences.getInstance().clearOnPremData();
                enableAlarm();
            }
            Systemprocess.disableAlarm(activationID);
            KLMSSharedPreferences.getInstance().addNotificationAppList(pkgName);

            // The package's rows are deleted before the tracker query, so the loop below only sees
            // other packages that share the tracker ID.
            dataSource.deleteTables("deviceinfo", whereClause, whereArgs);
            whereClause = "TRACKER_ID=?";
            String[] whereArgs1 = {trackerID};
            DeviceData trackerData = new DeviceData();
            trackerData.setTrackerId(trackerID);
            deviceList = dataSource.fetchData(whereClause, trackerData, "ASC",
                    whereArgs1);
            if (deviceList != null && !deviceList.isEmpty()) {
                for (DeviceData devicedata : deviceList) {
                    if (devicedata.getTrackerId().equals(trackerID)) {
                        KLMSLogger.i(TAG + "Same tracker ID Found. Add Notification");
                        KLMSSharedPreferences.getInstance().addNotificationAppList(devicedata.getPackageName());
                        Systemprocess.disableAlarm(devicedata.get_id());
                        KLMSLogger.i(TAG + " Activation record is found with same tracker id. Deleting the record.");
                        // The delete uses the tracker-ID clause, so it removes all rows with that
                        // tracker at once; the list fetched above still drives the remaining
                        // passes.
                        dataSource.deleteTables("deviceinfo", whereClause, whereArgs1);
                    }
                }
            }

            /*
             * Reset shared preferences and request logs once no activation
             * record remains.
             */
            if (dataSource.fetchData(null, new DeviceData()).size() == 0) {
                KLMSLogger.i(TAG + " No activation record is found. reseting shared pref");
                KLMSSharedPreferences.getInstance().clear();
                // Request logs are read only to check for rows; when any exist, the whole log_db
                // table is emptied.
                List<RequestLog> requestLogs = dataSource.fetchData(null, new RequestLog());
                if (requestLogs != null && !requestLogs.isEmpty()) {
                    KLMSLogger.i("removing all log data related to KLMS");
                    dataSource.deleteTables("log_db", null, null);
                }
            }

            // Runs whether or not any rows remained, with the same value 50 as the expired path.
            ContainerModule.checkLicenseStatusToSendContainer(50,pkgName);

            // Shown only when nothing above threw; an exception anywhere earlier jumps to the
            // catch and skips the notification.
            KLMSUtility.showNotification(KLMSContextManager.getContext().getString(R.string.notification_content));
        } catch (Exception e) {
            KLMSLogger.e("Common Unkown Exception.", e);
        } finally {
            dataSource.close();
        }
    }

    /**
     * Reads all deviceinfo rows and sets up an alarm for each row whose on-prem value is 2; other
     * rows are left alone, and any failure is logged with the data source still closed.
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
            KLMSLogger.e(TAG + "Exception found: ", e);
        } finally {
            dataSourceCheck.close();
        }
    }

    /**
     * Mirror of enableAlarm: cancels the alarm for each row whose on-prem value is 2, using the
     * row's ID.
     */
    public static void disableAlarm() {
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        try {
            List<DeviceData> deviceLst = dataSourceCheck.fetchData(null, new DeviceData());
            if (deviceLst.size() > 0) {
                for (DeviceData deviceData : deviceLst) {
                    if (deviceData.getOnPremInfo() == 2) {
                        Systemprocess.disableAlarm(deviceData.get_id());
                    }
                }
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "Exception found: ", e);
        } finally {
            dataSourceCheck.close();
        }
    }

    /**
     * Take General Action based on current error code describes by LicenseStatus
     */
    public void takeActionGeneral() {
        // Shows one popup per status; ACTIVE also cancels the stacked notification, while the
        // failure statuses other than UI_FORMAT_ERROR, EULA_NOT_AGRRED and NO_NETWORK share the
        // license_check_fail message.
        switch (getCurrentState()) {

            case ACTIVE:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "ACTIVE");
                KLMSUtility.getNotificationManager().cancel(
                        KLMConstant.NOTIFICATION_STACK_ID);
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_validation_success));
                break;
            case DEACTIVE:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "DEACTIVE");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));

                break;
            case EXPIRED:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "EXPIRED");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));
                break;
            case TERMINATED:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "TERMINATED");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));
                break;
            // UI_FORMAT_ERROR can only arrive through the LicenseStatus constructor, as no error
            // code maps to it.
            case UI_FORMAT_ERROR:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "UI_FORMAT_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.user_input_license_key_ui_error));
                break;
            // EULA_NOT_AGRRED comes from code 7777 and gets its own message rather than the
            // generic failure.
            case EULA_NOT_AGRRED:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "EULA_NOT_AGRRED");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.klms_eula_disagree));
                break;
            // NO_NETWORK comes from code 9999 and shows the network_not_available string.
            case NO_NETWORK:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "NO_NETWORK");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.network_not_available));
                break;
            case SMS_FORMAT_ERROR:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "SMS_FORMAT_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));
                break;
            case INTERNAl_SERVER_ERROR:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "INTERNAl_SERVER_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));
                break;
            case HTTP_ERROR:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "HTTP_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));
                break;
            case DATE_ERROR:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "DATE_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));
                break;
            case INVALID:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "INVALID");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));
                break;
            case QUANTITY_OVER:
                KLMSLogger.d(TAG + "takeActionGeneral() : "
                        + "QUANTITY_OVER");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().
                        getString(R.string.license_check_fail));
                break;
            // Statuses without a case here only produce a log line and no popup.
            default:
                KLMSLogger.d(TAG + "takeActionGeneral() : " + "License state is not active.");
                break;
        }
    }

}
