/*
 * SAX handler that fills one CategoryParentData with the text of every eng and chi element, which
 * getData returns after parsing. The text buffer is replaced at each element start, so endElement
 * sees only the text after the most recent opening tag.
 */
package com.gv.wxdict;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a category parent entry: its English names (eng) and Chinese names (chi).
 */
public class CategoryParentHandler extends DefaultHandler {
	private static final String ENG_TAG = "eng";
	private static final String CHI_TAG = "chi";
	private StringBuilder strBuilder = new StringBuilder();
	private CategoryParentData gvData = new CategoryParentData();

	public CategoryParentData getData() {
		return gvData;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		strBuilder = new StringBuilder();
	}

	public void characters(char ch[], int start, int length) {
		strBuilder.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String value = strBuilder.toString();
		// Matching uses localName, which SAX reports only when the parser is namespace-aware. Any
		// other element's text is dropped.
		if (localName.equals(ENG_TAG))
			gvData.addEngList(value);
		else if (localName.equals(CHI_TAG))
			gvData.addChiList(value);
	}
}
