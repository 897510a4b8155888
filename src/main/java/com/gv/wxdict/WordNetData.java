/*
 * Holds the related words parsed from a WordNet result, grouped into eight lists by relation, each
 * paired with the length of its longest entry. WordNetHandler fills it through the add methods
 * while parsing, and WNXHtmlGen reads the lists to build the page sections.
 */
package com.gv.wxdict;

import java.util.ArrayList;

/**
 * 词网信息
 *
 */
public class WordNetData {
    /**
     * Each list keeps insertion order and accepts duplicates, so a repeated word appears as many
     * times as it was added.
     */
    private ArrayList<String> nounu    = new ArrayList<String>();
    private ArrayList<String> nound    = new ArrayList<String>();
    private ArrayList<String> nouna    = new ArrayList<String>();
    private ArrayList<String> nounp    = new ArrayList<String>();
    private ArrayList<String> nount    = new ArrayList<String>();
    private ArrayList<String> verbu    = new ArrayList<String>();
    private ArrayList<String> verbm    = new ArrayList<String>();
    private ArrayList<String> adjt     = new ArrayList<String>();

    /**
     * Each maximum starts at 0 and only grows, so an empty list reports 0 and no add method ever
     * lowers it.
     */
    private int               nounuMaxLen = 0;
    private int               noundMaxLen = 0;
    private int               nounaMaxLen = 0;
    private int               nounpMaxLen = 0;
    private int               nountMaxLen = 0;
    private int               verbuMaxLen = 0;
    private int               verbmMaxLen = 0;
    private int               adjtMaxLen  = 0;

    public int getNounUMaxLen() {
	return nounuMaxLen;
    }

    public int getNounDMaxLen() {
	return noundMaxLen;
    }

    public int getNounAMaxLen() {
	return nounaMaxLen;
    }

    public int getNounPMaxLen() {
	return nounpMaxLen;
    }

    public int getNounTMaxLen() {
	return nountMaxLen;
    }

    public int getVerbUMaxLen() {
	return verbuMaxLen;
    }

    public int getVerbMMaxLen() {
	return verbmMaxLen;
    }

    public int getAdjTMaxLen() {
	return adjtMaxLen;
    }

    public void addNounU(String data) {
	nounu.add(data);
	// Keeps a running maximum: adding cat then horse gives 5, and a later ox leaves it at 5. A
	// null argument is added to the list before data.length() throws, leaving the maximum
	// unchanged.
	nounuMaxLen = data.length() > nounuMaxLen ? data.length() : nounuMaxLen;
    }

    /**
     * Returns the live list rather than a copy, so entries added to it directly do not update
     * nounuMaxLen; the same holds for every list getter below.
     */
    public ArrayList<String> getNounU() {
	return nounu;
    }

    public void addNounD(String data) {
	nound.add(data);
	noundMaxLen = data.length() > noundMaxLen ? data.length() : noundMaxLen;
    }

    public ArrayList<String> getNounD() {
	return nound;
    }

    public void addNounA(String data) {
	nouna.add(data);
	nounaMaxLen = data.length() > nounaMaxLen ? data.length() : nounaMaxLen;
    }

    public ArrayList<String> getNounA() {
	return nouna;
    }

    public void addNounP(String data) {
	nounp.add(data);
	nounpMaxLen = data.length() > nounpMaxLen ? data.length() : nounpMaxLen;
    }

    public ArrayList<String> getNounP() {
	return nounp;
    }

    public void addNounT(String data) {
	nount.add(data);
	nountMaxLen = data.length() > nountMaxLen ? data.length() : nountMaxLen;
    }

    public ArrayList<String> getNounT() {
	return nount;
    }

    public void addVerbU(String data) {
	verbu.add(data);
	verbuMaxLen = data.length() > verbuMaxLen ? data.length() : verbuMaxLen;
    }

    public ArrayList<String> getVerbU() {
	return verbu;
    }

    public void addVerbM(String data) {
	verbm.add(data);
	verbmMaxLen = data.length() > verbmMaxLen ? data.length() : verbmMaxLen;
    }

    public ArrayList<String> getVerbM() {
	return verbm;
    }

    public void addAdjT(String data) {
	adjt.add(data);
	adjtMaxLen = data.length() > adjtMaxLen ? data.length() : adjtMaxLen;
    }

    public ArrayList<String> getAdjT() {
	return adjt;
    }
}
