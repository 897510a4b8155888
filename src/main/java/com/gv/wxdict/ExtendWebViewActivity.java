/*
 * Shows one extension in a WebView. The title comes from the exname extra and the back button only
 * finishes the screen. The page is the redirect URL with id, log id and type taken from the
 * launching intent.
 */
package com.gv.wxdict;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * Opens one extension through the redirect page, from the extras exid, logid, type and exname.
 */
public class ExtendWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extend_web);

		TextView title = (TextView) findViewById(R.id.extend_web_title);
		title.setText(getIntent().getStringExtra("exname"));

		Button back = (Button) findViewById(R.id.btn_extend_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.extend_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// A missing exid becomes id=0, and a missing string extra appears as the text null. Values
		// are joined into the query as they are.
		webView.loadUrl(ShareParams.EXTEND_REDIRECT_URL + "?id="
				+ getIntent().getIntExtra("exid", 0) + "&"
				+ ShareParams.PARAM_LOGID + "=" + getIntent().getStringExtra("logid")
				+ "&type=" + getIntent().getStringExtra("type"));
	}
}
