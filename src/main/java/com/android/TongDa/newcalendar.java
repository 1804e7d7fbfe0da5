/*
 * Creates or edits one calendar entry and posts it to the server. onCreate reads the server and
 * session from preferences and builds the importance spinner. It then fills the form from the
 * intent extras. OnSave validates the content and start time and passes five strings, in a fixed
 * order, to SaveTask. SaveTask posts them with the session and q_id, and closes the screen only
 * when the reply body is OK.
 */
package com.android.TongDa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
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
 * 新建或编辑日程：q_id 为空时新建，否则修改该日程。其余 extras 填入编辑框。
 */
public class newcalendar extends Activity {
	private EditText editStart, editEnd, editcontent;
	private Spinner spinner2;
	private RadioButton radio0, radio1;
	/**
	 * An empty string means a new entry, and it is still sent as Q_ID.
	 */
	private String q_id;
	private String OaUrl;
	private String Psession;
	private String weburl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newcalendar);

		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		weburl = getString(R.string.url_newcalendar);

		editStart = (EditText) findViewById(R.id.editStart);
		editEnd = (EditText) findViewById(R.id.editEnd);
		editcontent = (EditText) findViewById(R.id.editcontent);
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);

		// 重要程度，位置即提交的级别（0 为未指定）
		String[] levels = { getString(R.string.not_specified),
				getString(R.string.important_urgent),
				getString(R.string.important_noturgent),
				getString(R.string.notimportant_turgent),
				getString(R.string.notimportant_notturgent) };
		// The spinner position is sent as CAL_LEVEL, so the order of levels is the set of values
		// the server gets: 0 for not specified, up to 4.
		ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, levels);
		levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(levelAdapter);

		Intent intentCheck = getIntent();
		q_id = intentCheck.getStringExtra("q_id");
		// Normalised to empty so that the new-entry case never sends null.
		if (q_id == null) {
			q_id = "";
		}
		// Missing extras give null, which leaves the field empty, so a new entry starts blank.
		editStart.setText(intentCheck.getStringExtra("cal_time"));
		editEnd.setText(intentCheck.getStringExtra("end_time"));
		editcontent.setText(intentCheck.getStringExtra("content"));
		String level_desc = intentCheck.getStringExtra("level_desc");
		// The description is matched against the level labels; no match, including a null extra,
		// leaves the selection at position 0.
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].equals(level_desc)) {
				spinner2.setSelection(i);
			}
		}
		// Only the personal-affairs label checks radio1; any other type, or none, checks radio0.
		if (getString(R.string.personalaffairs).equals(intentCheck.getStringExtra("type"))) {
			radio1.setChecked(true);
		} else {
			radio0.setChecked(true);
		}
	}

	// 保存日程
	public void OnSave(View view) {
		// The content is trimmed only for this check and is sent untrimmed, while start and end
		// are sent trimmed; the end time may be empty.
		if (editcontent.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.inputcontent, Toast.LENGTH_SHORT).show();
			return;
		}
		if (editStart.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.input_the_starttime, Toast.LENGTH_SHORT).show();
			return;
		}
		// The argument order is the index order that doInBackground reads: start, end, content,
		// level, then type ("2" when radio1 is checked, otherwise "1").
		new SaveTask().execute(editStart.getText().toString().trim(),
				editEnd.getText().toString().trim(),
				editcontent.getText().toString(),
				String.valueOf(spinner2.getSelectedItemPosition()),
				radio1.isChecked() ? "2" : "1");
	}

	// 返回
	public void OnBack(View view) {
		finish();
	}

	/**
	 * 提交日程，服务器回答 OK 即保存成功。
	 */
	private class SaveTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... values) {
			// The URL is the stored server address followed by the resource path, with no
			// separator added.
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("Q_ID", q_id));
			params.add(new BasicNameValuePair("CAL_TIME", values[0]));
			params.add(new BasicNameValuePair("END_TIME", values[1]));
			params.add(new BasicNameValuePair("CONTENT", values[2]));
			params.add(new BasicNameValuePair("CAL_LEVEL", values[3]));
			params.add(new BasicNameValuePair("CAL_TYPE", values[4]));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				request.setEntity(entity);
				HttpResponse res = new DefaultHttpClient().execute(request);
				// A status other than 200, or any exception, makes the task report failure.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only a body that is exactly OK after trimming counts as saved.
					return EntityUtils.toString(res.getEntity()).trim().equals("OK");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			// On success the screen closes without setting a result, so the caller gets no data
			// back.
			if (saved) {
				finish();
			} else {
				Toast.makeText(newcalendar.this, R.string.savefailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
