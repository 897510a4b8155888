/*
 * Holds one parsed dictionary entry: a pinyin string, an ad flag and an ordered list of
 * part-of-speech groups, each with its meanings. getPosData returns the live list, so callers'
 * changes show up here.
 */
package com.gv.wxdict;

import java.util.ArrayList;

public class CEDictData {
	private ArrayList<PosData> mPos = new ArrayList<PosData>();
	private boolean haveAD = false;
	private String mPingyin;

	public void setAD(boolean ad) {
		this.haveAD = ad;
	}

	public boolean getAD() {
		return haveAD;
	}

	public void setPingYing(String data) {
		mPingyin = data;
	}

	public String getPingYing() {
		return mPingyin;
	}

	public void addPosData(PosData data) {
		mPos.add(data);
	}

	public ArrayList<PosData> getPosData() {
		return mPos;
	}

	public static class PosData {
		public String pos = new String();
		public ArrayList<String> mean = new ArrayList<String>();

		public void clear() {
			pos = new String();
			mean.clear();
		}
	}
}
