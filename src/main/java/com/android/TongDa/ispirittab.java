package com.android.TongDa;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ispirittab extends TabActivity {
	DataReceiver dataReceiver;
	private TextView MessagePush;
	private RadioButton tab_oa;
	private RadioButton tab_more;
	private RadioButton tab_message;
	private RadioButton tab_sms;
	private int imservercheck;
	private SharedPreferences Shared;
	TabHost tabHost;
	private FrameLayout frame;
	private FrameLayout frame1;
	private FrameLayout frame2;
	private FrameLayout frame3;
	private String OaUrl;
	private String Uid;
	private String weburl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ispirit);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		imservercheck = Shared.getInt("imserverconfig", 0);
		OaUrl = Shared.getString("OaUrl", "");
		Uid = Shared.getString("UID", "");
		weburl = getString(R.string.LOGIN_UID);
		frame3 = (FrameLayout) this.findViewById(R.id.frameLayout3);
		frame2 = (FrameLayout) this.findViewById(R.id.frameLayout2);
		frame1 = (FrameLayout) this.findViewById(R.id.frameLayout1);
		frame = (FrameLayout) this.findViewById(R.id.frameLayout);
		tabHost = getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec("oa")
				.setIndicator("oa")
				.setContent(new Intent(this,
						com.android.TongDa.siximage.class)));
		tabHost.addTab(tabHost
				.newTabSpec("message")
				.setIndicator("message")
				.setContent(new Intent(this, com.td.list.messagetab.class)));
		tabHost.addTab(tabHost
				.newTabSpec("more")
				.setIndicator("more")
				.setContent(new Intent(this, moreinfo.class)));
		tabHost.addTab(tabHost
				.newTabSpec("sms")
				.setIndicator("sms")
				.setContent(new Intent(this, com.td.list.smslist.class)));

		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("messagepush");
		this.registerReceiver(dataReceiver, filter);
		MessagePush = (TextView) findViewById(R.id.MessagePush);
		init();
		startService(new Intent(this, useronlientask.class));
		if (imservercheck == 0) {
			startService(new Intent(this, PushServer.class));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dataReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, R.string.logout).setIcon(R.drawable.relogin);
		menu.add(0, 2, 1, R.string.exit).setIcon(R.drawable.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			ReLogin();
			break;
		case 2:
			exit();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void ReLogin() {
		Intent onlinetask = new Intent(this, useronlientask.class);
		this.stopService(onlinetask);
		if (imservercheck == 0) {
			Intent pushintent = new Intent(this, PushServer.class);
			this.stopService(pushintent);
			Intent intent = new Intent();
			intent.putExtra("RELOGIN", "TRUE");
			intent.setClass(ispirittab.this, login.class);
			ispirittab.this.startActivity(intent);
			
			new logoutasync().execute();
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("RELOGIN", "TRUE");
			intent.setClass(ispirittab.this, login.class);
			ispirittab.this.startActivity(intent);
			new logoutasync().execute();
			finish();
		}
	}

	public void exit() {
		Intent onlinetask = new Intent(this, useronlientask.class);
		this.stopService(onlinetask);
		if (imservercheck == 0) {
			Intent pushintent = new Intent(this, PushServer.class);
			this.stopService(pushintent);
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
			System.exit(0);
		} else {
			new logoutasync().execute();
			finish();
		}
	}

	/**
	 * 按钮响应事件
	 */
	private void init() {
		tab_oa = (RadioButton) findViewById(R.id.tabOA);
		tab_message = (RadioButton) findViewById(R.id.tabMessage);
		tab_more = (RadioButton) findViewById(R.id.tabMore);
		tab_sms = (RadioButton) findViewById(R.id.tabsms);
		tab_oa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("oa");
				frame2.setBackgroundResource(R.drawable.checked_back2);
				frame.setBackgroundColor(Color.TRANSPARENT);
				frame1.setBackgroundColor(Color.TRANSPARENT);
				frame3.setBackgroundColor(Color.TRANSPARENT);
				tab_message.setChecked(false);
				tab_more.setChecked(false);
				tab_sms.setChecked(false);
			}
		});

		tab_message.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				MessagePush.setVisibility(View.GONE);

				frame1.setBackgroundResource(R.drawable.checked_back2);
				frame.setBackgroundColor(Color.TRANSPARENT);
				frame2.setBackgroundColor(Color.TRANSPARENT);
				frame3.setBackgroundColor(Color.TRANSPARENT);
				tabHost.setCurrentTabByTag("message");
				tab_oa.setChecked(false);
				tab_more.setChecked(false);
				tab_sms.setChecked(false);
			}
		});

		tab_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("more");
				frame.setBackgroundResource(R.drawable.checked_back2);
				frame1.setBackgroundColor(Color.TRANSPARENT);
				frame2.setBackgroundColor(Color.TRANSPARENT);
				frame3.setBackgroundColor(Color.TRANSPARENT);
				tab_oa.setChecked(false);
				tab_message.setChecked(false);
				tab_sms.setChecked(false);
			}
		});
		tab_sms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				frame3.setBackgroundResource(R.drawable.checked_back2);
				frame.setBackgroundColor(Color.TRANSPARENT);
				frame1.setBackgroundColor(Color.TRANSPARENT);
				frame2.setBackgroundColor(Color.TRANSPARENT);
				tabHost.setCurrentTabByTag("sms");

				tab_oa.setChecked(false);
				tab_message.setChecked(false);
				tab_more.setChecked(false);
			}
		});
	}
	
	public void logout() {
		String httpurl=OaUrl+weburl;
		HttpPost request = new HttpPost(httpurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LOGIN_UID", Uid));
		try {

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			request.setEntity(entity);
			HttpClient Client = new DefaultHttpClient();
			HttpResponse response = Client.execute(request);
			StringBuilder builder = new StringBuilder();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent()));
				String line = buffer.readLine();
				while (line != null) {
					builder.append(line);
					line = buffer.readLine();
				}
				String strResponse = builder.toString();
				Log.d("d", strResponse);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class DataReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String smsnum = intent.getStringExtra("smsnum");

			if (smsnum.equals("0")) {
				MessagePush.setVisibility(View.GONE);

			} else {
				MessagePush.setVisibility(View.VISIBLE);
				MessagePush.setText(smsnum);
			}

		}

	}
	
	private class logoutasync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			logout();
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}
}
