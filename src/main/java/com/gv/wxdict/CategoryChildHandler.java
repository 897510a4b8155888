/*
 * SAX handler that reads a child and a parent index into CategoryChildData. Each start tag resets
 * the text buffer, and end tags named child or parent store the buffered text. Other elements are
 * ignored, and a repeated tag overwrites the earlier value, so the last one wins.
 */
package com.gv.wxdict;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryChildHandler extends DefaultHandler {
	private static final String CHILD_TAG = "child";
	private static final String PARENT_TAG = "parent";
	private StringBuilder strBuilder = new StringBuilder();
	private CategoryChildData gvData = new CategoryChildData();

	public CategoryChildData getData() {
		return gvData;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		strBuilder = new StringBuilder();
	}

	public void characters(char ch[], int start, int length) {
		String value = new String(ch, start, length);
		strBuilder.append(value);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String value = strBuilder.toString();
		if (localName.equals(CHILD_TAG))
			gvData.setChildIndex(value);
		else if (localName.equals(PARENT_TAG))
			gvData.setParentIndex(value);
	}
}
