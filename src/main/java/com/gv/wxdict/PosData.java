/*
 * Holds a word's inflected forms, one field each, for display. Each setter also appends its text
 * to a shared list in call order and raises maxLen to the longest text so far. getPosList returns
 * that list itself, not a copy.
 */
package com.gv.wxdict;

import java.util.ArrayList;

public class PosData {

	private String nouns = null;
	private String adjer = null;
	private String adjest = null;
	
	private String verbs = null;
	private String verbIng = null;
	private String verbPT = null;
	private String verbPP = null;
	
	/**
	 * Length in chars, so "复数：dogs" counts 7. Setters read data.length(), so data must not be
	 * null.
	 */
	private int maxLen = 0;
	
	ArrayList<String> list = new ArrayList<String>();
	
	public void setNouns(String data) {
		// Calling the same setter twice adds two list entries while the field keeps only the last.
		list.add(data);
		nouns = data;
		maxLen = (data.length() > maxLen ? data.length() : maxLen);
	}
	
	public String getNouns(){
		return nouns;
	}
	
	public void setAdjer(String data) {
		list.add(data);
		adjer = data;
		maxLen = (data.length() > maxLen ? data.length() : maxLen);
	}
	
	public String getAdjer(){
		return adjer;
	}
	
	public void setAdjest(String data) {
		list.add(data);
		adjest = data;
		maxLen = (data.length() > maxLen ? data.length() : maxLen);
	}
	
	public String getAdjest(){
		return adjest;
	}
	
	public void setVerbs(String data) {
		list.add(data);
		verbs = data;
		maxLen = (data.length() > maxLen ? data.length() : maxLen);
	}
	
	public String getVerbs(){
		return verbs;
	}
	
	public void setVerbIng(String data) {
		list.add(data);
		verbIng = data;
		maxLen = (data.length() > maxLen ? data.length() : maxLen);
	}
	
	public String getVerbIng(){
		return verbIng;
	}
	
	public void setVerbPT(String data) {
		list.add(data);
		verbPT = data;
		maxLen = (data.length() > maxLen ? data.length() : maxLen);
	}
	
	public String getVerbPT(){
		return verbPT;
	}
	
	public void setVerbPP(String data) {
		list.add(data);
		verbPP = data;
		maxLen = (data.length() > maxLen ? data.length() : maxLen);
	}
	
	public String getVerbPP(){
		return verbPP;
	}
	
	public ArrayList<String> getPosList() {
		return list;
	}
	
	public int getMaxLen() {
		return maxLen;
	}
}
