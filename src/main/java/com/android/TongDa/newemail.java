/*
 * Composes an email to one recipient and sends it to the server. The recipient comes either from
 * the launching intent or from a list the server returns through OnChoose and GetUsers. The
 * recipient id is kept in to_id and the name is shown in recipientText. OnSend validates the
 * recipient, subject and content, shows a progress dialog and starts SendEmail. Both tasks go
 * through post, which sends the form as UTF-8 and returns the body, or null on a status other than
 * 200.
 */
package com.android.TongDa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
 * 写邮件：发给传入的用户（user_id、user_name，回复时还有 subject），或从服务器的用户中选择收件人。
 */
public class newemail extends Activity {
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private TextView recipientText;
	private EditText editSubject;
	private EditText editContent;
	/**
	 * An empty string means no recipient has been chosen yet; OnSend checks this first.
	 */
	private String to_id = "";
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newemail);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		recipientText = (TextView) findViewById(R.id.user_name);
		editSubject = (EditText) findViewById(R.id.editSubject);
		editContent = (EditText) findViewById(R.id.editContent);
		Intent intentCheck = getIntent();
		String user_id = intentCheck.getStringExtra("user_id");
		// A preset recipient is used only when user_id is present; its display name comes from
		// user_name.
		if (user_id != null) {
			to_id = user_id;
			recipientText.setText(intentCheck.getStringExtra("user_name"));
		}
		// A subject extra, such as one for a reply, is prefilled but can still be edited.
		String subject = intentCheck.getStringExtra("subject");
		if (subject != null) {
			editSubject.setText(subject);
		}
	}

	public void OnBack(View view) {
		finish();
	}

	// 选择收件人：从服务器取用户列表
	public void OnChoose(View view) {
		new GetUsers().execute();
	}

	public void OnSend(View view) {
		String subject = editSubject.getText().toString().trim();
		String content = editContent.getText().toString().trim();
		// The checks run in order and report only the first problem; subject and content are
		// trimmed before both checking and sending.
		if (to_id.equals("")) {
			Toast.makeText(this, getString(R.string.select_the_recipient), Toast.LENGTH_SHORT).show();
		} else if (subject.equals("")) {
			Toast.makeText(this, getString(R.string.input_mail_subject), Toast.LENGTH_SHORT).show();
		} else if (content.equals("")) {
			Toast.makeText(this, getString(R.string.input_emailcontent), Toast.LENGTH_SHORT).show();
		} else {
			// The dialog is shown before the task starts and is dismissed only in
			// SendEmail.onPostExecute.
			progressDialog = ProgressDialog.show(this, "", getString(R.string.sending_please_wait), true);
			new SendEmail().execute(to_id, subject, content);
		}
	}

	/**
	 * Returns null for a status other than 200 and throws on network or encoding errors; both
	 * callers catch the exception themselves.
	 */
	private String post(String url, List<NameValuePair> params) throws Exception {
		HttpPost request = new HttpPost(OaUrl + url);
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		request.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(request);
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return null;
		}
		return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	}

	private class GetUsers extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Void... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			try {
				// A null or malformed body cannot be parsed, so the catch returns null and the
				// user sees the timeout toast.
				return new JSONArray(post(getString(R.string.url_user_choose), params));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (result == null) {
				Toast.makeText(newemail.this, getString(R.string.connection_timed_out), Toast.LENGTH_SHORT).show();
				return;
			}
			// 只列出用户，部门没有 user_id
			final List<String> ids = new ArrayList<String>();
			final List<String> names = new ArrayList<String>();
			// Items that are not objects, or have an empty user_id, are skipped; ids and names
			// grow together, so they share each index.
			for (int i = 0; i < result.length(); i++) {
				JSONObject item = result.optJSONObject(i);
				if (item != null && item.optString("user_id").length() > 0) {
					ids.add(item.optString("user_id"));
					names.add(item.optString("user_name"));
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(newemail.this);
			builder.setTitle(R.string.select_the_recipient);
			// An empty list still opens the dialog, just with no items.
			builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row, so the same index picks the matching id and name.
					to_id = ids.get(which);
					recipientText.setText(names.get(which));
				}
			});
			builder.create().show();
		}
	}

	private class SendEmail extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("TO_ID", param[0]));
			params.add(new BasicNameValuePair("SUBJECT", param[1]));
			params.add(new BasicNameValuePair("CONTENT", param[2]));
			try {
				return post(getString(R.string.url_newemail), params);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A null result, from an exception or a status other than 200, and any body other than
			// OK after trimming both count as failure; on failure the form stays open.
			if (result != null && result.trim().equals("OK")) {
				Toast.makeText(newemail.this, getString(R.string.sendsuccessfully), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(newemail.this, getString(R.string.sendfailed), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
