/*
 * Builds one XHTML page of related words for a looked-up entry. getXHtml writes the document head,
 * then genGrammer, genWordNet, genPos and genCate add sections, each skipping null data and
 * passing its lists through genContent, which emits one titled block per list; an empty ad
 * container follows when Functional reports network access. All output accumulates in mHtml, the
 * builder owned by this instance.
 */
package com.gv.wxdict;

import android.content.Context;

import java.util.ArrayList;

/**
 * 生成关联词查询结果的HTML
 *
 */
public class WNXHtmlGen {
	// 相关词典项默认显示的最大条数
	private final int MAX_ITEMS = 3;
	
	private Context mContext;
	/**
	 * Never cleared, so a second getXHtml call on the same instance returns the first page
	 * followed by the new one; use one instance per page.
	 */
	private StringBuilder mHtml;
	
	public WNXHtmlGen(Context context) {
		mContext = context;
		mHtml = new StringBuilder();
	}
	
	/**
	 * 获取生成的XHTML内容
	 * 
	 * @param grData
	 *            grammer数据
	 * @param wnData
	 *            wordnet数据
	 * @param posData
	 *            pos数据
	 * @param cateData
	 *            category数据
	 * @return 生成的XHTML字符串
	 */
	public String getXHtml(GrammerData grData, WordNetData wnData,
			PosData posData, CategoryParentData cateData) {
		mHtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\"\n"
				+ "\"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\">");
		mHtml.append("<html><head>");
		mHtml.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />");
		mHtml.append("<link rel=\"stylesheet\" media=\"screen\" href=\"css/style.css\" />");
		mHtml.append("<script type=\"text/javascript\" src=\"js/custom.js\"></script>");
		// wn_main wraps all sections, which always appear in the fixed order grammar, WordNet,
		// part of speech, category, then the ad block.
		mHtml.append("</head><body><div id=\"wn_main\">");
		// grammer信息
		genGrammer(grData);
		// wordnet信息
		genWordNet(wnData);
		// pos信息
		genPos(posData);
		// category信息
		genCate(cateData);
		// 网络环境下显示广告
		showAd();
		mHtml.append("</div></body></html>");
		
		return mHtml.toString();
	}
	
	/**
	 * 生成grammer内容
	 * 
	 * @param grData
	 */
	private void genGrammer(GrammerData grData) {
		if (grData != null) {
			// 同义词
			genContent(
					mContext.getResources()
							.getString(R.string.syno_title), grData.getSynoData());
			// 反义词
			genContent(
					mContext.getResources()
							.getString(R.string.anto_title), grData.getAntoData());
			// 同音词
			genContent(
					mContext.getResources()
							.getString(R.string.homo_title), grData.getHomoData());
			// 派生词
			genContent(
					mContext.getResources()
							.getString(R.string.deri_title), grData.getDeriData());
		}
	}
	
	/**
	 * 生成wordnet内容
	 * 
	 * @param wnData
	 */
	private void genWordNet(WordNetData wnData) {
		if (wnData != null) {
			// noun:universal(上位词)
			genContent(
					mContext.getResources()
							.getString(R.string.wn_nounu_title), wnData.getNounU());
			// noun:down(下位词)
			genContent(
					mContext.getResources()
							.getString(R.string.wn_nound_title), wnData.getNounD());
			// noun:antonym(反义词)
			genContent(
					mContext.getResources()
							.getString(R.string.wn_nouna_title), wnData.getNounA());
			// noun:part-of(部分-整体)
			genContent(
					mContext.getResources()
							.getString(R.string.wn_nounp_title), wnData.getNounP());
			// noun:type-of(整体-部分)
			genContent(
					mContext.getResources()
							.getString(R.string.wn_nount_title), wnData.getNounT());
			// verb:universal(上位词)
			genContent(
					mContext.getResources()
							.getString(R.string.wn_verbu_title), wnData.getVerbU());
			// verb:manner(方式)
			genContent(
					mContext.getResources()
							.getString(R.string.wn_verbm_title), wnData.getVerbM());
			// adjective:type(类别)
			genContent(
					mContext.getResources()
							.getString(R.string.wn_adjt_title), wnData.getAdjT());
		}
	}
	
	/**
	 * 生成pos内容
	 * 
	 * @param posData
	 */
	private void genPos(PosData posData) {
		if (posData != null) {
			// 词类
			genContent(
					mContext.getResources()
							.getString(R.string.pos_title), posData.getPosList());
		}
	}
	
	/**
	 * 生成category内容
	 * 
	 * @param cateData
	 */
	private void genCate(CategoryParentData cateData) {
		if (cateData != null) {
			// 分类
			genContent(
					mContext.getResources()
							.getString(R.string.cate_title), cateData.getEngList());
		}
	}
	
	/**
	 * 生成模块显示内容
	 * 
	 * @param title
	 *            模块标题
	 * @param content
	 *            内容
	 */
	private void genContent(String title, ArrayList<String> content) {
		// An empty list adds nothing, not even its title; a null list would throw here, though
		// WordNetData's getters return lists that are initialized and never reassigned.
		if (content.size() > 0) {
			mHtml.append("<div class=\"item\">");
			// Only lists longer than MAX_ITEMS get a clickable title with a drop-up link that
			// calls the page script's toggleWN.
			if (content.size() > MAX_ITEMS) {
				mHtml.append("<div class=\"wn-dict\" onclick=\"toggleWN(this);\">");
				mHtml.append("<a href=\"#\" class=\"drop-up\"></a>");
			} else {
				mHtml.append("<div class=\"wn-dict\">");
			}
			mHtml.append(title);
			mHtml.append("</div>");
			for (int i = 0; i < content.size(); i++) {
				// Items past the first three are written hidden: with 5 items, indexes 0 to 2 show
				// and 3 and 4 stay hidden until the title is toggled. Item text is appended as is,
				// so any markup in it becomes part of the page.
				if (i < MAX_ITEMS) {
					mHtml.append("<div class=\"wn\" onclick=\"showDictDef(this);\">");
				} else {
					// 超出项隐藏，点击显示更多时显示
					mHtml.append("<div class=\"wn hidden\" style=\"display: none;\" onclick=\"showDictDef(this);\">");
				}
				mHtml.append(content.get(i));
				mHtml.append("</div>");
			}
			mHtml.append("</div>");
		}
	}
	
	/**
	 * 如果网络可用，显示广告
	 */
	private void showAd() {
		// Only an empty div with id adblock is written; its content is not produced by this class.
		if (Functional.haveInternet(mContext)) {
			mHtml.append("<div id=\"adblock\">");
			mHtml.append("</div>");
		}
	}
}
