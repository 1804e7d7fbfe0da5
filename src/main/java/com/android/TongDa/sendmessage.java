/*
 * Sends a short message to one user. The target uid comes either from the intent or from a user
 * list fetched from the server. The fetched names and uids are cached in two parallel lists, so
 * the server is asked only until a non-empty list is loaded. OnSend checks the target and content,
 * then SendTask posts the content with an action code. The send counts as successful when the
 * reply is a non-empty JSON array.
 */
package com.android.TongDa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新消息：发给传入的用户（user_uid、user_name），或从服务器的用户中选一个（select_the_messager）。
 */
public class sendmessage extends Activity {
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String user_uid;
	private TextView nameText;
	private EditText editcontent;
	/**
	 * These lists share indexes with userUids and are filled on the first successful fetch, then
	 * reused by OnChoose.
	 */
	private List<String> userNames = new ArrayList<String>();
	private List<String> userUids = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmessage);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		nameText = (TextView) findViewById(R.id.editname);
		editcontent = (EditText) findViewById(R.id.editContent);
		Intent intent = getIntent();
		user_uid = intent.getStringExtra("user_uid");
		// An empty uid means no recipient yet; the name shown is set only for a preset recipient.
		if (user_uid == null) {
			user_uid = "";
		} else {
			nameText.setText(intent.getStringExtra("user_name"));
		}
	}

	public void OnBack(View view) {
		finish();
	}

	/** 选择联系人：取用户树中的用户列成对话框 **/
	public void OnChoose(View view) {
		// A cached list skips the network; an empty cache, including one left by a failed fetch,
		// triggers a new request.
		if (userUids.size() > 0) {
			showUsers();
		} else {
			new GetUsers().execute();
		}
	}

	private void showUsers() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_the_messager);
		builder.setItems(userNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				user_uid = userUids.get(which);
				nameText.setText(userNames.get(which));
			}
		});
		builder.create().show();
	}

	public void OnSend(View view) {
		String content = editcontent.getText().toString();
		// Only an empty string is rejected; whitespace counts as content and is sent untrimmed.
		if (user_uid.length() == 0) {
			Toast.makeText(this, R.string.select_the_messager, Toast.LENGTH_SHORT).show();
		} else if (content.length() == 0) {
			Toast.makeText(this, R.string.input_messagecontent, Toast.LENGTH_SHORT).show();
		} else {
			new SendTask().execute(content);
		}
	}

	private String post(String url, List<NameValuePair> params) throws Exception {
		HttpPost request = new HttpPost(OaUrl + url);
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		request.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(request);
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// A status other than 200 gives an empty body, which the JSON parsers in the callers
			// reject as an exception.
			return "";
		}
		return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	}

	private class GetUsers extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			try {
				// getJSONObject and getString throw on a missing key or entry, which stops the
				// loop; entries added before that stay in the lists.
				JSONArray array = new JSONArray(post(getString(R.string.url_user_choose), params));
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					if (item.getString("user_uid").length() > 0) {
						userNames.add(item.getString("user_name"));
						userUids.add(item.getString("user_uid"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The size of the shared cache is returned, so a failed fetch after an earlier one
			// still reports the old count.
			return userUids.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// With nothing loaded, no dialog and no message are shown.
			if (result > 0) {
				showUsers();
			}
		}
	}

	private class SendTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... content) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			// The action code is sent exactly as written.
			params.add(new BasicNameValuePair("ATYPE", "sendSignleMsg"));
			params.add(new BasicNameValuePair("CONTENT", content[0]));
			params.add(new BasicNameValuePair("Q_UID", user_uid));
			try {
				// 服务器回送刚发出的消息；空数组为发送失败
				return new JSONArray(post(getString(R.string.url_message), params)).length() > 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			if (sent) {
				Toast.makeText(sendmessage.this, R.string.sendsuccessfully, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(sendmessage.this, R.string.sendfailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
