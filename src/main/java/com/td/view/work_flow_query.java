/*
 * Opens the server's workflow page in a WebView in query mode. The address is the stored base
 * address plus the workflow path from string resources, with the login session as P and
 * ATYPE=query. JavaScript is on, and page loads go through MyWebViewClient.
 */
package com.td.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.android.TongDa.R;
import com.td.lib.MyWebViewClient;

/*
 * 工作流查询页面
 * 
 * */
public class work_flow_query extends Activity {
	private WebView webview;
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String weburl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flow);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_work_flow);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new MyWebViewClient());
		// 工作流页面的查询功能
		webview.loadUrl(OaUrl + weburl + "?P=" + Psession + "&ATYPE=query");
	}

	// 返回
	public void OnBackToMain(View view) {
		finish();
	}
}
