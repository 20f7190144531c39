/*
 * Device-admin receiver for the agent. Its enable, disable and password callbacks each write one
 * info log line under TAG. No callback changes policy or stored state, and a disable request
 * returns no warning text.
 */
package com.samsung.klmsagent.listner;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class KLMSDeviceAdminReceiver extends DeviceAdminReceiver {
	private final String TAG = "KLMSDeviceAdminReceiver";
	
    /**
     * Shows msg in the given context for the short toast duration.
     */
    void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.i(TAG, "ample Device Admin: enabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Returning null means the system shows no extra warning text when the user asks to
        // disable this admin.
        return null;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.i(TAG, "ample Device Admin: disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        Log.i(TAG, "Sample Device Admin: pw changed");
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        Log.i(TAG, "ample Device Admin: pw failed");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        Log.i(TAG, "ample Device Admin:  pw succeeded");
    }
}
