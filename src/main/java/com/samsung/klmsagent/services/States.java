package com.samsung.klmsagent.services;

import android.content.Intent;

/**
 * States Interface offers to base functionalities to be captured for any
 * App which uses the KLM.
 */
public interface States {

	/**
	 * This method will be called whenever there is a boot completion
	 * action broadcasted.
	 */
	public void bootCompleteListener();
	
	/**
	 * This method notifies when the date or time change broadcast
	 * is received.
	 */
	public void dateTimeChangeListener();
	
	/**
	 * This method notifies when the network state changes.
	 */
	public void networkChangeListener();
	/**
	 * This method is called when a license activation is requested.
	 */
	public void activateLicense(Intent data);
	/**
	 * Deactivation is keyed by the previous uid together with the package name, not by an Intent.
	 */
	public void deactivateLicense(int oldUid, String packageName);
}
