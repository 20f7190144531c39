/*
 * Subclass of KLMSAbstractReciever whose execute override has an empty body, so it takes no
 * action.
 */
package com.samsung.klmsagent.listner;

import android.content.Context;
import android.content.Intent;

public class KLATReceiver extends KLMSAbstractReciever{

	@Override
	public void execute(Context context, Intent intent) {
		//do nothing
	}

}
