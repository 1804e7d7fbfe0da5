/*
 * Looks up area codes and postal codes on the server from the area, phone code and postcode passed
 * in the intent, then lists the matches. onCreate reads the base address and session from the
 * "login" preferences, shows a wait message and runs Getlist. The background step posts the three
 * criteria with the session and turns each entry of the JSON array into a two-line row. The UI
 * step shows either the list or a no-result message in the same text view that held the wait
 * message.
 */
package com.td.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.TongDa.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 区号邮编查询结果
 * 
 * */
public class tel_noview extends Activity {
	private ListView listview;
	private TextView textnull;
	private SharedPreferences Shared;
	private String weburl;
	private String OaUrl, Psession;
	/**
	 * Search criteria from the starting intent, sent as AREA, TEL_NO and POST_NO.
	 */
	private String strArea, strTel_no, strPost_no;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tel_noview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_tel_no);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		Intent intentCheck = getIntent();
		strArea = intentCheck.getStringExtra("strArea");
		strTel_no = intentCheck.getStringExtra("strTel_no");
		strPost_no = intentCheck.getStringExtra("strPost_no");
		listview = (ListView) findViewById(R.id.listView1);
		textnull = (TextView) findViewById(R.id.textnull);
		// 查询期间显示等待提示
		textnull.setText(R.string.finding_please_wait);
		textnull.setVisibility(View.VISIBLE);
		new Getlist().execute();
	}

	// 返回
	public void OnBackToMain(View view) {
		finish();
	}

	private class Getlist extends AsyncTask<Void, Void, List<Map<String, String>>> {
		@Override
		protected List<Map<String, String>> doInBackground(Void... param) {
			// The list starts empty and is always returned, never null, so onPostExecute can call
			// size() directly.
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("AREA", strArea));
			params.add(new BasicNameValuePair("TEL_NO", strTel_no));
			params.add(new BasicNameValuePair("POST_NO", strPost_no));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = new DefaultHttpClient().execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					JSONArray array = new JSONArray(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
					// The two labels are read once before the loop and reused for every row.
					String number = getString(R.string.number);
					String zip_code = getString(R.string.zip_code);
					for (int i = 0; i < array.length(); i++) {
						// getString throws when an entry lacks one of the three keys, which ends
						// the loop in the catch; rows added before that point are kept.
						JSONObject item = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("area", item.getString("area"));
						// Example: tel_no "010" and post_no "100000" give the number label,
						// "：010", four spaces, the zip label and "：100000".
						map.put("codes", number + "：" + item.getString("tel_no") + "    " + zip_code + "：" + item.getString("post_no"));
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> result) {
			// 没有结果时提示未查到
			if (result.size() == 0) {
				// An empty list covers both a reply with no entries and a request that failed.
				textnull.setText(R.string.nosearch);
				listview.setVisibility(View.GONE);
			} else {
				textnull.setVisibility(View.GONE);
				// "area" fills the first line and "codes" the second line of the built-in two-line
				// row.
				listview.setAdapter(new SimpleAdapter(tel_noview.this, result,
						android.R.layout.simple_list_item_2, new String[] { "area", "codes" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			}
		}
	}
}
