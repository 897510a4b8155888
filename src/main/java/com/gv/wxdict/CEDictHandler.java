/*
 * SAX handler that fills one CEDictData from an entry document. Start tags open a fresh buffer or
 * a new PosData. Text goes to the meaning buffer inside a mean element and to the general buffer
 * otherwise. End tags store the buffered text, and the data object is never reset, so one handler
 * serves one parse.
 */
package com.gv.wxdict;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CEDictHandler extends DefaultHandler {
	public static final String POS_TAG = "pos";
	public static final String PINYIN_TAG = "pinyin";
	public static final String MEAN_TAG = "mean";
	private final String AD_TAG = "ad";
	private CEDictData.PosData posData;
	private boolean meanFlag = false;
	private CEDictData mCeDictData = new CEDictData();
	private StringBuilder strBuilder;
	private StringBuilder meanStr;

	public CEDictData getXHtmlData() {
		return mCeDictData;
	}

	public String getTranslations() {
		return posData.mean.get(0);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals(POS_TAG)) {//詞性
			posData = new CEDictData.PosData();
		}
		if (localName.equals(AD_TAG)) {//AD
			mCeDictData.setAD(true);
		}
		if (localName.equals(MEAN_TAG)) {//註解
			meanFlag = true;
			meanStr = new StringBuilder();
		} else {
			strBuilder = new StringBuilder();
		}
	}

	/**
	 * Escapes angle brackets because this text is later pasted raw into the page, so "a<b" is
	 * buffered as "a&lt;b".
	 */
	public void characters(char ch[], int start, int length) {
		String value = new String(ch, start, length).replace("<", "&lt;")
				.replace(">", "&gt;");
		if (meanFlag)
			meanStr.append(value);
		else
			strBuilder.append(value);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String value = strBuilder.toString();
		// The PosData joins the list at its end tag, yet later mean elements still land in it,
		// since the list holds the same object.
		if (localName.equals(POS_TAG)) {
			posData.pos = value;
			mCeDictData.addPosData(posData);
		} else if (localName.equals(MEAN_TAG)) {
			posData.mean.add(meanStr.toString());
			meanFlag = false;
		} else if (localName.equals(PINYIN_TAG)) {
			mCeDictData.setPingYing(value);
		}
	}
}
