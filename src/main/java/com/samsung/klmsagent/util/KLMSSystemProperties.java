/*
 * Reads Android system properties by loading android.os.SystemProperties through the context's
 * class loader and invoking its get(String) method by reflection. get returns the raw string, or
 * null when any reflective step fails. getBoolean converts the value and falls back to false.
 */
package com.samsung.klmsagent.util;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KLMSSystemProperties {

	private static final String TAG = "KLMSSystemProperties(): ";

	private KLMSSystemProperties() {}
	
	public static String get(Context context, String key) throws IllegalArgumentException{
		String value = null;
		try{
			Class<?> SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
			Class<?>[] paramTypes = { String.class };
			Method get = SystemProperties.getMethod("get", paramTypes);
			
			Object[] params = {new String(key)};
			// The Class object passed as receiver is ignored for a static method. An
			// IllegalArgumentException thrown inside the call arrives wrapped and is unwrapped and
			// rethrown below; any other failure leaves value null.
			value = (String)get.invoke(SystemProperties, params);
		}catch(IllegalArgumentException e){
			throw e;
		}catch(InvocationTargetException e){
			if(e.getCause() instanceof IllegalArgumentException){
				throw (IllegalArgumentException)e.getCause();
			}
		}catch(Exception e){
		}
		return value;
	}
	
	public static Boolean getBoolean(Context context, String key) throws IllegalArgumentException{
		Boolean value = false;
		try{
			Class<?> SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
			Class<?>[] paramTypes = { String.class };
			Method get = SystemProperties.getMethod("get", paramTypes);
			
			Object[] params = {new String(key)};
			Object _propVal = get.invoke(SystemProperties, params);
			if(_propVal != null){
				// Boolean.valueOf yields true only for "true" in any letter case, so an empty
				// property gives false. Unlike get, this method logs an IllegalArgumentException
				// instead of rethrowing it.
				value = Boolean.valueOf(_propVal + "");
			}

			KLMSLogger.u(TAG + "getBoolean(): "+ key + " = " + value);
			
		}catch(IllegalArgumentException e){
			KLMSLogger.e("IllegalArgumentException: in fetching the value of " + key, e);
		}catch(Exception e){
			KLMSLogger.e("Unknown exception while fetching the value of " + key, e);
		}
		return value;
	}
}
