package com.td.list;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.TongDa.R;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公告通知列表：从 OaUrl 加 url_notify 读取通知，最新的在前；下拉重新读取。
 * 新闻列表(newslist)与它相同，只是布局和地址不同，另显示点击次数。
 */
public class notifylist extends Activity {
	private final int layoutId;
	private final int urlId;
	private final int listId;
	private final int itemId;
	private PullToRefreshListView mlistview;   //下拉列表
	private ListView actualListView;
	private LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>(); //数据列表
	private MyListAdapter adapter;
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String weburl;
	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private TextView textnull;

	public notifylist() {
		this(R.layout.notifylist, R.string.url_notify, R.id.notifylist, R.layout.notifyitem);
	}

	notifylist(int layoutId, int urlId, int listId, int itemId) {
		this.layoutId = layoutId;
		this.urlId = urlId;
		this.listId = listId;
		this.itemId = itemId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(urlId);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		textnull = (TextView) findViewById(R.id.textnull);
		mlistview = (PullToRefreshListView) findViewById(listId);
		actualListView = mlistview.getRefreshableView();
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start(); //开始播放动画
		adapter = new MyListAdapter(this);
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new getlist().execute();
			}
		});
		new getlist().execute();
	}

	/**
	 * 读取第一页，出错时返回空列表
	 */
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
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent(), "UTF-8"));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
					str.append(s);
				}
				//把返回结果当做json数组进行解析
				JSONArray newsArray = new JSONArray(str.toString());
				for (int i = 0; i < newsArray.length(); i++) {
					JSONObject news = newsArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("subject", news.getString("subject"));
					map.put("from_name", news.getString("from_name"));
					map.put("send_time", news.getString("send_time"));
					map.put("click_count", news.optString("click_count"));
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	//读取列表的异步类，首次加载和下拉刷新共用
	private class getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... arg0) {
			return getJSONArray(OaUrl + weburl);
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			mListItems = result;
			if (mListItems.size() == 0) {
				//没有数据时隐藏列表，显示空提示
				actualListView.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
			} else {
				actualListView.setVisibility(View.VISIBLE);
				textnull.setVisibility(View.GONE);
				actualListView.setAdapter(adapter);
			}
			mlistview.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(itemId, null);
			}
			Map<String, Object> item = mListItems.get(position);
			((TextView) convertView.findViewById(R.id.subjectText)).setText((String) item.get("subject"));
			((TextView) convertView.findViewById(R.id.from_nameText)).setText((String) item.get("from_name"));
			((TextView) convertView.findViewById(R.id.send_timeText)).setText((String) item.get("send_time"));
			//只有新闻有点击次数
			TextView click_count = (TextView) convertView.findViewById(R.id.click_countText);
			if (click_count != null) {
				click_count.setText((String) item.get("click_count"));
			}
			return convertView;
		}
	}

	/**
	 * 返回事件
	 */
	public void OnBackToMain(View view) {
		finish();
	}
}
