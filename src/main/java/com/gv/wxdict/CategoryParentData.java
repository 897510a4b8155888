/*
 * Keeps English and Chinese strings in two separate lists, in insertion order, along with the
 * length of the longest English one. Nothing ties the two lists' sizes together; callers add to
 * each.
 */
package com.gv.wxdict;

import java.util.ArrayList;

public class CategoryParentData {
	private ArrayList<String> mEng = new ArrayList<String>();
	private ArrayList<String> mChi = new ArrayList<String>();
	/**
	 * Tracks the longest English string added.
	 */
	int maxLen = 0;
	public void addEngList(String data){
		mEng.add(data);
		if(data.length() > maxLen)
			maxLen = data.length();
	}
	public ArrayList<String> getEngList(){
		return mEng;
	}
	public void addChiList(String data){
		mChi.add(data);
	}
	public ArrayList<String> getChiList(){
		return mChi;
	}
	public int getMaxLen(){
		return maxLen;
	}
}
