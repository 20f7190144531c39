/*
 * Receives system and enterprise broadcasts and routes each one to license, container, ELM or
 * device-state handlers. onHandleIntent first rebuilds its handler objects, then looks up the
 * action string in getActionMapper, then switches on the BroadcastAction it gets back; an unmapped
 * action is only logged. The instance and the two lookup maps are static. getContext reads the
 * static instance and falls back to KLMSContextManager when there is none. The static mHandler
 * retries HTTP requests: it reads the request type from the message's what, and for a retry it
 * reads the attempt count and connection type from the data bundle, then starts an asynchronous
 * call on a fixed path.
 */
package com.samsung.klmsagent.services;

import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserManager;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.http.CallState;
import com.samsung.klmsagent.http.KLMSHTTPOnPremise;
import com.samsung.klmsagent.http.KLMSHttpAsynchCall;
import com.samsung.klmsagent.service.ProtectService;
import com.samsung.klmsagent.services.i.ContainerServices;
import com.samsung.klmsagent.services.i.ContainerStateImpl;
import com.samsung.klmsagent.services.i.DeviceServices;
import com.samsung.klmsagent.services.i.ELMServices;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.services.i.StateImplV2;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As an IntentService, onHandleIntent runs on a worker thread and handles queued intents one at a
 * time. The handler fields below are therefore only touched by one intent at a time.
 */
public class KLMSIntentService extends IntentService {

    /**
     * Set by both constructors and again in onCreate, and cleared in onDestroy. getContext reads
     * it from any thread.
     */
    private static KLMSIntentService mKLMSIntentService = null;
    /**
     * This field and the three after it are replaced at the start of every onHandleIntent call. No
     * handler state carries over from one intent to the next.
     */
    private KLMSServices<DeviceData> mDeviceHandler;
    private KLMSServices<ContainerData> mContainerHandler;
    private States mState;
    private ELMStates mELMState;
    private ContainerStates mContainerState;
    private static final String TAG = "KLMSIntentService(): ";
    /**
     * Built on the first call to getActionMapper and then reused for the life of the process.
     */
    private static Map<String, BroadcastAction> actionMapper = null;
    /**
     * Built on the first call to getUrlToPolicyMapper. Full request paths and short names can map
     * to the same policy name, for example "/klm-rest/enrollContainer.do" and "enrollContainer"
     * both give "enrollContainer".
     */
    private static Map<String, String> urlToPolicyMapper = null;

    public KLMSIntentService(String name) {
        super(name);
        mKLMSIntentService = this;
    }

    /**
     * Android creates services through the public no-argument constructor. The name passed to
     * super is the name of the worker thread.
     */
    public KLMSIntentService() {
        super("KLMSAGENT");
        mKLMSIntentService = this;
    }

    /**
     * Falls back to KLMSContextManager's context when no instance exists or it has no base context
     * yet. That happens before the service is attached, and after onDestroy has cleared the
     * instance.
     */
    public static Context getContext() {
        if (mKLMSIntentService == null || mKLMSIntentService.getBaseContext() == null) {
            return KLMSContextManager.getContext();
        }
        return mKLMSIntentService.getApplicationContext();
    }

    /**
     * Several action strings collapse to one value, for example ".created" and ".created.b2b" both
     * give CONTAINER_CREATED. The b2c variants get their own values, but onHandleIntent still
     * sends them to the same listener. An action missing from this map makes get return null, and
     * onHandleIntent only logs that case.
     */
    public static Map<String, BroadcastAction> getActionMapper() {
        if (actionMapper == null) {
            actionMapper = new HashMap<String, BroadcastAction>();
            actionMapper.put("com.sec.knox.containeragent.klms.created", BroadcastAction.CONTAINER_CREATED);
            actionMapper.put("com.sec.knox.containeragent.klms.removed", BroadcastAction.CONTAINER_REMOVED);
            actionMapper.put("com.sec.knox.containeragent.klms.created.b2b", BroadcastAction.CONTAINER_CREATED);
            actionMapper.put("com.sec.knox.containeragent.klms.removed.b2b", BroadcastAction.CONTAINER_REMOVED);
            actionMapper.put("com.sec.knox.containeragent.klms.licensekey.check",
                    BroadcastAction.CONTAINER_LICENSE_CHECK);
            actionMapper.put("com.sec.knox.containeragent.klms.created.b2c", BroadcastAction.CONTAINER_CREATE_B2C);
            actionMapper.put("com.sec.knox.containeragent.klms.removed.b2c", BroadcastAction.CONTAINER_REMOVED_B2C);
            actionMapper.put("edm.intent.action.knox_license.registration.internal", BroadcastAction.LICENSE_ACTIVATION);
            actionMapper.put("edm.intent.action.knox_license.registration.internal_umc",
                    BroadcastAction.LICENSE_ACTIVATION_UMC);
            actionMapper.put("edm.intent.action.knox_license.deactivation.internal",
                    BroadcastAction.LICENSE_DEACTIVATION);
            actionMapper.put("com.samsung.klmsagent.alarm.intent", BroadcastAction.LICENSE_VALIDATION);
            actionMapper.put("com.sec.esdk.elm.action.REQUEST_KLMS_STATUS", BroadcastAction.ELM_LICENSE_CHECK);
            actionMapper.put("com.sec.esdk.elm.action.NOTICE_PERMISSON_CHANGED", BroadcastAction.ELM_PERMISSION_CHECK);
            actionMapper.put(Intent.ACTION_BOOT_COMPLETED, BroadcastAction.BOOT_COMPLETED);

            actionMapper.put(Intent.ACTION_TIME_CHANGED, BroadcastAction.TIME_CHANGED);
            actionMapper.put("android.net.conn.CONNECTIVITY_CHANGE",
                    BroadcastAction.NETWORK_STATE_CHANGED_ACTION);

            actionMapper.put(Intent.ACTION_PACKAGE_REMOVED, BroadcastAction.PACKAGE_REMOVED);
            actionMapper.put("com.samsung.action.knox.kap.KAP_NOTIFICATION", BroadcastAction.KAP_MODE_NOTIFY);
            actionMapper.put("com.sec.knox.klat.agent.action.NOTICE_KNOX_LICENSE_STATUS",
                    BroadcastAction.KLAT_KNOX_LICENSE_STATUS);

            actionMapper.put("enterprise.container.admin.changed", BroadcastAction.CONTAINER_OWNER_CHANGE);
            actionMapper.put(Intent.ACTION_USER_ADDED, BroadcastAction.ACTION_USER_ADDED);
            actionMapper.put("com.samsung.action.knox.B2B_NOTIFICATION", BroadcastAction.B2B_NOTIFICATION);
            actionMapper.put("com.samsung.action.knox.GEAR_NOTIFICATION", BroadcastAction.GEAR_NOTIFICATION);

        }
        return actionMapper;
    }

    /**
     * Only builds and returns the map. Nothing in this class looks values up in it.
     */
    public static Map<String, String> getUrlToPolicyMapper() {
        if (urlToPolicyMapper == null) {
            urlToPolicyMapper = new HashMap<String, String>();
            urlToPolicyMapper.put("enrollDevice", "enrollDevice");
            urlToPolicyMapper.put("validateTrackKey", "validateTrackKey");
            urlToPolicyMapper.put("uninstallLicense", "uninstallLicense");
            urlToPolicyMapper.put("uninstallContainer", "uninstallContainer");
            urlToPolicyMapper.put("/klm-rest/uninstallContainer.do", "uninstallContainer");
            urlToPolicyMapper.put("enrollContainer", "enrollContainer");
            urlToPolicyMapper.put("/klm-rest/enrollContainer.do", "enrollContainer");
            urlToPolicyMapper.put("/klm-rest/notifyTrackKey.do", "notifyTrackKey");
        }
        return urlToPolicyMapper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KLMSLogger.u(TAG + "onCreate()");
        mKLMSIntentService = this;
        KLMSContextManager.setContext(this.getApplicationContext());
        // The call is made for its effect only; any return value is dropped.
        KLMSUtility.isTestMode();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        KLMSLogger.u(TAG + "onHandleIntent().START: " + intent);

        // Set again on every intent, not only in onCreate, so the static context is present even
        // when the process was restarted just to deliver this intent.
        KLMSContextManager.setContext(this.getApplicationContext());

        Context context = this.getApplicationContext();
        // The data source must be set before the dispatch below, because validation reads device
        // rows through DataSourceManager.getDataSource().
        DataSourceManager.setDataSource();

        // Both checks come before the contains and map lookups below, which would otherwise throw
        // on a null action.
        if (intent == null || intent.getAction() == null) {
            KLMSLogger.e(TAG + "Recieved Intent Action is null.");
            return;
        }

        // The matching is a case-sensitive substring test. For example,
        // "com.sec.knox.containeragent.klms.created.b2c" contains "b2c" and gets the b2c pair,
        // while "...klms.created" gets the default pair even though both go to
        // createContainerListener. "android.intent.action.USER_ADDED" matches "USER_ADDED".
        // "com.samsung.action.knox.GEAR_NOTIFICATION" matches none of the four strings, so it uses
        // the default pair.
        if (intent.getAction().contains("b2c") || intent.getAction().contains("KAP") ||
                intent.getAction().contains("USER_ADDED") || intent.getAction().contains("B2B_NOTIFICATION")) {
            mContainerHandler = new com.samsung.klmsagent.b2c.services.ContainerServices();
            mContainerState = new com.samsung.klmsagent.b2c.services.ContainerStateImpl(context, mContainerHandler);
        } else {
            mContainerHandler = new ContainerServices();
            mContainerState = new ContainerStateImpl(context, mContainerHandler);
        }

        // The device handler and state are rebuilt the same way for every action, whichever
        // container pair was chosen.
        mDeviceHandler = new DeviceServices();
        mState = new StateImplV2(context, mDeviceHandler);

        mELMState = new ELMServices();

        // The lookup needs an exact match of the whole action string. The substring test above is
        // used only to choose the container classes.
        BroadcastAction broadCaseAction = getActionMapper().get(intent.getAction());
        if (broadCaseAction == null) {
            KLMSLogger.e(TAG + "No intent found");
        } else {

            switch (broadCaseAction) {
                /*
                 * LICENSE ACTIVATION
                 */
                case LICENSE_ACTIVATION:
                    KLMSLogger.u(TAG + "LICENSE_ACTIVATION_FROM_NORMAL");
                    // Only activation, deactivation and validation start ProtectService before
                    // processing. The other actions do not.
                    startService(new Intent(this, ProtectService.class));
                    listeningToActivationRequest(intent, KLMSConstant.MDMRequestPushPoint.FROM_NORMAL);
                    break;

                case LICENSE_ACTIVATION_UMC:
                    KLMSLogger.u(TAG + "LICENSE_ACTIVATION_FROM_UMC");
                    startService(new Intent(this, ProtectService.class));
                    // The UMC flag is saved before the activation request is processed. It is
                    // saved even if the request then fails on a missing package name or license
                    // key.
                    KLMSSharedPreferences.getInstance().setMDMforUMCState(true);
                    listeningToActivationRequest(intent, KLMSConstant.MDMRequestPushPoint.FROM_UMC);
                    break;

                /*
                 * LICENSE DEACTIVATION
                 */
                case LICENSE_DEACTIVATION:
                    KLMSLogger.u(TAG + "LICENSE_DEACTIVATION");
                    startService(new Intent(this, ProtectService.class));
                    listeningToDeactivationRequest(intent);
                    break;

                /*
                 * LICENSE VALIDATION
                 */
                case LICENSE_VALIDATION:
                    KLMSLogger.u(TAG + "LICENSE_VALIDATION");
                    startService(new Intent(this, ProtectService.class));
                    listeningToValidationRequest(intent);
                    break;

                /*
                 * Package removed
                 */
                case PACKAGE_REMOVED:
                    KLMSLogger.u(TAG + "PACKAGE_REMOVED");
                    listeningToPackageRemoved(intent);
                    break;
                /*
                 * Boot complete
                 */
                case BOOT_COMPLETED:
                    KLMSLogger.u(TAG + "BOOT_COMPLETED");
                    // This case and the next two pass no intent data; the StateImplV2 listener
                    // works from its own stored state.
                    mState.bootCompleteListener();
                    break;
                /*
                 * NETWORK STATE CHANGE
                 */
                case NETWORK_STATE_CHANGED_ACTION:
                    KLMSLogger.u(TAG + "NETWORK_STATE_CHANGED_ACTION");
                    mState.networkChangeListener();
                    break;

                /*
                 * TIME CHANGED
                 */
                case TIME_CHANGED:
                    KLMSLogger.u(TAG + "TIME_CHANGED");
                    mState.dateTimeChangeListener();
                    break;

                /*
                 * ELM License Check
                 */
                case ELM_LICENSE_CHECK:
                    KLMSLogger.u(TAG + "ELM_LICENSE_CHECK");
                    // Both ELM cases pass the whole intent to a fresh ELMServices instance, which
                    // reads its own extras.
                    mELMState.checkLicenseStatusFromELM(intent);
                    break;

                /*
                 * ELM Permission Check
                 */
                case ELM_PERMISSION_CHECK:
                    KLMSLogger.u(TAG + "ELM_PERMISSION_CHECK");
                    mELMState.checkPermissinForPackage(intent);
                    break;

                /*
                 * CONTAINER Creation
                 */
                case CONTAINER_CREATED:
                // Both creation values share this listener. Whether the b2c or the default
                // container implementation runs was fixed by the substring test earlier in this
                // method.
                case CONTAINER_CREATE_B2C:
                    KLMSLogger.u(TAG + "CREATED_CONTAINER");
                    mContainerState.createContainerListener(intent);
                    break;

                /*
                 * CONTAINER Remove
                 */
                case CONTAINER_REMOVED:
                case CONTAINER_REMOVED_B2C:
                    KLMSLogger.u(TAG + "REMOVED_CONTAINER");
                    mContainerState.removeContainerListener(intent);
                    break;

                case CONTAINER_LICENSE_CHECK:
                    KLMSLogger.u(TAG + "LICENSE_KEY_CHECK");
                    // The container license-check action has no b2c variant, so it always uses the
                    // default container pair.
                    mContainerState.checkLicenseKeyStatus(intent);
                    break;
                case CONTAINER_OWNER_CHANGE:
                    KLMSLogger.u(TAG + "CONTAINER_OWNER_CHANGE");
                    mContainerState.changeContainerOwnerListener(intent);
                    break;

                case KLAT_KNOX_LICENSE_STATUS:
                    KLMSLogger.u(TAG + "KLAT_KNOX_LICENSE_STATUS");
                    // Only stores the reported status in preferences; no network request is
                    // started here.
                    listeningToKnoxStatusFromKLAT(intent);
                    break;

                case KAP_MODE_NOTIFY:
                    KLMSLogger.u(TAG + "KAP_MODE_NOTIFY");
                    // Always passes the fixed attribution type "rkp", unlike the B2B path, which
                    // reads the type from the intent.
                    mContainerState.knoxAttributionListener(intent, "rkp");
                    break;
                // GEAR and B2B share this handler. B2B_NOTIFICATION gets the b2c container pair,
                // but GEAR_NOTIFICATION gets the default pair, because only "B2B_NOTIFICATION" was
                // tested earlier.
                case GEAR_NOTIFICATION:
                case B2B_NOTIFICATION:
                    KLMSLogger.u(TAG + "B2B_NOTIFICATION");
                    listeningToKnoxAttribution(intent);
                    break;
                case ACTION_USER_ADDED:
                    KLMSLogger.u(TAG + "ACTION_USER_ADDED");
                    listeningToAddUsers(intent);
                    break;
                default:
                    KLMSLogger.e(TAG + "Action not mapped to any Handler.");
                    break;

            }
        }

    }

    /**
     * Reads "type" from the extras and passes it to knoxAttributionListener. For type "dpm" (in
     * any letter case), packageName is also required: the packages listed below end processing,
     * and a package that is the device owner is reported as "afw". For example, type "dpm" for a
     * device-owner package becomes "afw", and for any other package it stays "dpm". A missing
     * extras bundle or missing value throws inside the try, so it is only logged.
     */
    private void listeningToKnoxAttribution(Intent intent) {
        KLMSLogger.u(TAG + "listeningToKnoxAttribution().START");
        try {
            String type = intent.getExtras().getString("type");
            if (type == null) {
                throw new Exception(TAG + "listeningToKnoxAttribution(): type == null");
            }

            KLMSLogger.u(TAG + "listeningToKnoxAttribution().type: " + type);

            if (type.equalsIgnoreCase("dpm")) {
                String pkgName = intent.getExtras().getString("packageName");
                if (pkgName == null) {
                    throw new Exception(TAG + "listeningToKnoxAttribution(): pkgName == null");
                }

                KLMSLogger.u(TAG + "listeningToKnoxAttribution().pkgName: " + pkgName);
                // The packages listed in these cases are not reported as attributions and
                // processing stops here.
                switch (pkgName) {
                    case "com.sec.enterprise.knox.cloudmdm.smdms":
                    case "com.samsung.klmsagent":
                    case "com.sec.esdk.elm":
                    case "com.samsung.android.bbc.bbcagent":
                    case "com.google.android.gms":
                        KLMSLogger.e(TAG + "Not KnoxAttribution: STOP PROCESS: " + pkgName);
                        return;
                    default:
                        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

                        // For a package that is not the device owner, type keeps the value the
                        // sender gave.
                        if (dpm.isDeviceOwnerApp(pkgName)) {
                            type = "afw";
                        }
                        break;
                }
            }

            mContainerState.knoxAttributionListener(intent, type);

        } catch (Exception e) {
            KLMSLogger.e(TAG + "listeningToKnoxAttribution() has Exception.", e);
        } finally {
            KLMSLogger.u(TAG + "listeningToKnoxAttribution().END");
        }
    }

    /*
     * A newly added managed profile that is not a Knox workspace is reported as "afw" attribution.
     */
    private void listeningToAddUsers(Intent intent) {
        KLMSLogger.u(TAG + "listeningToAddUsers().START");
        try {
            // A missing extra gives user 0, so the user-0 record is looked up.
            int userID = intent.getIntExtra("android.intent.extra.user_handle", 0);

            KLMSLogger.u(TAG + "listeningToAddUsers().userID: " + userID);

            UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
            UserInfo ui = null;

            // A null result or a user that is not a managed profile ends the method with nothing
            // sent.
            ui = um.getUserInfo(userID);

            if (ui != null && ui.isManagedProfile()) {
                boolean isKnoxWorkspace = false;
                // isKnoxWorkspace is looked up by reflection, so the code also runs where UserInfo
                // has no such method. Any failure, including a null result that cannot be unboxed,
                // leaves the flag false, and the profile is then reported as "afw".
                try { isKnoxWorkspace = (Boolean) UserInfo.class.getMethod("isKnoxWorkspace").invoke(ui); } catch (Exception e) { }
                if (isKnoxWorkspace) {
                    KLMSLogger.u(TAG + "listeningToAddUsers().isKnoxWorkspace >> TRUE");
                } else {
                    KLMSLogger.u(TAG + "listeningToAddUsers().isKnoxWorkspace >> FALSE");

                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
                    String packageName = dpm.getProfileOwnerName();
                    // The profile owner's name is added to the intent as "packageName", the same
                    // extra key the B2B path reads.
                    intent.putExtra("packageName", packageName);

                    mContainerState.knoxAttributionListener(intent, "afw");
                }
            }

        } catch (Exception e) {
            KLMSLogger.e(TAG + "listeningToAddUsers() has Exception.", e);
        } finally {
            KLMSLogger.u(TAG + "listeningToAddUsers().END");
        }
    }

    /**
     * Needs the package name from the EDM extra, then gets that package's license key from
     * KnoxEnterpriseLicenseManager. If the name or the key is missing, it reports an error through
     * KLMSValidator.processError with the same codes in both cases and returns before
     * activateLicense.
     */
    private void listeningToActivationRequest(Intent intent, KLMSConstant.MDMRequestPushPoint mRequestPushPoint) {
        KLMSLogger.u(TAG + "listeningToActivationRequest( " + mRequestPushPoint.toString() + " ).START");
        try {
            String packageName = intent.getExtras().getString("edm.intent.extra.knox_license.data.pkgname");
            if (packageName == null) {
                KLMSLogger.u(TAG + "PackageName == NULL");
                // packageName is always null when passed here.
                KLMSValidator.processError(200, 3103, 900, 800, "fail", packageName);
                return;
            }
            String licenseKey =
                    KnoxEnterpriseLicenseManager.getInstance(KLMSContextManager.getContext()).getKLMLicenseKey(
                            packageName);
            if (licenseKey == null || licenseKey.isEmpty() || licenseKey.equalsIgnoreCase("")) {
                KLMSLogger.u(TAG + "LicenseKey == NULL");
                KLMSValidator.processError(200, 3103, 900, 800, "fail", packageName);
                return;
            }
            // The source of the push (normal or UMC) is saved in preferences before
            // activateLicense runs.
            KLMSSharedPreferences.getInstance().setMDMPUSHFrom(mRequestPushPoint.toString());

            // activateLicense gets the package and key as extras of the original intent, not as
            // separate arguments.
            intent.putExtra("packageName", packageName);
            intent.putExtra("license", licenseKey);

            mState.activateLicense(intent);
        } catch (Exception e) {
            KLMSLogger.e(TAG + "listeningToActivationRequest() has Exception.", e);
        } finally {
            KLMSLogger.u(TAG + "listeningToActivationRequest().END");
        }

    }

    /**
     * Handles the alarm broadcast. It looks up the device row whose _id matches the alarm's "_id"
     * extra and validates only the first row found.
     */
    private void listeningToValidationRequest(Intent intent) {
        KLMSLogger.u(TAG + "listeningToValidationRequest().START");
        try {
            // getInt returns 0 when "_id" is absent. A null extras bundle throws and is caught
            // below.
            int activationId = intent.getExtras().getInt("_id");
            KLMSLogger.u(TAG + "Starting to validate the KNOX License. Activation id: " + activationId);

            DeviceData data = new DeviceData();
            data.set_id(activationId);

            // The selection "_id=?" is run against the fields of a DeviceData whose only set value
            // is the id.
            List<DeviceData> device_lst =
                    DataSourceManager.getDataSource().fetchData("_id=?", data);

            if (device_lst == null || device_lst.isEmpty()) {
                KLMSLogger.e(TAG + "No Device data present, still cron job called.");
            } else {
                KLMSLogger.u(TAG + "Device Data is present : " + device_lst.size());
                // Passes the stored row, its current license status and the same activation id to
                // validateTrackKey.
                mDeviceHandler.validateTrackKey(device_lst.get(0), device_lst.get(0).getLicenseStatus(), activationId);
            }
        } catch (Exception e) {
            KLMSLogger.e("listeningToValidationRequest() has Exception.", e);
        } finally {
            KLMSLogger.u(TAG + "listeningToValidationRequest().END");
        }

    }

    /**
     * Same package-name check as activation, with different error codes. No license-key lookup is
     * needed before deactivation.
     */
    private void listeningToDeactivationRequest(Intent intent) {
        KLMSLogger.u(TAG + "listeningToDeactivationRequest().START");
        try {
            String packageName = intent.getExtras().getString("edm.intent.extra.knox_license.data.pkgname");

            if (packageName == null) {

                KLMSLogger.u(TAG + "PackageName == NULL");
                KLMSValidator.processError(200, 204, -1, 802, "fail", packageName);
                return;
            }
            // Passes 1000 as the first argument, where the package-removed path passes -1.
            mState.deactivateLicense(1000, packageName);
        } catch (Exception e) {
            KLMSLogger.e(TAG + "listeningToDeactivationRequest() has Exception.", e);
        } finally {
            KLMSLogger.u(TAG + "listeningToDeactivationRequest().END");
        }
    }

    /**
     * The values that getActionMapper returns. Each value has its own case in the onHandleIntent
     * switch.
     */
    public enum BroadcastAction {
        LICENSE_ACTIVATION,
        LICENSE_DEACTIVATION,
        LICENSE_ACTIVATION_UMC,
        LICENSE_VALIDATION,
        CONTAINER_LICENSE_CHECK,
        CONTAINER_CREATED,
        CONTAINER_REMOVED,
        CONTAINER_CREATE_B2C,
        CONTAINER_REMOVED_B2C,
        ELM_LICENSE_CHECK,
        ELM_PERMISSION_CHECK,
        BOOT_COMPLETED,
        NETWORK_STATE_CHANGED_ACTION,
        TIME_CHANGED,
        PACKAGE_REMOVED,
        KAP_MODE_NOTIFY,
        KLAT_KNOX_LICENSE_STATUS,
        CONTAINER_OWNER_CHANGE,
        ACTION_USER_ADDED,
        B2B_NOTIFICATION,
        GEAR_NOTIFICATION
    }

    /**
     * A Handler made with no Looper argument is bound to the Looper of the thread on which this
     * class is initialized. It is shared by all instances because it is static. Each message's
     * what must be an ordinal of KLMSConstant.KLMSRequestType.
     */
    public static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            KLMSLogger.v(TAG + "Retrying the http/https calls.");
            int tryCount = 0;
            int callType = 0;

            // The message is copied because Android recycles msg after handleMessage returns, and
            // the asynchronous tasks below keep tmpMsg beyond that point.
            Message tmpMsg = Message.obtain(msg);
            removeMessages(msg.what, msg);

            // values[tmpMsg.what] below treats what as an ordinal. A what outside this array's
            // range throws ArrayIndexOutOfBoundsException.
            final KLMSConstant.KLMSRequestType[] values = KLMSConstant.KLMSRequestType.values();
            final CallState.ConnectionType[] call_values = CallState.ConnectionType.values();

            // arg2 == 1 marks a retry. For example, "current_count" 2 gives tryCount 3, and
            // "current_call_type" picks the entry of ConnectionType.values() to use. For a first
            // attempt both counters stay 0, so the first connection type is used. arg2 is reset on
            // the copy.
            if (tmpMsg.arg2 == 1) {
                tmpMsg.arg2 = 0;

                if (tmpMsg.getData() != null) {
                    tryCount = tmpMsg.getData().getInt("current_count") + 1;
                    callType = tmpMsg.getData().getInt("current_call_type");
                    KLMSLogger.d(TAG + "retry count is : " + tryCount + ", for protocol type : "
                            + callType);
                }
            }

            KLMSHttpAsynchCall tmptask;

            // Most cases follow one pattern: build an async call from the copied message, set the
            // attempt count and connection type, then run a fixed REST path.
            switch (values[tmpMsg.what]) {
                case DEVICE_REGISTER:
                    KLMSLogger.v(TAG + "calling url : /klm-rest/v3/device/install.do");

                    tmptask = new KLMSHttpAsynchCall(tmpMsg);
                    tmptask.getCall().setTryCount(tryCount);
                    tmptask.getCall().setCurrentConnection(call_values[callType]);
                    tmptask.execute("/klm-rest/v3/device/install.do");
                    break;
                case DEVICE_VALIDATION:
                    KLMSLogger.v(TAG + "calling url : /klm-rest/v3/validateTrackKey.do");

                    tmptask = new KLMSHttpAsynchCall(tmpMsg);
                    tmptask.getCall().setTryCount(tryCount);
                    tmptask.getCall().setCurrentConnection(call_values[callType]);
                    tmptask.execute("/klm-rest/v3/validateTrackKey.do");
                    break;
                case DEVICE_DEACTIVATION:
                    KLMSLogger.v(TAG + "calling url : /klm-rest/v3/device/uninstall.do");

                    tmptask = new KLMSHttpAsynchCall(tmpMsg);
                    tmptask.getCall().setTryCount(tryCount);
                    tmptask.getCall().setCurrentConnection(call_values[callType]);
                    tmptask.execute("/klm-rest/v3/device/uninstall.do");
                    break;
                case CONTAINER_REGISTER:
                    KLMSLogger.v(TAG + "calling url : /klm-rest/v3/container/install.do");

                    tmptask = new KLMSHttpAsynchCall(tmpMsg);
                    tmptask.getCall().setTryCount(tryCount);
                    tmptask.getCall().setCurrentConnection(call_values[callType]);
                    tmptask.execute("/klm-rest/v3/container/install.do");
                    break;
                case CONTAINER_UNINSTALL:
                    KLMSLogger.v(TAG + "calling url : /klm-rest/v3/container/uninstall.do");

                    tmptask = new KLMSHttpAsynchCall(tmpMsg);
                    tmptask.getCall().setTryCount(tryCount);
                    tmptask.getCall().setCurrentConnection(call_values[callType]);
                    tmptask.execute("/klm-rest/v3/container/uninstall.do");
                    break;
                case CONTAINER_REGISTER_B2C:
                    KLMSLogger.v(TAG + "calling url : /klm-rest/enrollContainer.do");

                    tmptask = new KLMSHttpAsynchCall(tmpMsg);
                    tmptask.getCall().setTryCount(tryCount);
                    tmptask.getCall().setCurrentConnection(call_values[callType]);
                    tmptask.execute("/klm-rest/enrollContainer.do");
                    break;
                case CONTAINER_REMOVED_B2C:
                    KLMSLogger.v(TAG + "calling url : /klm-rest/uninstallContainer.do");

                    tmptask = new KLMSHttpAsynchCall(tmpMsg);
                    tmptask.getCall().setTryCount(tryCount);
                    tmptask.getCall().setCurrentConnection(call_values[callType]);
                    tmptask.execute("/klm-rest/uninstallContainer.do");
                    break;
                case GSLB_REQ:
                    // The onPrem flag is read from the original msg, which is still valid here
                    // because handleMessage has not returned yet. Both branches replace the task's
                    // call state with a new CallState of type GSLB before the count and connection
                    // are set.
                    if (msg.getData().getBoolean("onPrem")) {
                        KLMSLogger.v(TAG + "calling url : /KnoxGSLB/lookup/klms");

                        tmptask = new KLMSHttpAsynchCall(tmpMsg);
                        CallState state1 = new CallState();
                        state1.setCallType(CallState.CallType.GSLB);
                        tmptask.setCall(state1);
                        tmptask.getCall().setTryCount(tryCount);
                        tmptask.getCall().setCurrentConnection(call_values[callType]);
                        tmptask.execute("/KnoxGSLB/lookup/klms");

                    }
                    else {
                        KLMSLogger.v(TAG + "calling gslb, special case to be handled.");
                        KLMSLogger.v(TAG + "calling gslb, having b2c contianer uninstall ordinal."
                                + tmpMsg.getData().getInt("request.ordinal"));

                        tmptask = new KLMSHttpAsynchCall(tmpMsg);
                        CallState state = new CallState();
                        state.setCurrentConnection(call_values[callType]);
                        state.setCallType(CallState.CallType.GSLB);
                        tmptask.setCall(state);
                        tmptask.getCall().setTryCount(tryCount);
                        tmptask.getCall().setCurrentConnection(call_values[callType]);
                        // "type" must be present in this branch. "b2c", in any letter case, uses
                        // the klmb2c lookup path, and any other value uses klms.
                        if (msg.getData().getString("type").equalsIgnoreCase("b2c")) {

                            KLMSLogger.d(TAG + "retrying gslb for b2c");
                            tmptask.execute("/KnoxGSLB/lookup/klmb2c");
                        }
                        else {
                            KLMSLogger.d(TAG + "retrying gslb for b2b");
                            tmptask.execute("/KnoxGSLB/lookup/klms");
                        }

                    }
                    break;
                // This case runs no HTTP call itself. It runs validateEnrollDevice with the
                // message bundle on newly built device objects, on the handler's thread, and then
                // clears the wait flag.
                case GSLB_REQ_PROCESS:
                    KLMSLogger.d(TAG + "GSLB_REQ_PROCESS: Process the validation after the GSLB is set.");
                    Bundle data = msg.getData();
                    KLMSServices<DeviceData> mDeviceHandler = new DeviceServices();
                    new StateImplV2(KLMSContextManager.getContext(), mDeviceHandler).validateEnrollDevice(data);
                    KLMSLogger.d(TAG + "activity close called");
                    KLMSSharedPreferences.getInstance().setWaitForGslbResponse(false);
                    break;
                // The device data, request type and key source are read from the bundle as
                // Serializable values. Exceptions from validateRegister are caught, so the wait
                // flag below is still cleared when validation fails.
                case GSLB_REQ_PROCESS_DEVICE_REG:
                    KLMSLogger.d(TAG + "Going to call device register after GSLB set.");
                    Bundle devRegDt = msg.getData();
                    KLMSServices<DeviceData> mDeviceHandler1 = new DeviceServices();
                    DeviceData deviceData = (DeviceData) devRegDt.getSerializable("deviceData");
                    KLMSConstant.KLMSRequestType requestType =
                            (KLMSConstant.KLMSRequestType) devRegDt.getSerializable("requestType");
                    KLMSConstant.KeySource keySource = (KLMSConstant.KeySource) devRegDt.getSerializable("keySource");
                    try {
                        mDeviceHandler1.validateRegister(deviceData, requestType, keySource);
                    } catch (Exception e) {
                        KLMSLogger.e("Not able to validate with the provided license key", e);
                    }
                    KLMSSharedPreferences.getInstance().setWaitForGslbResponseForDeviceReg(Boolean.FALSE);
                    break;
                // Uses KLMSHTTPOnPremise instead of KLMSHttpAsynchCall, with the call type set to
                // GSLB and the "/KnoxGSLB/policy" path.
                case GSLB_REQ_POLICY:
                    KLMSLogger.d(TAG + "Retrying the policy fetch from the device.");
                    KLMSHTTPOnPremise tmptaskPolicy = new KLMSHTTPOnPremise(tmpMsg);
                    tmptaskPolicy.getCall().setTryCount(tryCount);
                    tmptaskPolicy.getCall().setCurrentConnection(call_values[callType]);
                    tmptaskPolicy.getCall().setCallType(CallState.CallType.GSLB);
                    tmptaskPolicy.execute("/KnoxGSLB/policy");
                    break;
                case KNOX_ATTRIBUTION:
                    KLMSLogger.v(TAG + "calling url : /knox-license/attribution/settings.do");

                    tmptask = new KLMSHttpAsynchCall(tmpMsg);
                    tmptask.getCall().setTryCount(tryCount);
                    tmptask.getCall().setCurrentConnection(call_values[callType]);
                    tmptask.execute("/knox-license/attribution/settings.do");
                    break;
                // Request types that have no case here are only logged, and no retry is started.
                default:
                    KLMSLogger.v(TAG + "No mapping for this handler.");
                    break;
            }
        }
    };

    /**
     * Only acts when the package is really gone, not being replaced by an update. It removes the
     * package from the notification list and cancels the stacked notification once that list is
     * null or empty. After that it calls deactivateLicense only if
     * KLMSValidator.IsPackageExistInDevice returns true.
     */
    private void listeningToPackageRemoved(Intent intent) {
        KLMSLogger.u(TAG + "listeningToPackageRemoved().START");
        try {
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // getData returning null throws here and is caught below. The package name is the part
            // of the data URI after the scheme.
            final String pkgName = intent.getData().getSchemeSpecificPart();
            if (pkgName == null) {
                KLMSLogger.u(TAG + "PackageName == NULL");
                return;
            }

            KLMSLogger.u(TAG + "REPLACING: " + replacing + " | pkgName: " + pkgName);

            // EXTRA_REPLACING is true while a package is being updated. In that case nothing is
            // removed, and the license is not deactivated.
            if (!replacing) {
                if (!KLMSUtility.IsPackageExistInDevice(pkgName)) {

                    KLMSSharedPreferences.getInstance().deleteNotificationAppList(pkgName);

                    // The list is read again after the delete. The shared stacked notification is
                    // cancelled only once no app is left on it.
                    if (KLMSSharedPreferences.getInstance().getNotificationAppList() == null ||
                            KLMSSharedPreferences.getInstance().getNotificationAppList().isEmpty()) {
                        KLMSLogger.u(TAG + "Notification App List is Null. Remove Notification.");
                        KLMSUtility.getNotificationManager().cancel(KLMSConstant.NOTIFICATION_STACK_ID);
                    }

                    // This check is only reached after KLMSUtility.IsPackageExistInDevice has
                    // returned false for the same package.
                    if (KLMSValidator.IsPackageExistInDevice(pkgName)) {
                        mState.deactivateLicense(-1, pkgName);
                    }
                }
            }

        } catch (Exception e) {
            KLMSLogger.e(TAG + "listeningToPackageRemoved() has Exception.", e);
        } finally {
            KLMSLogger.u(TAG + "listeningToPackageRemoved().END");
        }
    }

    private void listeningToKnoxStatusFromKLAT(Intent intent) {
        KLMSLogger.u(TAG + "listeningToKnoxStatusFromKLAT().START");
        try {

            // A missing "status" extra is stored as false.
            final boolean knoxStatus = intent.getBooleanExtra("status", false);

            KLMSLogger.u(TAG + "listeningToKnoxStatusFromKLAT().knoxStatus: " + knoxStatus);

            KLMSSharedPreferences.getInstance().setKnoxStatusFromKLAT(knoxStatus);

        } catch (Exception e) {
            KLMSLogger.e(TAG + "listeningToKnoxStatusFromKLAT() has Exception.", e);
        } finally {
            KLMSLogger.u(TAG + "listeningToKnoxStatusFromKLAT().END");
        }
    }

    @Override
    public void onDestroy() {
        KLMSLogger.u(TAG + "onDestroy()");
        // Cleared so that getContext no longer returns a destroyed instance. A later call uses
        // the context held by KLMSContextManager instead.
        mKLMSIntentService = null;
        super.onDestroy();
    }
}
