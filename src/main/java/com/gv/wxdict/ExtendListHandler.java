/*
 * Collects an extension list from a SAX parse. The text of lver becomes mVersion. Each p element
 * becomes one ExtendListData, filled from its child elements and added to mListData when p closes.
 * Callers read both public fields after parsing ends.
 */
package com.gv.wxdict;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExtendListHandler extends DefaultHandler {

	private final String LIST_VERSION_TAG = "lver";
	private final String ID_TAG = "id";
	private final String NAME_TAG = "n";
	private final String SHOW_TAG = "z";
	private final String TYPE_TAG = "t";
	private final String VERSION_TAG = "ver";
	private final String PROGRAM_TAG = "p";
	private final String LOGIN_TAG = "l";
	
	private String currentTag;
	private StringBuilder mText = new StringBuilder();
	
	public ArrayList<ExtendListData> mListData;
	public String mVersion;
	private ExtendListData mTmpData;
	
	public ExtendListHandler() {
		mListData = new ArrayList<ExtendListData>();
	}
	
	public class ExtendListData {
		String id;
		String name;
		String showName;
		String type;
		int version;
		int isLogin;
		int isNew;
		String url;
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(qName.equals(PROGRAM_TAG)) {
			mTmpData = new ExtendListData();
			mTmpData.isNew = 1; //default set new
		}
		
		// endElement clears currentTag, so whitespace after a closing tag reaches no branch.
		currentTag = qName;
		mText.setLength(0);
	}
	
	/**
	 * The SAX parser may deliver one text value in several pieces; each field takes all pieces
	 * so far.
	 */
	public void characters(char ch[], int start, int length) {
		String value = mText.append(ch, start, length).toString();
		
		// Text under any tag not listed here, including p itself, is ignored.
		if(currentTag.equals(LIST_VERSION_TAG)) {
			mVersion = value;
		} else if(currentTag.equals(ID_TAG)) {
			mTmpData.id = value;
		} else if(currentTag.equals(NAME_TAG)) {
			mTmpData.name = value;
		} else if(currentTag.equals(SHOW_TAG)) {
			mTmpData.showName = value;
		} else if(currentTag.equals(TYPE_TAG)) {
			mTmpData.type = value;
		} else if(currentTag.equals(VERSION_TAG)) {
			// Integer.valueOf throws NumberFormatException on a non-numeric ver, and the exception
			// propagates out of the parse.
			mTmpData.version = Integer.valueOf(value);
		} else if(currentTag.equals(LOGIN_TAG)) {
			// Only the exact text Y sets the login flag; any other value, including a lowercase y,
			// gives 0.
			if(value.equals("Y"))
				mTmpData.isLogin = 1;
			else
				mTmpData.isLogin = 0;
		}
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The finished entry is stored only here, so an entry whose p element never closes is
		// dropped.
		if(qName.equals(PROGRAM_TAG)) {
			mListData.add(mTmpData);
		}
		currentTag = "";
	}
}
