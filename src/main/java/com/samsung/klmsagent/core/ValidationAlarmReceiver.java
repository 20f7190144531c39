package com.samsung.klmsagent.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the KLM and ELM validation alarms that LicenseUtils sets to EventListenerService.
 */
public class ValidationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, EventListenerService.class));
    }
}
