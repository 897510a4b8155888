/*
 * Parallel arrays: defIndex[i] holds the definition offset for word[i].
 */
package com.selvaren.gvutil;

public class JNIIndexData
{
	String[] word;
	long[] defIndex;
	
	public JNIIndexData(String[] word, long[] index)
	{
		this.word = word;
		defIndex = index;
	}
}
