/*
 * Shows a topic page in a WebView, loading the "url" extra and using the "title" extra as the
 * title.
 */
package com.talletia.Talletia_i;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A hot-list topic's page, under the title bar.
 */
public class TopicActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(getIntent().getStringExtra("title"));
		WebView webView = (WebView) findViewById(R.id.activity_topic_webview);
		// Setting a WebViewClient keeps links that are tapped inside this WebView instead of
		// handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * Only the back button has this listener, so any click finishes the screen.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}
}
