/*
 * Loads and saves the current user's personal signature. onCreate reads the server, session and
 * user id from the "login" preferences and immediately starts getsignature, which puts the stored
 * remark into the text field. OnSave shows the progress dialog and starts savesignature, and the
 * screen closes only on an OK reply. Both tasks build their own parameter list and send it through
 * post, which adds the session and targets the same URL.
 */
package com.android.TongDa;

import android.app.Activity;
import android.app.ProgressDialog;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 个性签名：读取当前用户的签名（getUserInfo 的 remark），修改后用 setSignature 保存。
 */
public class signature extends Activity {
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String Uid;
	private String weburl;
	private EditText editcontent;
	private ProgressDialog mpDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		// The user id is read from the key "UID", while the other values use mixed-case keys.
		Uid = Shared.getString("UID", "");
		weburl = getString(R.string.url_user_info);
		editcontent = (EditText) findViewById(R.id.editcontent);
		// Built once and shown only while saving; the initial load runs without it.
		mpDialog = new ProgressDialog(this);
		mpDialog.setMessage(getString(R.string.saving_please_wait));
		new getsignature().execute();
	}

	public void OnSave(View view) {
		mpDialog.show();
		new savesignature().execute(editcontent.getText().toString());
	}

	public void OnBack(View view) {
		finish();
	}

	//提交请求，返回服务器的应答，失败时返回 null
	private String post(List<NameValuePair> params) {
		HttpPost request = new HttpPost(OaUrl + weburl);
		// The session is appended to the caller's list, so each request carries it after the
		// caller's own parameters.
		params.add(new BasicNameValuePair("P", Psession));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private class getsignature extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("ATYPE", "getUserInfo"));
			params.add(new BasicNameValuePair("Q_ID", Uid));
			String result = post(params);
			try {
				// optString gives an empty string when remark is missing; a null reply makes the
				// JSONObject constructor throw, which leads to the null return.
				return new JSONObject(result).optString("remark");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The hint is set only after the load finishes, whether or not it succeeded.
			editcontent.setHint(R.string.individuality_signature);
			if (result == null) {
				Toast.makeText(signature.this, R.string.queryfailed, Toast.LENGTH_SHORT).show();
			} else {
				editcontent.setText(result);
			}
		}
	}

	private class savesignature extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... content) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("ATYPE", "setSignature"));
			params.add(new BasicNameValuePair("SIGNATURE", content[0]));
			return post(params);
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.cancel();
			// The reply is compared without trimming, so any surrounding whitespace or a null
			// reply shows the save-failed toast and keeps the screen open.
			if ("OK".equals(result)) {
				finish();
			} else {
				Toast.makeText(signature.this, R.string.savefailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
