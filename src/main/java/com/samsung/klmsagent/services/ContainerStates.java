/*
 * Callbacks for container creation, removal and owner change, license key status checks and
 * attribution from a calling package, each given the received Intent.
 */
package com.samsung.klmsagent.services;

import android.content.Intent;

public interface ContainerStates {
	public void createContainerListener(Intent data);
	public void removeContainerListener(Intent data);
	public void changeContainerOwnerListener(Intent data);
	public void checkLicenseKeyStatus(Intent data);
	public void knoxAttributionListener(Intent data, String callingPackage);
}
