/*
 * Shows the signed-in user's mail list from the OA server and keeps it current. onCreate reads the
 * server address and session from the "login" preferences, then runs Getlist, which posts a
 * loadList request and fills the shared static mListItems. A pull runs GetDataTask, which posts
 * getNew with the newest q_id and puts the new mail at the head. The footer button or scrolling to
 * the end schedules getMore 2000 ms later, which posts the current row count and appends the next
 * rows. MyListAdapter draws rows straight from mListItems. newsnum carries the count of new mail
 * from GetDataTask to showtoast, which resets it.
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
import com.android.TongDa.newemail;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.emailview;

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

public class emaillist extends Activity  implements AbsListView.OnScrollListener{
	/**
	 * Preferences file "login", read once in onCreate for the server address and session.
	 */
	private SharedPreferences Shared;
	private String weburl;
	private String OaUrl;
	/**
	 * Session value sent as the "P" parameter on each of the three kinds of request.
	 */
	private String Psession;
	private LinearLayout layout;
	private RelativeLayout morebutton;
	private TextView moretext;
	private ImageView loadinggif;
	private TextView textnull;
    private ListView actualListView;
	private AnimationDrawable anim;
	/**
	 * Rows shown by the list, each a map of nine string fields keyed by the JSON names. Being
	 * static, it is shared by every instance of this activity, and the tasks, getMore, the adapter
	 * and ClickEvent all read or change it.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private MyListAdapter  adapter;
	private PullToRefreshListView mlistview;
    private ImageView mTopImageView;
	private TextView loadingText;
	private View moreview;
	private ProgressBar moreprogress;
	/**
	 * Number of new mail from the last refresh. It is set in GetDataTask's background step and
	 * read, then set back to 0, by showtoast.
	 */
	private static int newsnum;
	private float density;
	private Handler handler;
	/**
	 * Position of the last row on screen, kept by onScroll for the end-of-list check in
	 * onScrollStateChanged.
	 */
	private int lastVisibleIndex;
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);       
    	setContentView(R.layout.emaillist);
		Shared = getSharedPreferences("login", MODE_PRIVATE); 
		OaUrl=Shared.getString("OaUrl", ""); 
		Psession=Shared.getString("Psession","");
		// Every request posts to OaUrl followed by this string; the "A" parameter tells the server
		// which list operation is wanted.
		weburl=getString(R.string.url_email);
  	    layout = (LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif = (ImageView)findViewById(R.id.imageView2); 
		textnull=(TextView)findViewById(R.id.textnull);
		// The footer is inflated once here but only attached by Getlist when the first load
		// returns ten rows or more.
		moreview=this.getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton=(RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
		moreprogress=(ProgressBar)moreview.findViewById(R.id.pg);
		moretext=(TextView)moreview.findViewById(R.id.textView1);
		loadingText=(TextView)moreview.findViewById(R.id.loadingText);
		mlistview=(PullToRefreshListView)findViewById(R.id.emaillist);
		mTopImageView = (ImageView)findViewById(R.id.btn_backtotop);
		loadinggif.setVisibility(View.VISIBLE);
		handler=new Handler();
		mlistview.setBackToTopView(mTopImageView);
    	actualListView = mlistview.getRefreshableView();
		// A pull on the list runs GetDataTask, which ends the pull animation itself through
		// onRefreshComplete.
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
		@Override
		public void onRefresh()
		{
		new GetDataTask().execute();
		}
		});
	 // The button hides itself and shows the progress bar and loading text, then 2000 ms later
	 // getMore runs on the thread of the handler, which was made on the main thread in onCreate.
	 // After it returns, the footer controls are restored and the list redrawn.
	 morebutton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		moreprogress.setVisibility(View.VISIBLE);
		morebutton.setVisibility(View.GONE);
		loadingText.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
		public void run() {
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
	// Stopping before starting restarts the loading animation from its first frame; it runs until
	// Getlist's onPostExecute stops it.
	anim = (AnimationDrawable)loadinggif.getBackground();
	anim.stop();
	anim.start();
	 // The first load starts only after the refresh and footer listeners are set.
	 new Getlist().execute();
 	 density  = getResources().getDisplayMetrics().density; 
  	 actualListView.setOnItemClickListener(new ClickEvent());
   	 // The activity is its own scroll listener; getMore removes it once the server reports that no
   	 // more data is left.
   	 actualListView.setOnScrollListener(this);
   	 actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
   	 
	}
    
    /**
     * Posts loadList, joins the body's lines with no separators, parses it as a JSON array and
     * turns each element into a nine-field map. It returns a new list, never null: empty on a
     * non-200 status, and on any caught failure, such as a missing key, it keeps the rows built
     * before the failure.
     */
    public LinkedList<Map<String,Object>> getJSONArray(String path) throws Exception{ 
    	LinkedList<Map<String,Object>> list= new LinkedList<Map<String, Object>>();  
    	HttpPost request = new HttpPost(path);

         List<NameValuePair> params = new ArrayList<NameValuePair>();             
         params.add(new BasicNameValuePair("P",Psession));
         params.add(new BasicNameValuePair("ATYPE","refreshList"));
         params.add(new BasicNameValuePair("A","loadList"));
        try {             
         HttpEntity entity=new UrlEncodedFormEntity(params,"UTF-8");             
         request.setEntity(entity);             
         HttpClient httpClient = new DefaultHttpClient();             
         HttpResponse httpResponse=httpClient.execute(request);             
         StringBuilder str = new StringBuilder();             
         // Only a 200 response is read; any other status falls through to the empty list.
         if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){                 
     BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                					                	
                 String s = buffer.readLine();                 
                 while(s!=null){                                          
                      str.append(s);                     
                      s= buffer.readLine();               
                 }                
                 String result=str.toString();
 					JSONArray emailArray = new JSONArray(result);
					int length =emailArray.length();
					for (int i=0;i<length;i++)
					{
                     JSONObject item=emailArray.getJSONObject(i);
	                 // getString throws when a key is absent, which ends the loop and leaves only
	                 // the earlier rows.
	                 String q_id=item.getString("q_id");
	                 String read_flag=item.getString("read_flag");
	                 String subject=item.getString("subject");
	                 String send_time=item.getString("send_time");
	                 String from_name=item.getString("from_name");
	                 String has_attachment=item.getString("has_attachment");
	                 String important_desc=item.getString("important_desc");
	                 String is_webmail=item.getString("is_webmail");
	                 String from_user_id=item.getString("from_user_id");
					 Map<String,Object> map = new HashMap<String,Object>();
					 map.put("q_id", q_id);
				     map.put("read_flag",read_flag);
				     map.put("subject", subject);
				     map.put("send_time",send_time);
				     map.put("from_name", from_name);
				     map.put("has_attachment",has_attachment);
				     map.put("important_desc",important_desc);
				     map.put("is_webmail",is_webmail);
				     map.put("from_user_id",from_user_id);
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
     * Asks for the next page by sending the number of rows already held as CURRITERMS, then
     * appends the parsed rows to mListItems and redraws. Failures are caught and printed, so on
     * error the list stays as it was.
     */
    public void getMore(String path) throws Exception{ 
    	HttpPost request = new HttpPost(path);

         List<NameValuePair> params = new ArrayList<NameValuePair>();             
         params.add(new BasicNameValuePair("P",Psession));
         params.add(new BasicNameValuePair("ATYPE","refreshList")); 
         params.add(new BasicNameValuePair("A","getMore")); 
         // For example, with 10 rows held the server receives CURRITERMS "10".
         params.add(new BasicNameValuePair("CURRITERMS",String.valueOf(mListItems.size()))); 
        try {             
         HttpEntity entity=new UrlEncodedFormEntity(params,"UTF-8");             
         request.setEntity(entity);             
         HttpClient httpClient = new DefaultHttpClient();             
         HttpResponse httpResponse=httpClient.execute(request);             
         StringBuilder str = new StringBuilder();             
         if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){                 
     BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                					                	
                 String s = buffer.readLine();                 
                 while(s!=null){                                          
                      str.append(s);                     
                      s= buffer.readLine();               
                 }                
                String result=str.toString();
                // When the server answers "NOMOREDATA", the scroll listener and the button's click
                // listener are removed so neither can call getMore again, and the footer text says
                // all mail is loaded. That text then reaches the JSON parse below, which throws
                // for it; the exception is caught, so no rows are added.
                if (result.equals("NOMOREDATA"))
	                {
	                	actualListView.setOnScrollListener(null);
	                	morebutton.setOnClickListener(null);
	                	moretext.setText(R.string.all_been_loaded);
	                	moreview.setFadingEdgeLength(0);
	                }
				
				
                JSONArray emailArray = new JSONArray(result);
				int length =emailArray.length();
				for (int i=0;i<length;i++)
				{
                  JSONObject item=emailArray.getJSONObject(i);
                  String q_id=item.getString("q_id");
                  String read_flag=item.getString("read_flag");
                  String subject=item.getString("subject");
                  String send_time=item.getString("send_time");
                  String from_name=item.getString("from_name");
                  String has_attachment=item.getString("has_attachment");
                  String important_desc=item.getString("important_desc");
                  String is_webmail=item.getString("is_webmail");
                  String from_user_id=item.getString("from_user_id");
					 Map<String,Object> map = new HashMap<String,Object>();
					 map.put("q_id", q_id);
				     map.put("read_flag",read_flag);
				     map.put("subject", subject);
				     map.put("send_time",send_time);
				     map.put("from_name", from_name);
				     map.put("has_attachment",has_attachment);
				     map.put("important_desc",important_desc);
				     map.put("is_webmail",is_webmail);
				     map.put("from_user_id",from_user_id);
                     // New pages go at the tail, after the rows already shown.
                     mListItems.add(map);
				}
                adapter.notifyDataSetChanged();
		
	         }         
	} catch (Exception e) {
		e.printStackTrace();
	   }}

	/**
	 * Loads the first page off the main thread, then on the main thread picks what to show: the
	 * empty message, or the list with or without the footer.
	 */
	private class Getlist extends AsyncTask<Void, Void,LinkedList<Map<String,Object>>> {
		@Override
		protected LinkedList<Map<String,Object>> doInBackground(Void... param) {
			try {
				// The result replaces the shared list outright, so any rows from earlier are
				// dropped.
				mListItems = getJSONArray(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
				}
			return mListItems;
		}
		@Override
		protected void onPostExecute(LinkedList<Map<String,Object>> result) {
			// Stops the loading animation and hides its layout before either outcome is shown.
			anim.stop();
		    layout.setVisibility(View.GONE);
		   try{
			   // With no mail the list and back-to-top button are hidden and the empty message
			   // shown; the list then has no adapter until GetDataTask brings rows.
			   if(mListItems.size()==0)
			   {	   
				   actualListView.setVisibility(View.GONE);
				   textnull.setVisibility(View.VISIBLE);
				   mTopImageView.setVisibility(View.GONE);
			    }
			  else 
			   {
			    // Under ten rows the footer and its button are not attached.
			    if(mListItems.size()<10)
			    {
		           adapter=new MyListAdapter(getApplicationContext());
	               actualListView.setAdapter(adapter);
			    }
			    else 
			    	
			    {
		           // addFooterView is called before setAdapter, the order older Android versions
		           // require for a footer to appear.
		           actualListView.addFooterView(moreview);
		           actualListView.setFooterDividersEnabled(false);//footer不显示分割线
		           adapter=new MyListAdapter(getApplicationContext());
	               actualListView.setAdapter(adapter);
			    }
			   }
			   }catch (Exception e) {
                e.printStackTrace();}
           
		super.onPostExecute(result);
		}
	}

	 /**
	  * Fetches mail newer than the top row off the main thread, then merges it on the main thread
	  * and reports the count in a toast.
	  */
	 private class GetDataTask extends AsyncTask<Void,Void,LinkedList<Map<String,Object>>>
	  {
	  protected LinkedList<Map<String,Object>> doInBackground(Void... params)
		 {
		  	String path=OaUrl+weburl;
		  	// New mail is gathered here and joins mListItems in onPostExecute, on the UI thread that
		  	// the adapter reads it from.
		  	LinkedList<Map<String,Object>> news=new LinkedList<Map<String,Object>>();
		  	HttpPost request = new HttpPost(path);
		  	List<NameValuePair> param = new ArrayList<NameValuePair>();             
		    // The newest q_id is taken from the top row, or 0 when the list is empty. The server
		    // is expected to return only mail newer than that id.
		    String LATEST_ID=mListItems.isEmpty()?"0":(String) mListItems.get(0).get("q_id");
		    param.add(new BasicNameValuePair("P",Psession));
		    param.add(new BasicNameValuePair("ATYPE","refreshList"));
		    param.add(new BasicNameValuePair("A","getNew"));
		    param.add(new BasicNameValuePair("LATEST_ID",LATEST_ID));
		    try {             
		    HttpEntity entity=new UrlEncodedFormEntity(param,"UTF-8");             
		    request.setEntity(entity);             
		    HttpClient httpClient = new DefaultHttpClient();             
		      HttpResponse httpResponse=httpClient.execute(request);             
		      StringBuilder str = new StringBuilder();             
		        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){                 
		           BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                					                	
		          String s = buffer.readLine();                 
		          while(s!=null){                                          
		                str.append(s);                     
		                s= buffer.readLine();               
		               }                
		              JSONArray emailArray = new JSONArray(str.toString());
					  // The count is stored before the rows are parsed, so the toast shows the
					  // array length even if parsing stops partway.
					  newsnum =emailArray.length();
					  // This walks the array from last to first and inserts each item at the head,
					  // so the server's order is kept. For example, [A, B, C] is added as C, then
					  // B, then A, giving A, B, C before the old rows.
					  for (int i=newsnum-1;i>=0;i--) 
						{
	                     JSONObject item=emailArray.getJSONObject(i);
	                     String q_id=item.getString("q_id");
	                     String read_flag=item.getString("read_flag");
	                     String subject=item.getString("subject");
	                     String send_time=item.getString("send_time");
	                     String from_name=item.getString("from_name");
	                     String has_attachment=item.getString("has_attachment");
	                     String important_desc=item.getString("important_desc");
	                     String is_webmail=item.getString("is_webmail");
	                     String from_user_id=item.getString("from_user_id");
						 Map<String,Object> map = new HashMap<String,Object>();
						 map.put("q_id", q_id);
					     map.put("read_flag",read_flag);
					     map.put("subject", subject);
					     map.put("send_time",send_time);
					     map.put("from_name", from_name);
					     map.put("has_attachment",has_attachment);
					     map.put("important_desc",important_desc);
					     map.put("is_webmail",is_webmail);
					     map.put("from_user_id",from_user_id);
		                 news.addFirst(map); 
						} }         
		} catch (Exception e) {
			e.printStackTrace();
		   }            
			// On a non-200 status this is empty; if parsing fails at some index, it holds only the
			// elements after that index, still in the server's order.
			return news; 
		 }
			 @Override
			 protected void onPostExecute(LinkedList<Map<String,Object>>result){
		 // This adds the new mail at the head, redraws the list and ends the pull-to-refresh
		 // animation before the toast shows the count. After an empty first load the list is hidden
		 // and has no adapter, so the first rows that a pull brings show the list with a new one.
		 mListItems.addAll(0,result);
		 if(actualListView.getVisibility()==View.GONE&&mListItems.size()>0){
			 actualListView.setVisibility(View.VISIBLE);
			 textnull.setVisibility(View.GONE);
			 adapter=new MyListAdapter(getApplicationContext());
			 actualListView.setAdapter(adapter);
		 }else if(adapter!=null){
		 adapter.notifyDataSetChanged();}
		 mlistview.onRefreshComplete();
		 // showtoast runs after the merge, reads newsnum as set by doInBackground and resets it.
		 showtoast();
		 super.onPostExecute(result);
		 }
	 }

	public final class ViewHolder{
		public ImageView attachView;
		public TextView q_idText;
		public TextView from_nameText;
		public TextView subjectText;
		public TextView send_timeText;
		public TextView importantText;
		public TextView click_count;
		public TextView subject_colorText;
		
	}
	
	/**
	 * Reads mListItems at each call rather than keeping a copy, so changes to the list show once
	 * notifyDataSetChanged is called. Item ids are simply positions.
	 */
	public class MyListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public MyListAdapter(Context context){
			this.inflater=LayoutInflater.from(context);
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
			{  
				// A new row is inflated on each call and convertView is ignored, so no visibility
				// or background set for an earlier row carries over; that is why the branches
				// below never reset anything.
				convertView = inflater.inflate(R.layout.emailitem, null);
				TextView from_nameText=(TextView) convertView.findViewById(R.id.from_nameText);
				TextView subjectText=(TextView) convertView.findViewById(R.id.subjectText);
				TextView send_timeText=(TextView) convertView.findViewById(R.id.send_timeText);
				TextView q_idText=(TextView) convertView.findViewById(R.id.q_idText);
				TextView importantText=(TextView) convertView.findViewById(R.id.importantText);
				TextView from_user_idText=(TextView) convertView.findViewById(R.id.from_user_idText);
				ImageView attachView=(ImageView) convertView.findViewById(R.id.attachView);
				// These views also hold q_id, is_webmail and from_user_id, which ClickEvent reads
				// back from the tapped row to fill the intent.
				TextView is_webmailText=(TextView) convertView.findViewById(R.id.is_webmailText);
				from_nameText.setText((String) mListItems.get(position).get("from_name"));
				subjectText.setText((String) mListItems.get(position).get("subject"));
				send_timeText.setText((String) mListItems.get(position).get("send_time"));
				q_idText.setText((String) mListItems.get(position).get("q_id"));
				is_webmailText.setText((String) mListItems.get(position).get("is_webmail"));
				from_user_idText.setText((String) mListItems.get(position).get("from_user_id"));
				String read_flag=(String) mListItems.get(position).get("read_flag");
				String has_attachment=(String) mListItems.get(position).get("has_attachment");
				String important_desc=(String) mListItems.get(position).get("important_desc");
	           	 // important_desc "1" and "2" each show a red label with a different string; any
	           	 // other value leaves the label as the layout sets it.
	           	 if(important_desc.equals("1")){
	        		importantText.setVisibility(View.VISIBLE);
	        		String important=getString(R.string.important);
	      		    importantText.setText(important);
	      		    importantText.setTextColor(Color.RED);
	             }
	           	 if(important_desc.equals("2")){
	           		importantText.setVisibility(View.VISIBLE);
	           		String verymuchimportant=getString(R.string.verymuchimportant);
		      		importantText.setText(verymuchimportant);
		      		importantText.setTextColor(Color.RED);
	            }
	           	 // read_flag "0" gives the row the unread background; ClickEvent changes it to "1"
	           	 // so the next redraw drops it.
	           	 if (read_flag.equals("0")){	
	        	    convertView.setBackgroundResource(R.drawable.readflag);}
	           	 // has_attachment "1" shows the attachment icon; otherwise it keeps its layout
	           	 // visibility.
	           	 if (has_attachment.equals("1")){	
		        	    attachView.setVisibility(View.VISIBLE);
	           	 }
				 return convertView;
		}	
			}}

	/**
	 * Shows a custom toast at the top of the screen, offset by 50 times the display density; at
	 * density 2.0 that is 100 pixels. With newsnum 0 it shows the no-new-mail text, otherwise the
	 * count followed by a resource string, then newsnum goes back to 0.
	 */
	public void showtoast (){
		 View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
	     Toast toast = new Toast(getApplicationContext());
	     toast.setView(toastRoot);
		 TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		 if (newsnum==0)
		 {
			  String no_newemail=getString(R.string.no_newemail);
	          tv.setText(no_newemail);
	          tv.setTextColor(Color.WHITE);
	         toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(density*50.0F));
	         toast.show();
	     }
		 else
		 {
		String item_newemail=getString(R.string.item_newemail);
        // For example, with newsnum 3 the text is "3" followed by the item_newemail string.
        String strpop=String.valueOf(newsnum)+item_newemail;
        tv.setText(strpop);
        tv.setTextColor(Color.WHITE);
       toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(density*50.0F));
       toast.show();
		 }
        newsnum=0;
    }
	 
	/**
	 * Copies a stream into a byte array in 1024-byte reads until read returns -1, then closes both
	 * streams. An empty stream gives an empty array.
	 */
	public static byte[] readStream (InputStream inputstream) throws Exception{ 
		 ByteArrayOutputStream bout = new ByteArrayOutputStream();
		 byte[] buffer =new byte[1024]; 
		 int len =0; 
		 while((len=inputstream.read(buffer)) != -1){ 
		  bout.write(buffer,0,len);
		 } 
		 bout.close();
		 inputstream.close();
		 return bout.toByteArray(); 
		 }
	
	/**
	 * Opens the tapped mail in emailview, first marking it read in the list.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id)
		{  
			// The footer row is no mail; its button loads more.
			if(view==moreview) return;
			TextView q_idText=(TextView)view.findViewById(R.id.q_idText);
			TextView from_nameText=(TextView)view.findViewById(R.id.from_nameText);
			TextView send_timeText=(TextView)view.findViewById(R.id.send_timeText);
			TextView subjectText=(TextView)view.findViewById(R.id.subjectText);
			TextView importantText=(TextView)view.findViewById(R.id.importantText);
			TextView is_webmailText=(TextView)view.findViewById(R.id.is_webmailText);
			TextView from_user_idText=(TextView)view.findViewById(R.id.from_user_idText);
			// The position is used as the index into mListItems, and the read flag is taken from
			// the map rather than from the row's views.
			String readstatusflag=(String) mListItems.get(position).get("read_flag");
			if(readstatusflag.equals("0"))
			{
		       // An unread row is replaced by a copy whose read_flag is "1", so the redraw below
		       // removes the unread background. Only the local list changes here.
		       Map<String,Object> map = new HashMap<String,Object>();
			   map.put("q_id",mListItems.get(position).get("q_id"));
			   map.put("subject",mListItems.get(position).get("subject"));
			   map.put("send_time",mListItems.get(position).get("send_time")); 
			   map.put("from_name",mListItems.get(position).get("from_name"));
			   map.put("has_attachment",mListItems.get(position).get("has_attachment")); 
			   map.put("important_desc",mListItems.get(position).get("important_desc"));
			   map.put("read_flag","1");
			   map.put("is_webmail",mListItems.get(position).get("is_webmail"));
			   map.put("from_user_id",mListItems.get(position).get("from_user_id"));
			   mListItems.set(position,map);
			  } 
			adapter.notifyDataSetChanged();
			// The extras come from the tapped row's text views, not from the map.
			String q_id=(String) q_idText.getText();
			String from_name=(String) from_nameText.getText();
		    String send_time=(String) send_timeText.getText();
		    String subject=(String) subjectText.getText();
		    // This is the label text, not the code: for a row with important_desc "1" it is the
		    // text of R.string.important.
		    String important_desc=(String) importantText.getText();
		    String is_webmail=(String) is_webmailText.getText();
		    String from_user_id=(String) from_user_idText.getText();
		    Intent intent= new Intent(emaillist.this, emailview.class);
		    intent.putExtra("q_id", q_id);
		    intent.putExtra("from_name", from_name);
		    intent.putExtra("send_time", send_time);
		    intent.putExtra("subject", subject);
		    intent.putExtra("important_desc", important_desc);
		    intent.putExtra("is_webmail", is_webmail);
		    intent.putExtra("from_user_id", from_user_id);
		    startActivity(intent);
			    }
		}

	/**
	 * Has the View parameter a layout onClick attribute needs; it closes the activity.
	 */
	public void OnBackToMain(View v)
	  {
	    finish();
	  }
	   
    @Override
    public void onScroll(AbsListView view ,  
            int firstVisibleItem,int visibleItemCount, int totalItemCount){
    	// For example, with first visible row 3 and 8 rows on screen, this is 10.
    	lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	
    	// The check fires when the last visible position equals the row count. With 10 rows and
    	// the example above, 10 equals 10, so the next page is requested.
    	if (lastVisibleIndex==adapter.getCount() ) { 
    	moreprogress.setVisibility(View.VISIBLE);
    	morebutton.setVisibility(View.GONE);
    	loadingText.setVisibility(View.VISIBLE);
    	// Same path as the footer button: 2000 ms later getMore runs on the main thread, then the
    	// footer controls are restored and the list redrawn.
    	handler.postDelayed(new Runnable() {
    	public void run() {
    		try
    		{
				getMore(OaUrl+weburl);
    		} catch (Exception e) {
			e.printStackTrace();}
			
    		morebutton.setVisibility(View.VISIBLE);
	        moreprogress.setVisibility(View.GONE);
	        loadingText.setVisibility(View.GONE);  
    		adapter.notifyDataSetChanged();
    		}
       	}, 2000);	
        }    
    }
    /**
     * Has the View parameter a layout onClick attribute needs; it opens newemail.
     */
    public void OnNewEmail(View v)
    {
    	Intent intent= new Intent(emaillist.this, newemail.class);
    	startActivity(intent);
    }
    @Override  
   	protected void onResume() {  
   	    super.onResume();  
   	}
}
