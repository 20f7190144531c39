package com.samsung.klmsagent.services;

import android.content.Intent;

/**
 * ELMStates interface lists the functionalities of
 * ELM.
 */
public interface ELMStates {
	/**
	 * Both ELM operations take their input from the Intent that carries the request.
	 */
	public void checkLicenseStatusFromELM(Intent data);
	public void checkPermissinForPackage(Intent data);
}
