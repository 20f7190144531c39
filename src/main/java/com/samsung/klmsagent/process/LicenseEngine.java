/*
 * Keeps one shared license engine that holds a map from package name to license key and owns a
 * static Handler that carries license work. Callers get a Message from getObtainMessage, set its
 * what to the ordinal of a ProcessStates value, and post it with SendMessageHandler or
 * SendMessageDelayedHandler. ServiceHandler turns that ordinal back into a ProcessStates value and
 * passes the message to GSLBState, ELMState or KLMState. Building the engine also points MDMBridge
 * at the EnterpriseLicenseManager for the stored context. The context, the singleton, the map and
 * the handler are all static, so every caller shares them.
 */
package com.samsung.klmsagent.process;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.state.ELMState;
import com.samsung.klmsagent.state.GSLBState;
import com.samsung.klmsagent.state.KLMState;
import com.samsung.klmsagent.util.KLMSLogger;

import java.util.HashMap;
import java.util.Map;

public class LicenseEngine {
	private static final String TAG = "LicenseEngine(): ";
	private static Context mContext = null;
	static private LicenseEngine mLicenseEngine = null;

	/**
	 * Builds a new engine when either the singleton or the stored context is null, using the
	 * stored context if there is one and otherwise the one from KLMSContextManager. After finalize
	 * has cleared both fields, the next call therefore rebuilds the engine from
	 * KLMSContextManager.
	 */
	public static LicenseEngine getInstance() {
		if (mLicenseEngine == null || mContext == null) {
			if (mContext != null) {
				mLicenseEngine = new LicenseEngine(mContext);
			} else {
				mLicenseEngine = new LicenseEngine(
						KLMSContextManager.getContext());
			}
		}
		return mLicenseEngine;
	}

	/**
	 * Sets the static singleton and context itself, so getInstance returns this object even when
	 * it was built directly.
	 */
	private LicenseEngine(Context context) {
		KLMSLogger.i(TAG + "LicenseEngine( context )." );
		mLicenseEngine = this;
		mContext = context;
		MDMBridge.setEnterpriseBridge(EnterpriseLicenseManager
				.getInstance(mContext));
		// Each construction replaces the static map, so keys stored through an earlier engine are
		// dropped.
		mLicenseMap = new HashMap<String, String>();
	}

	/**
	 * Finalize function is used for finalize the core instance LicenseEngine
	 */
	@Override
	protected void finalize() throws Throwable {
		KLMSLogger.i(TAG + "finalize()." );
		if (mLicenseMap != null) {
			mLicenseMap.clear();
		}
		mContext = null;
		mLicenseEngine = null;
		mLicenseMap = null;
		mJobHandler = null;
		super.finalize();
	}

	/**
	 * Keyed by package name, with the license key as the value.
	 */
	private static Map<String, String> mLicenseMap;

	/**
	 * The key comes first and the package name second; a second call for the same package
	 * overwrites the earlier key.
	 */
	public void setLicenseMap(String LicenseKey, String packageName) {
		mLicenseMap.put(packageName, LicenseKey);
	}

	/**
	 * Returns null for a null or blank name, for a name with no entry, and when the lookup throws.
	 */
	public String getLicenseMap(String packageName) {
		String mLicKey = null;
		if (packageName != null && !packageName.trim().isEmpty()) {
			try {

				mLicKey = mLicenseMap.get(packageName);

			} catch (Exception e) {
				KLMSLogger.e( TAG + "getLicenseMap() has Exception.");
				e.printStackTrace();
			}
		}
		return mLicKey;
	}

	/**
	 * Returns the key that was removed, or null in the same cases as getLicenseMap.
	 */
	public String RemoveLicenseMap(String packageName) {
		String mLicKey = null;
		if (packageName != null && !packageName.trim().isEmpty()) {
			try {

				mLicKey = mLicenseMap.remove(packageName);

			} catch (Exception e) {
				KLMSLogger.i( "RemoveLicenseMap() has Exception().");
				e.printStackTrace();
			}
		}
		return mLicKey;
	}

	/**
	 * Created with the no-argument Handler constructor during class initialisation, so it binds to
	 * the Looper of the thread that first loads this class.
	 */
	private static Handler mJobHandler = new ServiceHandler();

	/**
	 * Recreates the handler if finalize has nulled it, so the message comes from the same handler
	 * that will deliver it.
	 */
	public Message getObtainMessage(int what) {
		if (mJobHandler == null) {
			mJobHandler = new ServiceHandler();
		}
		return mJobHandler.obtainMessage(what);
	}

	public Message getObtainMessage() {
		if (mJobHandler == null) {
			mJobHandler = new ServiceHandler();
		}
		return mJobHandler.obtainMessage();
	}

	public boolean SendMessageHandler(Message msg) {
		if (mJobHandler == null) {
			mJobHandler = new ServiceHandler();
		}
		return mJobHandler.sendMessage(msg);
	}

	/**
	 * The message is delivered after delayMillis on the handler's Looper, for example 5000 for
	 * five seconds.
	 */
	public boolean SendMessageDelayedHandler(Message msg, long delayMillis) {
		if (mJobHandler == null) {
			mJobHandler = new ServiceHandler();
		}
		return mJobHandler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Turns each message's what into a ProcessStates value and sends it to the matching state
	 * processor, passing both the state and the message on.
	 */
	static class ServiceHandler extends Handler {
		ProcessStates[] states = null;

		public ServiceHandler() {
			// Caches the enum values so that msg.what indexes them by ordinal; a what outside 0 to
			// values().length - 1 throws ArrayIndexOutOfBoundsException before any case runs.
			states = ProcessStates.values();
		}

		@Override
		public void handleMessage(Message msg) {

			// For example, a message whose what is ProcessStates.GSLB_CALL.ordinal() selects
			// states[that ordinal], which is GSLB_CALL, and goes to GSLBState.processGSLB.
			switch (states[msg.what]) {

			case GSLB_CALL:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( GSLB_CALL ). ");
				GSLBState.processGSLB(ProcessStates.GSLB_CALL, msg);
				break;

			case GSLB_POLICY_CALL:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( GSLB_POLICY_CALL ). ");
				GSLBState.processGSLB(ProcessStates.GSLB_POLICY_CALL, msg);
				break;

			case ELM_ACTIVATE_REQUEST:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( REGISTER_REQUEST ). ");
				ELMState.processELM(ProcessStates.ELM_ACTIVATE_REQUEST, msg);
				break;

			case ELM_ACTIVATE_RESPONSE:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( REGISTER_RESPONSE ). ");
				ELMState.processELM(ProcessStates.ELM_ACTIVATE_RESPONSE, msg);
				break;

			case ELM_VALIDATE_REQUEST:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( VALIDATE_REQUEST ). ");
				ELMState.processELM(ProcessStates.ELM_VALIDATE_REQUEST, msg);
				break;

			case ELM_VALIDATE_RESPONSE:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( VALIDATE_RESPONSE ). ");
				ELMState.processELM(ProcessStates.ELM_VALIDATE_RESPONSE, msg);
				break;

			case UPLOAD_REQUEST:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( UPLOAD_REQUEST ). ");
				ELMState.processELM(ProcessStates.UPLOAD_REQUEST, msg);
				break;

			case UPLOAD_RESPONSE:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( UPLOAD_RESPONSE ). ");
				ELMState.processELM(ProcessStates.UPLOAD_RESPONSE, msg);
				break;

			// This state is only logged and is not forwarded to any processor.
			case UNKNOWN_STATE:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( UNKNOWN_STATE ). ");
				break;

			case KLM_ACTIVATE_REQUEST:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( KLM_REGISTER_REQUEST ). ");
				KLMState.processKLM(ProcessStates.KLM_ACTIVATE_REQUEST, msg);
				break;

			case KLM_ACTIVATE_RESPONSE:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( KLM_REGISTER_RESPONSE ). ");
				KLMState.processKLM(ProcessStates.KLM_ACTIVATE_RESPONSE, msg);
				break;

			case KLM_DEACTIVATION_REQUEST:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( KLM_DEACTIVATION_REQUEST ). ");
				KLMState.processKLM(ProcessStates.KLM_DEACTIVATION_REQUEST,
						msg);
				break;

			case KLM_DEACTIVATION_RESPONSE:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( KLM_DEACTIVATION_RESPONSE ). ");
				KLMState.processKLM(ProcessStates.KLM_DEACTIVATION_RESPONSE,
						msg);
				break;

			case KLM_VALIDATION_REQUEST:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( KLM_VALIDATION_REQUEST ). ");
				KLMState.processKLM(ProcessStates.KLM_VALIDATION_REQUEST, msg);
				break;

			case KLM_VALIDATION_RESPONSE:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( KLM_VALIDATION_RESPONSE ). ");
				KLMState.processKLM(ProcessStates.KLM_VALIDATION_RESPONSE, msg);
				break;

			case CONTAINER_CREATED_REQUEST:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( CONTAINER_CREATED_REQUEST ). ");
				KLMState.processKLM(ProcessStates.CONTAINER_CREATED_REQUEST,
						msg);
				break;

			case CONTAINER_CREATED_RESPONSE:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( CONTAINER_CREATED_RESPONSE ). ");
				KLMState.processKLM(ProcessStates.CONTAINER_CREATED_RESPONSE,
						msg);
				break;

			case CONTAINER_REMOVED_REQUEST:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( CONTAINER_REMOVED_REQUEST ). ");
				KLMState.processKLM(ProcessStates.CONTAINER_REMOVED_REQUEST,
						msg);
				break;

			case CONTAINER_REMOVED_RESPONSE:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( CONTAINER_REMOVED_RESPONSE ). ");
				KLMState.processKLM(ProcessStates.CONTAINER_REMOVED_RESPONSE,
						msg);
				break;
			// Goes to GSLBState like the other GSLB cases, not to KLMState.
			case GSLB_B2C_CALL:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( GSLB_B2C_CALL ). ");
				GSLBState.processGSLB(ProcessStates.GSLB_B2C_CALL, msg);
				break;

			case ATTRIBUTION_REQUEST:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( ATTRIBUTION_REQUEST ). ");
				KLMState.processKLM(ProcessStates.ATTRIBUTION_REQUEST, msg);
				break;

			case ATTRIBUTION_RESPONSE:
				KLMSLogger
						.d( TAG
								+ "ServiceHandler.handleMessage( ATTRIBUTION_RESPONSE ). ");
				KLMState.processKLM(ProcessStates.ATTRIBUTION_RESPONSE, msg);
				break;

			// Any ProcessStates value without its own case is logged and then dropped.
			default:
				KLMSLogger.d( TAG
						+ "ServiceHandler.handleMessage( DEFAULT ).");
				break;

			}
		}

	}

}
