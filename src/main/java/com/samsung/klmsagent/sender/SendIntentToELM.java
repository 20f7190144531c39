/*
 * Sends status broadcasts to the package com.sec.esdk.elm. A type code picks the action: 100 for
 * active, 200 for status changed, 300 for response. GetIntent maps the code to a builder in the
 * parent class and limits the intent to the ELM package. Each SendIntent overload can add an
 * activation-info IV extra, then broadcasts with a receiver permission. For an unknown code it
 * only logs and sends nothing.
 */
package com.samsung.klmsagent.sender;

import android.content.Context;
import android.content.Intent;

import com.samsung.klmsagent.util.KLMSLogger;

public class SendIntentToELM extends AbstractSendIntentToELM {
	
	public static final int TYPE_KLMS_ACTIVE            = 100;
	public static final int TYPE_KLMS_STATUS_CHANGED    = 200;
	public static final int TYPE_KLMS_RESPONSE          = 300;
	public static final String ELM_ACTINFO_IV 		 = "ACTIVATION_INFO_IV";
	
	private String ELM_PERMISSION = "com.sec.esdk.elm.permission.ELM_INTENT_RECEIVE";
	private String ELM_PACKAGENAME = "com.sec.esdk.elm";
	
	private static final String TAG = "SendIntentToELM(): ";
	
	/**
	 * actinfoIv must not be null, because length() is called on it; an empty string leaves out the
	 * IV extra.
	 */
	public void SendIntent(Context context, int IntentType, boolean KLMStatus, String actinfoIv, int ErrorNum) {
		Intent intent = GetIntent(IntentType, KLMStatus, ErrorNum);
		
		if (intent == null) {
			KLMSLogger.d(TAG + "GetIntent() is NULL.");
		} else {
			if(actinfoIv.length() > 0) {
				intent.putExtra(ELM_ACTINFO_IV, actinfoIv);
               
			}
			
			// Delivery is narrowed twice: the intent targets only the ELM package, and the
			// receiver must also hold ELM_PERMISSION.
			context.sendBroadcast(intent, ELM_PERMISSION);
			KLMSLogger.u(TAG + "SendIntent()." + "ErrorNum: " + ErrorNum + " | " + KLMStatus);
		}
	}
	
	/**
	 * Same flow as the overload above, but goes through the parent overload so the intent also
	 * carries KeyType.
	 */
	public void SendIntent(Context context, int IntentType, boolean KLMStatus, String actinfoIv, int ErrorNum, String KeyType) {
		Intent intent = GetIntent(IntentType, KLMStatus, ErrorNum, KeyType);
		
		if (intent == null) {
			KLMSLogger.d(TAG + "GetIntent() is NULL.");
		} else {
			 if(actinfoIv.length() > 0) {
				intent.putExtra(ELM_ACTINFO_IV, actinfoIv);
               
			}
			context.sendBroadcast(intent, ELM_PERMISSION);
			KLMSLogger.u(TAG + "SendIntent()." + "ErrorNum: " + ErrorNum + " | " + KLMStatus + " | " + KeyType);
		}
	}
	
	@Override
	protected Intent GetIntent(int IntentType, boolean KLMStatus, int ErrorNum) {
		Intent intent = null;
		
		switch (IntentType) {
		case TYPE_KLMS_ACTIVE:
			intent = GetKLMActive(KLMStatus, ErrorNum);
			break;
		case TYPE_KLMS_STATUS_CHANGED:
			intent = GetKLMStatusChanged(KLMStatus, ErrorNum);
			break;
		case TYPE_KLMS_RESPONSE:
			intent = GetKLMResponse(KLMStatus, ErrorNum);
			break;
		// Any other code, e.g. 400, leaves intent null, so SendIntent logs and does not broadcast.
		default:
			KLMSLogger.d(TAG + "GetIntent(defalut): No matching case.");
			break;
		}
		
		if (intent != null) {
			// Applied only to an intent that was built; this makes the broadcast explicit to the
			// ELM package.
			intent.setPackage(ELM_PACKAGENAME);
		}
		
		return intent;
	}

}
