/*
 * Hosts the web sign-in page in a WebView with JavaScript on, or the password-reset page when the
 * linkType extra is LINK_TYPE_CHPASS. Links on the sign-in host load in place and others open
 * externally, and page alerts become native dialogs. When the page calls jsInterface.getOpenId,
 * the account is inserted into the logins table, the name is returned to the caller with RESULT_OK
 * and the activity finishes. The database handle opened in onCreate serves both the callback and
 * the reset URL, and is closed in onDestroy.
 */
package com.gv.wxdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class LoginActivity extends Activity {
	
	public static final int LINK_TYPE_CHPASS = 1;
	public static final int LINK_TYPE_LOGIN = 0;
	
	private WebView mWebView;
	
	private static final String loginFrom = "2";
	private static final String LOGIN_HOST = "dict.example";
	
	private TextView mTitle;
	private Button mBackBtn;
	
	private WebViewClient links = new WebViewClient() {
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Only the sign-in pages load here, where the bridge is; other links go to the browser.
			if (LOGIN_HOST.equals(Uri.parse(url).getHost())) {
				view.loadUrl(url); 
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Returning true in both branches tells the WebView this method has handled the
			// navigation.
			return true;
		}
	};
	
	private SQLiteDatabase mDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extend_web);
		
		// Get DB connection
		DBConnection helper = new DBConnection(this);
		mDb = helper.getWritableDatabase();
		
		// Any value other than LINK_TYPE_CHPASS, or a missing extra, opens the sign-in page.
		int linkType = getIntent().getIntExtra("linkType", LINK_TYPE_LOGIN);
		
		CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        // Drops session cookies so the page does not start from an earlier session.
        CookieManager.getInstance().removeSessionCookie();
		
		mWebView = (WebView) findViewById(R.id.extend_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.addJavascriptInterface(this,"login");
		mWebView.addJavascriptInterface(new JSInterface(), "jsInterface");
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.getSettings().setSaveFormData(false);
		mWebView.getSettings().setSavePassword(false);
		if (linkType == LINK_TYPE_CHPASS) {
			mWebView.loadUrl(getChangePWDUrl());
		} else {
			mWebView.loadUrl(getLoginUrl());			
		}
		// Set after the first loadUrl; it governs navigation the page starts, such as followed
		// links.
		mWebView.setWebViewClient(links);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
				
				new AlertDialog.Builder(LoginActivity.this)
				.setIcon(0)
				.setTitle(R.string.webview_alert_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int wicht) {
						// The page's script waits on the alert until confirm is called; the dialog
						// cannot be cancelled, so OK is the only way out.
						result.confirm();
					}
				})
				.setCancelable(false).create().show();
								
				return true;
			}
		});
		
		mBackBtn = (Button) findViewById(R.id.btn_extend_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		mTitle = (TextView) findViewById(R.id.extend_web_title);
		mTitle.setText(R.string.login_title);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDb.close();
	}
	
	/**
	 * Page script calls bridge methods on a WebView background thread, not the main thread.
	 */
	public final class JSInterface {
        @JavascriptInterface
        public void getOpenId(String openId, String userId, String name, String sex, String remember) {
        	ContentValues values = new ContentValues();
			values.put("type_id", openId);
			values.put("user_id", userId);
			values.put("name", name);
			values.put("sex", sex);
			// Each call inserts a new row; getChangePWDUrl reads only the first row of the table.
			mDb.insert("logins", null, values);
			
			Intent intent = new Intent();
			intent.putExtra("NAME", name);
			setResult(RESULT_OK, intent);
			finish();
        }
    }
	
	private String getChangePWDUrl() {
		// First check is login or not
        String userId = "";
        String userName = "";
        
		// Columns are read by index, 2 and 3, so this depends on the logins table's column order;
		// with no row, both values stay empty.
		Cursor c = mDb.query("logins", null, null, null, null, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
		        
		        userId = c.getString(2);
		        userName = c.getString(3);
			}
			c.close();
		}
		
		return "http://dict.example/login/resetpass.php?sfrom=w&i=" + userId + "&c=123&uacc=" + userName;
	}
	
	private String getLoginUrl() {
		Context context = getApplicationContext();
		// Sends the same device fields as the usage log upload, plus pf=1 and from=2.
		return "http://dict.example/login/index.php?nc=" + Functional
				.getMacAddress(context) + "&imei=" + Functional.getImei(context) + "&osver=" + Functional
				.getAndroidVersion() + "&agid=" + Functional.getAgentId(context) + "&lang=" + Functional
				.getLocaleDisplay() + "&model=" + Functional.getDeviceName() + "&pver=" + Functional
				.getVersionCode(context) + "&pf=1&from=" + loginFrom;
	}
}
