/*
 * A SAX handler that turns a WordNet XML result into a WordNetData. Text between a start tag and
 * its end tag is gathered in strBuilder, and at each end tag the text is added to the WordNetData
 * list whose tag name matches; getData returns that object after parsing.
 */
package com.gv.wxdict;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// 词网解析
public class WordNetHandler extends DefaultHandler {
    private static final String NOUNU_TAG = "nounu";
    private static final String NOUND_TAG = "nound";
    private static final String NOUNA_TAG = "nouna";
    private static final String NOUNP_TAG = "nounp";
    private static final String NOUNT_TAG = "nount";
    private static final String VERBU_TAG = "verbu";
    private static final String VERBM_TAG = "verbm";
    private static final String ADJT_TAG  = "adjt";

    private StringBuilder       strBuilder;

    private WordNetData         wnData    = new WordNetData();

    public WordNetData getData() {
	return wnData;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	// A fresh builder at every start tag means an element keeps only the text collected since the
	// most recent start tag; for example, <a>x<b>y</b>z</a> gives b the value y and a the value
	// yz.
	strBuilder = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
	// A parser may call characters several times for one text node, so the pieces are appended
	// rather than assigned.
	String value = new String(ch, start, length);
	strBuilder.append(value);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	String value = strBuilder.toString();
	// Matching uses localName, which Dict's namespace-aware parser fills. Unknown tags are ignored.
	if (localName.equals(NOUNU_TAG)) {
	    wnData.addNounU(value);
	} else if (localName.equals(NOUND_TAG)) {
	    wnData.addNounD(value);
	} else if (localName.equals(NOUNA_TAG)) {
	    wnData.addNounA(value);
	} else if (localName.equals(NOUNP_TAG)) {
	    wnData.addNounP(value);
	} else if (localName.equals(NOUNT_TAG)) {
	    wnData.addNounT(value);
	} else if (localName.equals(VERBU_TAG)) {
	    wnData.addVerbU(value);
	} else if (localName.equals(VERBM_TAG)) {
	    wnData.addVerbM(value);
	} else if (localName.equals(ADJT_TAG)) {
	    wnData.addAdjT(value);
	}
    }
}
