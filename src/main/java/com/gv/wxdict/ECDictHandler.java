/*
 * SAX handler that builds one ECDictData from a dictionary XML document. startElement picks a
 * DictState from the opening tag's local name and sets flags for nested parts. characters routes
 * each text chunk to the setter or list chosen by the current state and flags. endElement clears
 * those flags and attaches finished Antonym, Synonym and Diff objects to the entry. currentState
 * is only changed in startElement, so it persists after an element closes until another recognized
 * tag opens.
 */
package com.gv.wxdict;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ECDictHandler extends DefaultHandler {

	/**
	 * A handler holds a single entry and is never reset, so parsing a second document with it adds
	 * to the same object.
	 */
	private ECDictData gvDict = new ECDictData();

	/**
	 * Objects under construction: each is created when its opening tag is seen and handed to
	 * gvDict when that tag closes.
	 */
	private ECDictData.Synonym synonym;
	private ECDictData.Antonym antonym;
	private ECDictData.Diff diff;

	private final String PHONETIC_KK_TAG = "kk";
	private final String PHONETIC_DJ_TAG = "dj";
	private final String DEFINOTION_TAG = "def";
	private final String EXAMPLE_TAG = "exp";
	private final String VOICE_TAG = "voice";
	private final String SYB_TAG = "syb";
	private final String SYID_TAG = "syid";
	private final String HWSY_TAG = "hw_sy";
	private final String ANTONYM_TAG = "antonym";
	private final String SYNONYM_TAG = "synonym";
	private final String TONGYIN_TAG = "tongyin";
	private final String PHRAS_TAG = "phras";
	private final String DERIV_TAG = "deriv";
	private final String DIFF_TAG = "diff";

	private final String W_TAG = "w";
	private final String EG_TAG = "eg";
	private final String SENSE_TAG = "sense";
	private final String DIFFWD_TAG = "diffword";
	private final String NAVI_TAG = "wordnavi";

	/**
	 * None and WN have no case in characters, so text seen in those states is dropped.
	 */
	private enum DictState {
		None, KK, DJ, Def, Example, Voice, Syb, Syid, HwSy, Antonym, Synonym, Tongyin, Phras, Deriv, Diff, Sense, WN;
	}

	private DictState currentState = DictState.None;

	/**
	 * These flags mark exp, w, eg and diffword children; when several kinds of text share one
	 * state, they decide which list a chunk goes to.
	 */
	private boolean subExp = false;
	private boolean subWord = false;
	private boolean eg = false;
	private boolean sense_exp = false;
	private boolean diff_word = false;
	private boolean mWnFlag = false;

	@Override
	public void characters(char[] ch, int start, int length) {
		// Each call carries one chunk of text; list cases add one item per chunk, and setter cases
		// replace the previous value.
		String data = new String(ch, start, length);
		switch (currentState) {
		case KK:
			gvDict.setPhonetic(data, ECDictData.Phonetic.KK);
			break;
		case DJ:
			gvDict.setPhonetic(data, ECDictData.Phonetic.DJ);
			break;
		case Def:
			gvDict.addTranslation(data);
			break;
		case Example:
			gvDict.addExampleData(data);
			break;
		case Voice:
			gvDict.setSid(data);
			break;
		case Syb:
			gvDict.setSyb(data);
			break;
		case Syid:
			gvDict.setSyid(data);
			break;
		case HwSy:
			gvDict.setHwSy(data);
			break;
		case Antonym:
			// antonym is non-null here because the Antonym state is only entered together with
			// creating the object in startElement.
			if (subExp) {
				antonym.exp.add(data);
			}
			if (subWord) {
				antonym.antiword.add(data);
			}
			break;
		case Synonym:
			if (subExp) {
				synonym.exp.add(data);
			}
			if (subWord) {
				synonym.symword.add(data);
			}
			break;
		case Tongyin:
			if (subWord) {
				gvDict.addTongyin(data);
			}
			break;
		case Phras:
			if (subWord) {
				gvDict.addPhras(data);
			}
			break;
		case Deriv:
			if (subWord) {
				gvDict.addDeriv(data);
			}
			break;
		case Diff:
			if (subExp) {
				diff.example = data;
			}
			if (diff_word) {
				diff.diffWord.add(data);
			}
			break;
		case Sense:
			// Sense text goes into the current diff object, so it relies on a diff element having
			// been opened earlier to create it.
			if (eg) {
				diff.egs.add(data);
			}
			if (sense_exp) {
				diff.exps.add(data);
			}
			if (diff_word) {
				diff.diffs.add(data);
			}

		default:
			break;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Tags are matched on localName, so the parser must report local names; with namespace
		// processing off, SAX may pass an empty localName and then no tag matches.
		if (localName.equals(PHONETIC_KK_TAG))
			currentState = DictState.KK;
		if (localName.equals(PHONETIC_DJ_TAG))
			currentState = DictState.DJ;
		if (localName.equals(DEFINOTION_TAG))
			currentState = DictState.Def;
		if (localName.equals(VOICE_TAG))
			currentState = DictState.Voice;
		if (localName.equals(SYB_TAG))
			currentState = DictState.Syb;
		if (localName.equals(SYID_TAG))
			currentState = DictState.Syid;
		if (localName.equals(HWSY_TAG))
			currentState = DictState.HwSy;
		if (localName.equals(ANTONYM_TAG)) {
			// A new Antonym replaces the previous one, so only the last antonym element's data is
			// left on the entry.
			currentState = DictState.Antonym;
			antonym = gvDict.new Antonym();
		}
		if (localName.equals(SYNONYM_TAG)) {
			currentState = DictState.Synonym;
			synonym = gvDict.new Synonym();
		}
		if (localName.equals(TONGYIN_TAG))
			currentState = DictState.Tongyin;
		if (localName.equals(PHRAS_TAG))
			currentState = DictState.Phras;
		if (localName.equals(DERIV_TAG))
			currentState = DictState.Deriv;
		if (localName.equals(DIFF_TAG)) {
			currentState = DictState.Diff;
			diff = gvDict.new Diff();
		}

		// "exp" inside synonym/antonym/diff or sense is a sub-part, otherwise a standalone example
		if (localName.equals(EXAMPLE_TAG)) {
			if (currentState == DictState.Synonym
					|| currentState == DictState.Antonym
					|| currentState == DictState.Diff)
				subExp = true;
			else if (currentState == DictState.Sense)
				sense_exp = true;
			else
				currentState = DictState.Example;
		}

		// w only sets a flag; the enclosing state decides whether its text is kept and where it
		// goes.
		if (localName.equals(W_TAG)) {
			subWord = true;
		}

		if (localName.equals(EG_TAG)) {
			eg = true;
		}

		// Entering sense leaves the Diff state, so exp tags inside it set sense_exp instead of
		// subExp.
		if (localName.equals(SENSE_TAG))
			currentState = DictState.Sense;

		if (localName.equals(DIFFWD_TAG))
			diff_word = true;

		// mWnFlag records that a wordnavi element appeared anywhere, and it stays true for the
		// rest of the parse.
		if (localName.equals(NAVI_TAG)) {
			currentState = DictState.WN;
			mWnFlag = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Repeats startElement's choice so the matching flag is cleared; a standalone exp in the
		// Example state has no flag to clear.
		if (localName.equals(EXAMPLE_TAG)) {
			if (currentState == DictState.Synonym
					|| currentState == DictState.Antonym
					|| currentState == DictState.Diff)
				subExp = false;
			else if (currentState == DictState.Sense)
				sense_exp = false;
		}

		if (localName.equals(W_TAG)) {
			subWord = false;
		}

		if (localName.equals(EG_TAG)) {
			eg = false;
		}

		if (localName.equals(ANTONYM_TAG)) {
			// Finished objects are attached only when their elements close, so the entry's getter
			// stays null if the document had no such element.
			gvDict.setAntonym(antonym);
		}

		if (localName.equals(SYNONYM_TAG)) {
			gvDict.setSynonym(synonym);
		}

		if (localName.equals(DIFF_TAG)) {
			gvDict.setDiff(diff);
		}

		if (localName.equals(DIFFWD_TAG))
			diff_word = false;
	}

	public ECDictData getXHtmlData() {
		return gvDict;
	}
	
	public String getTranslations(){
		// Returns the first def text; at least one translation is required, since get(0) on an
		// empty list throws IndexOutOfBoundsException.
		return gvDict.getTranslations().get(0);
	}
	
	public boolean isHaveWN(){
		return mWnFlag;
	}
}
