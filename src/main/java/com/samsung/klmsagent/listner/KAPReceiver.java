/*
 * Does nothing beyond KLMSAbstractReciever's forwarding; the execute hook is empty.
 */
package com.samsung.klmsagent.listner;

import android.content.Context;
import android.content.Intent;

public class KAPReceiver extends KLMSAbstractReciever {

	@Override
	public void execute(Context context, Intent intent) {
	}

}
