/*
 * Main tabbed activity of the dictionary app. It builds five tabs: dictionary, bookmarks, history,
 * a settings activity and an extension activity. It looks words up in asset-based index and
 * definition files and shows each result as generated HTML in a WebView. A query goes through
 * loadWebViewData, loadHistoryWebViewData or loadWNDef: isAllEng picks the English or Chinese
 * loader, the per-prefix .gvi index and .gvd definition assets are read, the definition is parsed
 * with a SAX handler and turned into HTML. Page JavaScript calls back through JSInterface and the
 * custom URL schemes in extraLink, which start AsyncTasks for online lists, pronunciation
 * downloads and update checks. Those tasks fill shared fields that the page then reads through
 * JavaScript getters.
 */
package com.gv.wxdict;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.selvaren.gvutil.FuzzyFinder;
import com.selvaren.gvutil.GvDictLoader;
import com.selvaren.gvutil.Mp3Loader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Dict extends TabActivity {
	
	/**
	 * The home page WebView starts on this asset page and returns to it whenever the search box
	 * becomes empty. Later code sends it javascript: calls such as showUpdate(), showDict() and
	 * showAd(), so the page loaded here has to define those functions.
	 */
	private final String		HOME_PAGE_URL		= "file:///android_asset/html/index.html";
	
	/**
	 * The word currently shown on the dictionary tab. After a filtered English lookup it is
	 * replaced by the index entry that Query.localQuery returned, so it can differ from the text
	 * in the search box.
	 */
	private String				mQueryStr			= null;
	
	/**
	 * The word that the dictionary tab's add-bookmark button saves. loadWebViewData sets it only
	 * in its English branch, which is also the only branch that can show that button.
	 */
	private String 				mDictBookmarStr;
	/**
	 * The word that the history tab's add-bookmark button saves, set by queryHistory.
	 */
	private String 				mHistoryBookmarStr;
	/**
	 * The query shown on the history page, possibly replaced by the matched index entry.
	 * LoadHistoryOnlineDictTask reads it on a background thread.
	 */
	private String				mHistoryQueryStr;
	private String				mOnlineQueryStr;
	
	/**
	 * These flags are false when the local index had no match for the query. They switch the
	 * online list request from type "d" or "c" to "w", decide whether the not-found message is
	 * added, and hide the add-bookmark buttons.
	 */
	private boolean				mQueryFound			= true;
	private boolean				mHistoryQueryFound	= true;

	/**
	 * The position, within the index list loaded at that moment, of the word picked from the
	 * suggestion list. It is only read when loadWebViewData is called with byId true, which
	 * happens only from itemQuery.
	 */
	private int					mQueryIdx			= 0;
	/**
	 * Holds one loader per .iii info file found under assets/data. ecLoader and ceLoader point at
	 * the entries in this list whose info id starts with "ecd" and "ced". Each loader keeps just
	 * one index file loaded at a time, so every lookup reloads the index for its own prefix before
	 * searching.
	 */
	private ArrayList<GvDictLoader>	dictLoader			= new ArrayList<GvDictLoader>();
	private GvDictLoader		ecLoader;
	private GvDictLoader		ceLoader;
	private Mp3Loader 			mp3Loader =	 null;
	/**
	 * These five loaders serve the page that wordnetQuery builds. Each reads seg.dat, .gvi and
	 * .gvd files from its own asset directory: gr/, pos/, wordnet/, childs/ and parents/.
	 */
	private GvDictLoader		grammerLoader	= new GvDictLoader();
	private GvDictLoader		posLoader	= new GvDictLoader();
	private GvDictLoader		wnLoader	= new GvDictLoader();
	private GvDictLoader		categoryChildLoader = new GvDictLoader();
	private GvDictLoader		categoryParentLoader = new GvDictLoader();

	/**
	 * These hold getSyb, getSyid and getHwSy from the last English lookup on the dictionary tab.
	 * The mHis* and mBm* sets below hold the same values for the history and bookmark tabs.
	 * PlaySyTask picks a set by mCurrentTab, splits the id string on "-" and splits the text on
	 * ".".
	 */
	private String				mSyb;
	private String				mSyid;
	private String				mSyw;
	
	private String				mHisSyb;
	private String				mHisSyid;
	private String				mHisSyw;
	
	private String				mBmSyb;
	private String				mBmSyid;
	private String				mBmSyw;

	private enum SyPlayState { Start, Stop, End };
	
	/**
	 * PlaySyTask's background loop reads this field while MediaPlayer callbacks reset it to Stop,
	 * so it is volatile to keep the change visible across threads. Start means a clip from the
	 * PlaySyTask sequence is playing.
	 */
	private volatile SyPlayState	mSyState			= SyPlayState.Stop;
	private String				mMacAddress			= null;
	/**
	 * Holds the online list HTML followed by the openOnlineDict HTML. It is written by
	 * LoadOnlineDictTask or LoadHistoryOnlineDictTask and handed to the page through
	 * JSInterface.getOnlineDict. Both tabs share it, so it holds whichever task finished last.
	 */
	private String				mProDictHtml		= null;
	private String				mAdContent			= "";
	private String				mImei				= null;
	/**
	 * HTML for the update link. It is set either by onCreate (offline log link) or by CheckUpdate
	 * (download link), and read by JSInterface.getUpdate.
	 */
	private String				mUpdateHtml			= null;
	/**
	 * Body of a single online dictionary entry fetched by showOnlineDict.
	 * JSInterface.getNewOnlineDict returns it, with an empty string in place of null.
	 */
	private String				mOnlineDictContent	= null;

	/**
	 * A single adapter serves both the search box and the suggestion ListView; it is created in
	 * initData, before findViews attaches it.
	 */
	private DictAdapter			mAdapter;

	/**
	 * Index of the selected tab: 0 dictionary, 1 bookmarks, 2 history, in the order onCreate adds
	 * them. Back handling, loadWNDef and PlaySyTask branch on it.
	 */
	private int					mCurrentTab			= 0;
	
	/**
	 * Set true only when PlaySpeechTask played a clip from the local MP3 pack. mediaPrepare uses
	 * it to pick which toast to show.
	 */
	private boolean				mPlayOffline		= false;
	/**
	 * Set when CheckExtendUpdateTask finishes; onCreate starts that check only while this is
	 * false.
	 */
	private boolean				mCheckExtendUpdate	= false;
	
	/**
	 * Navigation flags for Back. mInQueryBookmark and mInQueryHistory are true while their tab
	 * shows a definition page instead of the list. mInQueryWN is true while the home page shows
	 * the wordnetQuery page. mInQueryWNDict is true after loadDictDef opened a word from that
	 * page, so Back first returns to the wordnetQuery page.
	 */
	private boolean				mInQueryBookmark	= false;
	private boolean				mInQueryHistory		= false;
	private boolean				mInQueryWN			= false;
	private boolean				mInQueryWNDict		= false;

	/**
	 * The clip file most recently handed to playMp3File by any playback task. pronounceEnd deletes
	 * whichever file this field names when a clip completes.
	 */
	private File				mMp3TmpFile;
	
	private WebView				mHomePage;
	private AutoCompleteTextView mFilterEdit;
	private ListView			mListView;

	private Button				mEditClearBtn;
	private Button				mWnBtn;
	private Button				mWnBackBtn;
	private Button				mAddBookMarkBtn;
	private Button 				mHistoryAddBookmarkBtn;
	private Button 				mBookmarkBackBtn;
	
	private Button				mQueryBackBtn;
	private Button				mDictQueryBtn;
	
	private ListView 			mHistoryList;	
	/**
	 * Cursor adapters for the history and bookmark lists. Column 1 of each row is read as the word
	 * by the click and context-menu handlers.
	 */
	SimpleCursorAdapter 		mHistoryAdapter;
	SimpleCursorAdapter 		mBookmarkAdapter;	
	private LinearLayout 		mHistoryListLayout;	
	private RelativeLayout 		mHistoryContentLayout;	
	private LinearLayout 		mBookmarkListLayout;	
	private RelativeLayout 		mBookmarkContentLayout;	
	private WebView				mHistoryPage;
	private WebView				mBookmarkPage;
	private Button 				mHistoryClearBtn;
	private Button 				mHistoryBackBtn;
	private Button 				mBookmarkClrBtn;
	private Button 				mBookmarkSyncBtn;

	private LinearLayout		mEditBar;
	private LinearLayout		mWnBar;
	private TextView 			mWnTitle;

	private ListView			mBookmarkList;
	/**
	 * Opened once in initData and closed in onDestroy. Background tasks such as PlaySpeechTask
	 * also query through it.
	 */
	private SQLiteDatabase 		mDb;
	
	/**
	 * Screen density in dpi, passed to ExtendUtil.getExtendList.
	 */
	private int 				mDensity;
	/**
	 * The application context, passed to Functional.addCommonPostValue by the network helpers so
	 * they do not hold the activity itself.
	 */
	private Context 			mContext = null;
	
	/**
	 * Back undoes one view level per press before it can exit. On bookmarks or history it leaves a
	 * definition page for the refreshed list. On the dictionary tab it goes from a loadDictDef
	 * page back to the wordnetQuery page, and from that page back to the normal definition. Any
	 * other case goes to the double-press exit check.
	 */
	@Override
	public void onBackPressed(){
		if(mCurrentTab == 1 && mInQueryBookmark){
			mBookmarkListLayout.setVisibility(View.VISIBLE);
			mBookmarkContentLayout.setVisibility(View.GONE);
			mInQueryBookmark = false;
			updateBookmark();
    	}else if(mCurrentTab == 2 && mInQueryHistory){
			mHistoryListLayout.setVisibility(View.VISIBLE);
			mHistoryContentLayout.setVisibility(View.GONE);
			mInQueryHistory = false;
			updateHistory();
    	}else if(mCurrentTab == 0){
    		if(mInQueryWNDict){
    			wordnetQuery();
    		}else if(mInQueryWN){
    			mQueryBackBtn.setVisibility(View.GONE);
    			mEditBar.setVisibility(View.VISIBLE);
    			mWnBar.setVisibility(View.GONE);
        		// Returns from the wordnetQuery page by rendering mQueryStr again. Because filter
        		// is false, mQueryFound becomes true and the word is looked up by string rather
        		// than by mQueryIdx.
        		String prefix = ecLoader.getIndexFileName(mQueryStr);
    			ecLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
    			loadWebViewData(mHomePage, checkAutoOnline(), false, false);
    			mInQueryWN = false;
    		}else{
    			doubleBackToExit();
    		}
    	}else{
    		doubleBackToExit();
    	}
	}

	/**
	 * The first press shows a toast and sets the shared flag; a Handler clears the flag 2000 ms
	 * later. A second press inside that window calls super.onBackPressed and finishes the
	 * activity. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms
	 * only show the toast again.
	 */
	void doubleBackToExit(){
		if(Functional.getDoubleBackFlag()){
	    	super.onBackPressed();
	    } else {
	    	Functional.setDoubleBackFlag(true);
	    	Toast.makeText(this, R.string.msg_back_to_exit, Toast.LENGTH_SHORT).show();	        
	        // The Handler is created on the main thread, so the reset runs on the main looper
	        // after the delay.
	        new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					Functional.setDoubleBackFlag(false);
				}
	        }
	        , 2000);
	    }
	}
	
	/**
	 * Setup order matters here. Tabs are added in the order that defines mCurrentTab's values.
	 * initData creates mAdapter and mDb, findViews then attaches the adapter, loadHistory and
	 * loadBookmark query mDb, and setListeners wires the views only after all of them exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The density in dpi is kept for UpdateExtendTask, which passes it to
		// ExtendUtil.getExtendList.
		mDensity = metrics.densityDpi;
		
		TabHost tabHost = getTabHost();

		LayoutInflater.from(this).inflate(R.layout.tabs,
				tabHost.getTabContentView(), true);

		tabHost.getTabWidget().setStripEnabled(false);
		
		// Tab order fixes the indices used throughout: dict is 0, note (bookmarks) is 1, history
		// is 2, setting is 3 and extend is 4.
		tabHost.addTab(tabHost.newTabSpec("dict")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.tab_name_dict), R.drawable.tab_dict, true))
				.setContent(R.id.tab_dict));
		tabHost.addTab(tabHost.newTabSpec("note")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.tab_name_note), R.drawable.tab_note, true))
				.setContent(R.id.tab_bookmark));
		tabHost.addTab(tabHost.newTabSpec("history")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.tab_name_history), R.drawable.tab_history, true))
				.setContent(R.id.tab_history));
		Intent intent = new Intent(this, Setting.class);
		intent.setData(Uri.parse("preferences://setting"));
		tabHost.addTab(tabHost.newTabSpec("setting")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.tab_name_setting), R.drawable.tab_setting, true))
				.setContent(intent));
		
		// The last tab is built with divider false, so createTabView hides its divider image.
		Intent extendIntent = new Intent(this, ExtendTabActivity.class);
		tabHost.addTab(tabHost.newTabSpec("extend")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.tab_name_extend), R.drawable.tab_extend, false))
				.setContent(extendIntent));

		// Each tab switch hides the soft keyboard and records the new index. Switching to history
		// or bookmarks re-queries its table, so rows added from another tab appear.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tabHost.getWindowToken(), 0);
				mCurrentTab = tabHost.getCurrentTab();
				if(mCurrentTab == 2){
					updateHistory();
				}else if(mCurrentTab ==1){
					updateBookmark();
				}
			}

		});

		// Makes the hardware volume keys adjust the music stream, which carries pronunciation
		// playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// when activity start, get Mac Address
		mMacAddress = Functional.getMacAddress(this);
		mImei = Functional.getImei(this);

		// initData must come first: findViews attaches mAdapter, and loadHistory and loadBookmark
		// need mDb.
		initData();
		findViews();

		loadHistory();
		loadBookmark();
		setListeners();

		// The extension update check runs only when the auto-update preference is "0" and no check
		// has finished on this instance yet.
		if (checkAutoExtendUpdate() && !mCheckExtendUpdate) {
			new CheckExtendUpdateTask().execute();
		}
		
		// Counts this start through Log and asks it to upload.
		Log.addLogCount(getApplicationContext(), Log.ACTIVE_COUNT);
		Log.uploadLog(getApplicationContext());
		if(!Functional.haveInternet(getApplicationContext()) && Log.isLogExpired(getApplicationContext(), Log.EXPIRED_UPLOAD_DAY)){
			StringBuilder html = new StringBuilder();
			html.append("<a href=\"log://1\">");
			html.append("<img src=\"file:///android_asset/html/images/offline.png\"width=\"24px\" height=\"24px\" style=\"vertical-align:middle\" /><span class=\"log-update\">检查更新</span></a>");
			mUpdateHtml = html.toString();
			mHomePage.loadUrl("javascript:showUpdate()");
		}
	}
	
	/**
	 * The database is closed before the superclass teardown; the cumulative-time log is updated
	 * first.
	 */
	@Override
	protected void onDestroy(){
		if(mDb != null){
			mDb.close();
		}
		Log.plusLogCumulativeTime(getApplicationContext());
		super.onDestroy();
	}
	
	/**
	 * Both items of each menu use the list's view id as their item id, so onContextItemSelected
	 * can only tell the two apart by comparing titles.
	 */
	@Override
  	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
	  	super.onCreateContextMenu(menu, v, menuInfo);
  		int id = v.getId();
		if(id == R.id.history_list){
			menu.add(0, id, 0, getString(R.string.context_history_query));
			menu.add(0, id, 0, getString(R.string.context_history_add));
		}else if(id == R.id.bookmark_list){
			menu.add(0, id, 0, getString(R.string.context_bookmark_query));
			menu.add(0, id, 0, getString(R.string.context_bookmark_del));
		}
   	}

	/**
	 * The list is identified by item id and the action by title text. The long-pressed row comes
	 * from info.position, and its column 1 gives the word to query, bookmark or delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
	  	int id = item.getItemId();
	  	if(id == R.id.history_list){
	  		String title = item.getTitle().toString();
		  	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		  	Cursor c = (Cursor)mHistoryAdapter.getItem(info.position);
		  	String query = c.getString(1);
		  	if(title.equals(getString(R.string.context_history_query))){
		  		queryHistory(query);
			}else if(title.equals(getString(R.string.context_history_add))){
				addBookmark(query);
			}
	  	}else if(id == R.id.bookmark_list){
	  		String title = item.getTitle().toString();
		  	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		  	Cursor c = (Cursor)mBookmarkAdapter.getItem(info.position);
		  	String query = c.getString(1);
		  	if(title.equals(getString(R.string.context_bookmark_query))){
				queryBookmark(query);
			}else if(title.equals(getString(R.string.context_bookmark_del))){
				deleteBookmark(query);
			}
		  	c.close();
	  	}
	  	return true;
	}
	
	/**
	 * Returns false for the first three calls, increasing boot_count each time, and true after
	 * that. For example, stored counts 0, 1 and 2 return false and become 1, 2 and 3. A stored 3
	 * returns true and is no longer written. JSInterface.checkUpdate uses this to hold back the
	 * APK update check.
	 */
	private boolean checkUpdateApkLimit() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int count = settings.getInt("boot_count", 0);
		boolean result = false;
		if (count < 3){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("boot_count", ++count);
			editor.commit();
		}else{
			result = true;
		}
		return result;
	}
	
	/**
	 * The preference is stored as a string. "0" enables the automatic extension check, "1"
	 * disables it, and any other number also gives false. A value that is not a number makes
	 * Integer.parseInt throw.
	 */
	private boolean checkAutoExtendUpdate() {
		String autoUpdate = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_key_auto_update", "0");
		boolean result = false;
		switch (Integer.parseInt(autoUpdate)) {
		case 0:
			result = true;
			break;
		case 1:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Decides whether lookups also fetch online content. "0" means never, "1" means always, and
	 * "2" means only while Functional.haveWifiConnected is true.
	 */
	private boolean checkAutoOnline() {
		String autoOnline = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_key_auto_online", "0");
		boolean result = false;
		switch (Integer.parseInt(autoOnline)) {
		case 0:
			result = false;
			break;
		case 1:
			result = true;
			break;
		case 2:
			result = Functional.haveWifiConnected(this);
			break;
		}
		return result;
	}

	/**
	 * Inflates one tab indicator with icon and label. Passing divider false removes the separator
	 * drawn at the tab's edge.
	 */
	private View createTabView(Context context, String text, int resId, boolean divider) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		iv.setImageResource(resId);
		ImageView tab_divider = (ImageView)view.findViewById(R.id.tabsDivider);
		if(divider == false){
			tab_divider.setVisibility(View.GONE);
		}
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Looks up every view and configures the WebViews. The home and history WebViews run
	 * JavaScript and expose two bridges: the activity as "android" and a JSInterface as
	 * "jsInterface". The bookmark WebView gets only the link handler.
	 */
	private void findViews() {
		mHomePage = (WebView) findViewById(R.id.home_page);
		mHomePage.setWebViewClient(extraLink);
		mHomePage.getSettings().setJavaScriptEnabled(true);
		// The page's script reaches the bridge methods through these two names; JSInterface marks
		// them with @JavascriptInterface.
		mHomePage.addJavascriptInterface(this, "android");
		mHomePage.addJavascriptInterface(new JSInterface(), "jsInterface");
		mHomePage.loadUrl(HOME_PAGE_URL);

		mFilterEdit = (AutoCompleteTextView) findViewById(R.id.dict_filter);
		// The search box and the ListView share mAdapter. The AutoCompleteTextView runs the
		// adapter's Filter as the user types, and the results it publishes also refill mListView.
		mFilterEdit.setAdapter(mAdapter);
		
		mListView = (ListView) findViewById(R.id.query_list);
		mListView.setAdapter(mAdapter);

		mEditClearBtn = (Button) findViewById(R.id.btn_edit_clear);
		mWnBtn = (Button) findViewById(R.id.btn_wn);
		mWnBackBtn = (Button) findViewById(R.id.btn_wn_back);
		mAddBookMarkBtn = (Button) findViewById(R.id.btn_add_bookmark);
		mQueryBackBtn = (Button) findViewById(R.id.btn_query_back);
		
		mDictQueryBtn = (Button) findViewById(R.id.btn_dict_query);
		
		mEditBar = (LinearLayout) findViewById(R.id.edit_bar);
		mWnBar = (LinearLayout) findViewById(R.id.dict_wn_bar);
		mWnTitle = (TextView) findViewById(R.id.dict_wn_title);
		
		mHistoryList = (ListView) findViewById(R.id.history_list);	
		mHistoryPage = (WebView) findViewById(R.id.history_page);
		mHistoryPage.setWebViewClient(extraLink);
		mHistoryPage.getSettings().setJavaScriptEnabled(true);
		mHistoryPage.addJavascriptInterface(this, "android");
		mHistoryPage.addJavascriptInterface(new JSInterface(), "jsInterface");
		mHistoryClearBtn = (Button) findViewById(R.id.btn_clear_history);	
		mHistoryListLayout = (LinearLayout) findViewById(R.id.history_list_layout);	
		mHistoryContentLayout = (RelativeLayout) findViewById(R.id.history_content_layout);	
		mHistoryBackBtn = (Button) findViewById(R.id.btn_history_back);	
		mHistoryAddBookmarkBtn = (Button) findViewById(R.id.btn_history_add_bookmark);
		
		mBookmarkList = (ListView) findViewById(R.id.bookmark_list);
		mBookmarkListLayout = (LinearLayout) findViewById(R.id.bookmark_list_layout);	
		mBookmarkContentLayout = (RelativeLayout) findViewById(R.id.bookmark_content_layout);	
		mBookmarkClrBtn = (Button) findViewById(R.id.btn_clear_bookmark);
		mBookmarkPage = (WebView) findViewById(R.id.bookmark_page);
		mBookmarkPage.setWebViewClient(extraLink);
		mBookmarkBackBtn = (Button) findViewById(R.id.btn_bookmark_back);
		mBookmarkSyncBtn = (Button) findViewById(R.id.btn_sync_bookmark);
	}
	
	/**
	 * Besides wiring the click listeners, this registers both saved-word lists for context menus.
	 */
	private void setListeners() {
		mListView.setOnItemClickListener(itemQuery);
		mWnBtn.setOnClickListener(wnQuery);
		mWnBackBtn.setOnClickListener(wnBackQuery);
		mQueryBackBtn.setOnClickListener(queryBack);
		mEditClearBtn.setOnClickListener(editClear);
		mDictQueryBtn.setOnClickListener(dictQuery);
		mHistoryClearBtn.setOnClickListener(clearHistory);
		mHistoryList.setOnItemClickListener(historyQuery);
		mHistoryBackBtn.setOnClickListener(historyBack);
		registerForContextMenu(mHistoryList); 
		mAddBookMarkBtn.setOnClickListener(addDictBookmark);
		mHistoryAddBookmarkBtn.setOnClickListener(addHistoryBookmark);
		mBookmarkClrBtn.setOnClickListener(clearBookmark);
		mBookmarkList.setOnItemClickListener(bookmarkQuery);
		mBookmarkBackBtn.setOnClickListener(bookmarkBack);
		registerForContextMenu(mBookmarkList); 
		mBookmarkSyncBtn.setOnClickListener(bookmarkSync);
		
		mFilterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Reacts only to the soft keyboard's Done action, where no KeyEvent is passed. An
				// empty box does nothing. The lookup uses filter true, so the typed text is
				// matched against the index, and each query adds a history row.
				if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
					if(mFilterEdit.getText().toString().length() > 0){
						Log.addLogCount(getApplicationContext(), Log.KB_ENTER_COUNT);
						hideSoftKeyboard();
						mQueryStr = mFilterEdit.getText().toString();
						mListView.setVisibility(View.GONE);
						loadWebViewData(mHomePage, checkAutoOnline(), false, true);
						addHistory(mQueryStr);
					}	
				}
				// Returns false so the editor still performs its default Done handling.
				return false;
			}
		});
		
		// Typing shows the suggestion list and the clear button. Emptying the box restores the
		// home page and hides the word-specific buttons, which is also how editClear resets the
		// screen.
		mFilterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					mListView.setVisibility(View.VISIBLE);
					mEditClearBtn.setVisibility(View.VISIBLE);
				} else {
					mEditClearBtn.setVisibility(View.INVISIBLE);
					mHomePage.loadUrl(HOME_PAGE_URL);
					mListView.setVisibility(View.GONE);
					mWnBtn.setVisibility(View.GONE);
					mAddBookMarkBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mFilterEdit.dismissDropDown();
			}

		});
	}
	
	/**
	 * Newest rows come first because of the descending _id order. The adapter owns this cursor,
	 * and updateHistory later replaces it through changeCursor, which closes the old one.
	 */
	private void loadHistory() {
		Cursor c = mDb.query("histories", null, null, null, null, null, "_id DESC");
		mHistoryAdapter = new SimpleCursorAdapter(Dict.this, R.layout.history_listitem, c,
			new String[] { "word" }, new int[] { R.id.history_listitem_data });
		mHistoryList.setAdapter(mHistoryAdapter);
	}
	
	private void loadBookmark() {
		Cursor c = mDb.query("bookmarks", null, null, null, null, null, "_id DESC");
		mBookmarkAdapter = new SimpleCursorAdapter(Dict.this, R.layout.bookmark_listitem, c,
			new String[] { "word", "def" }, new int[] { R.id.bookmark_listitem_string, R.id.bookmark_listitem_data });
		mBookmarkList.setAdapter(mBookmarkAdapter);
	}

	/**
	 * parseAssetInfoFiles must run first because it assigns ecLoader and ceLoader. Only the
	 * Chinese loader also gets a segment-id file, which its getIndexFileNameByIndex lookups rely
	 * on. The MP3 index is optional: without it mp3Loader stays null and PlaySpeechTask uses only
	 * the online source.
	 */
	private void initData() {
		parseAssetInfoFiles();
		ecLoader.loadSegment(openAssetSegFile(ecLoader.getInfoId()));
		ceLoader.loadSegment(openAssetSegFile(ceLoader.getInfoId()));
		ceLoader.loadSegmentIndex(openAssetSegIdFile(ceLoader.getInfoId()));
		for (GvDictLoader loader : dictLoader) {
			if(loader != ecLoader && loader != ceLoader){
				loader.loadSegment(openAssetSegFile(loader.getInfoId()));
			}
		}
		loadWNIndexFile();
		mAdapter = new DictAdapter(this);
		
		// The pronunciation pack index is read from the app's external files directory rather than
		// from assets.
		try {
			InputStream mp3Is = new FileInputStream(new File(getExternalFilesDir(null), "ggv20000mp3.gvi"));
			mp3Loader = new Mp3Loader(mp3Is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// The database helper creates or opens the database that holds the histories, bookmarks
		// and downloads tables.
		DBConnection helper = new DBConnection(this);
		mDb = helper.getWritableDatabase();
	}
	
	/**
	 * Reads the segment file of each of the five directories. One IOException skips all loaders
	 * after the failing one, leaving them without segments.
	 */
	private void loadWNIndexFile() {
		try {
			InputStream segIs = openWNSegFile("gr/");
			grammerLoader.loadSegment(segIs);
			segIs.close();
			segIs = openWNSegFile("wordnet/");
			wnLoader.loadSegment(segIs);
			segIs.close();
			segIs = openWNSegFile("pos/");
			posLoader.loadSegment(segIs);
			segIs.close();
			segIs = openWNSegFile("childs/");
			categoryChildLoader.loadSegment(segIs);
			segIs.close();
			segIs = openWNSegFile("parents/");
			categoryParentLoader.loadSegment(segIs);
			segIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-queries the table and swaps the cursor; changeCursor closes the previous one.
	 * updateBookmark below does the same for bookmarks.
	 */
	private void updateHistory(){
		Cursor c = mDb.query("histories", null, null, null, null, null, "_id DESC");
		mHistoryAdapter.changeCursor(c);
	}
	
	private void updateBookmark(){
		Cursor c = mDb.query("bookmarks", null, null, null, null, null, "_id DESC");
		mBookmarkAdapter.changeCursor(c);
	}
	
	/**
	 * Serves both as the entry to this page and as the way back to it. When called while
	 * mInQueryWN is already true it only clears mInQueryWNDict. The bars switch before the lookup,
	 * so a word without a gr/ prefix shows the bar over unchanged content.
	 */
	private void wordnetQuery(){
		if(mInQueryWN){
			mInQueryWNDict = false;
		}else{
			mInQueryWN = true;
		}
		mWnBtn.setVisibility(View.GONE);
		mAddBookMarkBtn.setVisibility(View.GONE);
		mWnBackBtn.setVisibility(View.GONE);
		mQueryBackBtn.setVisibility(View.VISIBLE);
		
		mEditBar.setVisibility(View.GONE);
		mWnTitle.setText(mQueryStr);
		mWnBar.setVisibility(View.VISIBLE);
		
		// One prefix from the grammar loader's segment names the index files in gr/, wordnet/,
		// pos/ and childs/ alike. The parents/ lookup below computes its own prefix.
		String prefix = grammerLoader.getIndexFileName(mQueryStr);
		if(prefix != null){
			
			GrammerData grData = null;
			WordNetData wnData = null;
			PosData posData = null;
			CategoryChildData cateChildData = null;
			CategoryParentData cateData = null;
			
			// Each source is searched separately. A source without the word leaves its data null,
			// and WNXHtmlGen receives whatever was found.
			grammerLoader.loadIndexDataInputStream(openWNIndexFile("gr/", prefix));
			wnLoader.loadIndexDataInputStream(openWNIndexFile("wordnet/", prefix));
			posLoader.loadIndexDataInputStream(openWNIndexFile("pos/", prefix));
			categoryChildLoader.loadIndexDataInputStream(openWNIndexFile("childs/", prefix));
			
			int index;
			
			index = grammerLoader.searchDefinition(mQueryStr);
			if(index >= 0){
				grData = parseGrammerXML(index, prefix);
			}
			
			index = wnLoader.searchDefinition(mQueryStr);
			if(index >= 0){
				wnData = parseWordNetXML(index, prefix);
			}
			
			index = posLoader.searchDefinition(mQueryStr);
			if(index >= 0){				
				posData = parsePosXML(index, prefix);
			}			
			
			// A category entry is found in two steps. The child record gives a parent index, which
			// is looked up in parents/ under its own prefix and record index.
			index = categoryChildLoader.searchDefinition(mQueryStr);
			if(index >= 0){
				cateChildData = parseCateChildXML(index, prefix);
				String catePrefix = categoryParentLoader.getIndexFileName(cateChildData.getParentIndex());
				categoryParentLoader.loadIndexDataInputStream(openWNIndexFile("parents/", catePrefix));
				index = categoryParentLoader.searchDefinition(cateChildData.getParentIndex());
				if(index >= 0){
					cateData = parseCateParentXML(index, catePrefix);
				}
			}			

			// The result is rendered with the html asset folder as base URL, so relative
			// stylesheet and image paths in the generated page resolve there.
			WNXHtmlGen gen = new WNXHtmlGen(this);
			String htmlData = gen.getXHtml(grData, wnData, posData, cateData);
			mHomePage.loadDataWithBaseURL("file:///android_asset/html/", htmlData,"text/html", "utf-8", null);
		}
	}

	/**
	 * Opens parents/<prefix>.gvd and extracts record index through the matching loader. It wraps
	 * the record with an empty name via parseDefData and returns what the handler collected. Any
	 * exception is printed and yields null, or a partly filled result if it happened after
	 * parsing. The four helpers below follow the same steps for their own directory and handler.
	 */
	private CategoryParentData parseCateParentXML(int index, String prefix) {
		CategoryParentData data = null;
		
		try {
			InputStream defIs = openWNDefFile("parents/", prefix);
			String defData = categoryParentLoader.getDefinitionWithId(index, defIs);
			CategoryParentHandler handler = new CategoryParentHandler();
			parseDefData(handler, defData, "");
			defIs.close();
			data = handler.getData();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Same steps as parseCateParentXML, using childs/ and CategoryChildHandler. Its result
	 * supplies the parent index that wordnetQuery searches in parents/.
	 */
	private CategoryChildData parseCateChildXML(int index, String prefix) {
		CategoryChildData data = null;
		
		try {
			InputStream defIs = openWNDefFile("childs/", prefix);
			String defData = categoryChildLoader.getDefinitionWithId(index, defIs);
			CategoryChildHandler handler = new CategoryChildHandler();
			parseDefData(handler, defData, "");
			defIs.close();
			data = handler.getData();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Same steps as parseCateParentXML, using pos/ and PosHandler.
	 */
	private PosData parsePosXML(int index, String prefix) {
		PosData data = null;
		
		try {
			InputStream defIs = openWNDefFile("pos/", prefix);
			String defData = posLoader.getDefinitionWithId(index, defIs);
			PosHandler handler = new PosHandler();
			parseDefData(handler, defData, "");
			defIs.close();
			data = handler.getData();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Same steps as parseCateParentXML, using gr/ and GrammmerHandler.
	 */
	private GrammerData parseGrammerXML(int index, String prefix) {
		GrammerData data = null;
		
		try {
			InputStream defIs = openWNDefFile("gr/", prefix);
			String defData = grammerLoader.getDefinitionWithId(index, defIs);
			GrammmerHandler handler = new GrammmerHandler();
			parseDefData(handler, defData, "");
			defIs.close();
			data = handler.getData();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Same steps as parseCateParentXML, using wordnet/ and WordNetHandler.
	 */
	private WordNetData parseWordNetXML(int index, String prefix) {
		WordNetData data = null;
		
		try {
			InputStream defIs = openWNDefFile("wordnet/", prefix);
			String defData = wnLoader.getDefinitionWithId(index, defIs);
			WordNetHandler handler = new WordNetHandler();
			parseDefData(handler, defData, "");
			defIs.close();
			data = handler.getData();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Switches the history tab from the list to the content page and renders the word, with online
	 * content if the preference allows. It also records the word for the history add-bookmark
	 * button.
	 */
	private void queryHistory(String qStr) {
		mHistoryListLayout.setVisibility(View.GONE);
		mHistoryContentLayout.setVisibility(View.VISIBLE);
		loadHistoryWebViewData(mHistoryPage, qStr, checkAutoOnline());
		mHistoryBookmarStr = qStr;
		mInQueryHistory = true;
	}
	
	/**
	 * Bookmark pages render through loadWNDef, which never adds an online section or runs the
	 * index match.
	 */
	private void queryBookmark(String qStr) {
		mBookmarkListLayout.setVisibility(View.GONE);
		mBookmarkContentLayout.setVisibility(View.VISIBLE);
		loadWNDef(mBookmarkPage, qStr);
		mInQueryBookmark = true;
	}
	
	/**
	 * Deletes every row whose word equals qStr, then refreshes the list.
	 */
	private void deleteBookmark(String qStr) {
		String where = "word = ?";
		mDb.delete("bookmarks", where, new String[]{qStr});
		updateBookmark();
	}
	
	/**
	 * Each query inserts a new row, so repeated words appear several times. The list shows them
	 * newest first.
	 */
	private void addHistory(String word) {
		ContentValues values = new ContentValues();
		values.put("word", word);
		mDb.insert("histories", null, values);
	}

	/**
	 * Only English words can be bookmarked, and only when the English index holds a definition.
	 * The definition is parsed and its translations string is stored in the def column, which the
	 * bookmark list shows under the word. A word that is already stored is not inserted again, yet
	 * the success toast still shows.
	 */
	private synchronized void addBookmark(String word){
		if(isAllEng(word)){
			String prefix = ecLoader.getIndexFileName(word);
			ecLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
			InputStream defIs = openAssetDefFile(prefix);
			String defData = ecLoader.getDefinition(word, defIs);
			try {
				defIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			// A null definition means the exact word is absent from the loaded index file, so the
			// failure toast shows.
			if(defData != null){
				Cursor c = mDb.query("bookmarks",null,"word=?", 
						new String[]{word},null,null,null);
				if(c != null){						 
					// Checking the count first keeps one bookmark row per word.
					if(c.getCount() == 0){
						ECDictHandler handler = new ECDictHandler();
						parseDefData(handler, defData, ecLoader.getInfoName());
						
						ContentValues values = new ContentValues();
						values.put("word", word);
						values.put("def", handler.getTranslations());
						mDb.insert("bookmarks", null, values);					
					}
					c.close();
				}
				Toast.makeText(this, R.string.msg_bookmark_ok, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, R.string.msg_bookmark_fail, Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, R.string.msg_bookmark_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * WordNet-style assets use fixed names inside each directory: seg.dat, <prefix>.gvi and
	 * <prefix>.gvd.
	 */
	private InputStream openWNSegFile(String dir) throws IOException{
		return getAssets().open(dir + "seg.dat");
	}
	
	/**
	 * Each open helper below prints an IOException and returns null. The caller then passes that
	 * null stream on to its loader.
	 */
	private InputStream openWNIndexFile(String dir, String prefix) {
		InputStream stream = null;
		try {
			stream = getAssets().open(dir+prefix+".gvi");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}
	
	private InputStream openWNDefFile(String dir, String prefix) {
		InputStream stream = null;
		try {
			stream = getAssets().open(dir+prefix+".gvd");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * Every .iii file under assets/data becomes a loader in dictLoader. Info ids starting with
	 * "ecd" or "ced" also set ecLoader or ceLoader; if several match, the last one in the asset
	 * listing wins.
	 */
	private void parseAssetInfoFiles() {
		try {
			String data_files[] = getAssets().list("data");
			for(String fileName : data_files)
			{
				if(fileName.endsWith(".iii"))
				{
					GvDictLoader tmpLoader = new GvDictLoader();
					tmpLoader.loadInfo(openAssetInfoFile("data/"+fileName));
					if(tmpLoader.getInfoId().startsWith("ecd")){
						ecLoader = tmpLoader;
					}
					if(tmpLoader.getInfoId().startsWith("ced")){
						ceLoader = tmpLoader;
					}
					dictLoader.add(tmpLoader);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	private InputStream openAssetInfoFile(String fileName) {
		InputStream stream = null;
		try {
			stream = getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * Segment data for a dictionary lives at data/seg<infoId>.dat.
	 */
	private InputStream openAssetSegFile(String id) {
		InputStream stream = null;
		try {
			String path = "data/seg"+id +".dat";
			stream = getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}
	
	/**
	 * Only the Chinese loader reads this data/segid<infoId>.dat file.
	 */
	private InputStream openAssetSegIdFile(String id) {
		InputStream stream = null;
		String path = "data/segid"+ id +".dat";
		try {
			stream = getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * The prefix comes from a loader's getIndexFileName or getIndexFileNameByIndex and names
	 * data/<prefix>.gvi. openAssetDefFile pairs it with data/<prefix>.gvd.
	 */
	private InputStream openAssetIndexFile(String prefix) {
		InputStream stream = null;
		try {
			stream = getAssets().open("data/"+prefix+".gvi");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}
	
	private InputStream openAssetDefFile(String prefix) {
		InputStream stream = null;
		try {
			stream = getAssets().open("data/"+prefix+".gvd");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}
	
	/**
	 * Definition records are XML fragments with possibly several top-level elements. Each is
	 * wrapped in a book root after a name element so the SAX parser receives a single document.
	 * Any parse failure is only printed, leaving the handler with whatever it collected before the
	 * error.
	 */
	private void parseDefData(ContentHandler handler, 
			String defData, String name){
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);

			// A null defData is turned into the text "null" by string concatenation. For example,
			// name "ecd" and defData null give <book><name>ecd</name>null</book>, so the handler
			// sees that text but no definition elements.
			InputStream is = new ByteArrayInputStream(
					("<?xml version=\"1.0\" encoding=\"UTF-8\"?><book><name>"
							+ name+ "</name>" 
							+ defData + "</book>")
							.getBytes());
			xr.parse(new InputSource(is));
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by the bookmark tab and by JSInterface.loadDictDef. It renders a word by exact string
	 * without the index match or online content. Synchronized on the activity because it reloads
	 * the shared loaders' index, as the suggestion filter does under the same lock.
	 */
	private synchronized void loadWNDef(WebView webView, String query){
		if(isAllEng(query)){
			String prefix = ecLoader.getIndexFileName(query);
			ecLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
			ECDictHandler handler = new ECDictHandler();
			InputStream defIs = openAssetDefFile(prefix);
			String defData = ecLoader.getDefinition(query, defIs);
			try {
				defIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			parseDefData(handler, defData, ecLoader.getInfoName());
			ECXHtmlGen gen = new ECXHtmlGen(this);
			String htmlData = gen.getXHtml(query, handler.getXHtmlData(), false, false, false, true);
			webView.loadDataWithBaseURL("file:///android_asset/html/", htmlData,"text/html", "utf-8", null);

			// The values for PlaySyTask are stored in the set that belongs to the current tab, so
			// playback on each tab uses that tab's last word.
			switch (mCurrentTab) {
			case 1:
				mBmSyb = handler.getXHtmlData().getSyb();
				mBmSyid = handler.getXHtmlData().getSyid();
				mBmSyw = handler.getXHtmlData().getHwSy();
				break;
			case 2:
				mHisSyb = handler.getXHtmlData().getSyb();
				mHisSyid = handler.getXHtmlData().getSyid();
				mHisSyw = handler.getXHtmlData().getHwSy();
				break;
			default:
				mSyb = handler.getXHtmlData().getSyb();
				mSyid = handler.getXHtmlData().getSyid();
				mSyw = handler.getXHtmlData().getHwSy();
				break;
			}

		}else{
			// Chinese index files are chosen by the first character alone. When no index exists
			// for it, defData stays null and the generator receives an empty handler.
			String prefix = ceLoader.getIndexFileNameByIndex(query.substring(0, 1));
			String defData = null;
			CEDictHandler handler = new CEDictHandler();
			if(prefix != null){
				ceLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
				InputStream defIs = openAssetDefFile(prefix);
				defData = ceLoader.getDefinition(query, defIs);
				try {
					defIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			parseDefData(handler, defData, ceLoader.getInfoName());
			CEXHtmlGen gen = new CEXHtmlGen(this);
			// The found flag passed here is the dictionary tab's mQueryFound, not a result of this
			// lookup.
			String htmlData = gen.getXHtml(query, handler.getXHtmlData(), false, false, false, mQueryFound);
			webView.loadDataWithBaseURL("file:///android_asset/html/", htmlData,"text/html", "utf-8", null);
		}
	}
	
	/**
	 * The history counterpart of loadWebViewData, always with the index match on. The English
	 * branch may replace mHistoryQueryStr with the matched entry and then stores the three
	 * playback values in the mHis* set. Online content is fetched only when isShowOnline is true.
	 */
	private synchronized void loadHistoryWebViewData(WebView webView, String query, boolean isShowOnline) {
		mHistoryQueryStr = query;
		if(isAllEng(query)){
			String prefix = ecLoader.getIndexFileName(query);
			ecLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
			// Query.localQuery gives the index entry to show, or null. On null the original text
			// is kept and the found flag is cleared, which hides the add-bookmark button and makes
			// the online request use type "w".
			String filterStr = Query.localQuery(query, ecLoader.getIndexList());
			mHistoryQueryStr = filterStr != null ? filterStr:query;
			mHistoryQueryFound = (filterStr != null);
			
			ECDictHandler handler = new ECDictHandler();
			InputStream defIs = openAssetDefFile(prefix);
			String defData = ecLoader.getDefinition(mHistoryQueryStr, defIs);
			try {
				defIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
			parseDefData(handler, defData, ecLoader.getInfoName());
			ECXHtmlGen gen = new ECXHtmlGen(this);
			String htmlData = gen.getHistoryXHtml(mHistoryQueryStr, handler.getXHtmlData(), 
					isShowOnline, true, true, mHistoryQueryFound);
			webView.loadDataWithBaseURL("file:///android_asset/html/", htmlData,"text/html", "utf-8", null);
			
			mHisSyb = handler.getXHtmlData().getSyb();
			mHisSyid = handler.getXHtmlData().getSyid();
			mHisSyw = handler.getXHtmlData().getHwSy();

			if (isShowOnline) {
				new LoadHistoryOnlineDictTask().execute();
			}
			// Only found English words can be bookmarked from history; the Chinese branch hides
			// the button.
			if(mHistoryQueryFound){
				mHistoryAddBookmarkBtn.setVisibility(View.VISIBLE);
			}else{
				mHistoryAddBookmarkBtn.setVisibility(View.GONE);
			}
		}else{
			mHistoryAddBookmarkBtn.setVisibility(View.GONE);
			String prefix = ceLoader.getIndexFileNameByIndex(query.substring(0, 1));
			String defData = null;
			CEDictHandler handler = new CEDictHandler();
			if(prefix != null){
				ceLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
				// For Chinese the match only sets the found flag; the text itself is kept.
				mHistoryQueryFound = Query.ceLocalQuery(mHistoryQueryStr, ceLoader.getIndexList());
				InputStream defIs = openAssetDefFile(prefix);
				defData = ceLoader.getDefinition(query, defIs);
				try {
					defIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				mHistoryQueryFound = false;
			}
			parseDefData(handler, defData, ceLoader.getInfoName());
			CEXHtmlGen gen = new CEXHtmlGen(this);
			String htmlData = gen.getHistoryXHtml(query, handler.getXHtmlData(), isShowOnline, true, true, mHistoryQueryFound);
			webView.loadDataWithBaseURL("file:///android_asset/html/", htmlData,"text/html", "utf-8", null);
			
			if (isShowOnline) {
				new LoadHistoryOnlineDictTask().execute();
			}
		}
	}
	
	/**
	 * Renders mQueryStr on the dictionary tab. isShowOnline also starts LoadOnlineDictTask. byId
	 * reads the definition by mQueryIdx instead of by string. filter matches the search box text
	 * against the index and may replace mQueryStr. Synchronized on the activity because it reloads
	 * the index of loaders shared with the suggestion filter thread.
	 */
	private synchronized void loadWebViewData(WebView webView, boolean isShowOnline, boolean byId, boolean filter) {
		mOnlineQueryStr = mQueryStr;
		if (isAllEng(mQueryStr)) {
			String prefix = ecLoader.getIndexFileName(mQueryStr);
			ecLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
			// With filter true an English query becomes the entry Query.localQuery returns. If it
			// returns null, mQueryStr keeps the box text and mQueryFound becomes false. With
			// filter false the word came from the list or a back step and counts as found.
			if(filter){
				String filterStr = Query.localQuery(mFilterEdit.getText().toString(), ecLoader.getIndexList());
				mQueryStr = filterStr != null ? filterStr: mFilterEdit.getText().toString();
				mQueryFound = (filterStr != null);
			}else{
				mQueryFound = true;
			}
			// This is the word the dictionary tab's add-bookmark button will save.
			mDictBookmarStr = mQueryStr;
			
			ECDictHandler handler = new ECDictHandler();
			InputStream defIs = openAssetDefFile(prefix);
			String defData;
			// byId only works because itemQuery sets mQueryIdx from the adapter's list, which
			// holds positions in the index file for the same prefix.
			if(byId){
				defData = ecLoader.getDefinitionWithId(mQueryIdx, defIs);
			}else{
				defData = ecLoader.getDefinition(mQueryStr, defIs);
			}
			try {
				defIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
			parseDefData(handler, defData, ecLoader.getInfoName());
			ECXHtmlGen gen = new ECXHtmlGen(this);
			String htmlData = gen.getXHtml(mQueryStr, handler.getXHtmlData(), 
					isShowOnline, true, true, mQueryFound);
			webView.loadDataWithBaseURL("file:///android_asset/html/", htmlData,"text/html", "utf-8", null);
			mSyb = handler.getXHtmlData().getSyb();
			mSyid = handler.getXHtmlData().getSyid();
			mSyw = handler.getXHtmlData().getHwSy();

			if (isShowOnline) {
				new LoadOnlineDictTask().execute();
			}
			// The button that opens the wordnetQuery page appears only when the English definition
			// reports such data.
			if(handler.isHaveWN()){
				mWnBtn.setVisibility(View.VISIBLE);
			}else{
				mWnBtn.setVisibility(View.GONE);
			}
			if(mQueryFound){
				mAddBookMarkBtn.setVisibility(View.VISIBLE);
			}else{
				mAddBookMarkBtn.setVisibility(View.GONE);
			}
		} else {
			// Chinese results never offer the word-page button or bookmarking.
			mWnBtn.setVisibility(View.GONE);
			mAddBookMarkBtn.setVisibility(View.GONE);
			// The first character picks the index file; with no matching file the word is treated
			// as not found and an empty definition is rendered.
			String prefix = ceLoader.getIndexFileNameByIndex(mQueryStr.substring(0, 1));
			String defData = null;
			CEDictHandler handler = new CEDictHandler();
			if (prefix != null) {
				ceLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
				if (filter) {
					mQueryFound = Query.ceLocalQuery(mQueryStr, ceLoader.getIndexList());
				} else {
					mQueryFound = true;
				}
				InputStream defIs = openAssetDefFile(prefix);
				if (byId) {
					defData = ceLoader.getDefinitionWithId(mQueryIdx, defIs);
				} else {
					defData = ceLoader.getDefinition(mQueryStr, defIs);
				}
				try {
					defIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				mQueryFound = false;
			}
			parseDefData(handler, defData, ceLoader.getInfoName());
			CEXHtmlGen gen = new CEXHtmlGen(this);
			String htmlData = gen.getXHtml(mQueryStr, handler.getXHtmlData(), isShowOnline, true, true, mQueryFound);
			webView.loadDataWithBaseURL("file:///android_asset/html/", htmlData,"text/html", "utf-8", null);

			if (isShowOnline) {
				new LoadOnlineDictTask().execute();
			}
		}
	}

	/**
	 * Counts bytes in the platform default charset against chars. It is true only when every
	 * character encodes to one byte. For example, "apple" gives 5 bytes for 5 chars, so it is
	 * true. A two-character Chinese word gives 6 UTF-8 bytes for 2 chars, so it is false. An empty
	 * string gives 0 and 0, so it is true.
	 */
	private boolean isAllEng(String str) {
		return str.getBytes().length == str.length();
	}

	/**
	 * Starts asynchronous preparation; mediaPrepare starts playback, and pronounceEnd or playError
	 * clean up. If setup throws, mSyState is reset to Stop so a waiting PlaySyTask loop can move
	 * on.
	 */
	private void playMp3File(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			MediaPlayer mp = new MediaPlayer();
			mp.setOnPreparedListener(mediaPrepare);
			mp.setOnCompletionListener(pronounceEnd);
			mp.setOnErrorListener(playError);
			// Passing a file descriptor lets the stream be closed right after this call.
			mp.setDataSource(fis.getFD());
			mp.prepareAsync();
			fis.close();
		} catch (IllegalArgumentException e) {
			mSyState = SyPlayState.Stop;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			mSyState = SyPlayState.Stop;
			e.printStackTrace();
		} catch (IOException e) {
			mSyState = SyPlayState.Stop;
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the keyboard only when the focused view is an EditText.
	 */
	private void hideSoftKeyboard() {
		if(getCurrentFocus()!=null && getCurrentFocus() instanceof EditText) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			}
	}
	
	/**
	 * Same request and markup as getOnlineDictList, but its found flag is mHistoryQueryFound and
	 * items call toggleAndLoadHistoryOnlineDict. It runs on LoadHistoryOnlineDictTask's background
	 * thread.
	 */
	private String getHistoryOnlineDictList(String qStr) {
		StringBuilder xhtmlData = new StringBuilder();
		if (Functional.haveInternet(this)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Functional.addCommonPostValue(mContext, params);
			if(mHistoryQueryFound){
				if(isAllEng(qStr)){
					params.add(new BasicNameValuePair("qt", "d"));
				}else{
					params.add(new BasicNameValuePair("qt", "c"));
				}
			}else{
				params.add(new BasicNameValuePair("qt", "w"));
			}
			// The query bytes go through Functional.encryptParams before being sent as qk, next to
			// the qt request type and the common post values.
			String hexStr = Functional.encryptParams(qStr.getBytes());
			params.add(new BasicNameValuePair("qk", hexStr));
			
			HttpParams httpParameters = Functional.getCommonHttpParams();
			HttpClient client = new DefaultHttpClient(httpParameters);
			try {
				HttpPost httpRequest = new HttpPost("http://dictservice.example/aponline.php");
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse = client.execute(httpRequest);
				if (httpResponse != null) {
					int status = httpResponse.getStatusLine().getStatusCode();
					if (status == 200) {
						HttpEntity entity = httpResponse.getEntity();
						String content = EntityUtils.toString(entity, "UTF-8");
						// The reply is a comma-separated list: a log id first, then one triple per
						// dictionary of did, title and wid.
						String[] split = content.split(",");
						int length = split.length;
						// The reply is accepted only when the fields after the log id form whole
						// triples. For example, "L7,12,A,99,13,B,100" has 7 fields and 6 % 3 == 0,
						// giving items (12, A, 99) and (13, B, 100). A reply with one field or a
						// broken triple adds nothing.
						if(((length - 1) % 3) == 0 && length > 1){
							String logid = split[0];
							
							for(int i =1; i < length; i+=3){
								xhtmlData.append("<div class=\"item\">");
								xhtmlData.append("<div class=\"dict\" onclick=\"toggleAndLoadHistoryOnlineDict(this);\">");
								xhtmlData.append("<div class=\"dict-hr\">");
								xhtmlData.append("<a href=\"#\" class=\"drop-up\"></a>");
								xhtmlData.append("<span class=\"dict-title\">");
								xhtmlData.append(split[i+1]);
								xhtmlData.append("</span>");
								xhtmlData.append("</div>");
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"data-lid\" style=\"display: none;\">");
								xhtmlData.append(logid);
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"data-did\" style=\"display: none;\">");
								xhtmlData.append(split[i]);
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"data-wid\" style=\"display: none;\">");
								xhtmlData.append(split[i+2]);
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"data-loaded\" style=\"display: none;\">");
								xhtmlData.append("0");
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"loading\" style=\"display: none;\" id=\"loading");
								xhtmlData.append(split[i]);
								xhtmlData.append("\"></div>");
								xhtmlData.append("<div style=\"display: none;\" id=\"online-dict");
								xhtmlData.append(split[i]);
								xhtmlData.append("\"></div>");
								xhtmlData.append("</div>");
							}
						}else if(!mHistoryQueryFound){
							xhtmlData.append("<div class=\"word\">");
							xhtmlData.append(getResources().getString(R.string.msg_online_not_found));
							xhtmlData.append("</div>");
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xhtmlData.toString();
	}
	
	/**
	 * Asks the online endpoint which dictionaries have the word and returns HTML with one
	 * collapsed item per dictionary. Hidden divs in each item carry the log id, did and wid. The
	 * item's onclick handler in the page uses them to request the full entry through
	 * JSInterface.loadNewOnlineDict.
	 */
	private String getOnlineDictList(String qStr) {
		StringBuilder xhtmlData = new StringBuilder();
		if (Functional.haveInternet(this)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Functional.addCommonPostValue(mContext, params);
			if(mQueryFound){
				if(isAllEng(qStr)){
					params.add(new BasicNameValuePair("qt", "d"));
				}else{
					params.add(new BasicNameValuePair("qt", "c"));
				}
			}else{
				params.add(new BasicNameValuePair("qt", "w"));
			}
			String hexStr = Functional.encryptParams(qStr.getBytes());
			params.add(new BasicNameValuePair("qk", hexStr));
			
			HttpParams httpParameters = Functional.getCommonHttpParams();
			HttpClient client = new DefaultHttpClient(httpParameters);
			try {
				HttpPost httpRequest = new HttpPost("http://dictservice.example/aponline.php");
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse = client.execute(httpRequest);
				if (httpResponse != null) {
					int status = httpResponse.getStatusLine().getStatusCode();
					if (status == 200) {
						HttpEntity entity = httpResponse.getEntity();
						String content = EntityUtils.toString(entity, "UTF-8");
						String[] split = content.split(",");
						int length = split.length;
						// Same triple check as in getHistoryOnlineDictList: the field count minus
						// one must be a positive multiple of three.
						if(((length - 1) % 3) == 0 && length > 1){
							String logid = split[0];
							
							for(int i =1; i < length; i+=3){
								xhtmlData.append("<div class=\"item\">");
								xhtmlData.append("<div class=\"dict\" onclick=\"toggleAndLoadOnlineDict(this);\">");
								xhtmlData.append("<div class=\"dict-hr\">");
								xhtmlData.append("<a href=\"#\" class=\"drop-up\"></a>");
								xhtmlData.append("<span class=\"dict-title\">");
								xhtmlData.append(split[i+1]);
								xhtmlData.append("</span>");
								xhtmlData.append("</div>");
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"data-lid\" style=\"display: none;\">");
								xhtmlData.append(logid);
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"data-did\" style=\"display: none;\">");
								xhtmlData.append(split[i]);
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"data-wid\" style=\"display: none;\">");
								xhtmlData.append(split[i+2]);
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"data-loaded\" style=\"display: none;\">");
								xhtmlData.append("0");
								xhtmlData.append("</div>");
								xhtmlData.append("<div class=\"loading\" style=\"display: none;\" id=\"loading");
								xhtmlData.append(split[i]);
								xhtmlData.append("\"></div>");
								xhtmlData.append("<div style=\"display: none;\" id=\"online-dict");
								xhtmlData.append(split[i]);
								xhtmlData.append("\"></div>");
								xhtmlData.append("</div>");
							}
						}else if(!mQueryFound){
							xhtmlData.append("<div class=\"word\">");
							xhtmlData.append(getResources().getString(R.string.msg_online_not_found));
							xhtmlData.append("</div>");
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xhtmlData.toString();
	}
	
	/**
	 * Fetches the body of one online dictionary entry identified by the list's log id, did and
	 * wid. It posts only those three values, without the common ones. Any failure returns the
	 * error message string instead of null.
	 */
	private String showOnlineDict(String logid, String did, String wid) {
		String xhtmlData = null;
		if (Functional.haveInternet(this)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("logid", logid));
			params.add(new BasicNameValuePair("did", did));
			params.add(new BasicNameValuePair("wid", wid));

			HttpParams httpParameters = Functional.getCommonHttpParams();
			HttpClient client = new DefaultHttpClient(httpParameters);
			try {
				HttpPost httpRequest = new HttpPost("http://dictservice.example/showdict.php");
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse = client.execute(httpRequest);
				if (httpResponse != null) {
					int status = httpResponse.getStatusLine().getStatusCode();
					if (status == 200) {
						xhtmlData = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The error text takes the place of null, so JavaScript receives something to show.
		if(xhtmlData == null){
			xhtmlData = getString(R.string.msg_get_online_dict_error);
		}
		return xhtmlData;
	}
	
	/**
	 * Posts the query with type "e" and parses the XML reply with ProDictHandler. A failed parse
	 * still returns whatever the handler collected; any other failure gives an empty string.
	 */
	private String openOnlineDict(String qStr) {
		String xhtmlData = null;
		if (Functional.haveInternet(this)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Functional.addCommonPostValue(mContext, params);
			params.add(new BasicNameValuePair("qt", "e"));
			String hexStr = Functional.encryptParams(qStr.getBytes());
			params.add(new BasicNameValuePair("qk", hexStr));
			
			HttpParams httpParameters = Functional.getCommonHttpParams();
			HttpClient client = new DefaultHttpClient(httpParameters);
			try {
				HttpPost httpRequest = new HttpPost("http://dictservice.example/aponline.php");
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse = client.execute(httpRequest);
				if (httpResponse != null) {
					int status = httpResponse.getStatusLine().getStatusCode();
					if (status == 200) {
						// The response stream is parsed directly as XML rather than read into a
						// string first.
						ProDictHandler handler = new ProDictHandler();
						InputStream is = httpResponse.getEntity().getContent();
						try {
							SAXParserFactory spf = SAXParserFactory.newInstance();
							SAXParser sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							xr.setContentHandler(handler);
							xr.parse(new InputSource(is));
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						xhtmlData = handler.getOnlineXHtmlData();
						is.close();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(xhtmlData == null){
			xhtmlData = "";
		}
		return xhtmlData;
	}
	
	/**
	 * Asks ExtendUtil whether extension data has an update. On true it offers a dialog whose
	 * confirm button starts UpdateExtendTask.
	 */
	private class CheckExtendUpdateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return ExtendUtil.checkExtendUpdate(Dict.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mCheckExtendUpdate = true;
			if (result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Dict.this);
				builder.setIcon(0);
				builder.setTitle(R.string.extend_update_title);
				builder.setPositiveButton(R.string.extend_update_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new UpdateExtendTask().execute();
							}
						});
				builder.setNegativeButton(R.string.extend_update_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Functional.CheckAPKupdate returns a download URL or null. On a URL it stores a download link
	 * for the page and calls its showUpdate().
	 */
	private class CheckUpdate extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return Functional.CheckAPKupdate(params[0], params[1], getApplicationContext());
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				mUpdateHtml = "<a href=\"" + result + "\">"
					+ "<img src=\"file:///android_asset/html/images/download.png\"width=\"24px\" height=\"24px\" style=\"vertical-align:middle\" /><span>立即更新</span></a>";
				mHomePage.loadUrl("javascript:showUpdate()");
			}
		}
	}

	/**
	 * mDataAll holds the whole index list of the currently loaded prefix, and mDataShow holds the
	 * filtered subset that the views display. Each entry keeps its position in the index list,
	 * which itemQuery passes on as mQueryIdx for getDefinitionWithId.
	 */
	private class DictAdapter extends BaseAdapter implements Filterable {
		private String mSrcPrefix = null;
		private boolean mIsEngDict = true;
		private LayoutInflater mInflater;
		private ArrayList<DictAdapterData> mDataAll;
		private ArrayList<DictAdapterData> mDataShow;

		public DictAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mDataAll = new ArrayList<DictAdapterData>();
			mDataShow = new ArrayList<DictAdapterData>(mDataAll);
		}
		
		public void clear() {
			mDataShow.clear();
			notifyDataSetChanged();
		}

		public String getSrcPrefix() {
			return mSrcPrefix;
		}

		public boolean isEngDict() {
			return mIsEngDict;
		}

		/**
		 * Reads the search box rather than the filter constraint. It reloads the index and
		 * rebuilds mDataAll only when the prefix changes, so typing within one prefix reuses the
		 * list. performFiltering calls it under the activity lock because it reloads the shared
		 * loaders' index.
		 */
		private void reloadSrc() {
			String query = mFilterEdit.getText().toString();
			if (isAllEng(query)) {
				mIsEngDict = true;
				// Spaces are removed only to choose the index file; the filter still matches the
				// full constraint.
				query = query.replace(" ", "");
				String prefix = ecLoader.getIndexFileName(query);
				if(!prefix.equals(mSrcPrefix)){
					mSrcPrefix = prefix;
					ecLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
					mDataAll.clear();
					String tmpData[] = ecLoader.getIndexList();
					for (int i = 0; i < tmpData.length; i++) {
						mDataAll.add(new DictAdapterData(tmpData[i], i));
					}
				}
			} else {
				mIsEngDict = false;
				// Chinese index files are keyed by the first character. An unknown character
				// clears the list so nothing is suggested.
				query = query.substring(0, 1);
				String prefix = ceLoader.getIndexFileNameByIndex(query);
				if (prefix == null) {
					mSrcPrefix = null;
					mDataAll.clear();
				} else if (!prefix.equals(mSrcPrefix)) {
					mSrcPrefix = prefix;
					ceLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
					mDataAll.clear();
					String tmpData[] = ceLoader.getIndexList();
					for (int i = 0; i < tmpData.length; i++) {
						mDataAll.add(new DictAdapterData(tmpData[i], i));
					}
				}
			}
		}

		/**
		 * Returns null on an empty list, and getItemInt returns 0 on an empty list.
		 */
		public String getItemString(int position) {
			String rtn = null;
			if (!mDataShow.isEmpty()) {
				rtn = mDataShow.get(position).data;
			}
			return rtn;
		}
		
		public int getItemInt(int position) {
			int index = 0;
			if (!mDataShow.isEmpty()) {
				index = mDataShow.get(position).index;
			}
			return index;
		}

		@Override
		public int getCount() {
			return mDataShow.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataShow.get(position).data;
		}

		@Override
		public long getItemId(int position) {
			return mDataShow.get(position).index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dict_listitem, parent,
						false);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.dict_listitem_data);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(mDataShow.get(position).data);

			return convertView;
		}

		/**
		 * The AutoCompleteTextView calls this on each text change. performFiltering runs off the
		 * UI thread, while publishResults runs on it and is the only place mDataShow is replaced.
		 */
		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// An empty or null result clears the shown list rather than keeping stale
					// suggestions.
					if (results != null && results.count > 0) {
						mDataShow.clear();
						mDataShow.addAll((ArrayList<DictAdapterData>) results.values);
						notifyDataSetChanged();
					} else {
						mDataShow.clear();
						notifyDataSetChanged();
					}
				}

				// Wildcards or an exact match switch matching to finder.find; otherwise
				// finder.checkSpeech is used. When nothing matches, the last character is dropped
				// and the search repeats until something matches or one character is left. For
				// example, "applx" with no match is retried as "appl".
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults result = new FilterResults();
					if (constraint != null && constraint.length() != 0) {
						// Holds the same lock as the synchronized lookup methods, because
						// reloadSrc replaces the index loaded in the shared loaders.
						synchronized (Dict.this) {
							reloadSrc();
						}
						FuzzyFinder finder = new FuzzyFinder();
						String prefix = constraint.toString().toLowerCase();
						ArrayList<DictAdapterData> tmpData = new ArrayList<DictAdapterData>();
						// Once an exact match turns on find mode, it stays on for the shorter
						// retries.
						boolean isContain = prefix.contains("*") || prefix.contains("?");
						boolean isFound = false;
						while (!isFound) {
							int i;
							for (i = 0; i < mDataAll.size(); i++) {
								if (mDataAll.get(i).data
										.equalsIgnoreCase(prefix)) {
									isContain = true;
									break;
								}
							}
							// The stored index is i, the entry's position in mDataAll, which
							// matches its position in the loader's index list.
							for (i = 0; i < mDataAll.size(); i++) {
								String tmpStr = mDataAll.get(i).data;
								if (isContain) {
									if (finder.find(tmpStr.toLowerCase(),
											prefix)) {
										tmpData.add(new DictAdapterData(tmpStr, i));
										isFound = true;
									}
								} else {
									if (finder.checkSpeech(
											tmpStr.toLowerCase(), prefix)) {
										tmpData.add(new DictAdapterData(tmpStr, i));
										isFound = true;
									}
								}
							}
							if (prefix.length() > 1) {
								prefix = prefix.substring(0,
										prefix.length() - 1);
							} else {
								break;
							}
						}
						result.count = tmpData.size();
						result.values = tmpData;
						return result;
					} else {
						result.count = 0;
						result.values = null;
					}
					return result;
				}
			};
			return filter;
		}
		
		/**
		 * One suggestion: the index word and its position in the index list.
		 */
		private class DictAdapterData {
			public String data;
			public int index;
			public DictAdapterData(String str, int i){
				data = str;
				index = i;
			}
		}

		class ViewHolder {
			TextView text;
		}
	}

	/**
	 * Shows a progress dialog while ExtendUtil.downloadBookmark runs, then refreshes the bookmark
	 * list on success.
	 */
	private class DownloadBookmark extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progress = new ProgressDialog(Dict.this, 0);
		@Override
		protected void onPreExecute() {
			progress.setMessage(getString(R.string.msg_downloading_bookmark));
			progress.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return ExtendUtil.downloadBookmark(Dict.this);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				updateBookmark();
				Toast.makeText(Dict.this, R.string.msg_bookmark_download_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Dict.this, R.string.msg_bookmark_download_fail, Toast.LENGTH_SHORT).show();
			}
			progress.dismiss();
		}
	}
	
	/**
	 * Saves the word last rendered on the dictionary tab, which may be the matched index entry
	 * rather than the typed text.
	 */
	private View.OnClickListener addDictBookmark = new View.OnClickListener() {
		public void onClick(View v) {
			addBookmark(mDictBookmarStr);
		}
	};
	
	/**
	 * Saves the word opened from the history list.
	 */
	private View.OnClickListener addHistoryBookmark = new View.OnClickListener() {
		public void onClick(View v) {
			addBookmark(mHistoryBookmarStr);
		}
	};
	
	/**
	 * Deletes all history rows only after the user confirms, then refreshes the list.
	 */
	private View.OnClickListener clearHistory = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Dict.this);
			builder.setTitle(R.string.msg_clear_history)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mDb.delete("histories", null, null);
						updateHistory();
					}
				})
				.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	private View.OnClickListener clearBookmark = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Dict.this);
			builder.setTitle(R.string.msg_clear_bookmark)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mDb.delete("bookmarks", null, null);
						updateBookmark();
					}
				})
			.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	private View.OnClickListener editClear = new View.OnClickListener() {
		public void onClick(View v) {
			// Emptying the text fires the text watcher, which restores the home page and hides the
			// buttons.
			mFilterEdit.setText("");
			mFilterEdit.requestFocus();
	    	 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	          if (imm != null) {
	              // The toggle brings the keyboard up again for a new query.
	              imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	          }
		}
	};
	
	/**
	 * The on-screen counterpart of Back from the wordnetQuery page: it hides itself, restores the
	 * edit bar and renders mQueryStr again with filter false.
	 */
	private View.OnClickListener queryBack = new View.OnClickListener() {
		public void onClick(View v) {
			v.setVisibility(View.GONE);
			mEditBar.setVisibility(View.VISIBLE);
			mWnBar.setVisibility(View.GONE);
    		String prefix = ecLoader.getIndexFileName(mQueryStr);
			ecLoader.loadIndexDataInputStream(openAssetIndexFile(prefix));
			loadWebViewData(mHomePage, checkAutoOnline(), false, false);
			mInQueryWN = false;
		}
	};
	
	private View.OnClickListener wnQuery = new View.OnClickListener() {
		public void onClick(View v) {
			Log.addLogCount(getApplicationContext(), Log.WN_BTN_COUNT);
			wordnetQuery();
		}
	};
	
	/**
	 * Goes from a loadDictDef page back to the wordnetQuery page. mInQueryWN is still true there,
	 * so wordnetQuery only clears mInQueryWNDict.
	 */
	private View.OnClickListener wnBackQuery = new View.OnClickListener() {
		public void onClick(View v) {
			wordnetQuery();
		}
	};
	
	private View.OnClickListener historyBack = new View.OnClickListener() {
		public void onClick(View v) {
			mHistoryListLayout.setVisibility(View.VISIBLE);
			mHistoryContentLayout.setVisibility(View.GONE);
			mInQueryHistory = false;
			updateHistory();
		}
	};
	
	private View.OnClickListener bookmarkBack = new View.OnClickListener() {
		public void onClick(View v) {
			mBookmarkListLayout.setVisibility(View.VISIBLE);
			mBookmarkContentLayout.setVisibility(View.GONE);
			mInQueryBookmark = false;
			updateBookmark();
		}
	};
	
	/**
	 * For a logged-in user it shows a choice: item 0 uploads bookmarks and item 1 downloads them,
	 * each after a confirmation. Otherwise it opens LoginActivity with linkType 0, but only when
	 * online.
	 */
	private View.OnClickListener bookmarkSync = new View.OnClickListener() {
		public void onClick(View v) {
			if(ExtendUtil.isLogin(Dict.this)){
				AlertDialog.Builder builder = new AlertDialog.Builder(Dict.this);
				builder.setIcon(0);
		        builder.setTitle(R.string.alert_title_bookmark_sync);
		        builder.setItems(R.array.alert_item_bookmark_sync, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							AlertDialog.Builder builder = new AlertDialog.Builder(Dict.this);
							builder.setIcon(0);
							builder.setMessage(R.string.msg_upload_bookmark).setPositiveButton(R.string.alert_ok, 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
									    	Cursor c = mDb.query("bookmarks",
			    					    		null,	//columns
			    					    		null, 	//where
			    					    		null,
			    					    		null,
			    					    		null,
			    					    		null);
			    					    if(c != null){
			    					    	// Uploading starts only when the bookmarks table has
			    					    	// at least one row; an empty table shows a toast
			    					    	// instead.
			    					    	if(c.getCount() > 0){
			    					    		new UploadBookmark().execute();
			    					    	}else{
			    					    		Toast.makeText(Dict.this, R.string.msg_upload_empty, Toast.LENGTH_SHORT).show();
			    					    	}
			    					    	c.close();
			    					    }
										}
									})
							.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}else if(which == 1){
							AlertDialog.Builder builder = new AlertDialog.Builder(Dict.this);
							builder.setIcon(0);
							builder.setMessage(R.string.msg_download_bookmark).setPositiveButton(R.string.alert_ok, 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new DownloadBookmark().execute();
										}
									})
							.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
		        });
		        AlertDialog alert = builder.create();
		        alert.show();
			}else{
				if (Functional.haveInternet(Dict.this)) {
					Intent intent = new Intent(Dict.this, LoginActivity.class);
					intent.putExtra("linkType", 0);
					startActivity(intent);
				} else {
					Toast.makeText(Dict.this, R.string.msg_login_without_connection, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Same query steps as the keyboard Done action, counted under a separate log key.
	 */
	private View.OnClickListener dictQuery = new View.OnClickListener() {
		public void onClick(View v) {
			if(mFilterEdit.getText().toString().length() > 0){
				Log.addLogCount(getApplicationContext(), Log.KEY_SEARCH_COUNT);
				hideSoftKeyboard();
				mQueryStr = mFilterEdit.getText().toString();
				mListView.setVisibility(View.GONE);
				loadWebViewData(mHomePage, checkAutoOnline(), false, true);
				addHistory(mQueryStr);
			}
		}
	};
	
	/**
	 * Column 1 of the clicked history row is the word.
	 */
	private AdapterView.OnItemClickListener historyQuery = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  		String query = ((Cursor) mHistoryAdapter.getItem(position)).getString(1);
			queryHistory(query);
		}
	};
	
	private AdapterView.OnItemClickListener bookmarkQuery = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  		String query = ((Cursor) mBookmarkAdapter.getItem(position)).getString(1);
			queryBookmark(query);
		}
	};
	
	/**
	 * Picking a suggestion looks the word up by its index position with filter off, so it always
	 * counts as found.
	 */
	private AdapterView.OnItemClickListener itemQuery = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Log.addLogCount(getApplicationContext(), Log.WORD_LIST_COUNT);
			hideSoftKeyboard();
			mQueryStr = mAdapter.getItemString(position);
			mQueryIdx = mAdapter.getItemInt(position);
			// setText fires the text watcher, which makes mListView visible again. Hiding the list
			// must therefore come after this line.
			mFilterEdit.setText(mQueryStr);
			mListView.setVisibility(View.GONE);
			loadWebViewData(mHomePage, checkAutoOnline(), true, false);
			addHistory(mQueryStr);
		}
	};
	
	/**
	 * Handles the custom links inside generated pages and returns true for every scheme it
	 * handles, so the WebView does not navigate. Any other URL returns false, and the WebView
	 * loads it itself.
	 */
	private WebViewClient extraLink = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean rtn = false;
			if (url.startsWith("log://")) {
				if(Functional.haveInternet(getApplicationContext())){
					new LogCheckUpdate().execute(Integer.toString(Functional.getVersionCode(Dict.this)), getString(R.string.agent_id));
				}else{
					Toast.makeText(getApplicationContext(), R.string.msg_connect_net, Toast.LENGTH_SHORT).show();
				}
				rtn = true;
			} else if (url.startsWith("http://")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
				rtn = true;
			} else if (url.startsWith("speech://")
					|| url.startsWith("exp://")
					|| url.startsWith("sy://")
					|| url.startsWith("voice://")
					|| url.startsWith("envoice://")) {
				try {
					if (url.startsWith("speech://")) {
						String speechId = URLDecoder.decode(url.replaceAll("speech://", ""), "utf-8");
						Log.addLogCount(getApplicationContext(), Log.WORD_SPEECH_COUNT);
						new PlaySpeechTask().execute(speechId);
					} else if (url.startsWith("exp://")) {
						// example
						URLDecoder.decode(url.replaceAll("exp://", ""), "utf-8");
					} else if (url.startsWith("sy://")) {
						Log.addLogCount(getApplicationContext(), Log.SY_SPEECH_COUNT);
						if(Functional.haveInternet(Dict.this)){
							new PlaySyTask().execute();
						}else{
							Toast.makeText(Dict.this,
									R.string.pronounce_error, Toast.LENGTH_SHORT).show();
						}
					} else if (url.startsWith("voice://")) {
						String speechId = URLDecoder.decode(url.replaceAll("voice://", ""), "utf-8");
						if(Functional.haveInternet(Dict.this)){
							new PlayLmSpeechTask().execute(speechId, "a");
						}else{
							Toast.makeText(Dict.this,
									R.string.pronounce_error, Toast.LENGTH_SHORT).show();
						}
					} else if (url.startsWith("envoice://")) {
						String speechId = URLDecoder.decode(url.replaceAll("envoice://", ""), "utf-8");
						if(Functional.haveInternet(Dict.this)){
							new PlayLmSpeechTask().execute(speechId, "b");
						}else{
							Toast.makeText(Dict.this,
									R.string.pronounce_error, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				rtn = true;
			}
			// True keeps the WebView on the current page for every scheme this client handled.
			return rtn;
		}
	};
	
	/**
	 * Opens the update URL returned by Functional.CheckAPKupdate. A null result means no update
	 * and shows a toast instead.
	 */
	private class LogCheckUpdate extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return Functional.CheckAPKupdate(params[0], params[1], getApplicationContext());
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(getApplicationContext(), R.string.msg_updated, Toast.LENGTH_SHORT).show();
			}else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(result));
				startActivity(intent);
			}
		}
	}

	/**
	 * Deletes the clip file, frees the player, and sets mSyState to Stop, which lets PlaySyTask's
	 * loop start the next part.
	 */
	private MediaPlayer.OnCompletionListener pronounceEnd = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mMp3TmpFile.delete();
			mp.release();
			mSyState = SyPlayState.Stop;
		}
	};
	
	private MediaPlayer.OnPreparedListener mediaPrepare = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
			// During a PlaySyTask sequence the state is Start, so each part plays without a toast.
			if(mSyState != SyPlayState.Start){
				if(mPlayOffline){
					Toast.makeText(Dict.this, R.string.offline_pronouncing, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(Dict.this, R.string.pronouncing, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Returning false makes MediaPlayer call its completion listener as well. pronounceEnd then
	 * deletes the file and resets mSyState to Stop, so a PlaySyTask loop does not wait forever.
	 */
	private MediaPlayer.OnErrorListener playError = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			try {
				Toast.makeText(Dict.this, R.string.pronounce_error, Toast.LENGTH_SHORT).show();
				mp.release();
			} catch (Exception e) {
				Toast.makeText(Dict.this, R.string.pronounce_error, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			return false;
		}
	};

	private class PlayLmSpeechTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... ids) {
			boolean result = false;
			String speechId = ids[0];
			String queryType = ids[1];
			
			if (Functional.haveInternet(Dict.this)) {
				HttpParams httpParameters = Functional.getCommonHttpParams();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Functional.addCommonPostValue(mContext, params);
				params.add(new BasicNameValuePair("qt", queryType));
				String hexStr = Functional.encryptParams(speechId.getBytes());
				params.add(new BasicNameValuePair("qk", hexStr));
				
				HttpClient client = new DefaultHttpClient(httpParameters);
				try {
					HttpPost httpRequest = new HttpPost("http://dictservice.example/aponline.php");
					httpRequest
							.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse httpResponse = client.execute(httpRequest);
					if (httpResponse != null) {
						int status = httpResponse.getStatusLine().getStatusCode();
						if (status == 200) {
							/* Download MP3 file to local files */
							InputStream is = httpResponse.getEntity().getContent();
							mMp3TmpFile = File.createTempFile("bufFile", ".mp3",
									getFilesDir());
							FileOutputStream fos = new FileOutputStream(mMp3TmpFile);
							try {
								byte[] buffer = new byte[8192];
								// counter counts bytes across all reads. Each byte is XORed with
								// 0x55 when its position in the whole stream is a multiple of 16
								// (0, 16, 32, ...) and with 0xaa otherwise, however read() splits
								// the data. writeLen ends equal to readLen.
								for (int counter = 0, readLen, writeLen = 0; (readLen = is
										.read(buffer)) != -1; writeLen = 0) {
									for (int i = 0; i < readLen; i++, counter++, writeLen++) {
										if (counter % 16 == 0)
											buffer[i] ^= 0x55;
										else
											buffer[i] ^= 0xaa;
									}
									fos.write(buffer, 0, writeLen);
								}
							} finally {
								is.close();
								fos.close();
							}
							mPlayOffline = false;
							// Playback is set up from the background thread; the MediaPlayer
							// listeners handle start and cleanup.
							playMp3File(mMp3TmpFile);

							result = true;
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == false) {
				Toast.makeText(Dict.this, R.string.pronounce_error,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class PlaySpeechTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... ids) {
			boolean result = false;
			String speechId = ids[0];
			boolean getOnline = true;

			Cursor c = mDb.query("downloads", 
					null, 
					"dict_id=1",
					null, 
					null, 
					null, 
					null);

			if (c != null) {
				// The pack data is read from ggv20000mp3.bin in external storage, using mp3Loader
				// built in initData from the matching .gvi file.
				if (c.getCount() == 0) {
					try {
						InputStream mp3Is = new FileInputStream(new File(
								getExternalFilesDir(null), "ggv20000mp3.bin"));
						if (mp3Loader != null) {
							mMp3TmpFile = File.createTempFile("bufFile", ".mp3",
									getFilesDir());				
							result = mp3Loader.loadMp3Data(mp3Is, speechId, mMp3TmpFile);
							if (result) {
								getOnline = false;
								mPlayOffline = true;
								playMp3File(mMp3TmpFile);
							}
						}
					} catch (FileNotFoundException e) {
						result = false;
						e.printStackTrace();
					} catch (IOException e) {
						result = false;
						e.printStackTrace();
					}
				}
				c.close();
			}

			// getOnline stays true unless a local clip was written and started, so any local
			// failure leads to the online request.
			if (Functional.haveInternet(Dict.this) && getOnline) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Functional.addCommonPostValue(mContext, params);
				params.add(new BasicNameValuePair("qt", "v"));
				String hexStr = Functional.encryptParams(speechId.getBytes());
				params.add(new BasicNameValuePair("qk", hexStr));

				HttpParams httpParameters = Functional.getCommonHttpParams();
				HttpClient client = new DefaultHttpClient(httpParameters);
				try {
					HttpPost httpRequest = new HttpPost("http://dictservice.example/aponline.php");
					httpRequest
							.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse httpResponse = client.execute(httpRequest);
					if (httpResponse != null) {
						int status = httpResponse.getStatusLine().getStatusCode();
						if (status == 200) {
							/* Download MP3 file to local files */
							InputStream is = httpResponse.getEntity().getContent();
							mMp3TmpFile = File.createTempFile("bufFile", ".mp3",
									getFilesDir());
							FileOutputStream fos = new FileOutputStream(mMp3TmpFile);
							try {
								byte[] buffer = new byte[8192];
								for (int counter = 0, readLen, writeLen = 0; (readLen = is
										.read(buffer)) != -1; writeLen = 0) {
									for (int i = 0; i < readLen; i++, counter++, writeLen++) {
										if (counter % 16 == 0)
											buffer[i] ^= 0x55;
										else
											buffer[i] ^= 0xaa;
									}
									fos.write(buffer, 0, writeLen);
								}
							} finally {
								is.close();
								fos.close();
							}
							mPlayOffline = false;
							playMp3File(mMp3TmpFile);

							result = true;
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == false) {
				Toast.makeText(Dict.this, R.string.pronounce_error,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * The page's script calls these methods on a WebView background thread, which is why
	 * loadDictDef posts its view work to the UI thread. The getters return fields filled by the
	 * tasks, with an empty string in place of null for both online-dict getters.
	 */
	public final class JSInterface {
		@JavascriptInterface
		public void loadNewOnlineDict(String logid, String did, String wid) {
			// Starts fetching the body of one online entry; the task then calls the page's
			// showOnlineDict with the did.
			new LoadNewOnlineDictTask().execute(logid, did, wid);
		}
		
		@JavascriptInterface
		public void loadHistoryNewOnlineDict(String logid, String did, String wid) {
			new LoadHistoryNewOnlineDictTask().execute(logid, did, wid);
		}

		@JavascriptInterface
		public String getNewOnlineDict() {
			// Returns the entry body fetched by the last Load*NewOnlineDictTask.
			return mOnlineDictContent == null ? "" : mOnlineDictContent;
		}

		@JavascriptInterface
		public String getOnlineDict() {
			return mProDictHtml == null ? "" : mProDictHtml;
		}

		@JavascriptInterface
		public void loadOnlineDict() {
			new LoadOnlineDictTask().execute();
		}
		
		@JavascriptInterface
		public void loadHistoryOnlineDict(){
			new LoadHistoryOnlineDictTask().execute();
		}
		
		@JavascriptInterface
		public void loadAd(){
			if (Functional.haveInternet(Dict.this)) {
				new LoadAdTask().execute();
			}
		}

		@JavascriptInterface
		public String getAd(){
			return mAdContent;
		}
		
		/**
		 * Opens a word clicked on the wordnetQuery page as a plain definition. mInQueryWNDict
		 * makes Back and the back button return to that page.
		 */
		@JavascriptInterface
		public void loadDictDef(final String query) { 
			Log.addLogCount(getApplicationContext(), Log.WN_QUERY_COUNT);
			
			// The bridge method runs off the UI thread, so the WebView and button changes are
			// posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadWNDef(mHomePage, query);
					mInQueryWNDict = true;
					mQueryBackBtn.setVisibility(View.GONE);
					mWnBackBtn.setVisibility(View.VISIBLE);
					mAddBookMarkBtn.setVisibility(View.GONE);
					mWnBar.setVisibility(View.GONE);
				}
			});
		}

		/**
		 * Checks for an APK update only when online and after three earlier calls have been
		 * counted by checkUpdateApkLimit.
		 */
		@JavascriptInterface
		public void checkUpdate() {
			if (Functional.haveInternet(getApplicationContext()) && checkUpdateApkLimit()) {
				new CheckUpdate().execute(Integer.toString(Functional
						.getVersionCode(Dict.this)), getString(R.string.agent_id));
			}
		}
		
		@JavascriptInterface
		public String getUpdate() {
			return mUpdateHtml;
		}
	}

	/**
	 * Fetches ad HTML into mAdContent. Status 200 stores the body and 404 clears it; any other
	 * status or a failure leaves the previous value. onPostExecute calls the page's showAd() in
	 * every case.
	 */
	private class LoadAdTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... arg0) {
			HttpPost httpRequest = new HttpPost("http://dictservice.example/adpro.php");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Functional.addCommonPostValue(mContext, params);
			HttpParams httpParameters = Functional.getCommonHttpParams();
			HttpClient client = new DefaultHttpClient(httpParameters);
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse = client.execute(httpRequest);
				int status = httpResponse.getStatusLine().getStatusCode();
				if(status == 200){
					mAdContent = EntityUtils.toString(httpResponse.getEntity());
				}else if(status == 404){
					mAdContent = "";
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void arg0) {
			mHomePage.loadUrl("javascript:showAd()");
		}
	}
	
	/**
	 * Fetches one entry for the history page and returns the did. onPostExecute inserts the did
	 * unquoted into the JavaScript call; for example, did 12 becomes showOnlineDict(12).
	 */
	private class LoadHistoryNewOnlineDictTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			mOnlineDictContent = showOnlineDict(args[0], args[1], args[2]);
			return args[1];
		}
		
		@Override
		protected void onPostExecute(String result) {
			mHistoryPage.loadUrl("javascript:showOnlineDict(" + result + ")");
		}
	}
	
	/**
	 * Builds the online list and openOnlineDict HTML for mHistoryQueryStr into mProDictHtml. It
	 * then calls showDict() on the history page, which reads the result through getOnlineDict.
	 */
	private class LoadHistoryOnlineDictTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... arg0) {
			String s = getHistoryOnlineDictList(mHistoryQueryStr);
			String s1 = openOnlineDict(mHistoryQueryStr);
			mProDictHtml = s + s1;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg0) {
			mHistoryPage.loadUrl("javascript:showDict()");
		}
	}
	
	/**
	 * Same as LoadHistoryNewOnlineDictTask, but it calls the home page.
	 */
	private class LoadNewOnlineDictTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			mOnlineDictContent = showOnlineDict(args[0], args[1], args[2]);
			return args[1];
		}
		
		@Override
		protected void onPostExecute(String result) {
			mHomePage.loadUrl("javascript:showOnlineDict(" + result + ")");
		}
	}

	/**
	 * Same as LoadHistoryOnlineDictTask, but for mQueryStr and the home page.
	 */
	private class LoadOnlineDictTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... arg0) {
			String s = getOnlineDictList(mQueryStr);
			String s1 = openOnlineDict(mQueryStr);
			mProDictHtml = s + s1;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg0) {
			mHomePage.loadUrl("javascript:showDict()");
		}
	}
	
	/**
	 * Plays a word part by part in a dialog. onPreExecute picks the id and text arrays for the
	 * current tab and builds the dialog row. doInBackground downloads each part as syFile<i>.mp3
	 * and plays the parts in order. onProgressUpdate highlights the part that is playing.
	 */
	private class PlaySyTask extends AsyncTask<Void, Integer, Boolean> {
		String[] syIdArr;
		String[] sywArr;
		LinearLayout topLayout;
		Dialog dialog = new Dialog(Dict.this);
		/**
		 * The asset font is applied to the part-text views in the dialog.
		 */
		Typeface font = Typeface.createFromAsset(getAssets(), "html/ipa.ttf");
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			int count = 0;
			
			if(Functional.haveInternet(Dict.this)){
				HttpParams httpParameters = Functional.getCommonHttpParams();
				// Without a connection this download loop is skipped and playback goes straight to
				// the syFile names. Any network or encoding exception ends the task with false
				// before any part plays.
				for(int i = 0; i < syIdArr.length; i++){
					HttpPost httpRequest = new HttpPost("http://dictservice.example/aponline.php");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					Functional.addCommonPostValue(mContext, params);
					params.add(new BasicNameValuePair("qt", "s"));
					String hexStr = Functional.encryptParams(syIdArr[i].getBytes());
					params.add(new BasicNameValuePair("qk", hexStr));

					HttpClient client = new DefaultHttpClient(httpParameters);
					try {
						httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						HttpResponse httpResponse = client.execute(httpRequest);
						int status = httpResponse.getStatusLine().getStatusCode();
						if (status == 200) {
							/* Download MP3 file to local files */
							InputStream is = httpResponse.getEntity().getContent();
							// Each part is written under a fixed name in the app files directory,
							// using the same position-dependent XOR as the other downloads.
							File tmpFile = new File(getFilesDir(), "syFile" + Integer.toString(i) + ".mp3");
							FileOutputStream fos = new FileOutputStream(tmpFile);
							try {
								byte[] buffer = new byte[8192];
								for (int counter = 0, readLen, writeLen = 0; (readLen = is
									.read(buffer)) != -1; writeLen = 0) {
									for (int k = 0; k < readLen; k++, counter++, writeLen++) {
										if (counter % 16 == 0)
											buffer[k] ^= 0x55;
										else
											buffer[k] ^= 0xaa;
									}
									fos.write(buffer, 0, writeLen);
								}
							} finally {
								is.close();
								fos.close();
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return false;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						return false;
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						return false;
					} catch (ConnectTimeoutException e) {
						e.printStackTrace();
						return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			}
			
			// Plays the parts one at a time. It polls every 50 ms until mSyState is Stop, then
			// marks Start, plays the part and reports its index. The one-second sleep spaces the
			// starts. For example, with three parts, part 1 starts only after part 0's completion
			// or error resets the state.
			while(count < syIdArr.length){
				if(mSyState == SyPlayState.Stop){
					mMp3TmpFile = new File(getFilesDir(), "syFile" + Integer.toString(count) + ".mp3");
					mSyState = SyPlayState.Start;
					playMp3File(mMp3TmpFile);
					publishProgress(count);
					++count;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.sy_dialog);
			dialog.setCancelable(false);
			topLayout = (LinearLayout) dialog.findViewById(R.id.layout_sy_top);
			
			// The tab picks which saved set is played. The id string is split on "-" and the text
			// on ".", so both arrays are expected to have the same number of parts.
			switch (mCurrentTab) {
			case 1:
				syIdArr = mBmSyid.split("-");
				sywArr = mBmSyw.split("\\.");
				break;
			case 2:
				syIdArr = mHisSyid.split("-");
				sywArr = mHisSyw.split("\\.");
				break;
			default:
				syIdArr = mSyid.split("-");
				sywArr = mSyw.split("\\.");
				break;
			}
			
			// Each part adds two children: its text, then a "." view that stays empty after the
			// last part. Part k's text is therefore child 2k, which onProgressUpdate relies on.
			for(int i = 0; i < 2; i++){
				for(int k = 0; k < syIdArr.length; k++){
					TextView nTv = new TextView(Dict.this);
					TextView sTv = new TextView(Dict.this);
					nTv.setTextColor(Color.WHITE);
					sTv.setTextColor(Color.WHITE);
					nTv.setTypeface(font);
					nTv.setTextSize(24);
					sTv.setTextSize(24);
					if(i == 0){
						nTv.setText(sywArr[k]);
						if(k != syIdArr.length-1){
							sTv.setText(".");
						}
						topLayout.addView(nTv);
						topLayout.addView(sTv);
					}
				}
			}
			dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {	
			dialog.dismiss();
			if(!result){
				Toast.makeText(Dict.this, R.string.pronounce_error, Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Turns the previous part's text back to white and colors the current part's text with
		 * R.color.Lime. For example, index 2 restores child 2 and highlights child 4.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			final int index = progress[0];
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(index > 0){
						TextView preNTv = (TextView)topLayout.getChildAt((index-1)*2);
						preNTv.setTextColor(Color.WHITE);
					}
					TextView nTv = (TextView)topLayout.getChildAt(index*2);
					nTv.setTextColor(getResources().getColor(R.color.Lime));
				}
			});
		}
    }
	
	/**
	 * Reloads extension data through ExtendUtil.getExtendList behind a spinner that cannot be
	 * cancelled. On failure a dialog offers to retry, which starts a new task.
	 */
	private class UpdateExtendTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog dialog;
	
		@Override
		protected Boolean doInBackground(Void... params) {
			return ExtendUtil.getExtendList(Dict.this, mDensity);
		}
	
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Dict.this);
			dialog.setMessage(getString(R.string.extend_update_wait));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (!result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Dict.this);
				builder.setIcon(0);
				builder.setTitle(R.string.extend_fail_dialog_title);
				builder.setPositiveButton(R.string.extend_fail_dialog_reload, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new UpdateExtendTask().execute();
					}
				});
				builder.setNegativeButton(R.string.extend_fail_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
	   }
	}
	
	/**
	 * Shows a progress dialog while ExtendUtil.uploadBookmark runs, then reports success or
	 * failure with a toast.
	 */
	private class UploadBookmark extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progress = new ProgressDialog(Dict.this, 0);
		@Override
		protected void onPreExecute() {
			progress.setMessage(getString(R.string.msg_uploading_bookmark));
			progress.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return ExtendUtil.uploadBookmark(Dict.this);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(Dict.this, R.string.msg_bookmark_upload_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Dict.this, R.string.msg_bookmark_upload_fail, Toast.LENGTH_SHORT).show();
			}
			progress.dismiss();
		}
	}
}
