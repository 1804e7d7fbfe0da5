package com.td.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.TongDa.R;
import com.td.view.fileview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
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
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 文件柜列表，点击文件打开fileview
 * 通讯录列表(contactlist)与它相同，只是布局、地址、字段和打开的界面不同。
 * */
public class filelist extends Activity {
	private final int layoutId;
	private final int urlId;
	private final int listId;
	private final int itemId;
	private final Class<?> viewClass;
	private final String nameKey;
	private final String detailKey;
	private final int detailId;
	private SharedPreferences Shared;
	private String weburl;
	private String OaUrl;
	private String Psession;
	private LinearLayout layout;
	private AnimationDrawable anim;
	private ListView listview;
	private TextView textnull;
	private LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>();

	public filelist() {
		this(R.layout.filelist, R.string.url_file_folder, R.id.filelist, R.layout.fileitem, fileview.class,
				"subject", "time", R.id.time);
	}

	filelist(int layoutId, int urlId, int listId, int itemId, Class<?> viewClass, String nameKey,
			String detailKey, int detailId) {
		this.layoutId = layoutId;
		this.urlId = urlId;
		this.listId = listId;
		this.itemId = itemId;
		this.viewClass = viewClass;
		this.nameKey = nameKey;
		this.detailKey = detailKey;
		this.detailId = detailId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(urlId);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		textnull = (TextView) findViewById(R.id.textnull);
		listview = (ListView) findViewById(listId);
		// 执行loading动画
		ImageView loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.start();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(filelist.this, viewClass);
				intent.putExtra("q_id", (String) mListItems.get(position).get("q_id"));
				startActivity(intent);
			}
		});
		new Getlist().execute();
	}

	// 返回到主界面
	public void OnBackToMain(View view) {
		finish();
	}

	// 获取列表
	public LinkedList<Map<String, Object>> getJSONArray(String path) {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "loadList"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent(), "UTF-8"));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
					str.append(s);
				}
				JSONArray array = new JSONArray(str.toString());
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", item.getString("q_id"));
					map.put(nameKey, item.getString(nameKey));
					map.put(detailKey, item.getString(detailKey));
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			return getJSONArray(OaUrl + weburl);
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			mListItems = result;
			// 没有数据时显示空提示
			if (result.size() == 0) {
				listview.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
			} else {
				listview.setAdapter(new MyListAdapter(filelist.this));
			}
		}
	}

	// 自适应器
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mListItems.size();
		}

		public Object getItem(int position) {
			return mListItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(itemId, null);
			((TextView) view.findViewById(R.id.nameText)).setText((String) mListItems.get(position).get(nameKey));
			((TextView) view.findViewById(detailId)).setText((String) mListItems.get(position).get(detailKey));
			return view;
		}
	}
}
