/*
 * Opens a reminder's own address in a WebView with zoom and JavaScript turned on, adding the
 * session stored at login. The address is the stored base address plus sms_url, with the session
 * appended as parameter P, and page loads are handled by MyWebViewClient.
 */
package com.td.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.android.TongDa.R;
import com.td.lib.MyWebViewClient;

/**
 * 提醒详情：在网页中打开提醒自带的地址(sms_url)，带上当前会话。
 */
public class smsview extends Activity {
	private WebView webview;
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smsview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Intent intentCheck = this.getIntent();
		String sms_url = intentCheck.getStringExtra("sms_url");
		webview = (WebView) findViewById(R.id.websmsview);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new MyWebViewClient());
		// 提醒地址可能已带参数，会话接在其后
		String url = OaUrl + sms_url + (sms_url.indexOf("?") < 0 ? "?" : "&") + "P=" + Psession;
		webview.loadUrl(url); // 调出数据
	}

	public void OnBackToMain(View view) {
		finish();
	}
}
