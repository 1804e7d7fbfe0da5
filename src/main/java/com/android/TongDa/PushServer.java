/*
 * Polls the server for the count of new messages and broadcasts it, as a background service that
 * keeps running until it is destroyed. onStartCommand reads the server address and session from
 * the "login" preferences and starts a single loop. In that loop, the check Runnable launches a
 * GetNumTask, which runs getNewNum off the main thread. Its onPostExecute broadcasts the count and
 * schedules the next check. The running flag and lastNum persist across rounds: running ends the
 * loop, and lastNum decides when the extra "pushmsg" broadcast is sent.
 */
package com.android.TongDa;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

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

/**
 * 消息推送服务：每隔几秒向服务器询问新消息数，广播 "messagepush"(smsnum，没有时为 "0")
 * 给主界面的角标；新消息数增加时再广播 "pushmsg"(msgdata 为 "n^message")，让消息列表和对话刷新。
 */
public class PushServer extends Service {
	/** 询问的间隔 */
	static final long PERIOD_MILLIS = 5000;

	/**
	 * Created on the thread that builds the service, which is the main thread, so check and every
	 * onPostExecute reschedule run there.
	 */
	private final Handler handler = new Handler();
	private boolean running;
	/**
	 * The count from the previous successful poll; a failed poll (null) leaves it unchanged.
	 */
	private int lastNum = 0;
	private String OaUrl;
	private String Psession;
	private String weburl;

	private final Runnable check = new Runnable() {
		public void run() {
			// Runs on the shared pool rather than the default serial queue, so a poll does not
			// wait behind tasks other screens start with execute().
			new GetNumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Preferences are reread on every start command, so a new session or server is picked up
		// by the next poll without restarting the loop.
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_message);
		// Guards against a second loop when the service is started again while already polling.
		if (!running) {
			running = true;
			handler.post(check);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first so a task already in flight returns early in onPostExecute instead of
		// scheduling another round.
		running = false;
		handler.removeCallbacks(check);
		super.onDestroy();
	}

	/** 新消息数：服务器答数字或 NONEWDATA(为 0)；出错时为 null */
	private String getNewNum() {
		HttpPost request = new HttpPost(OaUrl + weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getNewListSmsNum"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder builder = new StringBuilder();
				for (String line = buffer.readLine(); line != null; line = buffer.readLine()) {
					builder.append(line);
				}
				String result = builder.toString().trim();
				// Any other non-numeric body makes parseInt throw, which is caught and yields
				// null.
				return result.equals("NONEWDATA") ? "0" : String.valueOf(Integer.parseInt(result));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private class GetNumTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return getNewNum();
		}

		@Override
		protected void onPostExecute(String smsnum) {
			// Once stopped, the loop ends here because nothing reschedules check.
			if (!running) {
				return;
			}
			if (smsnum != null) {
				Intent push = new Intent("messagepush");
				push.putExtra("smsnum", smsnum);
				sendBroadcast(push);
				int num = Integer.parseInt(smsnum);
				// Only a rise triggers pushmsg: with lastNum 2, a reply of 3 sends it, a reply of
				// 1 does not, and lastNum becomes 1, so a later 2 sends it again.
				if (num > lastNum) {
					Intent msg = new Intent("pushmsg");
					msg.putExtra("msgdata", "n^message");
					sendBroadcast(msg);
				}
				lastNum = num;
			}
			// The next poll is scheduled only after this one finishes, so polls never overlap, and
			// a failed poll is still followed by another.
			handler.postDelayed(check, PERIOD_MILLIS);
		}
	}
}
