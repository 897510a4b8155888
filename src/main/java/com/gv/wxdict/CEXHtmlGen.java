/*
 * Builds an XHTML page string from a parsed CEDictData and, alongside it, gathers plain text for
 * speech. Both public builders append a fixed head, a word or not-found block, and the
 * part-of-speech groups with their meanings. They then add optional online-dictionary and ad
 * blocks. getHistoryXHtml also adds the pinyin line, and its click prompt calls linkHistoryDict
 * instead of linkDict. mHtml and tts are never cleared, so each call appends to what earlier calls
 * built, and getTTSString covers every word and meaning added so far.
 */
package com.gv.wxdict;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class CEXHtmlGen {
	private final String PINYIN_TITLE = "[漢語拼音] ";
	private Context mContext;
	/**
	 * Text fed to getTTSString: the word, each part-of-speech label, and each meaning followed by
	 * a semicolon.
	 */
	private StringBuilder tts = new StringBuilder();
	private StringBuilder mHtml = new StringBuilder();

	public CEXHtmlGen(Context context) {
		mContext = context;
	}

	public String getHistoryXHtml(String word, CEDictData data,
			boolean isShowOnline, boolean isOnlineDict, boolean isShowAd,
			boolean isFound) {
		mHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\"\n"
				+ "\"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\">");
		mHtml.append("<html><head>");
		mHtml.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />");
		mHtml.append("<link rel=\"stylesheet\" media=\"screen\" href=\"css/style.css\" />");
		mHtml.append("<script type=\"text/javascript\" src=\"js/custom.js\"></script>");
		mHtml.append("</head><body onload=\"loadAd();\"><div id=\"main\">");

		if (isFound)
			genWordBlock(word);
		else
			genNotFoundBlock();
		mHtml.append("<div class=\"ce-content\">");
		genPingYingBlock(data.getPingYing());
		for (int i = 0; i < data.getPosData().size(); i++) {
			CEDictData.PosData posData = data.getPosData().get(i);
			genPosBlock(posData.pos);
			genMeanBlock(posData.mean);
		}
		mHtml.append("</div>");
		// Only online dictionaries get a trailing block. With a network, that is a loading
		// placeholder when isShowOnline is set or a click prompt otherwise; without one, it is the
		// connect notice.
		if (isOnlineDict) {
			if (Functional.haveInternet(mContext)) {
				if (isShowOnline)
					showLoading();
				else
					showHistoryClickMsg();
			} else
				showConnectMsg();
		}
		if (isShowAd)
			showAd();
		mHtml.append("</div></body></html>");
		return mHtml.toString();
	}

	public String getXHtml(String word, CEDictData data, boolean isShowOnline,
			boolean isOnlineDict, boolean isShowAd, boolean isFound) {
		mHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\"\n"
				+ "\"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\">");
		mHtml.append("<html><head>");
		mHtml.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />");
		mHtml.append("<link rel=\"stylesheet\" media=\"screen\" href=\"css/style.css\" />");
		mHtml.append("<script type=\"text/javascript\" src=\"js/custom.js\"></script>");
		mHtml.append("</head><body onload=\"loadAd();\"><div id=\"main\">");
		if (isFound)
			genWordBlock(word);
		else
			genNotFoundBlock();
		mHtml.append("<div class=\"ce-content\">");
		for (int i = 0; i < data.getPosData().size(); i++) {
			CEDictData.PosData posData = data.getPosData().get(i);
			genPosBlock(posData.pos);
			genMeanBlock(posData.mean);
		}
		mHtml.append("</div>");
		if (isOnlineDict) {
			if (Functional.haveInternet(mContext)) {
				if (isShowOnline)
					showLoading();
				else
					showClickMsg();
			} else
				showConnectMsg();
		}
		if (isShowAd)
			showAd();
		mHtml.append("</div></body></html>");
		return mHtml.toString();
	}

	private void genNotFoundBlock() {
		mHtml.append("<div class=\"word\" id=\"dict-not-found\">");
		mHtml.append(mContext.getResources().getString(
				R.string.msg_query_not_found));
		mHtml.append("</div>");// end word
	}

	/**
	 * The empty adblock div is emitted only with a network connection, so isShowAd alone does not
	 * place it.
	 */
	private void showAd() {
		if (Functional.haveInternet(mContext)) {
			mHtml.append("<div id=\"adblock\">");
			mHtml.append("</div>");
		}
	}

	private void showConnectMsg() {
		mHtml.append("<div class=\"dict\"><a href=\"#\" class=\"flag\"></a>");
		mHtml.append("<div class=\"dict-hr\">");
		mHtml.append("<span class=\"dict-title\">");
		mHtml.append(mContext.getResources().getString(
				R.string.webdict_connect_notice));
		mHtml.append("</span>");
		mHtml.append("</div>");
		mHtml.append("</div>");
	}

	private void showClickMsg() {
		mHtml.append("<div id=\"more\" onclick=\"linkDict();\"><a href=\"#\" class=\"flag\"></a>");
		mHtml.append("<div class=\"dict-hr\">");
		mHtml.append("<span class=\"dict-title\">");
		mHtml.append(mContext.getResources().getString(
				R.string.webdict_click_notice));
		mHtml.append("</span>");
		mHtml.append("</div>");
		mHtml.append("</div>");
	}

	private void showHistoryClickMsg() {
		mHtml.append("<div id=\"more\" onclick=\"linkHistoryDict();\"><a href=\"#\" class=\"flag\"></a>");
		mHtml.append("<div class=\"dict-hr\">");
		mHtml.append("<span class=\"dict-title\">");
		mHtml.append(mContext.getResources().getString(
				R.string.webdict_click_notice));
		mHtml.append("</span>");
		mHtml.append("</div>");
		mHtml.append("</div>");
	}

	private void showLoading() {
		mHtml.append("<div id=\"loading\">");
		mHtml.append("</div>");
		mHtml.append("<div id=\"dict-data\"></div>");
	}

	private void genADBlock() {
		mHtml.append("<div id=\"ad\">");
		mHtml.append("<a href=\"http://www.dictpublisher.example/ceb_hottech_detail.php?id=131\"><img src=\"file:///android_asset/images/ad.png\" /></a>");
		mHtml.append("</div>");
	}

	/**
	 * Only the query word is HTML-encoded here; pos, meaning and pinyin text is appended raw and
	 * relies on the handler having escaped angle brackets. The empty dict-not-found div keeps the
	 * element that genNotFoundBlock fills present on found pages too.
	 */
	private void genWordBlock(String word) {
		mHtml.append("<div class=\"word\"><strong>");
		mHtml.append(TextUtils.htmlEncode(word));
		tts.append(word);
		mHtml.append("</strong>");
		mHtml.append("</div>");// end word
		mHtml.append("<div class=\"word\" id=\"dict-not-found\">");
		mHtml.append("</div>");// end word
	}

	/**
	 * A null pinyin, as when the entry had no pinyin element, adds nothing; otherwise the line
	 * reads PINYIN_TITLE followed by the text.
	 */
	private void genPingYingBlock(String pingyin) {
		if (pingyin != null) {
			mHtml.append("<p class=\"pinyin\">");
			mHtml.append(PINYIN_TITLE);
			mHtml.append(pingyin);
			mHtml.append("</p>");
		}
	}

	private void genPosBlock(String data) {
		mHtml.append("<div class=\"pos\">");
		mHtml.append(data);
		tts.append(data);
		mHtml.append("</div>");
	}

	/**
	 * An empty meaning list adds no list element at all; each meaning that is present also goes to
	 * tts with a trailing semicolon.
	 */
	private void genMeanBlock(ArrayList<String> data) {
		if (data.size() > 0) {
			mHtml.append("<ul class=\"list\">");
			for (int i = 0; i < data.size(); i++) {
				mHtml.append("<li>");
				mHtml.append(data.get(i));
				tts.append(data.get(i) + ";");
				mHtml.append("</li>");
			}
			mHtml.append("</ul>");
		}
	}

	/**
	 * Strips part-of-speech abbreviations, colons, bracketed text and tags from the gathered text.
	 * Order matters: "adv." is removed before "v.", so "adv. quickly;" loses the whole label
	 * instead of leaving "ad". The bracket and tag patterns are lazy, so "a[b]c[d]" becomes "ac"
	 * rather than losing everything between the first and last bracket.
	 */
	public String getTTSString() {
		return tts.toString().replaceAll("adj\\.", "")
				.replaceAll("adv\\.", "").replaceAll("art\\.", "")
				.replaceAll("conj\\.", "").replaceAll("v\\.", "")
				.replaceAll("vt\\.", "").replaceAll("vi\\.", "")
				.replaceAll("pl\\.", "").replaceAll("prep\\.", "")
				.replaceAll("pref\\.", "").replaceAll("n\\.", "")
				.replaceAll("int\\.", "").replaceAll("num\\.", "")
				.replaceAll("coll\\.", "").replaceAll("m\\.", "")
				.replaceAll("ph\\.", "").replaceAll("np\\.", "")
				.replaceAll("pr\\.", "").replaceAll("vo\\.", "")
				.replaceAll("id\\.", "").replaceAll(":", "")
				.replaceAll("\\[.+?\\]", "").replaceAll("&lt.+?&gt", "")
				.replaceAll("<.+?>", "");
	}
}
