/*
 * Builds a two-tab screen: the first tab hosts ExtendListActivity and the second
 * ExtendFavoriteActivity, each started from an Intent with FLAG_ACTIVITY_CLEAR_TOP. The strip
 * under the tabs is turned off, and each tab's indicator is a custom view from createTabView.
 */
package com.gv.wxdict;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class ExtendTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extend_tabs);
		
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.getTabWidget().setStripEnabled(false);

		//創建分頁標籤選項
		Intent i=new Intent(this, ExtendListActivity.class);
		tabHost.addTab(tabHost.newTabSpec("list")
		               .setIndicator(createTabView(tabHost.getContext(), getString(R.string.extend_tab_name_list), R.drawable.extend_tab_list, true))
		               .setContent(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))); 
		
		i=new Intent(this, ExtendFavoriteActivity.class);
		tabHost.addTab(tabHost.newTabSpec("favorite")
		               .setIndicator(createTabView(tabHost.getContext(), getString(R.string.extend_tab_name_favorite), R.drawable.extend_tab_favorite, false))
		               .setContent(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))); 
	}
	
	/**
	 * Inflates the tab layout, sets its icon and label, and hides the divider image when divider
	 * is false; only the list tab passes true, so the divider appears on that tab alone.
	 */
	private View createTabView(final Context context, final String text, final int resId, boolean divider) {
		View view = LayoutInflater.from(context).inflate(R.layout.extend_bottom_tabs_bg, null);
		ImageView iv = (ImageView) view.findViewById(R.id.extend_tab_image);
		iv.setImageResource(resId);
		ImageView tab_divider = (ImageView) view.findViewById(R.id.extend_tab_divider);
		if(divider == false)
			tab_divider.setVisibility(View.GONE);
		TextView tv = (TextView) view.findViewById(R.id.extend_tab_text);
		tv.setText(text);
		return view;
	}
}
