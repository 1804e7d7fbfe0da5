package com.android.TongDa;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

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

/** 在线状态服务：运行时每分钟告诉服务器用户在线(url_user_info，ATYPE=online)。 */
public class useronlientask extends Service {
	/** 报告的间隔 */
	static final long PERIOD_MILLIS = 60 * 1000;

	private final Handler handler = new Handler();
	private boolean running;
	private String OaUrl;
	private String Psession;
	private String weburl;

	private final Runnable report = new Runnable() {
		public void run() {
			new OnlineTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_user_info);
		if (!running) {
			running = true;
			handler.post(report);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		handler.removeCallbacks(report);
		super.onDestroy();
	}

	/** 报告在线 */
	private void online() {
		HttpPost request = new HttpPost(OaUrl + weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "online"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				Log.d("d", "online: " + buffer.readLine());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class OnlineTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			online();
			return null;
		}
	}
}
