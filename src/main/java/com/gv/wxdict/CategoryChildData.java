/*
 * Holds a child and a parent category index as strings, both "0" until set.
 */
package com.gv.wxdict;

public class CategoryChildData {
	private String mChildIdx = "0", mParentIdx = "0";

	public void setChildIndex(String index) {
		mChildIdx = index;
	}

	public String getChildIndex() {
		return mChildIdx;
	}

	public void setParentIndex(String index) {
		mParentIdx = index;
	}

	public String getParentIndex() {
		return mParentIdx;
	}
}
