package com.gv.wxdict;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class ECXHtmlGen {
  /**
   * Holds the plain text meant for speech. Only genDefBlock and genChangePartItem append to it,
   * and getTTSString reads it without clearing it.
   */
  private StringBuilder tts = new StringBuilder();

  /**
   * CSS class given to every section title bar written through genTitleBar.
   */
  private final String EXP_TITLE_KLASS = "titleback";

  /**
   * Raw markup from setExtraData, written into the page verbatim with no escaping.
   */
  private StringBuilder extraData = new StringBuilder();
  /**
   * Output buffer shared by every helper. Nothing in the class clears it, so each get call appends
   * a full document after whatever the buffer already holds and returns the whole buffer.
   */
  private StringBuilder mHtml = new StringBuilder();

  /**
   * Used for string resources and for the internet check that decides the online and ad sections.
   */
  private Context mContext;

  public ECXHtmlGen(Context context) {
    mContext = context;
  }

  /**
   * Each call adds to what earlier calls stored, and items are joined with no separator, so
   * ["<p>a</p>", "<p>b</p>"] becomes <p>a</p><p>b</p>. Call it before a get method for the markup
   * to appear on that page.
   */
  public void setExtraData(ArrayList<String> extra) {
    for (String data : extra) {
      extraData.append(data);
    }
  }

  /**
   * Page variant with an inflected-forms block in place of the synonym, homophone, phrase,
   * derivative and comparison sections of getXHtml; its tap prompt calls linkHistoryDict. data
   * must be non-null even when isFound is false, since the phonetic, definition and example blocks
   * read it in both cases.
   */
  public String getHistoryXHtml(final String word, final ECDictData data,
      boolean isShowOnline, boolean isOnlineDict, boolean isShowAd,
      boolean isFound) {

    mHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\"\n"
        + "\"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\">");
    mHtml.append("<html><head>");
    mHtml.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />");
    mHtml.append("<link rel=\"stylesheet\" media=\"screen\" href=\"css/style.css\" />");
    mHtml.append("<script type=\"text/javascript\" src=\"js/custom.js\"></script>");
    // The body's onload runs loadAd from the page script. Every section below goes inside the main
    // div, which is closed at the end.
    mHtml.append("</head><body onload=\"loadAd();\"><div id=\"main\">");
    // isFound picks between the headword with its speech links and a not-found message. The later
    // blocks run either way and skip themselves when their data is empty, except genPhonetic,
    // which then writes a spacer.
    if (isFound) {
      genWordBlock(word, data.getSid(), data.getSyid());
    } else {
      genNotFoundBlock();
    }
    genPhonetic(data.getPhonetic(ECDictData.Phonetic.KK),
        data.getPhonetic(ECDictData.Phonetic.DJ), data.getSid(),
        data.getSyid());
    genDefBlock(data.getTranslations());
    genExpBlock(data.getExamples());
    // Inflected forms are written only when the entry flags them, and this block also feeds tts.
    if (data.getChangePart()) {
      genChangPartBlock(data);
    }
    mHtml.append(extraData.toString());
    // Without a connection the connect notice shows. With one, isShowOnline true writes the empty
    // loading and dict-data containers, and false writes a prompt whose onclick starts the lookup.
    if (isOnlineDict) {
      if (Functional.haveInternet(mContext)) {
        if (isShowOnline) {
          showLoading();
        } else {
          showHistoryClickMsg();
        }
      } else {
        showConnectMsg();
      }
    }
    // showAd repeats the internet check, so with no connection nothing is added even when isShowAd
    // is true.
    if (isShowAd) {
      showAd();
    }

    mHtml.append("</div></body></html>");

    return mHtml.toString();
  }

  /**
   * Full page variant: after definitions and examples it adds synonyms and antonyms, homophones,
   * phrases, derivatives and word comparisons, and its tap prompt calls linkDict. Each list getter
   * must return a non-null list, because the helpers call size() on it directly.
   */
  public String getXHtml(final String word, final ECDictData data,
      boolean isShowOnline, boolean isOnlineDict, boolean isShowAd,
      boolean isFound) {

    mHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\"\n"
        + "\"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\">");
    mHtml.append("<html><head>");
    mHtml.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />");
    mHtml.append("<link rel=\"stylesheet\" media=\"screen\" href=\"css/style.css\" />");
    mHtml.append("<script type=\"text/javascript\" src=\"js/custom.js\"></script>");
    mHtml.append("</head><body onload=\"loadAd();\"><div id=\"main\">");
    if (isFound) {
      genWordBlock(word, data.getSid(), data.getSyid());
    } else {
      genNotFoundBlock();
    }
    genPhonetic(data.getPhonetic(ECDictData.Phonetic.KK),
        data.getPhonetic(ECDictData.Phonetic.DJ), data.getSid(),
        data.getSyid());
    genDefBlock(data.getTranslations());
    genExpBlock(data.getExamples());
    genAntoSyno(word, data.getSynonym(), data.getAntonym());
    genTongyin(data.getTongyin());
    genPhras(data.getPhras());
    genDeriv(data.getDeriv());
    genDiff(data.getDiff());
    // Extra markup lands after all dictionary sections and before the online area.
    mHtml.append(extraData.toString());
    if (isOnlineDict) {
      if (Functional.haveInternet(mContext)) {
        if (isShowOnline) {
          showLoading();
        } else {
          showClickMsg();
        }
      } else {
        showConnectMsg();
      }
    }
    if (isShowAd) {
      showAd();
    }

    mHtml.append("</div></body></html>");

    return mHtml.toString();
  }

  /**
   * Returns the speech text with part-of-speech labels and every [...] segment removed. The
   * patterns are unanchored and run in the listed order, so for tts "n. apple [fruit]" the n. pass
   * gives " apple [fruit]". The bracket pass then matches lazily from each [ to the next ] and
   * gives " apple ".
   */
  public String getTTSString() {
    return tts
        .toString()
        .replaceAll("adj\\.", "")
        .replaceAll("adv\\.", "")
        .replaceAll("art\\.", "")
        .replaceAll("conj\\.", "")
        .replaceAll("v\\.", "")
        .replaceAll("vt\\.", "")
        .replaceAll("vi\\.", "")
        .replaceAll("pl\\.", "")
        .replaceAll("prep\\.", "")
        .replaceAll("pref\\.", "")
        .replaceAll("n\\.", "")
        .replaceAll("int\\.", "")
        .replaceAll(":", ":")
        .replaceAll("\\[.+?\\]", "");
  }

  /**
   * Writes an empty adblock container with no content of its own, and writes nothing offline.
   */
  private void showAd() {
    if (Functional.haveInternet(mContext)) {
      mHtml.append("<div id=\"adblock\">");
      mHtml.append("</div>");
    }
  }

  /**
   * Notice shown in place of online results when the device has no connection.
   */
  private void showConnectMsg() {
    mHtml.append("<div class=\"dict\"><a href=\"#\" class=\"flag\"></a>");
    mHtml.append("<div class=\"dict-hr\">");
    mHtml.append("<span class=\"dict-title\">");
    mHtml.append(mContext.getResources().getString(R.string.webdict_connect_notice));
    mHtml.append("</span>");
    mHtml.append("</div>");
    mHtml.append("</div>");
  }

  /**
   * The tap target calls linkDict in the page script. It shares the id more with the history
   * variant, but each get call writes only one of them.
   */
  private void showClickMsg() {
    mHtml.append("<div id=\"more\" onclick=\"linkDict();\"><a href=\"#\" class=\"flag\"></a>");
    mHtml.append("<div class=\"dict-hr\">");
    mHtml.append("<span class=\"dict-title\">");
    mHtml.append(mContext.getResources().getString(R.string.webdict_click_notice));
    mHtml.append("</span>");
    mHtml.append("</div>");
    mHtml.append("</div>");
  }
  
  private void showHistoryClickMsg() {
    mHtml.append("<div id=\"more\" onclick=\"linkHistoryDict();\"><a href=\"#\" class=\"flag\"></a>");
    mHtml.append("<div class=\"dict-hr\">");
    mHtml.append("<span class=\"dict-title\">");
    mHtml.append(mContext.getResources().getString(R.string.webdict_click_notice));
    mHtml.append("</span>");
    mHtml.append("</div>");
    mHtml.append("</div>");
  }

  /**
   * Two empty containers with ids loading and dict-data; this class writes nothing into them.
   */
  private void showLoading() {
    mHtml.append("<div id=\"loading\"></div>");
    mHtml.append("<div id=\"dict-data\"></div>");
  }
  
  // Synonyms and antonyms share a single title bar
  private void genAntoSyno(String word, ECDictData.Synonym synonym, ECDictData.Antonym antonym) {
    // titleFlg records that the synonym part already wrote the shared title, so the antonym part
    // adds it only when synonym is null.
    boolean titleFlg = false;
    if (synonym != null) {
      titleFlg = true;
      genTitleBar(
          mContext.getResources().getString(R.string.xhtml_syno_anto_label),
          EXP_TITLE_KLASS);
      mHtml.append("<div>");
      // Each exp entry gets its own ul: the HTML-encoded headword, then the exp text as given. The
      // matching symword row is added only while i is inside symword, so with 3 exps and 2
      // symwords the last ul has no synonym row.
      int size = synonym.exp.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<ul>");
        mHtml.append("<li>");
        mHtml.append("<span class=\"title-word\">");
        mHtml.append(TextUtils.htmlEncode(word));
        mHtml.append("</span>");
        mHtml.append("<span>");
        mHtml.append("&nbsp;");
        mHtml.append(synonym.exp.get(i));
        mHtml.append("</span>");
        mHtml.append("</li>");
        if (i < synonym.symword.size()) {
          mHtml.append("<li>");
          mHtml.append("<img align=\"absmiddle\" src=\"");
          mHtml.append("file:///android_asset/html/images/");
          mHtml.append("synonym");
          mHtml.append(".png\" style=\"float:left\" width=\"24px\" height=\"24px\" />");
          mHtml.append("<div class=\"syn-anto\">")
              .append(synonym.symword.get(i)).append("</div>");
          mHtml.append("</li>");
        }
        mHtml.append("</ul>");
      }
      mHtml.append("</div>");
    }

    // Same layout as the synonym part, with the antonym icon and the antiword list.
    if (antonym != null) {
      if (!titleFlg) {
        genTitleBar(
            mContext.getResources()
                .getString(R.string.xhtml_syno_anto_label),
            EXP_TITLE_KLASS);
      }
      mHtml.append("<div>");
      int size = antonym.exp.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<ul>");
        mHtml.append("<li>");
        mHtml.append("<span class=\"title-word\">");
        mHtml.append(TextUtils.htmlEncode(word));
        mHtml.append("</span>");
        mHtml.append("<span>");
        mHtml.append("&nbsp;");
        mHtml.append(antonym.exp.get(i));
        mHtml.append("</span>");
        mHtml.append("</li>");
        if (i < antonym.antiword.size()) {
          mHtml.append("<li>");
          mHtml.append("<img align=\"absmiddle\" src=\"");
          mHtml.append("file:///android_asset/html/images/");
          mHtml.append("antonym");
          mHtml.append(".png\" style=\"float:left\" width=\"24px\" height=\"24px\" />");
          mHtml.append("<div class=\"syn-anto\">")
              .append(antonym.antiword.get(i)).append("</div>");
          mHtml.append("</li>");
        }
        mHtml.append("</ul>");
      }
      mHtml.append("</div>");
    }
  }

  private void genAntonym(ECDictData.Antonym antonym) {
    if (antonym != null) {
      genTitleBar(
          mContext.getResources().getString(R.string.xhtml_antonym_label),
          EXP_TITLE_KLASS);
      mHtml.append("<div>");
      int size = antonym.exp.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<ul>");
        mHtml.append("<li>");
        mHtml.append("<span class=\"expen diffword\">");
        mHtml.append(antonym.exp.get(i));
        mHtml.append("</span>");
        mHtml.append("</li>");
        if (i < antonym.antiword.size()) {
          mHtml.append("<li>");
          mHtml.append("<span class=\"expen\">");
          mHtml.append(antonym.antiword.get(i));
          mHtml.append("</span>");
          mHtml.append("</li>");
        }
        mHtml.append("</ul>");
      }
      mHtml.append("</div>");
    }
  }

  private void genSynonym(ECDictData.Synonym synonym) {
    if (synonym != null) {
      genTitleBar(
          mContext.getResources().getString(R.string.xhtml_synonym_label),
          EXP_TITLE_KLASS);
      mHtml.append("<div>");
      int size = synonym.exp.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<ul>");
        mHtml.append("<li>");
        mHtml.append("<span class=\"expen diffword\">");
        mHtml.append(synonym.exp.get(i));
        mHtml.append("</span>");
        mHtml.append("</li>");
        if (i < synonym.symword.size()) {
          mHtml.append("<li>");
          mHtml.append("<span class=\"expen\">");
          mHtml.append(synonym.symword.get(i));
          mHtml.append("</span>");
          mHtml.append("</li>");
        }
        mHtml.append("</ul>");
      }
      mHtml.append("</div>");
    }
  }

  /**
   * tongyin must be non-null, and an empty list writes neither title nor content. Each entry gets
   * its own ul.
   */
  private void genTongyin(ArrayList<String> tongyin) {
    if (tongyin.size() != 0) {
      genTitleBar(mContext.getResources()
          .getString(R.string.xhtml_tongyin_label), EXP_TITLE_KLASS);
      mHtml.append("<div>");
      int size = tongyin.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<ul>");
        mHtml.append("<li>");
        mHtml.append("<span class=\"expen\">");
        mHtml.append(tongyin.get(i));
        mHtml.append("</span>");
        mHtml.append("</li>");
        mHtml.append("</ul>");
      }
      mHtml.append("</div>");
    }
  }

  /**
   * Phrases share one ul with one li per entry, unlike homophones, which get a ul each.
   */
  private void genPhras(ArrayList<String> phras) {
    if (phras.size() != 0) {
      genTitleBar(
          mContext.getResources().getString(R.string.xhtml_phras_label),
          EXP_TITLE_KLASS);
      mHtml.append("<div><ul>");
      int size = phras.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<li>");
        mHtml.append("<span class=\"expen\">");
        mHtml.append(phras.get(i));
        mHtml.append("</span>");
        mHtml.append("</li>");
      }
      mHtml.append("</ul></div>");
    }
  }

  /**
   * Same layout as genPhras, under the derivative label.
   */
  private void genDeriv(ArrayList<String> deriv) {
    if (deriv.size() != 0) {
      genTitleBar(
          mContext.getResources().getString(R.string.xhtml_deriv_label),
          EXP_TITLE_KLASS);
      mHtml.append("<div><ul>");
      int size = deriv.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<li>");
        mHtml.append("<span class=\"expen\">");
        mHtml.append(deriv.get(i));
        mHtml.append("</span>");
        mHtml.append("</li>");
      }
      mHtml.append("</ul></div>");
    }
  }

  /**
   * A null diff writes nothing. diffWord entries and example are listed first, then one group per
   * diffs entry.
   */
  private void genDiff(ECDictData.Diff diff) {
    if (diff != null) {
      genTitleBar(
          mContext.getResources().getString(R.string.xhtml_diff_label),
          EXP_TITLE_KLASS);
      mHtml.append("<div>");
      mHtml.append("<ul>");
      for (String word : diff.diffWord) {
        mHtml.append("<li>");
        mHtml.append("<span class=\"diffword\">");
        mHtml.append(word);
        mHtml.append("</span>");
        mHtml.append("</li>");
      }
      mHtml.append("<li>");
      mHtml.append("<span class=\"diffword\">");
      // example is a single string written after all diffWord entries, even when diffWord is
      // empty.
      mHtml.append(diff.example);
      mHtml.append("</span>");
      mHtml.append("</li>");
      mHtml.append("</ul>");
      int size = diff.diffs.size();
      // The loop runs over diffs; exps and egs may be shorter and are checked for each index.
      for (int i = 0; i < size; i++) {
        mHtml.append("<ul>");
        mHtml.append("<li>");
        mHtml.append("<span class=\"title-word\">");
        mHtml.append(diff.diffs.get(i));
        mHtml.append("</span>");
        mHtml.append("</li>");
        if (i < diff.exps.size()) {
          mHtml.append("<li>");
          mHtml.append("<span class=\"expen\">");
          mHtml.append(diff.exps.get(i));
          mHtml.append("</span>");
          mHtml.append("</li>");
        }
        if (i < diff.egs.size()) {
          mHtml.append("<li>");
          mHtml.append("<span class=\"expen\">");
          mHtml.append(diff.egs.get(i));
          mHtml.append("</span>");
          mHtml.append("</li>");
        }
        mHtml.append("</ul>");
      }
      mHtml.append("</div>");
    }
  }

  /**
   * Shown instead of the headword. It uses the same dict-not-found id that genWordBlock leaves as
   * an empty div.
   */
  private void genNotFoundBlock() {
    mHtml.append("<div class=\"word\" id=\"dict-not-found\">");
    mHtml.append(mContext.getResources()
        .getString(R.string.msg_query_not_found));
    mHtml.append("</div>");
  }

  /**
   * Only the headword is HTML-encoded here. sid and syid become the speech and sy links, and each
   * is skipped when empty.
   */
  private void genWordBlock(String word, String sid, String syid) {
    mHtml.append("<div class=\"word\"><strong>").append(TextUtils.htmlEncode(word))
        .append("</strong>");
    mHtml.append("</div>");
    mHtml.append("<div>");
    genSpeechLink(sid);
    genSySpeechLink(syid);
    mHtml.append("</div>");
    mHtml.append("<div class=\"word\" id=\"dict-not-found\">");
    mHtml.append("</div>");
  }

  /**
   * DJ is written before KK, each only when non-empty, and both strings must be non-null. When
   * both are empty a shift-height div takes their place.
   */
  private void genPhonetic(String kk, String dj, String sid, String syid) {
    boolean flag = false;
    if (dj.length() > 0) {
      mHtml.append("<div class=\"phonetic\">");
      mHtml.append("<img align=\"absmiddle\" src=\"");
      mHtml.append("file:///android_asset/html/images/");
      mHtml.append("dj")
          .append(".png\" width=\"24px\" height=\"24px\"  />");
      mHtml.append("<span class=\"phon\">/")
          .append(dj)
          .append("/</span>");
      mHtml.append("</div>");
      flag = true;
    }

    if (kk.length() > 0) {
      mHtml.append("<div class=\"phonetic\">");
      // aligns the bottom of the image with the bottom of the current line
      mHtml.append("<img align=\"absmiddle\" style=\"vertical-align: bottom;\" src=\"");
      mHtml.append("file:///android_asset/html/images/");
      mHtml.append("kk")
          .append(".png\" width=\"24px\" height=\"24px\" />");
      mHtml.append("<span class=\"phon\">/")
          .append(kk)
          .append("/</span>");
      mHtml.append("</div>");
      flag = true;
    }
    if (!flag) {
      mHtml.append("<div class=\"shift-height\"></div>");
    }
  }

  private void genSpeechLink(String link) {
    if (link.length() > 0) {
      mHtml.append("<a href=\"");
      mHtml.append("speech://");
      mHtml.append(link);
      mHtml.append("\"><img align=\"absmiddle\" class=\"speech-btn\" src=\"");
      mHtml.append("file:///android_asset/html/images/");
      mHtml.append("sound.png\" width=\"36px\" height=\"36px\" /></a>");
    }
  }

  private void genSySpeechLink(String link) {
    if (link.length() > 0) {
      mHtml.append("<a href=\"");
      mHtml.append("sy://");
      mHtml.append(link);
      mHtml.append("\"><img align=\"absmiddle\" class=\"speech-btn\" src=\"");
      mHtml.append("file:///android_asset/html/images/");
      mHtml.append("ss.png\" ").append("width=\"36px\" ")
          .append("height=\"36px\" /></a>");
    }
  }

  private void genExpSpeechLink(String link) {
    if (link != null) {
      mHtml.append("&nbsp;&nbsp;");
      mHtml.append("<a href=\"");
      mHtml.append("exp://");
      mHtml.append(link);
      mHtml.append("\"><img align=\"absmiddle\" src=\"");
      mHtml.append("file:///android_asset/html/images/");
      mHtml.append("sound.png\" /></a>");
    }
  }

  /**
   * Each definition goes into an li as raw markup and is appended to tts with no separator. ["n.
   * cat", "v. go"] leaves tts as "n. catv. go", and getTTSString turns that into " cat go".
   */
  private void genDefBlock(ArrayList<String> def) {
    if (def.size() != 0) {
      mHtml.append("<div class=\"def\"><ul>");
      int size = def.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<li>");
        mHtml.append(def.get(i));
        tts.append(def.get(i));
        mHtml.append("</li>");
      }
      mHtml.append("</ul></div>");
    }
  }

  /**
   * klass is inserted into the class attribute without escaping, and title is appended as given.
   */
  private void genTitleBar(CharSequence title, String klass) {
    mHtml.append("<div class=\"" + klass + "\">");
    mHtml.append(title);
    mHtml.append("</div>");
  }

  /**
   * Only each example's sentence field is shown, as raw markup, and nothing goes to tts.
   */
  private void genExpBlock(ArrayList<ECDictData.ExampleFormat> example) {
    if (example.size() != 0) {
      genTitleBar(mContext.getResources().getString(
          R.string.xhtml_example_title), EXP_TITLE_KLASS);
      mHtml.append("<div><ul>");
      int size = example.size();
      for (int i = 0; i < size; i++) {
        mHtml.append("<li>");
        mHtml.append("<span class=\"expen\">");
        mHtml.append(example.get(i).sentence);
        mHtml.append("</span>");
        mHtml.append("</li>");
      }
      mHtml.append("</ul></div>");
    }
  }

  /**
   * Appends one inflected form with its label, also feeding it to the TTS text.
   */
  private void genChangePartItem(String label, String data) {
    // label and data are written unescaped and appended to tts back to back. Label "pl." with data
    // "cats" adds "pl.cats", which getTTSString reduces to "cats".
    mHtml.append("<p class=\"change_part\"><strong>");
    mHtml.append(label);
    tts.append(label);
    mHtml.append("</strong>");
    mHtml.append(data);
    tts.append(data);
    mHtml.append("</p>");
  }
  
  /**
   * The title bar is written even if every form is empty. Forms follow the order nouns, adjer,
   * adjest, verbs, verbing, verbPT, verbPP, each only when its string is non-empty, and every
   * getter must return non-null.
   */
  private void genChangPartBlock(ECDictData data) {
    genTitleBar(mContext.getString(R.string.xhtml_change_part_title),
        EXP_TITLE_KLASS);
    if (data.getNouns().length() != 0) {
      genChangePartItem(mContext.getString(R.string.xhtml_nouns_label),
          data.getNouns());
    }
    if (data.getAdjer().length() != 0) {
      genChangePartItem(mContext.getString(R.string.xhtml_adjer_label),
          data.getAdjer());
    }
    if (data.getAdjest().length() != 0) {
      genChangePartItem(mContext.getString(R.string.xhtml_adjest_label),
          data.getAdjest());
    }
    if (data.getVerbs().length() != 0) {
      genChangePartItem(mContext.getString(R.string.xhtml_verbs_label),
          data.getVerbs());
    }
    if (data.getVerbing().length() != 0) {
      genChangePartItem(mContext.getString(R.string.xhtml_verbing_label),
          data.getVerbing());
    }
    if (data.getVerbPT().length() != 0) {
      genChangePartItem(mContext.getString(R.string.xhtml_verbpt_label),
          data.getVerbPT());
    }
    if (data.getVerbPP().length() != 0) {
      genChangePartItem(mContext.getString(R.string.xhtml_verbpp_label),
          data.getVerbPP());
    }
  }
}
