/*
 * Shows two server-backed lists, the user's diary entries and shared entries, in one
 * pull-to-refresh ListView, and the ftype field picks which list, adapter, task and detail screen
 * are in use. Every request is an HTTP form POST to OaUrl plus weburl that carries the session
 * value P. Getlist and Getlistshare load a first page, GetDataTask and GetDataTaskshare put newer
 * entries at the head on pull, and getMore appends older ones at the tail from the footer button
 * or from scrolling onto the footer. The AsyncTasks fetch in the background and change the lists
 * and views in onPostExecute, while getMore runs in a delayed Handler post on the UI thread. The
 * refresh tasks leave the reply size in static newsnum for the toast methods, and the two
 * no-more-data flags steer the footer and scroll listener setup.
 */
package com.td.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.TongDa.R;
import com.android.TongDa.newdiary;
import com.td.lib.PullToRefreshBase.OnRefreshListener;
import com.td.lib.PullToRefreshListView;
import com.td.view.diaryview;
import com.td.view.sharediaryview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

public class diarylist extends Activity implements OnScrollListener{
	
	/**
	 * Preferences file "login", read only in onCreate for the server base and the session value.
	 */
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private ImageView loadinggif;
	private LinearLayout layout;
	private AnimationDrawable anim;
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	/**
	 * Path that is appended to OaUrl for every request on this screen.
	 */
	private String weburl;
	/**
	 * Diary rows, newest first. Each map holds q_id, subject, content and has_attachment, plus
	 * count_all for rows from the first load. Getlist replaces this object, and both adapters read
	 * the field at call time.
	 */
	private LinkedList<Map<String, Object>> mListItems = new LinkedList<Map<String, Object>>();
	/**
	 * Shared rows, newest first. The count_all of the head row is sent as COUNT_ALL on pull
	 * refresh.
	 */
	private LinkedList<Map<String, Object>> mListItemsshare = new LinkedList<Map<String, Object>>();
	private MyListAdapter adapter ;
	private ShareListAdapter shareadapter ;
	private TextView textnull;
	private TextView textnullshare;
	/**
	 * Row count of the last refresh reply. It is set in a background task, read and reset to 0 by
	 * showtoast or showtoastshare, and shared by every instance because it is static.
	 */
	private static int newsnum;
	/**
	 * Footer row inflated from morebar. It is added to the list only in some first-load branches,
	 * and its button, progress bar and texts are toggled while getMore runs.
	 */
	private View moreview;
    private int lastVisibleIndex;//当前最后一行显示的index
	private RelativeLayout morebutton;
	private Handler handler;
	private ProgressBar moreprogress;
	private TextView moretext;
	private TextView loadingText;
	/**
	 * Either "diary" or "share". It is sent as FTYPE and chooses the task, adapter and detail
	 * activity. The diary and sharediarylist callbacks switch it.
	 */
	private String ftype = "diary";
	/**
	 * Set by getMore when the diary FTYPE reply is NOMOREDATA, and read when either list's first
	 * load builds its footer.
	 */
	private boolean diarynomoredata = false;
	/**
	 * Share counterpart of diarynomoredata. Getlist and diary read it.
	 */
	private boolean sharenomoredata = false;
	private ImageView mTopImageView ;
	private float density;

    /**
     * Reads the session from preferences, wires the footer button, pull refresh, item clicks and
     * scroll tracking, starts the loading animation, and then starts Getlist so the diary list
     * loads first.
     */
    @SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diarylist);
		
		//拿到URL
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_diary);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
        
        layout = (LinearLayout)findViewById(R.id.linearLayout1);
        loadinggif = (ImageView)findViewById(R.id.imageView2);
		loadinggif.setVisibility(View.VISIBLE);
		textnull = (TextView)findViewById(R.id.textnull);
		textnullshare = (TextView)findViewById(R.id.textnulls);
		
		//拿到更多的View
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout)moreview.findViewById(R.id.relativeLayout2); 
		moreprogress = (ProgressBar)moreview.findViewById(R.id.pg);
		moretext = (TextView)moreview.findViewById(R.id.textView1);
		loadingText = (TextView)moreview.findViewById(R.id.loadingText);
		
		handler = new Handler();
		
		// The ListView returned by getRefreshableView is the one that receives adapters, the
		// footer and the listeners. The PullToRefreshListView wrapper only drives pull refresh and
		// the back-to-top image.
		mlistview = (PullToRefreshListView)findViewById(R.id.diarylist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		mlistview.setBackToTopView(mTopImageView);
        actualListView = mlistview.getRefreshableView();
        
        //刷新按键监听器
        mlistview.setOnRefreshListener(new OnRefreshListener() {

			public void onRefresh() {
				// A pull refreshes only the list now on show. Diary refresh asks for entries newer
				// than the head q_id, and share refresh sends the head count_all.
				if(ftype.equals("diary")){
					new GetDataTask().execute();  //执行更新
				}else{
					new GetDataTaskshare().execute();  //执行更新
				}
			}
        });
        
        //显示更多按钮监听器
        morebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				// The Runnable runs 2000 ms later on the UI thread through the handler made in
				// onCreate, so the progress bar and loading text are visible until getMore
				// returns.
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							getMore(OaUrl + weburl,ftype); //进行更多内容的读取
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The button is restored whether getMore succeeded, threw, or received
						// NOMOREDATA.
						morebutton.setVisibility(View.VISIBLE);
						moreprogress.setVisibility(View.GONE);
						loadingText.setVisibility(View.GONE);
						// The footer loads more for the list on show; the other list may have no adapter.
						(ftype.equals("diary") ? adapter : shareadapter).notifyDataSetChanged();
					}
				}, 2000);
			}
		});
		
		// The drawable is fetched before Getlist starts because Getlist.onPostExecute stops it.
		// Calling stop before start makes the animation run again from its first frame.
		anim = (AnimationDrawable)loadinggif.getBackground();
		anim.stop();
		anim.start();
		
        // ftype is still "diary" here, so the first load is the diary list.
        new Getlist().execute();
        
        //屏幕设置尺寸适配
        // density converts dp to pixels for the toast offsets.
        density = getResources().getDisplayMetrics().density;
       
        //列表事件监听器
        actualListView.setOnItemClickListener(new ClickEvent());
        // The activity's own onScroll and onScrollStateChanged handle auto-loading. getMore
        // detaches this listener once a list is fully loaded.
        actualListView.setOnScrollListener(this);
        actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }
    
    /**  
     * 从服务器得到更新的数据  
     */    
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		// 后台处理部分  
        @Override  
        protected LinkedList<Map<String, Object>> doInBackground(Void... params) {  
            // 在这里实现异步的网络操作  
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// The head of mListItems is the newest diary entry, so its q_id is sent to ask only
			// for entries newer than it. An empty list sends 0.
			String LATEST_ID = mListItems.isEmpty() ? "0" : (String) mListItems.get(0).get("q_id");
			// New entries are gathered here and join mListItems in onPostExecute, on the UI thread.
			LinkedList<Map<String, Object>> news = new LinkedList<Map<String, Object>>();
			// P carries the session, and A=getNew with FTYPE=diary selects the
			// newer-than-LATEST_ID query.
			param.add(new BasicNameValuePair("P",Psession));
	    	param.add(new BasicNameValuePair("ATYPE","refreshList"));
	    	param.add(new BasicNameValuePair("FTYPE","diary"));
	    	param.add(new BasicNameValuePair("A","getNew"));
	    	param.add(new BasicNameValuePair("LATEST_ID",LATEST_ID));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(param,"UTF-8");
				request.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				StringBuilder str = new StringBuilder();
				//如果远程访问成功
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					//获取返回的数据
					BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
						str.append(s);
					}
					JSONArray array = new JSONArray(str.toString());
					// The count is stored before parsing the rows, so showtoast reports the reply
					// length even if a later row fails to parse.
					newsnum = array.length();
					// Walking the reply from its last element to its first and calling addFirst
					// keeps the server's order at the head. For a reply [a, b, c], c, then b, then
					// a go to the front, so the list starts a, b, c.
					for (int i = newsnum - 1; i >= 0; i--) {
						JSONObject item = array.getJSONObject(i); // 遍历 jsonArray 数组，把每一个对象转成 json 对象
						//得到参数
						String q_id = item.getString("q_id");
						String subject = item.getString("subject");
						String content = item.getString("content");
						String has_attachment = item.getString("has_attachment");

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", q_id);
						map.put("subject", subject);
						map.put("content", content);
						map.put("has_attachment", has_attachment);
						news.addFirst(map);
					}
				}
			} catch (Exception e) {
				// A network, JSON or missing-key failure lands here. Rows parsed before the
				// failure stay in news and are still added.
				e.printStackTrace();
			}
           return news;
        }  
        
        
        // 这里是对刷新的响应，可以利用addFirst()和addLast()函数将新加的内容加到LISTView中  
        // 根据AsyncTask的原理，onPostExecute里的 result 的值就是 doInBackground()的返回值  
        @Override  
        protected void onPostExecute(LinkedList<Map<String, Object>> result) {  
			// The new entries join the list here, and the adapter is told before the view redraws.
			// After an empty load the list is hidden and has no adapter, so the first rows show the
			// list with a new one.
			mListItems.addAll(0, result);
			if(actualListView.getVisibility() == View.GONE && mListItems.size() > 0){
				actualListView.setVisibility(View.VISIBLE);
				textnull.setVisibility(View.GONE);
				adapter = new MyListAdapter(diarylist.this.getApplicationContext());
				actualListView.setAdapter(adapter);
			}else if(adapter != null){
				adapter.notifyDataSetChanged();
			}
            // 通知程序数据集已经改变，如果不做通知，那么将不会刷新mListItems的集合  
            // 调用mlistview.onRefreshComplete()方法，通知mlistview更新数据完毕  
            mlistview.onRefreshComplete();  
            // Runs after the list update, so the toast count matches the rows just added.
            showtoast();
            super.onPostExecute(result);  
        }  
    }  
	
	/**
	 * Mirrors GetDataTask for the share list, with one difference: it sends the head row's
	 * count_all as COUNT_ALL instead of a q_id and stores count_all on each new row. That way the
	 * next refresh can send the new head's value.
	 */
	private class GetDataTaskshare extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		// 后台处理部分  
        @Override  
        protected LinkedList<Map<String, Object>> doInBackground(Void... params) {  
            // 在这里实现异步的网络操作  
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String COUNT_ALL = mListItemsshare.isEmpty() ? "0" : (String) mListItemsshare.get(0).get("count_all");
			LinkedList<Map<String, Object>> news = new LinkedList<Map<String, Object>>();
			param.add(new BasicNameValuePair("P",Psession));
	    	param.add(new BasicNameValuePair("ATYPE","refreshList"));
	    	param.add(new BasicNameValuePair("A","getNew"));
	    	param.add(new BasicNameValuePair("FTYPE","share"));
	    	param.add(new BasicNameValuePair("COUNT_ALL",COUNT_ALL));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(param,"UTF-8");
				request.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				StringBuilder str = new StringBuilder();
				//如果远程访问成功
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					//获取返回的数据
					BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
						str.append(s);
					}
					JSONArray array = new JSONArray(str.toString());
					newsnum = array.length();
					// Reverse walk with addFirst, as in GetDataTask, so a reply [a, b, c] sits at
					// the head as a, b, c.
					for (int i = newsnum - 1; i >= 0; i--) {
						JSONObject item = array.getJSONObject(i); // 遍历 jsonArray 数组，把每一个对象转成 json 对象
						//得到参数
						String q_id = item.getString("q_id");
						String subject = item.getString("subject");
						String count_all = item.getString("count_all");
						String content = item.getString("content");
						String has_attachment = item.getString("has_attachment");

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", q_id);
						map.put("subject", subject);
						map.put("content", content);
						map.put("count_all", count_all);
						map.put("has_attachment", has_attachment);
						news.addFirst(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
           return news;
        }  
        
        
        // 这里是对刷新的响应，可以利用addFirst()和addLast()函数将新加的内容加到LISTView中  
        // 根据AsyncTask的原理，onPostExecute里的 result 的值就是 doInBackground()的返回值  
        @Override  
        protected void onPostExecute(LinkedList<Map<String, Object>> result) {  
			// New rows go in front of the existing ones. An empty result still calls
			// notifyDataSetChanged when an adapter exists.
			mListItemsshare.addAll(0, result);
			if(actualListView.getVisibility() == View.GONE && mListItemsshare.size() > 0){
				actualListView.setVisibility(View.VISIBLE);
				textnullshare.setVisibility(View.GONE);
				shareadapter = new ShareListAdapter(diarylist.this.getApplicationContext());
				actualListView.setAdapter(shareadapter);
			}else if(shareadapter != null){
				shareadapter.notifyDataSetChanged();
			}
            // 通知程序数据集已经改变，如果不做通知，那么将不会刷新mListItems的集合  
            // 调用mlistview.onRefreshComplete()方法，通知mlistview更新数据完毕  
            mlistview.onRefreshComplete();  
            // The share toast uses the share strings but the same static newsnum, which it resets
            // to 0.
            showtoastshare();
            super.onPostExecute(result);  
        }  
    } 
    //利用AsyncTask初始化列表
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{  		
		
		@Override  
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				// The field is replaced with the new list. If getJSONArray throws, for instance
				// while building the request, mListItems keeps its previous rows.
				mListItems = getJSONArray(OaUrl + weburl,ftype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			// Hides the loading block, which holds the animated image, in every outcome, including
			// an empty or failed load.
			layout.setVisibility(View.GONE);
				try {
					// Three cases by size. With 0 rows the list is hidden and textnull is shown.
					// With 1 to 9 rows an adapter is set with no footer and the back-to-top image
					// is hidden. With 10 or more rows the footer and scroll setup runs first. For
					// example, 12 diary rows with an empty share list and sharenomoredata false
					// take the last branch, and because the share list's 0 rows are under 6 the
					// footer is added.
					if(mListItems.size() == 0){
						actualListView.setVisibility(View.GONE);
						textnullshare.setVisibility(View.GONE);
						textnull.setVisibility(View.VISIBLE);
					}else if(mListItems.size() < 10){
						adapter = new MyListAdapter(diarylist.this.getApplicationContext());
						actualListView.setAdapter(adapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						// Once the share list is fully loaded, getMore has cleared the scroll
						// listener. So the listener is attached again here and the footer text is
						// changed to lookmorecontent.
						if(sharenomoredata){
							actualListView.setOnScrollListener(diarylist.this);
							moretext.setText(R.string.lookmorecontent);
						}else{
							if(mListItemsshare.size() < 6){
								// The footer is added before setAdapter below, the order that
								// ListView required on older Android versions.
								actualListView.addFooterView(moreview);
								actualListView.setFooterDividersEnabled(true);
							}
						}
						actualListView.setVisibility(View.VISIBLE);
						textnullshare.setVisibility(View.GONE);
						adapter = new MyListAdapter(diarylist.this.getApplicationContext());
						actualListView.setAdapter(adapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			super.onPostExecute(result);
		}
		
	}
	/**
	 * First page of the share list. It mirrors Getlist, with the empty text, flags and footer
	 * checks swapped to the share side.
	 */
	private class Getlistshare extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{  		
		
		@Override  
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
			try {
				mListItemsshare = getJSONArray(OaUrl + weburl,ftype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItemsshare;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
				try {
					if(mListItemsshare.size() == 0){
						actualListView.setVisibility(View.GONE);
						textnull.setVisibility(View.GONE);
						textnullshare.setVisibility(View.VISIBLE);
					}else if(mListItemsshare.size() < 10 && !diarynomoredata){
						actualListView.setVisibility(View.VISIBLE);
						textnull.setVisibility(View.GONE);
						shareadapter = new ShareListAdapter(diarylist.this.getApplicationContext());
						actualListView.setAdapter(shareadapter);
						mTopImageView.setVisibility(View.GONE);
					}else{
						// The footer is added while the diary list holds fewer than 6 rows.
						// Otherwise, once the diary list is fully loaded, the scroll listener is
						// restored and the text changed. For example, 20 share rows with 12 diary
						// rows and diarynomoredata true take the inner branch.
						if(mListItems.size() < 6){
							actualListView.addFooterView(moreview);
							actualListView.setFooterDividersEnabled(true);
						}else{
							if(diarynomoredata){
								actualListView.setOnScrollListener(diarylist.this);
								moretext.setText(R.string.lookmorecontent);
							}
						}
						actualListView.setVisibility(View.VISIBLE);
						textnull.setVisibility(View.GONE);
						shareadapter = new ShareListAdapter(diarylist.this.getApplicationContext());
						actualListView.setAdapter(shareadapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			super.onPostExecute(result);
		}
		
	}
	//得到JSON数据
	public LinkedList<Map<String, Object>> getJSONArray(String path,String ftype) throws Exception{  
		// Posts A=loadList for the given FTYPE and turns the reply, a JSON array of objects, into
		// maps in reply order with content trimmed. It returns an empty list on a non-200 status,
		// and on a caught failure it returns whatever rows were parsed before it.
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P",Psession));
    	params.add(new BasicNameValuePair("ATYPE","refreshList"));
    	params.add(new BasicNameValuePair("FTYPE",ftype));
    	params.add(new BasicNameValuePair("A","loadList"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			request.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			//如果远程访问成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//获取返回的数据
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
					str.append(s);
				}
				String result = str.toString();
				JSONArray array = new JSONArray(result);
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = array.getJSONObject(i); // 遍历 jsonArray 数组，把每一个对象转成 json 对象
					//得到参数
					String q_id = item.getString("q_id");
					String subject = item.getString("subject");
					String count_all = item.getString("count_all");
					// Only the first load trims content. Refresh and load-more rows keep the text
					// as received.
					String content = item.getString("content").trim();
					String has_attachment = item.getString("has_attachment");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("subject", subject);
					map.put("content", content);
					map.put("count_all", count_all);
					map.put("has_attachment", has_attachment);
					list.add(map);
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}    
	
	//得到更多JSON数据
	public void getMore(String path,String ftype) throws Exception{
		// Loads older rows for the list named by ftype and appends each one at the tail. It runs
		// on the UI thread, so it can change views and adapters directly.
		int CURRITEMS = 0;
		HttpPost request = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P",Psession));
    	params.add(new BasicNameValuePair("ATYPE","refreshList"));
    	params.add(new BasicNameValuePair("A","getMore"));
    	params.add(new BasicNameValuePair("FTYPE",ftype));
    	if(ftype.equals("diary")){
    		// The current row count is sent as CURRITERMS. For example, a diary list of 10 rows
    		// sends "10".
    		CURRITEMS = mListItems.size();
    		params.add(new BasicNameValuePair("CURRITERMS",String.valueOf(CURRITEMS)));
    	}else{
    		CURRITEMS = mListItemsshare.size();
    		params.add(new BasicNameValuePair("CURRITERMS",String.valueOf(CURRITEMS)));
    	}
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			request.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			//如果远程访问成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//获取返回的数据
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
					str.append(s);
				}
				String result = str.toString();
				// A plain NOMOREDATA reply detaches the scroll listener and the footer view's
				// click listener, sets the all_been_loaded text, and raises the flag for that
				// list. The JSONArray parse below then throws on that text, so the catch ends the
				// method with no rows added.
				if(result.equals("NOMOREDATA")){
					if(ftype.equals("diary")){
						actualListView.setOnScrollListener(null);
						moreview.setOnClickListener(null);
						moretext.setText(R.string.all_been_loaded);
						diarynomoredata = true;
					}else{
						actualListView.setOnScrollListener(null);
						moreview.setOnClickListener(null);
						moretext.setText(R.string.all_been_loaded);
						sharenomoredata = true;
					}
				}
				
				JSONArray array = new JSONArray(result);
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = array.getJSONObject(i); // 遍历 jsonArray 数组，把每一个对象转成 json 对象
					//得到参数
					String q_id = item.getString("q_id");
					String subject = item.getString("subject");
					String content = item.getString("content");
					String has_attachment = item.getString("has_attachment");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("subject", subject);
					map.put("content", content);
					map.put("has_attachment", has_attachment);
					// Rows from load more have no count_all key. Each row goes to the tail, and
					// the adapter is notified once per row.
					if(ftype.equals("diary")){
						mListItems.add(map);
						adapter.notifyDataSetChanged();
					}else{
						mListItemsshare.add(map);
						shareadapter.notifyDataSetChanged();
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the whole stream into a byte array in 1024-byte chunks until read returns -1, and
	 * closes both streams before returning.
	 */
	public static byte [] readStream(InputStream inputStream) throws Exception{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte []b = new byte[1024];
		int len = -1;
		while((len=inputStream.read(b))!=-1){
			bout.write(b, 0, len);
		}
		bout.close();
		inputStream.close();
		
		return bout.toByteArray();
	}
    
    //显示更新提示
    public void showtoast(){
		// Builds a custom toast from the toast layout at the top, full width, 50 dp down; a
		// density of 2 gives a 100-pixel offset. A newsnum of 0 shows no_newdiary. Otherwise the
		// count is put in front of item_newdiary, so 3 gives "3" followed by that string.
		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		if(newsnum == 0){
			String no_newdiary = getString(R.string.no_newdiary);
			tv.setText(no_newdiary);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,(int) (50 * density));
			toast.show();
		}else{
			String item_newdiary = getString(R.string.item_newdiary);
			String strpop = newsnum + item_newdiary;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,(int) (50 * density));
			toast.show();
		}
		// Resetting the count means a later refresh that fails before parsing reports no new
		// entries, not the old count.
		newsnum = 0;
    }
    
    /**
     * Same as showtoast but with the share strings, and it also resets newsnum.
     */
    public void showtoastshare(){
		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		if(newsnum == 0){
			String no_newsharediary = getString(R.string.no_newsharediary);
			tv.setText(no_newsharediary);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,(int) (50 * density));
			toast.show();
		}else{
			String item_newsharediary = getString(R.string.item_newsharediary);
			String strpop = newsnum + item_newsharediary;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,(int) (50 * density));
			toast.show();
		}
		newsnum = 0;
    }
    
	/**
	 * Closes this screen. The View parameter matches the click-callback signature.
	 */
	public void OnBackToMain(View view){
		finish();
	}
	
	/**
	 * Switches to the share list. It loads that list if it has no rows, and otherwise shows the
	 * cached rows again with the existing shareadapter.
	 */
	public void sharediarylist(View view){
		ftype = "share";
		if(mListItemsshare == null || mListItemsshare.size() == 0){
			new Getlistshare().execute();
		}else{
			actualListView.setVisibility(View.VISIBLE);
			textnull.setVisibility(View.GONE);
			actualListView.setAdapter(shareadapter);
		}
	}
	
	/**
	 * Switches to the diary list through four cases. If rows exist and the share list is not fully
	 * loaded, the existing adapter is reused. If the share list is fully loaded and the diary list
	 * is not, Getlist reloads. If both are fully loaded, the adapter is reused. In every other
	 * case, such as an empty diary list, Getlist reloads.
	 */
	public void diary(View view){
		ftype = "diary";
		if(mListItems.size()>0 && !sharenomoredata){
			actualListView.setVisibility(View.VISIBLE);
			textnullshare.setVisibility(View.GONE);
			actualListView.setAdapter(adapter);
		}else if(sharenomoredata && !diarynomoredata){
			new Getlist().execute();
		}else if(diarynomoredata && sharenomoredata){
			actualListView.setAdapter(adapter);
		}else{
			new Getlist().execute();
		}
		
	}
	/**
	 * Diary adapter. It reads the mListItems field on each call, so a replaced or grown list shows
	 * after setAdapter or notifyDataSetChanged.
	 */
	public class MyListAdapter extends BaseAdapter{  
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
			// The id is the position itself. Clicks read q_id from the row view, not from this id.
			return arg0;  
		}

		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {  
			// A new diaryitem row is inflated for every position.
			View v = inflater.inflate(R.layout.diaryitem, null);  
			TextView contentText = (TextView) v.findViewById(R.id.contentText);  
			TextView subjectText = (TextView) v.findViewById(R.id.subjectText);  
			TextView q_idText = (TextView) v.findViewById(R.id.q_idText);
			ImageView attachView = (ImageView)v.findViewById(R.id.attachView);
			contentText.setText((String) mListItems.get(position).get("content"));  
			subjectText.setText((String) mListItems.get(position).get("subject"));  
			// q_id is written into the row so ClickEvent can read it back from the clicked view.
			q_idText.setText((String) mListItems.get(position).get("q_id"));  
			String hasattach = (String) mListItems.get(position).get("has_attachment");
			// The attachment icon is made visible only for "1". Any other value leaves the icon as
			// the layout defines it.
			if(hasattach.equals("1")){
				attachView.setVisibility(View.VISIBLE);
			}
			return v;
		}  
	}  
	
	/**
	 * Share adapter. It is the same as MyListAdapter but reads the mListItemsshare field.
	 */
	public class ShareListAdapter extends BaseAdapter{  
		private LayoutInflater inflater;
		
		public ShareListAdapter(Context context) {  
			this.inflater = LayoutInflater.from(context);  
		}  
		
		@Override  
		public int getCount() {  
			return mListItemsshare.size();  
		}  
		
		@Override  
		public Object getItem(int arg0) {
			return mListItemsshare.get(arg0);  
		}  
		
		@Override  
		public long getItemId(int arg0) {  
			return arg0;  
		}

		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {  
			// A new diaryitem row is inflated for every position, as in MyListAdapter.
			View v = inflater.inflate(R.layout.diaryitem, null);  
			TextView contentText = (TextView) v.findViewById(R.id.contentText);  
			TextView subjectText = (TextView) v.findViewById(R.id.subjectText);  
			TextView q_idText = (TextView) v.findViewById(R.id.q_idText); 
			ImageView attachView = (ImageView)v.findViewById(R.id.attachView);
			contentText.setText((String) mListItemsshare.get(position).get("content"));  
			subjectText.setText((String) mListItemsshare.get(position).get("subject"));  
			q_idText.setText((String) mListItemsshare.get(position).get("q_id"));  
			String hasattach = (String) mListItemsshare.get(position).get("has_attachment");
			if(hasattach.equals("1")){
				attachView.setVisibility(View.VISIBLE);
			}
			return v;
		}  
	}  
	
	/**
	 * Opens the detail screen for a tapped row and passes the q_id shown in that row.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener{
		//List项点击事件
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The footer row is no entry; its button loads more.
			if(view == moreview) return;
			// The list on show decides the target: diaryview for diary rows, sharediaryview for
			// shared ones. Both receive the extra q_id.
			if(ftype.equals("diary")){
				TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
				String q_id = (String) q_idText.getText();
				Intent intent = new Intent(diarylist.this,diaryview.class);
				intent.putExtra("q_id", q_id);
				startActivity(intent);
			}else{
				TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
				String q_id = (String) q_idText.getText();
				Intent intent = new Intent(diarylist.this,sharediaryview.class);
				intent.putExtra("q_id", q_id);
				startActivity(intent);
			}
		}
    }

	//滑动监听器回调函数
	public void onScroll(AbsListView view, int first, int visibleCount,  
			int totalCount) {
		// For example, with first 5 and 8 rows visible, the last visible index is 12.
		lastVisibleIndex = first + visibleCount - 1;
	}

	//滑动监听器回调函数
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Auto-load happens when the last visible index equals the adapter count. Rows take
		// positions 0 to count-1 and the footer sits at position count, so this matches only when
		// the footer is visible. For example, with 10 rows the footer at index 10 triggers
		// getMore. Without a footer the index never reaches the count.
		if(ftype.equals("diary")){
			if(lastVisibleIndex == adapter.getCount()){
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							getMore(OaUrl + weburl,ftype);
						} catch (Exception e) {
							e.printStackTrace();
						}
						morebutton.setVisibility(View.VISIBLE);
						moreprogress.setVisibility(View.GONE);
						loadingText.setVisibility(View.GONE);
						// After the delayed getMore the controls are restored and the diary
						// adapter is notified, as the footer button does.
						adapter.notifyDataSetChanged();
					}
				}, 2000);
			}
		}else if(ftype.equals("share")){
			if(lastVisibleIndex == shareadapter.getCount()){
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							getMore(OaUrl + weburl,ftype);
						} catch (Exception e) {
							e.printStackTrace();
						}
						morebutton.setVisibility(View.VISIBLE);
						moreprogress.setVisibility(View.GONE);
						loadingText.setVisibility(View.GONE);
						// Same restore step for the share list, using shareadapter.
						shareadapter.notifyDataSetChanged();
					}
				}, 2000);
			}
		}
	}
	
	/**
	 * Opens the newdiary screen for writing a new entry. The list is not refreshed on return.
	 */
	public void OnNewBlog(View view){
		//新建日志
		Intent intent = new Intent(diarylist.this,newdiary.class);
		startActivity(intent);
	}
}
