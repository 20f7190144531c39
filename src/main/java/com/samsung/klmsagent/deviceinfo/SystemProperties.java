/*
 * Reads Android system properties by reflection on android.os.SystemProperties, loaded through the
 * given context's class loader. Both methods call the one-argument get. get returns the property
 * text, or null on any failure. getBoolean turns the same text into a Boolean and falls back to
 * the supplied default. Every Exception is caught inside, so callers see null or the default
 * rather than an error.
 */
package com.samsung.klmsagent.deviceinfo;

import android.content.Context;

import com.samsung.klmsagent.util.KLMSLogger;

import java.lang.reflect.Method;

public class SystemProperties {

	private	static final String TAG = "KLMSSystemProperties(): ";
	
	private SystemProperties() {	
	}
	
	public static String get(Context context, String key) throws IllegalArgumentException {
		String ret = null;
		
		try {
			
		    Class<?> SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");		    
		    Class<?>[] typeArgs = new Class[1];
		    typeArgs[0] = String.class;
		    Method getMethod = SystemProperties.getMethod("get", typeArgs);
		    
		    Object[] valueArgs = new Object[1];
		    valueArgs[0] = new String(key);
		    // get is a static method, so invoke ignores its receiver; the Class object passed here
		    // only fills that parameter.
		    ret = (String) getMethod.invoke(SystemProperties, valueArgs);
		} catch (IllegalArgumentException e) {
			ret = null;
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure, such as the class or method not being found, also returns null,
			// and nothing is logged.
			ret = null;
		}
		
		return ret;
	}
	
	public static Boolean getBoolean(Context context, String key, boolean def) throws IllegalArgumentException {
		Boolean ret = def;
		Object ret_val;
		
		try {
		    Class<?> SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");		    
		    Class<?>[] typeArgs = new Class[1];
		    typeArgs[0] = String.class;
		    Method getMethod = SystemProperties.getMethod("get", typeArgs);
		    
		    Object[] valueArgs = new Object[1];
		    valueArgs[0] = new String(key);
		    ret_val = getMethod.invoke(SystemProperties, valueArgs);
		    
		    if (ret_val != null && !"".equals(ret_val)) {
		    	// Only "true" in any case becomes true, and any other non-empty text becomes false
		    	// rather than def. def is kept when the call fails or returns null or an empty string.
		    	ret = Boolean.valueOf("" + ret_val );
		    }
		    // The value logged is the one returned, including def when the property is empty.
		    KLMSLogger.i(TAG + "getBoolean(): " + key + " = " + ret);
		} catch (IllegalArgumentException e) {
		    KLMSLogger.e("IllegalArgumentException: in fetching the value of " + key, e);
		} catch (Exception e) {
		    KLMSLogger.e("Unknown exception while fetching the value of " + key, e);
		}
		
		return ret;
	}

}
