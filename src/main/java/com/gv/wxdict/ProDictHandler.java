/*
 * Parses dictionary entries from a SAX stream and renders them as HTML. Each book element starts a
 * DictData; text inside name and tword fills its fields, each closing def adds its text, and the
 * closing book appends the entry to mData. getXHtmlData renders each entry as a title and
 * paragraphs, while getOnlineXHtmlData builds collapsible items and skips entries with no name.
 * Tags are matched by qName, so no namespace processing is needed.
 */
package com.gv.wxdict;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProDictHandler extends DefaultHandler {

	private DictData mTmpData;
	/**
	 * Cleared at each end tag, so whitespace between elements does not overwrite name or tword.
	 */
	private String currentTag;
	private StringBuilder mText = new StringBuilder();
	
	private final String BOOK_TAG = "book";
	private final String DEF_TAG = "def";
	private final String NAME_TAG = "name";
	private final String TWORD_TAG = "tword";
	
    public class DictData {
    	public String mName = null;
    	public ArrayList<String> mDef = new ArrayList<String>();
    	
        public String mTWord = null;
    }
	
	private ArrayList<DictData> mData = new ArrayList<DictData>();
	
	public ProDictHandler() {
	}

	public String getXHtmlData() {

		StringBuilder xhtml = new StringBuilder();
		for (DictData data : mData) {
			xhtml.append("<div class=\"dict\">");
			xhtml.append(data.mName);
			xhtml.append("</div>");
			
			xhtml.append("<div>");
			for (String def : data.mDef) {
				xhtml.append("<p>");
				xhtml.append(def);
				xhtml.append("</p>");
			}
			xhtml.append("</div>");
		}
		
		return xhtml.toString();
	}
	
	public String getOnlineXHtmlData() {

		StringBuilder xhtml = new StringBuilder();
		for (DictData data : mData) {
			if (data.mName != null) {
				xhtml.append("<div class=\"item\">");
				xhtml.append("<div class=\"dict\" onclick=\"toggleDict(this);\">");
					xhtml.append("<div class=\"dict-hr\">");
					xhtml.append("<a href=\"#\" class=\"drop-up\"></a>");
					xhtml.append("<span class=\"dict-title\">");
					xhtml.append(data.mName);
					xhtml.append("</span>"); // span
					xhtml.append("</div>"); // div
				xhtml.append("</div>"); // div
				// The body starts hidden; the header's onclick passes itself to toggleDict.
				xhtml.append("<div class=\"hidden\" style=\"display: none;\">");
					xhtml.append("<div class=\"subcontent\">");
					xhtml.append("<div class=\"head-word\">");
					xhtml.append(data.mTWord);
					xhtml.append("</div>"); // div
					xhtml.append("<ul>"); 
					for (String s : data.mDef) {
						// Each def splits on slashes into list items, so "a/b" gives
						// <li>a</li><li>b</li>.
						String[] tmp = s.split("/");
						
						for (String tmpDef : tmp) {
							xhtml.append("<li>");
							xhtml.append(tmpDef);
							xhtml.append("</li>"); 
						}
					}
					xhtml.append("</ul>"); 
					xhtml.append("</div>"); // div
				xhtml.append("</div>"); // div
				xhtml.append("</div>");
			}
		}
		
		return xhtml.toString();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			
		if (qName.equals(BOOK_TAG)) {
			mTmpData = new DictData();
		}
		
		currentTag = qName;
		// Every start tag empties the buffer, so a def with child elements keeps only the text
		// from the last start tag on.
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may hand one text in several pieces: each field takes all pieces so far.
		String value = mText.append(ch, start, length).toString();

		if (currentTag.equals(NAME_TAG)) {
			mTmpData.mName = value;
		} else if (currentTag.equals(TWORD_TAG)) {
			mTmpData.mTWord = value;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// name, tword and def are expected inside a book, since they write into mTmpData, which
		// the first book start creates.
		if (qName.equals(DEF_TAG)) {
			mTmpData.mDef.add(mText.toString());
		}
		if (qName.equals(BOOK_TAG)) {
			mData.add(mTmpData);
		}
		currentTag = "";
	}
}
