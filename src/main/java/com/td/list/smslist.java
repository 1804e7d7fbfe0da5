/*
 * Loads the user's pending messages from the server with a form POST, shows them in a
 * pull-to-refresh list, and opens a screen chosen by message type when a row is tapped. onResume
 * and a pull-down each run a background task that calls getsmslist and then replaces the shared
 * mListItems field on the UI thread. The adapter reads that field directly. A tap stores the row's
 * q_id in sms_id before ReadSms posts it, then drops the row locally. The back key opens an exit
 * dialog, and a confirmed exit posts a logout and finishes.
 */
package com.td.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import com.android.TongDa.exitdialog;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.smsview;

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

public class smslist extends Activity{
	private PullToRefreshListView mlistview;   //下拉列表
	private LinkedList<Map<String, Object>> mListItems; //数据列表
	/**
	 * OaUrl, Psession and Uid come from the "login" preferences and fall back to empty strings.
	 * weburl and weburlout are resource paths appended to OaUrl to form every request URL. sms_id
	 * is written by a row tap and read by readsms on a worker thread.
	 */
	private String weburl,OaUrl,Psession,sms_id,weburlout,Uid;
	private MyListAdapter adapter;
	/**
	 * This is the inner ListView of the pull-to-refresh widget. Its visibility, not the contents
	 * of mListItems, decides whether GetDataTask attaches the adapter.
	 */
	private ListView actualListView;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private TextView textnull;
	private SharedPreferences Shared;
	private LinearLayout layout;
	/**
	 * Request code that onActivityResult matches to recognise the reply from the exit dialog.
	 */
	private static final int EXIT_DIALOG = 1;
	/**
	 * Only builds views and listeners here. The first data load is left to onResume, which runs
	 * after onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		//对Activity的生命周期
		super.onCreate(savedInstanceState);
		//绑定布局
		setContentView(R.layout.smslist);
		// These values are read once, so a later change to the "login" preferences is not seen
		// until the activity is created again.
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		weburl = getString(R.string.sms_url);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		weburlout = getString(R.string.LOGIN_UID);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
        loadinggif.setVisibility(View.VISIBLE); //加载加载动画
        textnull = (TextView) findViewById(R.id.textnull);
		//获得ListView对象
		mlistview = (PullToRefreshListView) findViewById(R.id.smslistview);
		//获取ListView对象，通过调用这个我们从ListView容器中获得一个实际的ListView
		actualListView = mlistview.getRefreshableView();
        // The loading image's background must be an AnimationDrawable or this cast throws.
        // Stopping before starting makes the animation begin again from its first frame.
        anim = (AnimationDrawable) loadinggif.getBackground();
        anim.stop();
        anim.start(); //开始播放动画
		// The adapter holds no list of its own. It reads mListItems at each call, so it is
		// attached to the ListView only once a task has filled that field.
		adapter = new MyListAdapter(this);
		// Starts empty so getCount returns 0 until the first load completes.
		mListItems = new LinkedList<Map<String,Object>>();			
		actualListView.setOnItemClickListener(new ClickEvent());
		// A pull-down runs GetDataTask, whose onPostExecute calls onRefreshComplete to end the
		// widget's refresh state.
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
		    public void onRefresh() {
				new GetDataTask().execute();
			}
		});
	}
	
/**
 * Copies the whole stream into memory in 1024-byte chunks until read returns -1, then closes both
 * streams and returns the bytes. For example, a 2500-byte stream is written as chunks of 1024,
 * 1024 and 452 bytes.
 */
public static byte[] readStream(InputStream inputStream) throws Exception {    
        ByteArrayOutputStream bout = new ByteArrayOutputStream();    
        byte[] buffer = new byte[1024];    
        int len = 0;    
        while( (len=inputStream.read(buffer)) != -1){    
            bout.write(buffer, 0, len);    
        }    
        bout.close();    
        inputStream.close();    
            
        return bout.toByteArray();    
    } 
    
    /**
     * Returns a new list, which the tasks put in place of mListItems on the UI thread. A non-200
     * reply or an exception leaves it empty. A failure part way through the array keeps only the
     * items added before it. Each element must be a JSON object with all six string keys, or
     * getString throws and parsing stops.
     */
    public LinkedList<Map<String, Object>> getsmslist(){
    	LinkedList<Map<String, Object>> list = new LinkedList<Map<String,Object>>();
    	// Same endpoint that readsms posts to. The ATYPE and A values below decide that this
    	// request loads the list.
    	String httpurl = OaUrl + weburl; //服务器地址
        //创建httppost对象
        HttpPost request = new HttpPost(httpurl);
        //创建一个List来放置键值对
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        //添加键值对参数
        //添加Psession参数
        param.add(new BasicNameValuePair("P",Psession));
        param.add(new BasicNameValuePair("ATYPE","refreshList"));
        //添加操作参数
        param.add(new BasicNameValuePair("A","loadList"));
        
        try {
        	//在添加参数之前定义编码
        	HttpEntity entity = new UrlEncodedFormEntity(param,"UTF-8");
        	//添加参数
        	request.setEntity(entity);
        	// A new DefaultHttpClient is made on each call, and nothing is reused between
        	// requests.
        	HttpClient httpClient = new DefaultHttpClient();
        	HttpResponse httpResponse = httpClient.execute(request);
        	
        	StringBuilder str = new StringBuilder();
        	
        	if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//如果开启成功就
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(
								httpResponse.getEntity().getContent()));
				// readLine strips line terminators, so the lines are joined into one string with
				// no newlines before JSON parsing.
				String s = buffer.readLine();
				while (s != null) {
					str.append(s); //追加字符串
					s = buffer.readLine();
				}
				//JSON开始
				String result = str.toString();
				// The body must be a top-level JSON array. A JSON object or any other text throws
				// here and ends in the catch below.
				JSONArray array = new JSONArray(result);
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = array.getJSONObject(i);
										
					String q_id = item.getString("q_id");
					String sms_url = item.getString("sms_url");
					String time = item.getString("time");
					String from_name = item.getString("from_name");
					String content = item.getString("content");
					String sms_type = item.getString("sms_type");
										
					// Each row map stores the six fields as strings under the same keys that the
					// adapter's getView reads back.
					Map<String,Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("sms_url", sms_url);
					map.put("time", time);
					map.put("from_name", from_name);
					map.put("content", content);
					map.put("sms_type", sms_type);
										
					list.add(map);	
				}
			}
        } catch (Exception e) {
        	//捕捉到异常输出调试
        	e.printStackTrace();
		}
        return list;
    }
 
	@Override
	protected void onResume(){
		// The full load runs on every resume. Returning from a message screen therefore reloads
		// the list from the server and replaces any rows removed locally.
		new getlist().execute();
		super.onResume();
	}
	
	
	public void OnBackToMain(View view){
		finish();
	}

	
	/**
	 * Only the first back-key event (repeat count 0) is intercepted. It opens the exit dialog and
	 * returns true to consume the key, so the default handler does not finish the activity. Other
	 * keys, and auto-repeats of back, go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent exit = new Intent(smslist.this,exitdialog.class);
			startActivityForResult(exit, EXIT_DIALOG);
		}
		else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Only the exit dialog's reply is handled. An "exit" extra of 1 starts the logout post in the
	 * background and finishes at once, without waiting for the reply. Any other value, or a
	 * missing extra that defaults to 0, leaves the activity open.
	 */
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        if (requestcode == EXIT_DIALOG) {
            int ret = data.getIntExtra("exit", 0);
            if (ret == 1) {
                //退出登录并结束
            	new logoutasync().execute();
            	finish();
            }
        }
    }
	
    /**
     * Count and items come straight from the outer mListItems field. Replacing or shrinking that
     * field must therefore be followed by notifyDataSetChanged on the UI thread.
     */
    public class MyListAdapter extends BaseAdapter{

    	private LayoutInflater inflater;
    	
    	public MyListAdapter(Context context){

    		this.inflater = LayoutInflater.from(context);
    	}
    	
    	
    	
    	@Override
		public int getCount() {
			// Never null after onCreate, because getsmslist always returns a list, even on
			// failure.
			return mListItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {//取在列表中与指定索引对应的行id
			// The row id is just the position, so ids shift down by one for every row below a
			// removed row.
			return arg0;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

        	// A new row view is inflated on every call, and the passed-in convertView is not
        	// reused.
        	convertView =  inflater.inflate(R.layout.smsitem, null);
	    	TextView from_name = (TextView) convertView.findViewById(R.id.from_name); 
	    	TextView time = (TextView) convertView.findViewById(R.id.time); 
	    	TextView content = (TextView) convertView.findViewById(R.id.content); 
	    	// sms_url, sms_type and q_id are also written into the row's views. ClickEvent reads
	    	// them back from the tapped view rather than from mListItems.
	    	TextView sms_url = (TextView) convertView.findViewById(R.id.sms_url); 
	    	TextView sms_typeText = (TextView) convertView.findViewById(R.id.sms_type); 
	    	TextView q_idText = (TextView) convertView.findViewById(R.id.q_idText); 
	    	
	    	time.setText((String)mListItems.get(position).get("time"));
	    	content.setText((String)mListItems.get(position).get("content"));
	    	from_name.setText((String)mListItems.get(position).get("from_name"));
	    	sms_typeText.setText((String)mListItems.get(position).get("sms_type"));
	    	q_idText.setText((String)mListItems.get(position).get("q_id"));
	    	sms_url.setText((String)mListItems.get(position).get("sms_url"));
	    	
	    	return convertView;
		
		}
		
	}
    
    /**
     * Posts the stored sms_id with ATYPE readsms to the same endpoint as the list load. It returns
     * the joined response body, or an empty string on a non-200 reply or any exception. The id
     * comes from the field at the time the task runs, not from a parameter.
     */
    public String readsms(){
    	String result = "";
    	String httpurl = OaUrl + weburl; //服务器地址
        //创建httppost对象
        HttpPost request = new HttpPost(httpurl);
        //创建一个List来放置键值对
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        //添加键值对参数
        //添加Psession参数
        param.add(new BasicNameValuePair("P",Psession));
        param.add(new BasicNameValuePair("ATYPE","readsms"));
        //添加短信ID参数
        param.add(new BasicNameValuePair("SMS_ID",sms_id));
        
        try {
        	//在添加参数之前定义编码
        	HttpEntity entity = new UrlEncodedFormEntity(param,"UTF-8");
        	//添加参数
        	request.setEntity(entity);
        	HttpClient httpClient = new DefaultHttpClient();
        	HttpResponse httpResponse = httpClient.execute(request);
        	
        	StringBuilder str = new StringBuilder();
        	
        	if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//如果开启成功就
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(
								httpResponse.getEntity().getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s); //追加字符串
					s = buffer.readLine();
				}
				
				result = str.toString();
			}
        } catch (Exception e) {
        	//捕捉到异常输出调试
        	e.printStackTrace();
		}
        return result;
    }
    
  //下拉刷新的异步类
    private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			// onPostExecute puts the new list in place, notifies the adapter, and attaches it to
			// the list that an empty first load hid.
			return getsmslist();
		}

		
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> mListItems) {
			//由于内部类的关系，将mListItems定义成了全局的，而这里又将它作为了一个参数
			smslist.this.mListItems = mListItems;
			//更新数据
			if(actualListView.getVisibility() == View.GONE && mListItems.size() > 0){
				actualListView.setVisibility(View.VISIBLE); //显示列表
				textnull.setVisibility(View.GONE);
				actualListView.setAdapter(adapter);
			}
			// Runs for every result, including an empty one, and is followed by onRefreshComplete
			// to end the pull-to-refresh state.
			adapter.notifyDataSetChanged();
			//刷新完成
			mlistview.onRefreshComplete();
			super.onPostExecute(mListItems);
		}

	}
  //getlist的异步类
    private class getlist extends AsyncTask<Void,Void, LinkedList<Map<String, Object>>>{

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... arg0) {
			return getsmslist();
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			mListItems = result;
			// The animation is stopped and the loading layout hidden for every result, whether the
			// load succeeded or not.
			anim.stop();
			layout.setVisibility(View.GONE);
			// An empty list, which covers no messages, a non-200 reply or a failure, hides the
			// ListView and shows the empty-text view. GetDataTask reverses this later if a refresh
			// returns rows.
			if(mListItems.size() == 0){
				actualListView.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
			}else{
				actualListView.setVisibility(View.VISIBLE); //显示列表
				textnull.setVisibility(View.GONE);
				actualListView.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
    	
    }
    
    /**
     * Runs logout off the UI thread. The returned 1 is not read by onPostExecute beyond passing it
     * to the superclass.
     */
    private class logoutasync extends AsyncTask<Void,Void,Integer>{

		@Override
		protected Integer doInBackground(Void... arg0) {
			logout();
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
    	
    }
    
  //点击事件
  	private class ClickEvent implements AdapterView.OnItemClickListener{
  		@Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    final TextView sms_urlText = (TextView) view.findViewById(R.id.sms_url);//查找控件
                                    final TextView sms_typeText = (TextView) view.findViewById(R.id.sms_type);//查找控件
                                    final TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
                                    
                                    String sms_url = (String) sms_urlText.getText(); //获得text内容
                                    String sms_type = (String) sms_typeText.getText(); //获得text内容
                                    
                                    // Must be set before ReadSms is started, since readsms takes
                                    // the id from this field.
                                    sms_id = (String)q_idText.getText();
                                    new ReadSms().execute();
                                    if(sms_type.equals("1")){
                                                    Intent intent = new Intent(smslist.this,notifylist.class);
                                                    startActivity(intent);
	                                    mListItems.remove(position);
	                                    adapter.notifyDataSetChanged();
                                    }else if(sms_type.equals("2")){
    	                                    Intent intent = new Intent(smslist.this,emaillist.class);
    	                                    startActivity(intent);
    	                                    mListItems.remove(position);
    	                                    adapter.notifyDataSetChanged();
                                    }else if(sms_type.equals("5")){
    	                                    Intent intent = new Intent(smslist.this,calendarlist.class);
    	                                    startActivity(intent);
    	                                    mListItems.remove(position);
    	                                    adapter.notifyDataSetChanged();
                                    }else if(sms_type.equals("13")){
    	                                    Intent intent = new Intent(smslist.this,diarylist.class);
    	                                    startActivity(intent);
    	                                    mListItems.remove(position);
    	                                    adapter.notifyDataSetChanged();
                                    }else if(sms_type.equals("14")){
    	                                    Intent intent = new Intent(smslist.this,newslist.class);
    	                                    startActivity(intent);
    	                                    mListItems.remove(position);
    	                                    adapter.notifyDataSetChanged();
                                    }else if(sms_type.equals("7")||sms_type.equals("40")||sms_type.equals("41")){
    	                                    Intent intent = new Intent(smslist.this,work_flownew.class);
    	                                    startActivity(intent);
    	                                    mListItems.remove(position);
    	                                    adapter.notifyDataSetChanged();
                                    }
	                                else {
	                                                //创建一个intent
		                                    Intent intent = new Intent(smslist.this, smsview.class);
		                                    intent.putExtra("sms_url", sms_url);
		                                    //启动新的Activity
		                                    startActivity(intent);
		                                    mListItems.remove(position);
		                                    adapter.notifyDataSetChanged();
                                    }
                    }
	}
  	
  //退出登录
  	public void logout(){
  		// Posts LOGIN_UID set to Uid to OaUrl plus the LOGIN_UID resource path. On a 200 reply it
  		// only logs the body under tag "d". Any failure is printed and ignored, and the caller
  		// finishes the activity without waiting for it.
  		String httpurl = OaUrl + weburlout; //服务器地址
        //创建httppost对象
        HttpPost request = new HttpPost(httpurl);
        //创建一个List来放置键值对
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        //添加键值对参数
        //添加用户ID参数
        params.add(new BasicNameValuePair("LOGIN_UID",Uid));
        try {
        	//在添加参数之前定义编码
        	HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
        	//添加参数
        	request.setEntity(entity);
        	HttpClient httpClient = new DefaultHttpClient();
        	HttpResponse httpResponse = httpClient.execute(request);
        	
        	StringBuilder str = new StringBuilder();
        	
        	if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//如果开启成功就
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(
								httpResponse.getEntity().getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s); //追加字符串
					s = buffer.readLine();
				}
				String result = str.toString();
				//请求成功之后输出调试信息
				Log.d("d",result);
			} 			
		} catch (Exception e) {
			e.printStackTrace();
		}
  	}
  	
  	/**
  	 * Sends the read notice in the background, and the returned body is not used.
  	 */
  	private class ReadSms extends AsyncTask<Void,Void,String>{

		@Override
		protected String doInBackground(Void... arg0) {
			return readsms();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
  		
  		
  	}
    
}
