/*
 * Collects words from a SAX parse into one GrammerData, sorted by the section they appear in.
 * startElement opens a syno, anto, homo or deri section by setting its flag, and endElement clears
 * that flag. characters buffers text, and each closing word element hands the buffered text to the
 * list of the section that is open. The handler keeps its state across callbacks, so one instance
 * serves one parse and getData is read after it.
 */
package com.gv.wxdict;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GrammmerHandler extends DefaultHandler {

	private GrammerData gvData = new GrammerData();
	private boolean synoFlag = false;
	private boolean antoFlag = false;
	private boolean homoFlag = false;
	private boolean deriFlag = false;
	private StringBuilder strBuilder = new StringBuilder();

	private static final String SYNO_TAG = "syno";
	private static final String ANTO_TAG = "anto";
	private static final String HOMO_TAG = "homo";
	private static final String DERI_TAG = "deri";
	
	private static final String WORD_TAG = "word";
	
	public GrammmerHandler() {
	}

	public GrammerData getData() {
		return gvData;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			
		// Reset at every start tag, so a word's text holds only the characters after its own start
		// tag.
		strBuilder = new StringBuilder();
		
		if (localName.equals(SYNO_TAG)) {
			synoFlag = true;
		} else if (localName.equals(ANTO_TAG)) {
			antoFlag = true;
		} else if (localName.equals(HOMO_TAG)) {
			homoFlag = true;
		} else if (localName.equals(DERI_TAG)) {
			deriFlag = true;
		}
	}

	public void characters(char[] ch, int start, int length) {
		String value = new String(ch, start, length);
		
		strBuilder.append(value);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equals(SYNO_TAG)) {
			synoFlag = false;
		} else if (localName.equals(ANTO_TAG)) {
			antoFlag = false;
		} else if (localName.equals(HOMO_TAG)) {
			homoFlag = false;
		} else if (localName.equals(DERI_TAG)) {
			deriFlag = false;
		}

		// A word with no section flag set is dropped; if flags overlap, syno wins, then anto, homo
		// and deri.
		if (localName.equals(WORD_TAG)) {
			String value = strBuilder.toString();
			
			if (synoFlag) {
				gvData.addSynoData(value);
			} else if (antoFlag) {
				gvData.addAntoData(value);
			} else if (homoFlag) {
				gvData.addHomoData(value);
			} else if (deriFlag) {
				gvData.addDeriData(value);
			} 
		}
	}
}
