package com.td.lib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 页面里的链接在同一个 WebView 里打开 */
public class MyWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
