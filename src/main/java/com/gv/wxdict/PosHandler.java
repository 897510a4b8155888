/*
 * Turns a SAX parse of inflection data into one PosData. startElement starts a fresh buffer and
 * characters appends text to it. endElement prefixes the buffer with a fixed label and passes it
 * to the PosData setter that matches the closing tag. Other tags are ignored.
 */
package com.gv.wxdict;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PosHandler extends DefaultHandler {

	private StringBuilder strBuilder;
	private PosData posData = new PosData();
	
	private static final String NOUNS_TAG = "nouns";
	private static final String ADJ_COMPARATIVE_TAG = "adj_Comparative";
	private static final String ADJ_SUPERLATIVE_TAG = "adj_Superlative";
	private static final String VERBS_TAG = "verbs";
	private static final String VERBING_TAG = "verbing";
	private static final String VERBPT_TAG = "verbPT";
	private static final String VERBPP_TAG = "verbpp";
	
	public PosHandler() {
	}

	public PosData getData() {
		return posData;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			
		// A new buffer at every start tag means a matching element's value is only the text after
		// its own start tag.
		strBuilder = new StringBuilder();
		
	}

	public void characters(char[] ch, int start, int length) {
		String value = new String(ch, start, length);
		
		strBuilder.append(value);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		String value = strBuilder.toString();
		
		// Tag names compare case-sensitively, so adj_Comparative and verbpp must match in exactly
		// this case.
		if (localName.equals(NOUNS_TAG)) {
			posData.setNouns("复数：" + value);
		} else if (localName.equals(ADJ_COMPARATIVE_TAG)) {
			posData.setAdjer("比较级：" + value);
		} else if (localName.equals(ADJ_SUPERLATIVE_TAG)) {
			posData.setAdjest("最高级：" + value);
		} else if (localName.equals(VERBS_TAG)) {
			posData.setVerbs("动词单数：" + value);
		} else if (localName.equals(VERBING_TAG)) {
			posData.setVerbIng("现在分词：" + value);
		} else if (localName.equals(VERBPT_TAG)) {
			posData.setVerbPT("过去式：" + value);
		} else if (localName.equals(VERBPP_TAG)) {
			posData.setVerbPP("过去分词：" + value);
		}
	}
}
