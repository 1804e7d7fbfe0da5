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
 * 查看我的一篇日志：按 q_id 从服务器读取标题、时间和内容。
 */
public class diaryview extends Activity {
	private SharedPreferences Shared;
	private String OaUrl, Psession, weburl, q_id;
	private LinearLayout layout;
	private AnimationDrawable anim;
	private TextView subjectText, dia_dateText, contentText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diaryview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_diaryread);
		q_id = getIntent().getStringExtra("q_id");

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		subjectText = (TextView) findViewById(R.id.subjectText);
		dia_dateText = (TextView) findViewById(R.id.dia_dateText);
		contentText = (TextView) findViewById(R.id.contentText);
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
	 * 读取日志内容
	 */
	private class ReadDiary extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("P", Psession));
			param.add(new BasicNameValuePair("Q_ID", q_id));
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
				dia_dateText.setText(diary.optString("dia_date"));
				contentText.setText(diary.optString("content"));
			}
		}
	}
}
