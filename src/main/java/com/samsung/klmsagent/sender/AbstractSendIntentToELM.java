/*
 * Builds the three broadcast intents for ELM. Each one carries a boolean status under
 * KLMS_KEY_STATUS and an int error under KLMS_ERROR_NUMBER. A subclass implements the
 * three-argument GetIntent to pick a builder for a type code, and the four-argument overload calls
 * it, then adds a key-type extra.
 */
package com.samsung.klmsagent.sender;

import android.content.Intent;

public abstract class AbstractSendIntentToELM {
	
	private final String INTENT_KLMS_RESPONSE = "com.samsung.klmsagent.action.KLMS_RESPONSE";
	private final String INTENT_KLMS_STATUS_CHANGED = "com.samsung.klmsagent.action.KLMS_STATUS_CHANGED";
	private final String INTENT_KLMS_ACTIVE = "com.samsung.klmsagent.action.KLMS_ACTIVE";
	
	private final String KLMS_STATUS = "KLMS_KEY_STATUS";
	private final String KLMS_ERROR = "KLMS_ERROR_NUMBER";
	private final String KLMS_KEY_TYPE = "KLMS_KEY_TYPE";
	
	/**
	 * May return null for a type it does not handle; the overload below must cope with that.
	 */
	protected abstract Intent GetIntent(int IntentType, boolean KLMStatus, int ErrorNum);
	
	/**
	 * Calls the subclass mapping, then adds KeyType under KLMS_KEY_TYPE only when an intent came
	 * back, so an unknown type still yields null.
	 */
	protected Intent GetIntent(int IntentType, boolean KLMStatus, int ErrorNum, String KeyType) {
		Intent intent;
		
		intent = GetIntent(IntentType, KLMStatus, ErrorNum);
		
		if (intent != null) {
			intent.putExtra(KLMS_KEY_TYPE, KeyType);	
		}
		
		return intent;
	}
	
	/**
	 * Each builder returns a new Intent with only its action and two extras; no target package is
	 * set here.
	 */
	protected Intent GetKLMResponse(boolean KLMStatus, int ErrorNum) {
		Intent intent = new Intent(INTENT_KLMS_RESPONSE);	
		intent.putExtra(KLMS_STATUS, KLMStatus);
		intent.putExtra(KLMS_ERROR, ErrorNum);
		
		return intent;
	}
	
	protected Intent GetKLMActive(boolean KLMStatus, int ErrorNum) {
		Intent intent = new Intent(INTENT_KLMS_ACTIVE);	
		intent.putExtra(KLMS_STATUS, KLMStatus);
		intent.putExtra(KLMS_ERROR, ErrorNum);
		
		return intent;
	}
	
	protected Intent GetKLMStatusChanged(boolean KLMStatus, int ErrorNum) {
		Intent intent = new Intent(INTENT_KLMS_STATUS_CHANGED);	
		intent.putExtra(KLMS_STATUS, KLMStatus);
		intent.putExtra(KLMS_ERROR, ErrorNum);
		
		return intent;
	}
		
}
