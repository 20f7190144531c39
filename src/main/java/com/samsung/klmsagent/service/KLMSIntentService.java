/*
 * Takes intents queued to an IntentService, maps each action string to a BroadcastAction through a
 * lazily built map, and dispatches it on the worker thread to the ELM, KLM, system or attribution
 * handlers. License activation, deactivation and validation, and the gated ELM retry and alarm
 * paths, start ProtectService before calling their handler. A static reference to the live
 * instance lets getContext hand out an application context, falling back to KLMSContextManager
 * when no instance is attached. A second lazy map turns request names or REST paths into policy
 * names.
 */
package com.samsung.klmsagent.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.module.AttributionModule;
import com.samsung.klmsagent.module.ModuleBase;
import com.samsung.klmsagent.process.ELMprocess;
import com.samsung.klmsagent.process.KLMprocess;
import com.samsung.klmsagent.process.Systemprocess;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.HashMap;
import java.util.Map;

public class KLMSIntentService extends IntentService {

	private static final String TAG = "KLMSIntentService(): ";
	/**
	 * Set by both constructors and by onCreate, and cleared in onDestroy; getContext reads it to
	 * pick its context source.
	 */
	private static KLMSIntentService mKLMSIntentService = null;

	/**
	 * Handler keys for onHandleIntent; several raw actions can share one constant, e.g. both
	 * "klms.created" and "klms.created.b2b" yield CONTAINER_CREATED.
	 */
	public enum BroadcastAction {
		KLM_LICENSE_ACTIVATION,
		KLM_LICENSE_DEACTIVATION,
		KLM_LICENSE_VALIDATION,
		CONTAINER_LICENSE_CHECK,
		CONTAINER_CREATED,
		CONTAINER_REMOVED,
		BOOT_COMPLETED,// BOOT_COMPLETED intent handler
		TIME_CHANGED,// TIME_CHANGED intent handler
		PACKAGE_REMOVED,// PACKAGE_REMOVED intent handler
		KAP_NOTIFICATION,//klms receives intent from attribution
		KLAT_KNOX_LICENSE_STATUS,//klms receives license status
		// ELM module
		ELM_LICENSE_ACTIVATION,
		ELM_RETRY_INTENT_NAME,
		ELM_ALARM_INTENT_NAME,
		ACTION_USER_ADDED, B2B_NOTIFICATION, GEAR_NOTIFICATION, ATTRIBUTION_RETRY,
	}

	/**
	 * Built on the first getActionMapper call; an action string with no entry here is logged and
	 * ignored by onHandleIntent.
	 */
	private static Map<String, BroadcastAction> actionMapper = null;

	/**
	 * Holds both bare names and "/klm-rest/...do" paths, so either form resolves to one policy,
	 * e.g. "/klm-rest/enrollContainer.do" and "enrollContainer" both give "enrollContainer".
	 */
	private static Map<String, String> urlToPolicyMapper = null;

	public KLMSIntentService(String name) {
		super(name);
		mKLMSIntentService = this;
	}

	public KLMSIntentService() {
		super("KLMSAGENT");
		mKLMSIntentService = this;
	}

	/**
	 * Uses the running instance only once it has a base context; before attach or after onDestroy
	 * it returns KLMSContextManager's context, which onCreate and onHandleIntent keep set.
	 */
	public static Context getContext() {
		if (mKLMSIntentService == null || mKLMSIntentService.getBaseContext() == null) {
			return KLMSContextManager.getContext();
		}
		return mKLMSIntentService.getApplicationContext();
	}

	public static Map<String, BroadcastAction> getActionMapper() {
		// Filled once on first call; later calls return the same map, and onDestroy does not reset
		// it.
		if (actionMapper == null) {
			actionMapper = new HashMap<String, BroadcastAction>();
			// container module
			actionMapper.put("com.sec.knox.containeragent.klms.created",
					BroadcastAction.CONTAINER_CREATED);
			actionMapper.put("com.sec.knox.containeragent.klms.removed",
					BroadcastAction.CONTAINER_REMOVED);
			actionMapper.put("com.sec.knox.containeragent.klms.created.b2b",
					BroadcastAction.CONTAINER_CREATED);
			actionMapper.put("com.sec.knox.containeragent.klms.removed.b2b",
					BroadcastAction.CONTAINER_REMOVED);
			actionMapper.put(
					"com.sec.knox.containeragent.klms.licensekey.check",
					BroadcastAction.CONTAINER_LICENSE_CHECK);

			// common knox module
			actionMapper.put(
					"edm.intent.action.knox_license.registration.internal",
					BroadcastAction.KLM_LICENSE_ACTIVATION);

			actionMapper.put(
					"edm.intent.action.knox_license.deactivation.internal",
					BroadcastAction.KLM_LICENSE_DEACTIVATION);

			actionMapper.put("com.samsung.klmsagent.alarm.intent",
					BroadcastAction.KLM_LICENSE_VALIDATION);

			// ELM module
			actionMapper.put(
					"edm.intent.action.license.registration.internal",
					BroadcastAction.ELM_LICENSE_ACTIVATION);

			// System broadcasts share this map with the agent's own actions, so BOOT_COMPLETED,
			// TIME_SET, PACKAGE_REMOVED and USER_ADDED are dispatched through the same switch.
			actionMapper.put(
					"android.intent.action.BOOT_COMPLETED",
					BroadcastAction.BOOT_COMPLETED);

			actionMapper.put("android.intent.action.TIME_SET",
					BroadcastAction.TIME_CHANGED);

			actionMapper.put("android.intent.action.PACKAGE_REMOVED",
					BroadcastAction.PACKAGE_REMOVED);

			// attribution
			actionMapper.put("com.samsung.action.knox.kap.KAP_NOTIFICATION",
					BroadcastAction.KAP_NOTIFICATION);

			// KLAT license status
			actionMapper.put(
					"com.sec.knox.klat.agent.action.NOTICE_KNOX_LICENSE_STATUS",
					BroadcastAction.KLAT_KNOX_LICENSE_STATUS);

			actionMapper.put("android.intent.action.USER_ADDED",
					BroadcastAction.ACTION_USER_ADDED);

			// B2B Attribution
			actionMapper.put("com.samsung.action.knox.B2B_NOTIFICATION",
					BroadcastAction.B2B_NOTIFICATION);

			actionMapper.put("com.samsung.action.knox.GEAR_NOTIFICATION",
					BroadcastAction.GEAR_NOTIFICATION);

			actionMapper.put("com.samsung.klmsagent.attribution.retryintent",
					BroadcastAction.ATTRIBUTION_RETRY);

			// Both ELM alarm actions are acted on only when the gate in onHandleIntent passes.
			actionMapper.put(
					"com.sec.esdk.elm.alarm.RetryIntent",
					BroadcastAction.ELM_RETRY_INTENT_NAME);

			actionMapper.put(
					"com.sec.esdk.elm.alarm.AlarmIntent",
					BroadcastAction.ELM_ALARM_INTENT_NAME);

		}
		return actionMapper;
	}

	public static Map<String, String> getUrlToPolicyMapper() {

		if (urlToPolicyMapper == null) {

			urlToPolicyMapper = new HashMap<String, String>();
			urlToPolicyMapper.put("enrollDevice", "enrollDevice");
			urlToPolicyMapper.put("validateTrackKey", "validateTrackKey");
			urlToPolicyMapper.put("uninstallLicense", "uninstallLicense");
			urlToPolicyMapper.put("uninstallContainer", "uninstallContainer");
			urlToPolicyMapper.put("/klm-rest/uninstallContainer.do", "uninstallContainer");
			urlToPolicyMapper.put("enrollContainer","enrollContainer");
			urlToPolicyMapper.put("/klm-rest/enrollContainer.do", "enrollContainer");
			urlToPolicyMapper.put("/klm-rest/notifyTrackKey.do","notifyTrackKey");
		}
		return urlToPolicyMapper;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		KLMSLogger.i(TAG + "onCreate()");
		mKLMSIntentService = this;
		// Stores the application context before any intent is handled, so code reached from the
		// handlers can get a context through KLMSContextManager.
		KLMSContextManager.setContext(getApplicationContext());
		KLMSUtility.isTestMode();
	}

	@Override
	protected void onHandleIntent(Intent mainActivity) {
		KLMSLogger.i(TAG + "onHandleIntent().START: " + mainActivity);

		// Refreshed on every intent as well as in onCreate.
		KLMSContextManager.setContext(getApplicationContext());

		Context mContext = getApplicationContext();

		// The data source is set up before dispatch, so every handler below runs after
		// setDataSource.
		DataSourceManager.setDataSource();

		/**
		 * Retrieve intent action
		 */
		if (mainActivity != null && mainActivity.getAction() != null) {

			// Find out requested action
			BroadcastAction broadCaseAction = getActionMapper().get(
					mainActivity.getAction());

			// Invoke action handler method
			if (broadCaseAction != null) {

				// Every BroadcastAction constant has a case, so the default branch is reached only
				// if a constant is added without one.
				switch (broadCaseAction) {

				case ELM_LICENSE_ACTIVATION:
					KLMSLogger.d(TAG + "ELM_LICENSE_ACTIVATION");

					// ProtectService goes foreground in its onStartCommand; startService only
					// queues that start, so it may run after the handler call below has begun.
					Intent mRun = new Intent(KLMSIntentService.this, ProtectService.class);
					startService(mRun);

					ELMprocess.getInstance()
							.listeningToELMLicenseActivationRequest(mContext,
									mainActivity);

					break;
				case KLM_LICENSE_ACTIVATION:
					KLMSLogger.d(TAG + "KLM_LICENSE_ACTIVATION");
					Intent mVli = new Intent(KLMSIntentService.this, ProtectService.class);
					startService(mVli);
					KLMprocess.getInstance()
							.listeningToKLMLicenseActivationRequest(mContext,
									mainActivity);
					break;

				case KLM_LICENSE_DEACTIVATION:
					KLMSLogger.d(TAG + "KLM_LICENSE_DEACTIVATION");
					Intent mLite = new Intent(KLMSIntentService.this, ProtectService.class);
					startService(mLite);
					KLMprocess.getInstance()
							.listeningToKLMLicenseDeactivationRequest(mContext,
									mainActivity,
									900);
					break;

				case KLM_LICENSE_VALIDATION:
					KLMSLogger.d(TAG + "KLM_LICENSE_VALIDATION");
					Intent mnKlicInit = new Intent(KLMSIntentService.this, ProtectService.class);
					startService(mnKlicInit);
					KLMprocess.getInstance()
							.listeningToKLMLicenseValidationRequest(mContext,
									mainActivity);
					break;

				case PACKAGE_REMOVED:
					KLMSLogger.d(TAG + "PACKAGE_REMOVED");
					Systemprocess.getInstance().listeningToPackageRemoved(
							mContext, mainActivity);
					break;

				case BOOT_COMPLETED:
					KLMSLogger.d(TAG + "BOOT_COMPLETED");
					Systemprocess.getInstance().bootCompleteListener();
					break;

				case TIME_CHANGED:
					KLMSLogger.d(TAG + "TIME_CHANGED");
					Systemprocess.getInstance().dateTimeChangeListener(
							mContext);
					break;

				case ELM_RETRY_INTENT_NAME:
					KLMSLogger.d(TAG + "ELM_RETRY_INTENT_NAME");
					// Proceeds only when isONSELMActivated is false and validateTrackKey may be
					// called; otherwise the intent is logged as an error and dropped without
					// starting ProtectService.
					if (!ModuleBase.isONSELMActivated() && KLMSUtility.checkRightsToCallUrl(
							"validateTrackKey")) {
						Intent mILic = new Intent(KLMSIntentService.this, ProtectService.class);
						startService(mILic);
						ELMprocess.getInstance().ReceiveRetryIntent(
								mainActivity);
					} else {
						KLMSLogger.e("ELMAgentService.onStartCommand() : "
								+ "ValidateOption is false :" + mainActivity);
					}
					break;

				case ELM_ALARM_INTENT_NAME:
					KLMSLogger.d(TAG + "ELM_ALARM_INTENT_NAME");
					// Same gate as the retry path: both conditions must hold or the alarm is only
					// logged.
					if (!ModuleBase.isONSELMActivated() && KLMSUtility.checkRightsToCallUrl("validateTrackKey")) {
						Intent mOstAL = new Intent(KLMSIntentService.this, ProtectService.class);
						startService(mOstAL);
						ELMprocess.getInstance().listeningToAlarm(mContext,
								mainActivity);
					} else {
						KLMSLogger.e("ELMAgentService.onStartCommand() : "
								+ "ValidateOption is false :" + mainActivity);
					}
					break;

				// The container, system and attribution branches below call their handlers without
				// starting ProtectService.
				case CONTAINER_LICENSE_CHECK:
					KLMSLogger.d(TAG + "LICENSE_KEY_CHECK");
					KLMprocess.getInstance().listeningToContainerLicenseCheck(
							mContext, mainActivity);
					break;

				case CONTAINER_CREATED:
					KLMSLogger.d(TAG + "CONTAINER_CREATED");
					KLMprocess.getInstance().listeningToContainerCreated(mContext,
							mainActivity);
					break;

				case CONTAINER_REMOVED:
					KLMSLogger.d(TAG + "CONTAINER_REMOVED");
					KLMprocess.getInstance().listeningToContainerRemoved(mContext,
							mainActivity);
					break;
				// KAP passes "rkp" as the third argument while B2B and GEAR pass null; that
				// argument is the only difference between the two attribution branches here.
				case KAP_NOTIFICATION:
					KLMSLogger.d(TAG + "KAP_NOTIFICATION");
					KLMprocess.getInstance().listeningToKnoxAttribution(
							mContext, mainActivity,
							"rkp");
					break;
				// GEAR_NOTIFICATION falls through to the B2B branch and is logged as
				// B2B_NOTIFICATION.
				case GEAR_NOTIFICATION:
				case B2B_NOTIFICATION:
					KLMSLogger.d(TAG + "B2B_NOTIFICATION");
					KLMprocess.getInstance().listeningToKnoxAttribution(
							mContext, mainActivity, null);
					break;							
				case ACTION_USER_ADDED:
					KLMSLogger.d(TAG + "ACTION_USER_ADDED");
					KLMprocess.getInstance().listeningToAddUsers(
							mContext, mainActivity);
					break;
				case ATTRIBUTION_RETRY:
					KLMSLogger.d(TAG + "ATTRIBUTION_RETRY");
					// A new AttributionModule is built for each retry intent.
					AttributionModule attributionObj = new AttributionModule();
					attributionObj.uploadRequestLog();
					break;
				case KLAT_KNOX_LICENSE_STATUS:
					KLMSLogger.d(TAG + "KLAT_KNOX_LICENSE_STATUS");
					KLMprocess.getInstance().listeningToKnoxStatusFromKLAT(
							mContext, mainActivity);
					break;
				default:
					KLMSLogger.e(TAG + "Action not mapped to any Handler.");
					break;
				}
			} else {
				// Reached when the action string has no entry in the action map.
				KLMSLogger.e(TAG + "No intent found");
			}

		} else {
			// Covers both a null intent and an intent whose action is null.
			KLMSLogger.e(TAG + "Recieved Intent Action is null.");
		}
	}

	@Override
	public void onDestroy() {
		KLMSLogger.i(TAG + "onDestroy()");
		// Clearing the reference makes getContext fall back to KLMSContextManager after the
		// service stops.
		mKLMSIntentService = null;
		super.onDestroy();
	}
}
