/*
 * Creates a journal entry from a title and body and posts it to the server. onCreate reads the
 * server address and session from the "login" preferences. OnSave checks the title and hands both
 * values to SaveTask, which posts them with the session. The screen closes only when the reply is
 * OK; otherwise a toast appears and the form stays filled.
 */
package com.android.TongDa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 新建日志：标题和内容提交到服务器，保存后关闭。
 */
public class newdiary extends Activity {
	private EditText editSubject, editcontent;
	private String OaUrl;
	private String Psession;
	private String weburl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newblog);

		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_newdiary);

		editSubject = (EditText) findViewById(R.id.editSubject);
		editcontent = (EditText) findViewById(R.id.editcontent);
	}

	// 保存日志
	public void OnSave(View view) {
		// Only the title is required and trimmed; the body may be empty and is sent as typed.
		String subject = editSubject.getText().toString().trim();
		if (subject.length() == 0) {
			Toast.makeText(this, R.string.fill_in_the_diarytitle, Toast.LENGTH_SHORT).show();
			return;
		}
		// The argument order is the order doInBackground reads: values[0] is the subject and
		// values[1] is the content.
		new SaveTask().execute(subject, editcontent.getText().toString());
	}

	// 返回
	public void OnBack(View view) {
		finish();
	}

	/**
	 * 提交日志，服务器回答 OK 即保存成功。
	 */
	private class SaveTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... values) {
			// The stored server address and the resource path are joined as they are, with no
			// separator added.
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("SUBJECT", values[0]));
			params.add(new BasicNameValuePair("CONTENT", values[1]));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				request.setEntity(entity);
				HttpResponse res = new DefaultHttpClient().execute(request);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// A trimmed body of exactly OK means saved; a non-200 status or an exception
					// falls through to false.
					return EntityUtils.toString(res.getEntity()).trim().equals("OK");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			// Success closes the screen with no result set; failure keeps the typed text so the
			// user can retry.
			if (saved) {
				finish();
			} else {
				Toast.makeText(newdiary.this, R.string.savefailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
