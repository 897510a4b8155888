/*
 * Native bridge loading the "decrypt" library: per-byte decrypt, and index parsing from a file
 * path or a byte array.
 */
package com.selvaren.gvutil;

public class DecryptJNI {
    public native byte decrypt(byte b);
    static {
        System.loadLibrary("decrypt");
    }

	public DecryptJNI() {
	}

	public native JNIIndexData parseIndex(String strFile);
    public native JNIIndexData parseIndexIS(byte[] data, int size);
}
