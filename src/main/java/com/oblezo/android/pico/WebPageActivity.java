package com.oblezo.android.pico;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page whose address is the web_page_address resource, opened from the settings.
 */
public class WebPageActivity extends BaseLangFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		// Key phrases in the label are replaced with app info before display.
		setTitle(PicoUtils.replaceKeyPhrasesWithAppInfo(getString(R.string.label_webpage)));
		WebView webView = (WebView) findViewById(R.id.webView_intab);
		// Links open inside this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// JavaScript stays off, since the WebView settings are left at their defaults.
		webView.loadUrl(getString(R.string.web_page_address));
	}
}
