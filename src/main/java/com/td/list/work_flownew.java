/*
 * Shows the user's pending workflow items from an OA server as a pull-to-refresh list, and opens a
 * chosen item in an embedded web view. onCreate reads the server base address and session from the
 * "login" preferences, loads the first page with getJSONArray into the static mListItems, and
 * picks one of three layouts by row count; MyListAdapter reads rows straight from that list.
 * Pulling down runs GetDataTask, which asks for items newer than the top row's q_id and prepends
 * them; the footer button or a scroll to the end calls getMore, which appends the next page.
 * Clicking a row marks it read locally and passes its ids to a JavaScript function in the web
 * view, and a page can hide the web view again through the "Android" bridge. newsnum carries the
 * count of new rows from the refresh task to showtoast, which resets it.
 */
package com.td.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.TongDa.R;
import com.td.lib.MyWebViewClient;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.work_flow_query;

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

//最新接收页面
public class work_flownew extends Activity implements AbsListView.OnScrollListener{

	PopupWindow mPopupWindow;
	
	private Handler handler;
	/**
	 * Null until a first load returns rows, or until GetDataTask's onPostExecute creates it after
	 * an empty first load.
	 */
	private MyListAdapter  adapter;		//适配器
    private PullToRefreshListView mlistview;
    /**
     * Backing list for the adapter, and static, so it is shared by every instance of this
     * activity; each row is a map of eight string fields. It grows at the front on refresh and at
     * the back in getMore, and ClickEvent replaces rows in place, so each change needs
     * notifyDataSetChanged.
     */
    private static LinkedList<Map<String, Object>> mListItems;
    private View moreview;		//加载更多视图
    private RelativeLayout morebutton;		//加载更多按钮
    private TextView moretext;
    private ProgressBar moreprogress;		//更多进度条
    private TextView loadingText;
    private ListView actualListView;	//可刷新的ListView
    private WebView webview;
    
    private Button create;
    private Button select;
    /**
     * Zero-based position of the last row on screen, written by onScroll and compared with the
     * adapter's count in onScrollStateChanged.
     */
    private int lastVisibleIndex;
    /**
     * Written by GetDataTask on its worker thread, then read and set back to 0 by showtoast on the
     * UI thread.
     */
    private static int newsnum;
    
  //OA相关配置参数
    private SharedPreferences Shared;
    /**
     * Server base address; weburl and weburl2 are appended to it for list requests and for the web
     * page.
     */
    private String OaUrl;
    /**
     * Session value, sent as parameter "P" in every POST and in the web view's query string.
     */
    private String Psession;
    //文件相关配置
    private String weburl;
    private String weburl2;
    
    @SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flowslist);
		weburl=getString(R.string.url_work_flownew);
		weburl2=getString(R.string.url_work_flow);
		// A missing key gives an empty string for both values.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		
		
		final TextView textnull=(TextView) findViewById(R.id.textnull);
		// The footer is inflated once here but attached to the list only when the first load has 7
		// or more rows.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton =  (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		moreprogress = (ProgressBar) moreview.findViewById(R.id.pg);
		moretext= (TextView) moreview.findViewById(R.id.textView1);
		loadingText = (TextView) moreview.findViewById(R.id.loadingText);
		webview=(WebView) findViewById(R.id.workflowweb);
		webview.setWebViewClient(new MyWebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes ShowWorkflowList to the page's JavaScript under the name "Android". Such calls
		// arrive off the UI thread, so the view changes are posted to handler.
		webview.addJavascriptInterface(new Object(){
        	public void ShowWorkflowList(){
        		handler.post(new Runnable() {
        			public void run() {
        				webview.setVisibility(View.GONE);
        				mlistview.setFocusable(true);
        			}
        		});
        	}
        }, "Android");
		// Loads the workflow page with the session as query parameter P, so ClickEvent can later
		// call editWorkFlowMobileAdapter in it.
		webview.loadUrl(OaUrl+weburl2+"/?P="+Psession);
		//实例化Handler
		handler = new Handler();
		mlistview = (PullToRefreshListView) findViewById(R.id.notifylist);
		ImageView mTopImageView =(ImageView) findViewById(R.id.btn_backtotop);  
        mlistview.setBackToTopView(mTopImageView);	//ListView回到顶部
		actualListView = mlistview.getRefreshableView();
		// 设置下拉刷新监听器 
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {	
			@Override
			public void onRefresh() {
				// A new task is built on each pull because an AsyncTask instance can run only
				// once.
				new GetDataTask().execute();
			}
		});
		
		//设置加载更多按钮
		morebutton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				moreprogress.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
				loadingText.setVisibility(View.VISIBLE);
				// After a 2000 ms delay getMore runs on the UI thread; the button, spinner and
				// text are restored once it returns, whether or not it loaded anything.
				handler.postDelayed(new Runnable() {
					public void run() {
						//增加更多数据			
						try {
							getMore(OaUrl+weburl);
						} catch (Exception e) {
							e.printStackTrace();
						}
						morebutton.setVisibility(View.VISIBLE);
						moreprogress.setVisibility(View.GONE);
						loadingText.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				}, 2000);
			}
		});
				
		
		
		try {
			// The first page is fetched synchronously here. Example: 0 rows hides the list and
			// shows the empty note, 5 rows shows a list without the footer, and 10 rows adds the
			// load-more footer.
			mListItems = getJSONArray(OaUrl+weburl);
			if (mListItems.size() == 0) {
				//没有数据时隐藏列表，显示空提示
				actualListView.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			} else if (mListItems.size() < 7) {
				adapter = new MyListAdapter(work_flownew.this);
				actualListView.setAdapter(adapter);
			} else {
				// The footer is added before setAdapter, as older ListView versions require for
				// footers.
				actualListView.addFooterView(moreview); 
				actualListView.setFooterDividersEnabled(false); 
				adapter = new MyListAdapter(work_flownew.this);
				actualListView.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// These listeners are attached even when the list is hidden after an empty load.
		actualListView.setOnItemClickListener(new ClickEvent());	
	    actualListView.setOnScrollListener(this);	//添加滚动监听
	    actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	/**
	 * 解析JSon数组
	 * */
	
	public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "loadList"));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			// A new client is built for each call; nothing is kept between requests.
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				//把返回结果当做json数组进行解析
				JSONArray array = new JSONArray(result);
				//获取该json数组的长度(其实就是输出多少条)
				int length = array.length();
				//根据长度，循环输出
				for (int i = 0; i < length; i++) {
					//得到这个json数组中的每一个object对象
					JSONObject item = array.getJSONObject(i);
					//得到这个object对象中的相应字段
					String q_id = item.getString("q_id");
					String read_flag = item.getString("read_flag");
					String work_type = item.getString("work_type");
					String work_name = item.getString("work_name");
					String work_step = item.getString("work_step");
					String flow_id = item.getString("flow_id");
					String prcs_id = item.getString("prcs_id");
					String flow_prcs = item.getString("flow_prcs");
					
					//将取到的字段放到map中称为一个item，并将它放到List里
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id",q_id);
					map.put("read_flag",read_flag);
					map.put("work_type",work_type);
					map.put("work_name",work_name);
					map.put("work_step",work_step);
					map.put("flow_id",flow_id);
					map.put("prcs_id",prcs_id);
					map.put("flow_prcs",flow_prcs);
					
					list.add(map);
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 更多在此追加
	 * 
	 */

	public void getMore(String path) throws Exception {
		HttpPost request = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "getMore"));
		params.add(new BasicNameValuePair("CURRITERMS", String.valueOf(mListItems.size())));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				// The end-of-data marker turns off both load triggers and changes the footer text.
				// The marker is not a JSON array, so the parse below throws into the catch and
				// skips the notify at the end; both callers notify afterwards anyway.
				if (result.equals("NOMOREDATA")) {
					actualListView.setOnScrollListener(null); 
					morebutton.setOnClickListener(null);
					moretext.setText("没有新的待办工作");
					moreview.setFadingEdgeLength(0); 
				}
				//把返回结果当做json数组进行解析
				JSONArray array = new JSONArray(result);
				//获取该json数组的长度(其实就是输出多少条)
				int length = array.length();
				//根据长度，循环输出
				for (int i = 0; i < length; i++) {
					//得到这个json数组中的每一个object对象
					JSONObject item = array.getJSONObject(i);
					//得到这个object对象中的相应字段
					String q_id = item.getString("q_id");
					String read_flag = item.getString("read_flag");
					String work_type = item.getString("work_type");
					String work_name = item.getString("work_name");
					String work_step = item.getString("work_step");
					String flow_id = item.getString("flow_id");
					String prcs_id = item.getString("prcs_id");
					String flow_prcs = item.getString("flow_prcs");
					
					//将取到的字段放到map中称为一个item，并将它放到List里
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id",q_id);
					map.put("read_flag",read_flag);
					map.put("work_type",work_type);
					map.put("work_name",work_name);
					map.put("work_step",work_step);
					map.put("flow_id",flow_id);
					map.put("prcs_id",prcs_id);
					map.put("flow_prcs",flow_prcs);
					mListItems.add(map);
				}
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * doInBackground does the request on a worker thread and returns only the new rows;
	 * onPostExecute merges them on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {	//后台处理部分
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			HttpPost request = new HttpPost(OaUrl+weburl);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// The newest q_id is taken from the top row, or 0 when the list is empty.
			String LATEST_ID = mListItems.isEmpty() ? "0" : (String) mListItems.get(0).get("q_id");
			// New work is gathered here and joins mListItems in onPostExecute, on the UI thread.
			LinkedList<Map<String, Object>> news = new LinkedList<Map<String, Object>>();
			param.add(new BasicNameValuePair("P", Psession));
			param.add(new BasicNameValuePair("ATYPE", "refreshList"));
			param.add(new BasicNameValuePair("A", "getNew"));
			param.add(new BasicNameValuePair("LATEST_ID", LATEST_ID));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
				request.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				StringBuilder str = new StringBuilder();
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					BufferedReader buffer = new BufferedReader(new InputStreamReader(
							httpResponse.getEntity().getContent()));
					String s = buffer.readLine();
					while (s != null) {
						str.append(s);
						s = buffer.readLine();
					}
					String result = str.toString();
					
					//把返回结果当做json数组进行解析
					JSONArray array = new JSONArray(result);
					//获取该json数组的长度(其实就是输出多少条)
					newsnum = array.length();
					//倒序循环，逐条插入到列表顶部
					for (int i = newsnum -1; i >= 0; i--) {
						//得到这个json数组中的每一个object对象
						JSONObject item = array.getJSONObject(i);
						//得到这个object对象中的相应字段
						String q_id = item.getString("q_id");
						String read_flag = item.getString("read_flag");
						String work_type = item.getString("work_type");
						String work_name = item.getString("work_name");
						String work_step = item.getString("work_step");
						String flow_id = item.getString("flow_id");
						String prcs_id = item.getString("prcs_id");
						String flow_prcs = item.getString("flow_prcs");
						//将取到的字段放到map中称为一个item，并将它放到List里
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id",q_id);
						map.put("read_flag",read_flag);
						map.put("work_type",work_type);
						map.put("work_name",work_name);
						map.put("work_step",work_step);
						map.put("flow_id",flow_id);
						map.put("prcs_id",prcs_id);
						map.put("flow_prcs",flow_prcs);
						
						// The loop runs backwards and adds each row at the front, so news keeps
						// the server's order. Example: array [A,B,C] gives [C], then [B,C], then
						// [A,B,C].
						news.addFirst(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return news;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Call onRefreshComplete when the list has been refreshed. After an empty first load
			// the list is hidden and has no adapter, so the first rows show the list with one.
			mListItems.addAll(0, result);
			if (actualListView.getVisibility() == View.GONE && mListItems.size() > 0) {
				actualListView.setVisibility(View.VISIBLE);
				findViewById(R.id.textnull).setVisibility(View.GONE);
				adapter = new MyListAdapter(work_flownew.this);
				actualListView.setAdapter(adapter);
			} else if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Lets the pull-to-refresh header return to its idle state.
			mlistview.onRefreshComplete();
			// Reports newsnum and resets it to 0.
			showtoast();
			super.onPostExecute(result);
		}
	}

//自适应器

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

			// The row id is just the position.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and fills seven text views from the row map;
			// ClickEvent reads the id fields back from these same text views.
			final View view= inflater.inflate(R.layout.work_flowsitem, null);
        	final TextView work_type=(TextView) view.findViewById(R.id.work_type);
        	final TextView work_name=(TextView) view.findViewById(R.id.work_name);
        	final TextView work_step=(TextView) view.findViewById(R.id.work_step);
        	final TextView q_idText=(TextView) view.findViewById(R.id.q_idText);
        	final TextView q_flow_idText=(TextView) view.findViewById(R.id.q_flow_idText);
        	final TextView q_prcs_idText=(TextView) view.findViewById(R.id.q_prcs_idText);
        	final TextView q_flow_prcsText=(TextView) view.findViewById(R.id.q_flow_prcsText);
        	work_name.setText((String) (mListItems.get(position).get("work_name")));
        	work_type.setText((String) (mListItems.get(position).get("work_type")));
        	work_step.setText((String) (mListItems.get(position).get("work_step"))); 
            q_idText.setText((String) (mListItems.get(position).get("q_id")));
            q_flow_idText.setText((String) (mListItems.get(position).get("flow_id")));
            q_prcs_idText.setText((String) (mListItems.get(position).get("prcs_id")));
            q_flow_prcsText.setText((String) (mListItems.get(position).get("flow_prcs")));

			return view;
		}
	}

	public final class ViewHolder {
		
		public ImageView topView;
		public TextView q_idText;
		public TextView work_type;
		public TextView work_name;
		public TextView work_step;
		public TextView subject_colorText;
	}

	 /**
	  * Marks the clicked row read and opens it in the web view.
	  */
	 private class ClickEvent  implements AdapterView.OnItemClickListener{
	       public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	       	// The footer row is no work; its button loads more.
	       	if(view==moreview) return;
	       	final TextView q_idText=(TextView) view.findViewById(R.id.q_idText);
	       	final TextView q_flow_idText=(TextView) view.findViewById(R.id.q_flow_idText);
	       	final TextView q_prcs_idText=(TextView) view.findViewById(R.id.q_prcs_idText);
	       	final TextView q_flow_prcsText=(TextView) view.findViewById(R.id.q_flow_prcsText);
	       	// Only unread rows ("0") are replaced, by a copy with read_flag "1"; the other seven
	       	// fields are copied as they are.
	       	if(mListItems.get(position).get("read_flag").equals("0")){
	       		Map<String, Object> map =new HashMap<String, Object>();
				map.put("q_id",mListItems.get(position).get("q_id"));
				map.put("work_type",mListItems.get(position).get("work_type"));
				map.put("work_name",mListItems.get(position).get("work_name"));
				map.put("work_step",mListItems.get(position).get("work_step"));		
				map.put("flow_id",mListItems.get(position).get("flow_id"));
				map.put("prcs_id",mListItems.get(position).get("prcs_id"));
				map.put("flow_prcs",mListItems.get(position).get("flow_prcs"));
				map.put("read_flag","1");
	       		mListItems.set(position, map);
	       	}
	       	adapter.notifyDataSetChanged();
	        String q_id =  (String) q_idText.getText();
		    String flow_id =  (String) q_flow_idText.getText();
		    String prcs_id =  (String) q_prcs_idText.getText();
		    String flow_prcs =  (String) q_flow_prcsText.getText();
		    // The four ids are escaped one by one and joined with commas into one single-quoted
		    // string argument. Example: ids 12, 9, 1, 1 give
		    // javascript:editWorkFlowMobileAdapter('12,9,1,1').
		    webview.loadUrl("javascript:editWorkFlowMobileAdapter('"+jsEscape(q_id)+","+jsEscape(flow_id)+","+jsEscape(prcs_id)+","+jsEscape(flow_prcs)+"')");
		    webview.setVisibility(View.VISIBLE);
	       }
	 }
	
	private static String jsEscape(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Reads the stream to its end in 1024-byte chunks, closes both streams and returns all bytes
	 * read.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {  
        ByteArrayOutputStream bout = new ByteArrayOutputStream();  
        byte[] buffer = new byte[1024];  
        int len = 0;  
        while ((len = inputStream.read(buffer)) != -1) {  
         bout.write(buffer, 0, len);  
        }  
        bout.close();  
        inputStream.close();  
        return bout.toByteArray();  
       }  
	
	//弹出Toast消息
   		public void showtoast(){
   			final View toastRoot =getLayoutInflater().inflate(R.layout.toast, null);
   			final Toast toast = new Toast(getApplicationContext());
   			toast.setView(toastRoot);
   			final TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
   			if(newsnum==0){
   				tv.setText("没有新的待办工作");
   				toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, 50);
   				toast.show();
   			}else{
   				final String strpop =String.valueOf(newsnum)+"条新的待办工作" ;
   				tv.setText(strpop);
   				toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, 50);
   				toast.show();
   			}
   			newsnum=0;
   		}
   		
   		/**
   		 * 返回事件
   		 * */
   		 public void OnBackToMain(final View view){	
   			 finish();
   		 }
   		 /**
   		  * 加载工作流编辑页面
   		  * 
   		  * */
   		 public void backtomain (){
   			 webview.loadUrl("http://192.168.0.6:82/mobile/workflow/edit.php?P=SESSION_PLACEHOLDER&RUN_ID=27&FLOW_ID=9&PRCS_ID=1&FLOW_PRCS=1");
   		 }

   		/**
   		 * 滚动条监听
   		 */
   		@Override
   		public void onScroll(final AbsListView view, final int firstVisibleItem,final int visibleItemCount, final int totalItemCount) {
   			// Example: first visible 5 with 8 rows on screen gives 12.
   			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;	
   		}

   		@Override
   		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
   			//滚动状态改变时，如果最后一个可见的位置等于总数，则加载更多
   			if (lastVisibleIndex == adapter.getCount()) {
   				moreprogress.setVisibility(View.VISIBLE);
   				morebutton.setVisibility(View.GONE);
   				loadingText.setVisibility(View.VISIBLE);
   				handler.postDelayed(new Runnable() {
   					public void run() {
   						//增加更多数据			
   						try {
   							getMore(OaUrl+weburl);
   						} catch (Exception e) {
   							e.printStackTrace();
   						}
   						morebutton.setVisibility(View.VISIBLE);
   						moreprogress.setVisibility(View.GONE);
   						loadingText.setVisibility(View.GONE);
   						adapter.notifyDataSetChanged();
   					}
   				}, 2000);
   			}
   		}
   		
   		/**
   		 * 创建新建框
   		 */
   		public void PopNew(){
   			// Shows a full-width popup below relativeLayout1 with two actions; the listeners below
   			// capture this local window to dismiss it.
   			final LayoutInflater Inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
   			final View PopNew = Inflater.inflate(R.layout.flow_pop, null);
   			final View v = findViewById(R.id.relativeLayout1);
   			final PopupWindow mPopupWindow = new PopupWindow(PopNew, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);          
   			// A background drawable is set so the popup can be closed by a touch outside it or by
   			// the back key.
   			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());        
   			// 设置好参数之后再show
   			mPopupWindow.setFocusable(true);
   			mPopupWindow.setAnimationStyle(R.style.popAnimation);  	
   			mPopupWindow.showAsDropDown(v, 0, 0);
   			create = (Button)PopNew.findViewById(R.id.popText);
   			//点击事件
   			create.setOnClickListener(new View.OnClickListener() {	
   				@Override
   				public void onClick(final View view) {
   					// The first action only reveals the web view; no new page is loaded.
   					webview.setVisibility(View.VISIBLE);
   					mPopupWindow.dismiss();
   					
   				}
   			});
   			select = (Button)PopNew.findViewById(R.id.popText1);
   			select.setOnClickListener(new View.OnClickListener() {
   				public void onClick(final View view) {
   					// The second action opens work_flow_query, then closes the popup.
   					final Intent intent2 = new Intent(work_flownew.this,work_flow_query.class);
   					startActivity(intent2);
   					mPopupWindow.dismiss();
   					
   				}
   			});
   			
   		}
   		
   		/**
   		 * 重用按钮响应事件
   		 * @param view
   		 */
   		public void Function(final View view){
   			PopNew();
   		}
   		
}
