/*
 * Declares the two license operations: enrolling from an intent, and deactivating.
 */
package com.samsung.klmsagent.services;

import android.content.Intent;

public interface KnoxLicenseServices {
	public void enrollDevice(Intent intent);
	public void deactivateLicense(int initiator, String packageName);
}
