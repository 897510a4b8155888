/*
 * Holds four lists of related words for one entry, each appended to in parse order. The getters
 * return the live lists, so a caller's changes show up in this object.
 */
package com.gv.wxdict;

import java.util.ArrayList;

/**
 * Related words of one entry: synonyms, antonyms, homophones and derivatives, in document order.
 */
public class GrammerData {
	private ArrayList<String> mSyno = new ArrayList<String>();
	private ArrayList<String> mAnto = new ArrayList<String>();
	private ArrayList<String> mHomo = new ArrayList<String>();
	private ArrayList<String> mDeri = new ArrayList<String>();

	public void addSynoData(String data) {
		mSyno.add(data);
	}

	public ArrayList<String> getSynoData() {
		return mSyno;
	}

	public void addAntoData(String data) {
		mAnto.add(data);
	}

	public ArrayList<String> getAntoData() {
		return mAnto;
	}

	public void addHomoData(String data) {
		mHomo.add(data);
	}

	public ArrayList<String> getHomoData() {
		return mHomo;
	}

	public void addDeriData(String data) {
		mDeri.add(data);
	}

	public ArrayList<String> getDeriData() {
		return mDeri;
	}
}
