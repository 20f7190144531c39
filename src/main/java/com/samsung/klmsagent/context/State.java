/*
 * Turns a license server result code, or a given status, into a license status and then applies
 * that status's side effects. takeAction(activationId) works per activation. ACTIVE clears
 * notifications. EXPIRED flags every package that shares the expired package's tracker id.
 * DEACTIVE and TERMINATED run deactivationProcess, which deletes activation rows and, if none
 * remain, resets preferences and logs. takeActionGeneral only shows a popup per status. The status
 * is the only instance state; it is set once by a constructor and never changed afterwards.
 */
package com.samsung.klmsagent.context;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.services.i.ContainerStateImpl;
import com.samsung.klmsagent.services.i.DeviceServices;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.services.i.StateImplV2;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.List;

/**
 * Class to handle actions for appropriate license state
 */
public class State {
    /**
     * Stays null when the no-arg constructor is used; both takeAction methods switch on it, and a
     * switch on a null enum throws NullPointerException, so that constructor needs a status set
     * some other way before either method is called.
     */
    private KLMSConstant.LicenseStatus currentState;

    private static final String TAG = "State(): ";

    public State() {
    }

    public State(KLMSConstant.LicenseStatus currentState) {
        this.currentState = currentState;
    }

    /**
     * Several codes share a status: 1000, 3115 and 3125 all become ACTIVE. Any unlisted code falls
     * to HTTP_ERROR, so for example 404 ends up as HTTP_ERROR rather than failing. UI_FORMAT_ERROR
     * and SMS_FORMAT_ERROR are never produced here and arise only through the enum constructor.
     */
    public State(int errorCode) {
        KLMSLogger.d(TAG + "Check license state with Error Code : " + errorCode);

        switch (errorCode) {
            case 1000:
                KLMSLogger.d(TAG + "LicenseStatus.ACTIVE");
                currentState = KLMSConstant.LicenseStatus.ACTIVE;
                break;
            case 3101:
                KLMSLogger.d(TAG + "LicenseStatus.EXPIRED");
                currentState = KLMSConstant.LicenseStatus.EXPIRED;
                break;
            case 3102:
                KLMSLogger.d(TAG + "LicenseStatus.DEACTIVE");
                currentState = KLMSConstant.LicenseStatus.DEACTIVE;
                break;
            case 3103:
                KLMSLogger.d(TAG + "LicenseStatus.INVALID");
                currentState = KLMSConstant.LicenseStatus.INVALID;
                break;
            case 3104:
                KLMSLogger.d(TAG + "LicenseStatus.TERMINATED");
                currentState = KLMSConstant.LicenseStatus.TERMINATED;
                break;
            case 3115:
                KLMSLogger.d(TAG + "LicenseStatus.ACTIVE");
                currentState = KLMSConstant.LicenseStatus.ACTIVE;
                break;
            case 3122:
                KLMSLogger.d(TAG + "LicenseStatus.QUANTITY_OVER");
                currentState = KLMSConstant.LicenseStatus.QUANTITY_OVER;
                break;
            case 3125:
                KLMSLogger.d(TAG + "LicenseStatus.ACTIVE");
                currentState = KLMSConstant.LicenseStatus.ACTIVE;
                break;
            case 9999:
                KLMSLogger.d(TAG + "LicenseStatus.NO_NETWORK");
                currentState = KLMSConstant.LicenseStatus.NO_NETWORK;
                break;
            case 8888:
                KLMSLogger.d(TAG + "LicenseStatus.HTTP_ERROR");
                currentState = KLMSConstant.LicenseStatus.HTTP_ERROR;
                break;
            case 7777:
                KLMSLogger.d(TAG + "LicenseStatus.EULA_NOT_AGRRED");
                currentState = KLMSConstant.LicenseStatus.EULA_NOT_AGRRED;
                break;
            case 6001:
                KLMSLogger.d(TAG + "LicenseStatus.DATE_ERROR");
                currentState = KLMSConstant.LicenseStatus.DATE_ERROR;
                break;
            case 1005:
                KLMSLogger.d(TAG + "LicenseStatus.INTERNAl_SERVER_ERROR");
                currentState = KLMSConstant.LicenseStatus.INTERNAl_SERVER_ERROR;
                break;
            default: {
                KLMSLogger.d(TAG + "Default+erroce code=" + errorCode);
                currentState = KLMSConstant.LicenseStatus.HTTP_ERROR;
                break;
            }
        }
    }

    public KLMSConstant.LicenseStatus getCurrentState() {
        return currentState;
    }

    /**
     * Performs the action matching the current license state for the given activation
     */
    public void takeAction(int activationId) {
        KLMSLogger.d(TAG + "takeAction(): getCurrentState: " + getCurrentState());

        // Looked up once for the reporting and preference calls; the TERMINATED and DEACTIVE
        // branches repeat the same lookup to get the package passed to deactivationProcess.
        String pkgName = KLMSValidator.getMDMId(activationId);
        switch (getCurrentState()) {
            case TERMINATED: {
                KLMSLogger.d(TAG + "takeAction() : License state is terminated");
                deactivationProcess(KLMSValidator.getMDMId(activationId));
                // Reports the failure with 3104, the same code the int constructor maps to
                // TERMINATED; DEACTIVE and EXPIRED likewise report 3102 and 3101.
                KLMSValidator.processError(200,
                        3104, -1,
                        801, "fail", pkgName);
                break;
            }
            case ACTIVE: {
                KLMSLogger.d(TAG + "takeAction() : License state is ACTIVE.");
                // An active license takes the package off the notification list and cancels the
                // stacked notification that EXPIRED and deactivationProcess raise.
                KLMSSharedPreferences.getInstance().deleteNotificationAppList(pkgName);
                KLMSUtility.getNotificationManager().cancel(KLMSConstant.NOTIFICATION_STACK_ID);
                KLMSValidator.processError(200,
                        1000, -1,
                        801, "success", pkgName);
                // ACTIVE passes 90 here, while EXPIRED and deactivationProcess pass 50 for the
                // same package.
                ContainerStateImpl.checkLicenseStatusToSendContainer(
                        90, pkgName);
                break;
            }
            case DEACTIVE: {
                KLMSLogger.d(TAG + "takeAction() : License state is DEACTIVE.");
                deactivationProcess(KLMSValidator.getMDMId(activationId));
                KLMSValidator.processError(200,
                        3102, -1,
                        801, "fail", pkgName);
                break;
            }
            case EXPIRED: {
                KLMSLogger.d(TAG + "takeAction() : License state is EXPIRED.");

                // The expired package is flagged before any database work, so it stays flagged
                // even if the lookups below throw.
                KLMSSharedPreferences.getInstance().addNotificationAppList(pkgName);

                DataSource dataSource = DataSourceManager.getDataSource();

                try {
                    final String SELECTION_CLAUSE = "PACKAGE_NAME=?";
                    final String[] SELECTION_CLAUSE_ARGS = {pkgName};
                    String trackerID = null;
                    List<DeviceData> list = null;

                    DeviceData widgetDeviceData = new DeviceData();
                    widgetDeviceData.setPackageName(pkgName);
                    list = dataSource
                            .fetchData(SELECTION_CLAUSE, widgetDeviceData, "ASC", SELECTION_CLAUSE_ARGS);

                    // Only the first row for the package supplies the tracker id; an empty result
                    // makes get(0) throw, which the catch below logs, skipping the sibling
                    // flagging but not the report and notification that follow the try.
                    trackerID = list.get(0).getTrackerId();
                    final String TRACKER_SELECTION_CLAUSE = "TRACKER_ID=?";
                    final String[] TRACKER_SELECTION_CLAUSE_ARGS = {trackerID};

                    DeviceData deviceData = new DeviceData();
                    deviceData.setTrackerId(trackerID);
                    list = dataSource
                            .fetchData(TRACKER_SELECTION_CLAUSE, deviceData, "ASC", TRACKER_SELECTION_CLAUSE_ARGS);

                    // Every row sharing the tracker id, including the expired package's own row,
                    // adds its package to the notification list, so all activations under one
                    // tracker are flagged together.
                    if (list != null && !list.isEmpty()) {
                        for (DeviceData devicedata : list) {
                            if (devicedata.getTrackerId().equals(trackerID)) {
                                KLMSLogger.u("State(): Same tracker ID Found. Add Notification");
                                KLMSSharedPreferences.getInstance()
                                        .addNotificationAppList(devicedata.getPackageName());
                            }
                        }
                    }
                } catch (Exception e) {
                    KLMSLogger.e("Common Unkown Exception.", e);
                } finally {
                    // The data source is closed whether the lookups succeed or throw, and before
                    // the reporting calls below.
                    dataSource.close();
                }

                // The report, container update and notification sit outside the try, so they run
                // even when the database lookups failed.
                KLMSValidator.processError(200,
                        3101, -1,
                        801, "fail", pkgName);
                ContainerStateImpl.checkLicenseStatusToSendContainer(
                        50, pkgName);

                KLMSUtility.showNotification(
                        KLMSContextManager.getContext().getString(R.string.notification_content));
                break;
            }
            default: {
                KLMSLogger.d(TAG + "takeAction(defalut) : No matching case.");
                break;
            }
        }
    }

    /**
     * Common Deactivation process from DEACTIVE and Terminated state.
     */
    public static void deactivationProcess(final String pkgName) {
        // Removes every activation row that shares the tracker id of the given package, disabling
        // each row's alarm and flagging each package for notification. When no device rows remain,
        // it clears shared preferences and the log table. Any exception is logged and stops the
        // remaining steps, including the container update and the notification.
        KLMSLogger.u(TAG + "deactivationProcess().Start");
        DataSource dataSource = DataSourceManager.getDataSource();

        try {
            final String SELECTION_CLAUSE = "PACKAGE_NAME=?";
            final String[] SELECTION_CLAUSE_ARGS = {pkgName};

            List<DeviceData> deviceDatalist = null;
            DeviceData deviceData = new DeviceData();
            deviceData.setPackageName(pkgName);
            deviceDatalist = dataSource
                    .fetchData(SELECTION_CLAUSE, deviceData, "ASC", SELECTION_CLAUSE_ARGS);

            // Only the first matching row is used; an empty result throws here before anything is
            // deleted, so nothing changes for an unknown package.
            int _id = deviceDatalist.get(0).get_id();
            String trackerID = deviceDatalist.get(0).getTrackerId();

            // Rows marked with on-prem info 1 also clear the stored on-prem data and call
            // DeviceServices.enableAlarm before the row is removed.
            if (deviceDatalist.get(0).getOnPremInfo() == 1) {
                KLMSSharedPreferences.getInstance().clearOnPremData();
                DeviceServices.enableAlarm();
            }

            // The alarm is disabled by the row id read above, because after the delete on the next
            // lines the row can no longer be fetched.
            StateImplV2.disableAlarm(_id);
            KLMSSharedPreferences.getInstance().addNotificationAppList(pkgName);
            // This delete matches by package name only; other packages registered under the same
            // tracker id survive it and are handled by the tracker query below.
            dataSource.deleteTables("deviceinfo", SELECTION_CLAUSE, SELECTION_CLAUSE_ARGS);

            final String TRACKER_SELECTION_CLAUSE = "TRACKER_ID=?";
            final String[] TRACKER_SELECTION_CLAUSE_ARGS = {trackerID};

            DeviceData deviceDataTotal = new DeviceData();
            deviceDataTotal.setTrackerId(trackerID);
            // The tracker-id query returns the remaining rows of the same tracker, and the list is
            // fetched once before the loop runs.
            deviceDatalist = dataSource
                    .fetchData(TRACKER_SELECTION_CLAUSE, deviceDataTotal, "ASC", TRACKER_SELECTION_CLAUSE_ARGS);

            if (deviceDatalist != null && !deviceDatalist.isEmpty()) {
                for (DeviceData devicedata : deviceDatalist) {
                    if (devicedata.getTrackerId().equals(trackerID)) {
                        KLMSLogger.u("State(): Same tracker ID Found. Add Notification");
                        KLMSSharedPreferences.getInstance()
                                .addNotificationAppList(devicedata.getPackageName());
                        StateImplV2.disableAlarm(devicedata.get_id());
                        KLMSLogger.u("State(): "
                                + " Activation record is found with same tracker id. Deleting the record.");

                        // Each matching iteration issues the same delete over the whole tracker
                        // id, not just this row. Because the list was already fetched, the loop
                        // still visits, flags and disables the alarm of every row it holds.
                        dataSource.deleteTables("deviceinfo",
                                TRACKER_SELECTION_CLAUSE, TRACKER_SELECTION_CLAUSE_ARGS);
                    }
                }
            }

            // A null selection fetches all device rows; an empty result means the device has no
            // activation left at all.
            deviceDatalist = dataSource.fetchData(null, new DeviceData());

            if (deviceDatalist.size() == 0) {
                KLMSLogger.u("State(): "
                        + " No activation record is found. reseting shared pref");
                // Shared preferences are reset only when no activation remains; log_db is then
                // emptied only if it still holds request log entries.
                KLMSSharedPreferences.getInstance().clear();
                List<RequestLog> logData = null;
                logData = dataSource.fetchData(null, new RequestLog());
                if (logData != null && !logData.isEmpty()) {
                    KLMSLogger.u("removing all log data related to KLMS");
                    dataSource.deleteTables("log_db", null, null);
                }
            }
            // These calls run only when every earlier step succeeded, because any exception jumps
            // straight to the catch.
            ContainerStateImpl.checkLicenseStatusToSendContainer(
                    50, pkgName);
            KLMSUtility.showNotification(
                    KLMSContextManager.getContext().getString(R.string.notification_content));
        } catch (Exception e) {
            KLMSLogger.e("Common Unkown Exception.", e);
        } finally {
            dataSource.close();
        }
    }

    /**
     * Shows a popup for the current status and changes no stored data. ACTIVE also cancels the
     * stacked notification. UI_FORMAT_ERROR, EULA_NOT_AGRRED and NO_NETWORK each get their own
     * message, and the other listed failures share the license_check_fail text.
     */
    public void takeActionGeneral() {
        switch (getCurrentState()) {
            case ACTIVE: {
                KLMSLogger.d(TAG + "takeActionGeneral() : ACTIVE");
                KLMSUtility.getNotificationManager().cancel(KLMSConstant.NOTIFICATION_STACK_ID);
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_validation_success));
                break;
            }
            case DEACTIVE: {
                KLMSLogger.d(TAG + "takeActionGeneral() : DEACTIVE");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            case EXPIRED: {
                KLMSLogger.d(TAG + "takeActionGeneral() : EXPIRED");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            case TERMINATED: {
                KLMSLogger.d(TAG + "takeActionGeneral() : TERMINATED");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            case UI_FORMAT_ERROR: {
                KLMSLogger.d(TAG + "takeActionGeneral() : UI_FORMAT_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.user_input_license_key_ui_error));
                break;
            }
            case EULA_NOT_AGRRED: {
                KLMSLogger.d(TAG + "takeActionGeneral() : EULA_NOT_AGRRED");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.klms_eula_disagree));
                break;
            }
            case NO_NETWORK: {
                KLMSLogger.d(TAG + "takeActionGeneral() : NO_NETWORK");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.network_not_available));
                break;
            }
            case SMS_FORMAT_ERROR: {
                KLMSLogger.d(TAG + "takeActionGeneral() : SMS_FORMAT_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            case INTERNAl_SERVER_ERROR: {
                KLMSLogger.d(TAG + "takeActionGeneral() : INTERNAl_SERVER_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            case HTTP_ERROR: {
                KLMSLogger.d(TAG + "takeActionGeneral() : HTTP_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            case DATE_ERROR: {
                KLMSLogger.d(TAG + "takeActionGeneral() : DATE_ERROR");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            case INVALID: {
                KLMSLogger.d(TAG + "takeActionGeneral() : INVALID");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            case QUANTITY_OVER: {
                KLMSLogger.d(TAG + "takeActionGeneral() : QUANTITY_OVER");
                KLMSLogger.popupNew(KLMSContextManager.getContext(), KLMSContextManager.getContext().getString(R.string.license_check_fail));
                break;
            }
            // Any status not listed above is only logged, with no popup.
            default: {
                KLMSLogger.d(TAG + "takeActionGeneral() : License state is not active.");
                break;
            }
        }
    }
}
