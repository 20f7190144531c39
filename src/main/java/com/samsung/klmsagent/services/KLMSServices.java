/*
 * Base contract for services tied to one KLMSComponent subtype: validate a registration for a
 * request type and key source, handle a tracked-key response, report prior registration, and clean
 * up when an id and package are destroyed.
 */
package com.samsung.klmsagent.services;

import com.samsung.klmsagent.bean.KLMSComponent;
import com.samsung.klmsagent.util.KLMSConstant;

import org.apache.http.MethodNotSupportedException;

public abstract class KLMSServices<T extends KLMSComponent> {
	public abstract void validateRegister(T obj, KLMSConstant.KLMSRequestType requestid,
			KLMSConstant.KeySource keySource) throws MethodNotSupportedException;

	public abstract void validateTrackKey(T obj, int requestid,
			int responseCode) throws MethodNotSupportedException;

	public abstract boolean isAlreadyRegisterd(T obj)
			throws MethodNotSupportedException;

	public abstract void onDestroy(int appId, String packageName);
}
