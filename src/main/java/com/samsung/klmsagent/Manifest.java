/*
 * Declares the two permission name strings as constants in a nested permission class.
 */
package com.samsung.klmsagent;

public final class Manifest {
	public static final class permission {
		public static final String ELM_INTENT_RECEIVE = "com.sec.esdk.elm.permission.ELM_INTENT_RECEIVE";
		public static final String KLMS_AGENT = "com.sec.knox.permission.KLMS_AGENT";
	}
}
