package com.samsung.klmsagent.security;

/**
 * Extension class for getting the key to encrypt and decrypt data from
 * so library.
 * 
 */

public class SecureKeyLoader {
	static {
		System.loadLibrary("twifingr");
	}

	public static native String getTyrfingr();
}
