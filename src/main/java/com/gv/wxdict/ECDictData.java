/*
 * Holds one parsed dictionary entry: phonetics, translations, examples, inflected forms, sound
 * ids, and grouped synonym, antonym and comparison data. A parser fills it in document order
 * through setters and add methods, and readers get the values back through the getters. String
 * fields and lists start empty, so their getters return empty values rather than null. The
 * exceptions are antonym, synonym and diff, which stay null until set. List getters return the
 * live lists, so a caller that modifies one changes this entry.
 */
package com.gv.wxdict;

import java.util.ArrayList;

public class ECDictData {

	private String phonetic_kk = new String();
	private String phonetic_dj = new String();
	private String phonetic_ipa = new String();
	/**
	 * These three stay null until their setters run, so callers must check them before reading
	 * their lists.
	 */
	private Antonym antonym;
	private Synonym synonym;
	private Diff diff;
	private ArrayList<String> synonyms = new ArrayList<String>();
	private ArrayList<String> translations = new ArrayList<String>();

	private String nouns = new String();
	private String adjer = new String();
	private String adjest = new String();
	private String verbs = new String();
	private String verbing = new String();
	private String verbPT = new String();
	private String verbPP = new String();

	/**
	 * Selects which of the three phonetic strings setPhonetic and getPhonetic read or write.
	 */
	public enum Phonetic {
		KK, DJ, IPA;
	}

	private String sid = new String();
	private String syb = new String();
	private String syid = new String();
	private String hw_sy = new String();

	/**
	 * haveChangeP can only be switched on, through setChangePart; nothing here turns it back off.
	 */
	private boolean haveChangeP = false;
	private boolean haveAD = false;

	/**
	 * Examples are kept in insertion order; each one is either a plain sentence or an English and
	 * Chinese pair.
	 */
	private ArrayList<ExampleFormat> exampleData = new ArrayList<ExampleFormat>();

	/**
	 * Non-static inner class, so an instance needs an owning ECDictData, as in gvDict.new
	 * Synonym(); exp and symword are filled independently, so their lengths need not match.
	 */
	public class Synonym {
		public ArrayList<String> exp = new ArrayList<String>();
		public ArrayList<String> symword = new ArrayList<String>();
	}

	public class Antonym {
		public ArrayList<String> exp = new ArrayList<String>();
		public ArrayList<String> antiword = new ArrayList<String>();
	}

	/**
	 * Only example is a single string, so a later assignment replaces it; the four lists grow by
	 * add.
	 */
	public class Diff {
		public ArrayList<String> diffWord = new ArrayList<String>();
		public String example = new String();
		public ArrayList<String> diffs = new ArrayList<String>();
		public ArrayList<String> exps = new ArrayList<String>();
		public ArrayList<String> egs = new ArrayList<String>();
	}

	private ArrayList<String> tongyin = new ArrayList<String>();
	private ArrayList<String> phras = new ArrayList<String>();
	private ArrayList<String> deriv = new ArrayList<String>();

	public class ExampleFormat {
		public String sentence;
		public String enExample;
		public String cnExample;
		public String expSid;

		/**
		 * The one-argument form sets only sentence; enExample, cnExample and expSid stay null.
		 */
		public ExampleFormat(String sentence) {
			this.sentence = sentence;
		}

		public ExampleFormat(String en, String cn, String sid) {
			// sentence joins both texts with an HTML line break: en "run" and cn "pao" give
			// "run<br>pao".
			this.sentence = en + "<br>" + cn;
			this.enExample = en;
			this.cnExample = cn;
			this.expSid = sid;
		}
	}

	public void setAD(boolean have) {
		haveAD = have;
	}

	public boolean getAD() {
		return haveAD;
	}

	public void setSyb(String data) {
		syb = data;
	}

	public String getSyb() {
		return syb;
	}

	public void setSyid(String data) {
		syid = data;
	}

	public String getSyid() {
		return syid;
	}

	public void setHwSy(String data) {
		hw_sy = data;
	}

	public String getHwSy() {
		return hw_sy;
	}

	public void setSid(String data) {
		sid = data;
	}

	public String getSid() {
		return sid;
	}

	/**
	 * Wraps the raw text in the one-argument ExampleFormat, so enExample, cnExample and expSid of
	 * this example stay null.
	 */
	public void addExampleData(String sentence) {
		ExampleFormat tmpData = new ExampleFormat(sentence);
		exampleData.add(tmpData);
	}

	public void addExampleData(String en, String cn, String sid) {
		ExampleFormat tmpData = new ExampleFormat(en, cn, sid);
		exampleData.add(tmpData);
	}

	public ArrayList<ExampleFormat> getExamples() {
		return exampleData;
	}

	public void setChangePart() {
		haveChangeP = true;
	}

	public boolean getChangePart() {
		return haveChangeP;
	}

	public void setNouns(String data) {
		nouns = data;
	}

	public String getNouns() {
		return nouns;
	}

	public void setAdjer(String data) {
		adjer = data;
	}

	public String getAdjer() {
		return adjer;
	}

	public void setAdjest(String data) {
		adjest = data;
	}

	public String getAdjest() {
		return adjest;
	}

	public void setVerbs(String data) {
		verbs = data;
	}

	public String getVerbs() {
		return verbs;
	}

	public void setVerbing(String data) {
		verbing = data;
	}

	public String getVerbing() {
		return verbing;
	}

	public void setVerbPT(String data) {
		verbPT = data;
	}

	public String getVerbPT() {
		return verbPT;
	}

	public void setVerbPP(String data) {
		verbPP = data;
	}

	public String getVerbPP() {
		return verbPP;
	}

	/**
	 * Replaces rather than appends: a second call with the same label overwrites the earlier
	 * value.
	 */
	public void setPhonetic(String phonetic, Phonetic label) {
		switch (label) {
		case KK:
			phonetic_kk = phonetic;
			break;
		case DJ:
			phonetic_dj = phonetic;
			break;
		case IPA:
			phonetic_ipa = phonetic;
		default:
			break;
		}
	}

	/**
	 * Returns the field for the label; a label that was never set yields the initial empty string,
	 * not null.
	 */
	public String getPhonetic(Phonetic label) {
		String output = null;
		switch (label) {
		case KK:
			output = phonetic_kk;
			break;
		case DJ:
			output = phonetic_dj;
			break;
		case IPA:
			output = phonetic_ipa;
			break;
		default:
			break;
		}
		return output;
	}

	/**
	 * synonyms is a flat list kept apart from the Synonym object stored through setSynonym.
	 */
	public void addSynonyms(String data) {
		synonyms.add(data);
	}

	public ArrayList<String> getSynonyms() {
		return synonyms;
	}

	public void addTranslation(String data) {
		translations.add(data);
	}

	public ArrayList<String> getTranslations() {
		return translations;
	}

	/**
	 * Returns null until setAntonym has run.
	 */
	public Antonym getAntonym() {
		return antonym;
	}

	public void setAntonym(Antonym antonym) {
		this.antonym = antonym;
	}

	public Synonym getSynonym() {
		return synonym;
	}

	public void setSynonym(Synonym synonym) {
		this.synonym = synonym;
	}

	public ArrayList<String> getTongyin() {
		return tongyin;
	}

	public void addTongyin(String data) {
		tongyin.add(data);
	}

	public ArrayList<String> getPhras() {
		return phras;
	}

	public void addPhras(String data) {
		phras.add(data);
	}

	public ArrayList<String> getDeriv() {
		return deriv;
	}

	public void addDeriv(String data) {
		deriv.add(data);
	}

	public Diff getDiff() {
		return diff;
	}

	public void setDiff(Diff diff) {
		this.diff = diff;
	}

}
