/*
 * Shows the user's message conversations as a pull-to-refresh list fetched from the server.
 * onCreate reads the server address and session from the "login" preferences and starts a first
 * load with Getlist. GetDataTask reloads the list on pull, on resume once the first load is done,
 * and on a "pushmsg" broadcast whose msgdata starts with "n^message". Both loaders post the same
 * form fields and turn the reply's JSON array into maps of strings held in the static mListItems,
 * which MyListAdapter reads to build rows. Tapping a row marks it read locally and opens
 * messageview; back opens an exit dialog through the parent activity, and an exit result logs out
 * and finishes.
 */
package com.td.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import com.td.lib.AsyncImageLoader;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.messageview;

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

public class messagelist extends Activity {
	
	/**
	 * Preferences file "login", from which OaUrl, Psession and Uid are read once in onCreate; a
	 * missing key becomes an empty string.
	 */
	private SharedPreferences Shared;
	private String Psession;
	/**
	 * Server base address; weburl, the avatar paths and the logout path are appended to it.
	 */
	private String OaUrl;
	private String Uid;
	private String weburl; 
	/**
	 * Set to 1 when Getlist finishes, so onResume refreshes only after the first load; onResume
	 * also runs right after onCreate, while this is still 0.
	 */
	private int firstload=0;
	/**
	 * Static, so one list is shared by every instance of this activity in the process; the
	 * adapter, the click handler and both loaders read or replace it.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private PullToRefreshListView mlistview;
	private ListView actualListView;
	private MyListAdapter adapter;
	/**
	 * Request code for the exit dialog; handleActivityResult decides only on resultCode and the
	 * exit extra.
	 */
	private static final int EXIT_DIALOG=1;
	private LinearLayout layout;
	private ImageView loadinggif;
	private TextView textnull;
	private AnimationDrawable anim;
	DataReceiver dataReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.messagelist);
		Shared = this.getSharedPreferences("login", MODE_PRIVATE);
		weburl=getString(R.string.url_message);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		Uid=Shared.getString("UID", "");
		layout=(LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif=(ImageView) findViewById(R.id.imageView2);
		loadinggif.setVisibility(View.VISIBLE);
		textnull=(TextView) findViewById(R.id.textnull);
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
   	 	filter.addAction("pushmsg");
   	 	// Registered here and unregistered in onDestroy, so push broadcasts reach the activity for
   	 	// its whole life.
   	 	registerReceiver(dataReceiver, filter);
		mlistview = (PullToRefreshListView) findViewById(R.id.messagelist);		
		actualListView = mlistview.getRefreshableView();		
		// A pull starts a new GetDataTask each time, since an AsyncTask instance can run only
		// once.
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});		
		// Stopping before starting restarts the frame animation, because start has no effect on an
		// AnimationDrawable that is already running.
		anim=(AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();	
		// First load; its onPostExecute hides the loading layout and sets firstload.
		new Getlist().execute();
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dataReceiver);
	}
	
	/**
	 * Runs getJSONArray on a worker thread and assigns the static list directly from there; the
	 * result handed to onPostExecute is that same list.
	 */
	private class Getlist extends AsyncTask <Void,Void,LinkedList<Map<String, Object>>>{
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {			
			try {				
				mListItems=getJSONArray(OaUrl+weburl);
			}catch (Exception e) {
				e.printStackTrace();											
			}								
			return mListItems;
		}
		/**
		 * An empty list hides the list view and shows textnull; GetDataTask later reverses this
		 * when it finds the view gone. The adapter is created in both cases so later refreshes can
		 * attach or notify it.
		 */
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
	    	layout.setVisibility(View.GONE);	    	
	    	try{	    			    	
	    		adapter=new MyListAdapter(getApplicationContext());
	    		if(mListItems.size()==0){
	    			actualListView.setVisibility(View.GONE);
	    			textnull.setVisibility(View.VISIBLE);
	    		}else{
	    			actualListView.setAdapter(adapter);
	    		}    		
	    	} catch(Exception e){  
	    		e.printStackTrace();
	    	}
	    	// Enables the refresh in onResume from now on.
	    	firstload=1;
	        super.onPostExecute(result);
		}
		
	};
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {		
		/**
		 * Built fresh for each task, so a failed refresh yields an empty or partial list rather
		 * than mixing old and new rows.
		 */
		private LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
		@Override
		protected Integer doInBackground(Void... params) {			
			// The rows are gathered in fresh, which replaces the shared list in onPostExecute on
			// the UI thread. On a non-200 reply or any exception the list ends empty or holds only
			// the items parsed before the failure. The task still returns 1 either way.
			String httpurl=OaUrl+weburl;
			HttpPost request = new HttpPost(httpurl);			 
		    List<NameValuePair> param = new ArrayList<NameValuePair>(); 
		    // P carries the session; getJSONArray sends the same three fields.
		    param.add(new BasicNameValuePair("P", Psession));
		    param.add(new BasicNameValuePair("ATYPE", "refreshList"));
		    param.add(new BasicNameValuePair("A", "loadList"));		    
		    try {			    	
		    	 HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8"); 
		    	 request.setEntity(entity);		  
				 HttpClient httpClient = new DefaultHttpClient(); 
				 HttpResponse httpResponse = httpClient.execute(request);
				 StringBuilder str =new StringBuilder();
				 // Any other status leaves fresh empty.
				 if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				 {			
					 // readLine drops the line breaks, so the body is joined into one string
					 // before it is parsed as JSON.
					 BufferedReader buffer = new BufferedReader (new InputStreamReader(httpResponse.getEntity().getContent())); 
					 String s=buffer.readLine(); 
					 while (s != null) { 
					     str.append(s); 
					     s = buffer.readLine(); 
					  }				 
					 String result = str.toString();
					 JSONArray array = new JSONArray(result);
			         int length = array.length();
			         for (int i = 0; i < length; i++) {
			             JSONObject item = array.getJSONObject(i);			             
			             String q_id=item.getString("q_id");
			             String read_flag=item.getString("read_flag");
			             String q_name=item.getString("q_name");
			             String send_time=item.getString("send_time");
			             String avatar=item.getString("avatar");
			             String content=item.getString("content");
			             String unread_num=item.getString("unread_num");
			             String online=item.getString("online");
			             String isfromme=item.getString("isfromme");
			             String isvoicemsg=item.getString("isvoicemsg");
				         Map<String, Object> map = new HashMap<String, Object>();
				         map.put("q_id", q_id);
				         map.put("read_flag", read_flag);
				         map.put("q_name", q_name);
				         map.put("send_time", send_time);
				         map.put("avatar", avatar);
				         map.put("content", content);
				         map.put("unread_num",unread_num);
				         map.put("online",online); 
				         map.put("isfromme",isfromme);
				         map.put("isvoicemsg",isvoicemsg);
				         fresh.add(map);
			         }				       
				 }	
				}catch(Exception e){
				e.printStackTrace();
				
				}		
			return 1;
		}
		@Override
		protected void onPostExecute(Integer result) {			
				// Replaced before the adapter is notified, so getCount and getView see the new
				// rows.
				mListItems = fresh;
				if(result==1)
				{
					// Only when the first load was empty: the view is shown again and the adapter
					// attached, since Getlist never attached it.
					if(actualListView.getVisibility()==View.GONE){
						actualListView.setVisibility(View.VISIBLE);
						textnull.setVisibility(View.GONE);
						actualListView.setAdapter(adapter); 						
					}else{
						adapter.notifyDataSetChanged();
					}
					
				}
				// Ends the pull indicator; it is also called when the task came from onResume or a
				// broadcast.
				mlistview.onRefreshComplete();			
				super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts the session form to path and copies each object of the returned JSON array into a map
	 * under the same ten keys. A non-200 status gives an empty list; a network, parse or
	 * missing-key error inside the try is printed and the rows parsed before it are returned.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception{ 
	LinkedList<Map<String, Object>> list=new LinkedList<Map<String, Object>>();
	HttpPost request = new HttpPost(path);
	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();	    
	params.add(new BasicNameValuePair("P", Psession));
	params.add(new BasicNameValuePair("ATYPE", "refreshList"));
	params.add(new BasicNameValuePair("A", "loadList"));
	try{		
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		request.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(request);
		StringBuilder str =new StringBuilder();
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{			
			 BufferedReader buffer = new BufferedReader (new InputStreamReader(httpResponse.getEntity().getContent())); 
			 String s=buffer.readLine(); 
			 while (s != null) { 
			     str.append(s); 
			     s = buffer.readLine(); 
			  }				 
			 String result = str.toString();
			 JSONArray array = new JSONArray(result);
	         int length = array.length();
	         for (int i = 0; i < length; i++) {
	             JSONObject item = array.getJSONObject(i);
	             // getString throws if any of the ten keys is missing, which ends the loop at that
	             // item.
	             String q_id=item.getString("q_id");
	             String read_flag=item.getString("read_flag");
	             String q_name=item.getString("q_name");
	             String send_time=item.getString("send_time");
	             String avatar=item.getString("avatar");
	             String content=item.getString("content");
	             String unread_num=item.getString("unread_num");
	             String online=item.getString("online");
	             String isfromme=item.getString("isfromme");
	             String isvoicemsg=item.getString("isvoicemsg");
		         Map<String, Object> map = new HashMap<String, Object>();
		         map.put("q_id", q_id);
		         map.put("read_flag", read_flag);
		         map.put("q_name", q_name);
		         map.put("send_time", send_time);
		         map.put("avatar", avatar);
		         map.put("content", content);
		         map.put("unread_num",unread_num);
		         map.put("online",online); 
		         map.put("isfromme",isfromme);
		         map.put("isvoicemsg",isvoicemsg);
		         list.add(map);
	         }	
		}	
        return list;  
	} 
	catch(Exception e){
		e.printStackTrace();
	} 
	return list;
	}
	
	/**
	 * Copies the whole stream into a byte array in reads of up to 1024 bytes until read returns
	 * -1, then closes both streams; a 2500-byte stream, for example, could arrive as 1024, 1024
	 * and 452 bytes.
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
	
	public final class ViewHolder{  
		    public TextView q_nameText;  
		    public TextView contentText;
		    public TextView send_timeText; 
		    public TextView q_idText;
		    public TextView click_count;
		    public TextView unread_numText;
		    public TextView read_flagText;
		    public ImageView attachView;
     }  
	
	/**
	 * Reads mListItems on every call rather than holding its own copy, so replacing the static
	 * list and calling notifyDataSetChanged is enough to refresh.
	 */
	public class MyListAdapter extends BaseAdapter{  
		
		private LayoutInflater inflater;
		private AsyncImageLoader asyncImageLoader;
		
		public MyListAdapter(Context context){		  	
			this.inflater=LayoutInflater.from(context);
			asyncImageLoader= new AsyncImageLoader();
			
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on every call and convertView is not reused, so each row
			// starts from the layout defaults and colours set below never carry over to another
			// row.
			final View view =  inflater.inflate(R.layout.messageitem, null);
			TextView q_nameText=(TextView)view.findViewById(R.id.q_nameText);
			final TextView contentText=(TextView)view.findViewById(R.id.contentText);
			TextView send_timeText=(TextView)view.findViewById(R.id.send_timeText);
			TextView q_idText=(TextView)view.findViewById(R.id.q_idText);
			TextView unread_numText=(TextView)view.findViewById(R.id.unread_numText);
			TextView read_flagText=(TextView)view.findViewById(R.id.read_flagText);
			final ImageView avatar=(ImageView) view.findViewById(R.id.chatavatar);			
			// content is parsed as HTML, so tags in it are rendered rather than shown as text.
			q_nameText.setText((String)mListItems.get(position).get("q_name"));			
			String content=(String)mListItems.get(position).get("content");		  
			contentText.setText(Html.fromHtml(content));					
			send_timeText.setText((String)mListItems.get(position).get("send_time"));
			q_idText.setText((String)mListItems.get(position).get("q_id"));
			unread_numText.setText((String)mListItems.get(position).get("unread_num"));
			read_flagText.setText((String)mListItems.get(position).get("read_flag"));
			String read_flag=(String)mListItems.get(position).get("read_flag");
			String avatarurl=(String)mListItems.get(position).get("avatar");
			String online=(String)mListItems.get(position).get("online");
			String unread_num=(String)mListItems.get(position).get("unread_num");
			String isfromme=(String)mListItems.get(position).get("isfromme");
			String isvoicemsg=(String)mListItems.get(position).get("isvoicemsg");
			// Voice messages are coloured by sender: received ones red, sent ones gray; other
			// messages keep the layout colour. The hex string is split into channel pairs, so "aa"
			// gives 170 and the colour is rgb(170, 0, 0).
			if(isvoicemsg.equals("1")&&isfromme.equals("0")){
				String color="aa0000";
				int red=Integer.valueOf(color.substring(0, 2), 16).intValue();
				int green=Integer.valueOf(color.substring(2, 4), 16).intValue();
				int blue=Integer.valueOf(color.substring(4, 6), 16).intValue();
				contentText.setTextColor(Color.rgb(red, green, blue));
			}else if(isvoicemsg.equals("1")&&isfromme.equals("1")){
				contentText.setTextColor(Color.GRAY);
			}
			
			// An empty unread_num, such as the one ClickEvent writes, leaves the badge at its
			// layout visibility.
			if(unread_num.length()>0){
				unread_numText.setVisibility(View.VISIBLE);
			}
			
			// Avatar values "0" and "1" select bundled images; any other value is a path appended
			// to OaUrl.
			if(avatarurl.equals("0")){
				avatar.setImageResource(R.drawable.avatar00);
			}else if(avatarurl.equals("1")){
				avatar.setImageResource(R.drawable.avatar11);
			}else{
				//头像
				if(OaUrl.startsWith("http://")){
		        	avatarurl="http://"+OaUrl.substring(7)+avatarurl;
		        	// The tag is the exact string passed to loadDrawable, which is how the
		        	// callback finds this ImageView again.
		        	avatar.setTag(avatarurl+"&P="+Psession);
		    	}else if(OaUrl.startsWith("https://")){
		        	avatarurl="https://"+OaUrl.substring(8)+avatarurl;
		        	avatar.setTag(avatarurl+"&P="+Psession);
		    	}			
				Drawable cachedImage=asyncImageLoader.loadDrawable(avatarurl+"&P="+Psession, new AsyncImageLoader.ImageCallback() {  
	                  
	                    // Searches only inside this row for a view tagged with the loaded URL; if
	                    // the tag is unset or different, the image is not shown.
	                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {  
	                        ImageView imageViewByTag = (ImageView) view.findViewWithTag(imageUrl);  
	                        if (imageViewByTag != null) {  
	                            imageViewByTag.setImageDrawable(imageDrawable);  
	                        }  
	                    }  
	                });
				// A null return means the image is not available yet, so a placeholder is shown
				// until the callback replaces it.
				if(cachedImage==null){
					avatar.setImageResource(R.drawable.avatar0);
				}else{
					avatar.setImageDrawable(cachedImage);
				}
			}
			//在线状态
			if(online.equals("0")){
				// Offline contacts get the grayscale filter below.
				avatar.setColorFilter(new ColorMatrixColorFilter(IMG_NOTONLINE));				
			}
			// Unread conversations get a yellow background.
			if(read_flag.equals("0")){
				view.setBackgroundColor(Color.rgb(251, 221, 85));
			}
			return view;  			
		
		} 
	} 	
	
	/**
	 * Colour matrix whose red, green and blue rows use the same weights, so every output channel
	 * is the same mix of the input channels and the image turns gray; alpha passes through
	 * unchanged.
	 */
	public static final float[] IMG_NOTONLINE = new float[] {  // 不在线
		0.338F,0.339F,0.332F,0,0,
        0.338F,0.339F,0.332F,0,0,
        0.338F,0.339F,0.332F,0,0,
        0,0,0,1,0
	};
	
	public void OnBackToMain(View view) {  //返回事件
		finish();
	}
	
	private class ClickEvent implements AdapterView.OnItemClickListener{		
		@Override			
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
							
			  TextView q_idText=(TextView)view.findViewById(R.id.q_idText);
			  TextView q_nameText=(TextView)view.findViewById(R.id.q_nameText);
			  // An unread row is replaced by a copy with read_flag "1" and an empty unread_num, so
			  // after notifyDataSetChanged it loses the yellow background. Only the local list
			  // changes; the next reload puts the server's values back.
			  if(mListItems.get(position).get("read_flag").equals("0")){
					Map<String, Object> map = new HashMap<String, Object>();		    			         
			        map.put("q_id", mListItems.get(position).get("q_id"));
			        map.put("q_name", mListItems.get(position).get("q_name"));
			        map.put("send_time", mListItems.get(position).get("send_time"));
			        map.put("avatar", mListItems.get(position).get("avatar"));
			        map.put("online", mListItems.get(position).get("online"));
			        map.put("content", mListItems.get(position).get("content"));
			        map.put("unread_num","");
			        map.put("read_flag","1");
			        map.put("isfromme",mListItems.get(position).get("isfromme"));
			        map.put("isvoicemsg", mListItems.get(position).get("isvoicemsg"));
			        mListItems.set(position,map);	
			  }
			  adapter.notifyDataSetChanged();
			  // q_id and q_name are read from the clicked row's text views, which getView filled
			  // from the same map.
			  String q_id=(String)q_idText.getText(); 
			  String q_name=(String)q_nameText.getText();
			  Intent  intent = new Intent (messagelist.this,messageview.class);
			  intent.putExtra("q_id", q_id);
			  intent.putExtra("q_name", q_name);
			  intent.putExtra("chooseintent", 1);
			  startActivity(intent);
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// Skips the first onResume after onCreate, while Getlist is still loading; later resumes,
		// such as returning from messageview, reload the list.
		if(firstload==1){
			new GetDataTask().execute();			
		}
		super.onResume();
	}
	
	public boolean onKeyDown (int keyCode, KeyEvent event) {
	    // Only the first back press, not its auto-repeats, opens the exit dialog, and the key is
	    // then consumed. getParent() means this activity is expected to run inside a parent
	    // activity, which receives the dialog's result.
	    if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
	    	Intent intent=new Intent (messagelist.this,exitdialog.class);
	    	getParent().startActivityForResult(intent,EXIT_DIALOG);
	    }else {
	        return super.onKeyDown(keyCode, event);
	    }
	    return true;
	}
	
	/**
	 * Logs out and finishes only when resultCode is 1 and the exit extra is 1; the extra defaults
	 * to 0, and data must not be null when resultCode is 1.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode ==1) {
			int exitcode=data.getIntExtra("exit", 0);
			if(exitcode==1){
				// logout runs on a worker thread, and finish does not wait for it.
				new logoutasync().execute();
				finish();
			}
		}
	}
	
	private class logoutasync extends AsyncTask <Void,Void,Integer>{
		@Override
		protected Integer doInBackground(Void... arg0) {						
			logout();
			return 1;
		}
		protected void onPostExecute(Integer result) {
			 super.onPostExecute(result);
		}
		
	};
	
	/**
	 * Posts the user id under LOGIN_UID to the logout path under OaUrl and only logs the reply
	 * body; failures are printed and otherwise ignored. It makes a network call, so it must run
	 * off the UI thread, as logoutasync does.
	 */
	public void logout(){  
		 String httpurl = OaUrl+getString(R.string.LOGIN_UID);
		 HttpPost request = new HttpPost(httpurl);			 
		 List<NameValuePair> params = new ArrayList<NameValuePair>();		 
		 params.add(new BasicNameValuePair("LOGIN_UID", Uid));
		 
		 try{
			
			 HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			 request.setEntity(entity);		  
			 HttpClient httpClient = new DefaultHttpClient();  
			 HttpResponse httpResponse = httpClient.execute(request);
			 StringBuilder str =new StringBuilder();
			 if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			 {				 
				 BufferedReader buffer = new BufferedReader (new InputStreamReader(httpResponse.getEntity().getContent())); 
				 String s=buffer.readLine(); 
				 while (s != null) { 
				     str.append(s); 
				     s = buffer.readLine(); 
				  }			 
				 String result = str.toString();
				 Log.d("d",result);
				 
			
			 }
			} 
		 	catch(Exception e){
			e.printStackTrace();
		 } 
		 
} 
	private class DataReceiver extends BroadcastReceiver {
   	 
        @Override
        public void onReceive(Context context, Intent intent) {         	
        	// Reloads only for push data starting with "n^message"; a broadcast without the
        	// msgdata extra throws on startsWith.
        	String msgdata=intent.getStringExtra("msgdata");  
        	if(msgdata.startsWith("n^message")){
        		new GetDataTask().execute();
        	}
        }      
  }  
	   
}
