/*
 * Fetches one diary entry from the server by its q_id and fills a fixed set of text views with
 * chosen fields of the JSON reply. onCreate reads the server base address and session from the
 * "login" preferences, starts the loading animation, then runs ReadDiary. Its background step
 * posts the session, q_id and, when set, FTYPE. Its UI step hides the loading row and writes each
 * field named in keys into the view at the same index of textIds. Subclasses change only the
 * layout, FTYPE and the key/view pairs, through the package-level constructor.
 */
package com.td.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.TongDa.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 查看我的一篇日志：按 q_id 从服务器读取标题、时间和内容。
 * 共享日志(sharediaryview)与它相同，只是布局不同，带 FTYPE=share 读取，另显示作者。
 */
public class diaryview extends Activity {
	private SharedPreferences Shared;
	private String OaUrl, Psession, weburl, q_id;
	private LinearLayout layout;
	private AnimationDrawable anim;
	/**
	 * These four finals are set only by a constructor, so everything onCreate and ReadDiary show
	 * follows from them.
	 */
	private final int layoutId;
	private final String ftype;
	private final String[] keys;
	private final int[] textIds;

	/**
	 * The default screen passes a null ftype, which leaves the FTYPE parameter out of the request
	 * entirely.
	 */
	public diaryview() {
		this(R.layout.diaryview, null, new String[] { "subject", "dia_date", "content" },
				new int[] { R.id.subjectText, R.id.dia_dateText, R.id.contentText });
	}

	/** keys: 日志中要显示的字段，依次显示在 textIds 的文本框中 */
	diaryview(int layoutId, String ftype, String[] keys, int[] textIds) {
		// keys and textIds are paired by index and must have the same length, because
		// onPostExecute loops over keys.length and reads textIds[i] at each step.
		this.layoutId = layoutId;
		this.ftype = ftype;
		this.keys = keys;
		this.textIds = textIds;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_diaryread);
		q_id = getIntent().getStringExtra("q_id");

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		// 加载动画
		anim = (AnimationDrawable) ((ImageView) findViewById(R.id.imageView2)).getBackground();
		// Stopping first means start begins the animation from a stopped state rather than being
		// skipped because the drawable already counts as running.
		anim.stop();
		anim.start();
		new ReadDiary().execute();
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * 读取日志内容
	 */
	private class ReadDiary extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The target is the stored base address followed by the diary read path from string
			// resources; both fields are filled in onCreate, so this task must only run after it.
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("P", Psession));
			param.add(new BasicNameValuePair("Q_ID", q_id));
			if (ftype != null) {
				param.add(new BasicNameValuePair("FTYPE", ftype));
			}
			try {
				HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
				request.setEntity(entity);
				HttpResponse res = new DefaultHttpClient().execute(request);
				// A non-200 status and any exception both fall through to return null, which
				// onPostExecute reads as no diary.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return new JSONObject(EntityUtils.toString(res.getEntity(), "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject diary) {
			anim.stop();
			// The loading row is hidden on success and failure alike; on failure the text views
			// keep whatever the layout gave them.
			layout.setVisibility(View.GONE);
			if (diary != null) {
				// optString returns an empty string for a missing key, so an absent field shows
				// blank instead of stopping the loop; for sharediaryview, keys[1] "user_name" goes
				// into R.id.from_name.
				for (int i = 0; i < keys.length; i++) {
					((TextView) findViewById(textIds[i])).setText(diary.optString(keys[i]));
				}
			}
		}
	}
}
