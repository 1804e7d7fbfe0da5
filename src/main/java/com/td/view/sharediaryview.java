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
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 查看别人共享给我的一篇日志：按 q_id 读取（FTYPE=share），显示作者、标题、时间和内容。
 */
public class sharediaryview extends Activity {
	private SharedPreferences Shared;
	private String OaUrl, Psession, weburl, q_id;
	private LinearLayout layout;
	private AnimationDrawable anim;
	private TextView subjectText, from_name, time, content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharediaryview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_diaryread);
		q_id = getIntent().getStringExtra("q_id");

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		subjectText = (TextView) findViewById(R.id.subjectText);
		from_name = (TextView) findViewById(R.id.from_name);
		time = (TextView) findViewById(R.id.time);
		content = (TextView) findViewById(R.id.content);
		// 加载动画
		anim = (AnimationDrawable) ((ImageView) findViewById(R.id.imageView2)).getBackground();
		anim.stop();
		anim.start();
		new ReadDiary().execute();
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * 读取共享日志内容
	 */
	private class ReadDiary extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("P", Psession));
			param.add(new BasicNameValuePair("Q_ID", q_id));
			param.add(new BasicNameValuePair("FTYPE", "share"));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
				request.setEntity(entity);
				HttpResponse res = new DefaultHttpClient().execute(request);
				if (res.getStatusLine().getStatusCode() == 200) {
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
			layout.setVisibility(View.GONE);
			if (diary != null) {
				subjectText.setText(diary.optString("subject"));
				from_name.setText(diary.optString("user_name"));
				time.setText(diary.optString("dia_date"));
				content.setText(diary.optString("content"));
			}
		}
	}
}
