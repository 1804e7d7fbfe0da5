/*
 * Shows a one-to-one chat with a single contact and lets the user send text or push-to-talk voice
 * messages to a web server. onCreate reads the session, server address and own user id from the
 * "login" preferences, takes the contact's id and name from the launching Intent, registers a
 * receiver for "pushmsg" broadcasts and starts getlist, which loads the dialog history in the
 * background into the shared list of ChatEntity rows. Refreshes, sent text, uploaded voice and
 * pushed notices all append to that same list and then build a fresh ChatAdapter over it. A long
 * press on the send button starts recording an AMR file, lifting the finger stops it and starts
 * UploadVoice, whose completion fetches the new rows. A "MessageView" value of 1 is written to the
 * preferences and the application object in onCreate, and 0 in onDestroy.
 */
package com.td.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.TongDa.R;
import com.android.TongDa.Userinfo;
import com.td.lib.ChatAdapter;
import com.td.lib.ChatEntity;
import com.td.lib.CommonUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class messageview extends Activity{
	
	/**
	 * Preferences file "login": the source of OaUrl, Psession and UID, and where the MessageView
	 * value is written.
	 */
	private SharedPreferences Shared;
	/**
	 * Server base address; every request URL is OaUrl followed by weburl or uploadurl, and avatar
	 * links are rebuilt from it.
	 */
	private String OaUrl;
	private String weburl;
	private String uploadurl;
	/**
	 * Session value sent as parameter "P" with every request and appended to every rebuilt avatar
	 * URL.
	 */
	private String Psession;
	/**
	 * Non-null only from a successful start in startRecording until stopRecording releases it;
	 * stopRecording does nothing while it is null.
	 */
	private MediaRecorder mediaRecorder;
	private ImageButton btnvoice,btntext;
	private ImageView image,loadinggif;	
	private File audioRecFile;
	private ChatAdapter adapter;
	/**
	 * Either "talk" or "listen"; setImageButtonBackground starts recording for "talk" and stops it
	 * for "listen".
	 */
	private String flag = "talk";
	private LinearLayout layout;
	ListView chatlist = null;
	/**
	 * Only q_uid has an initializer: if chooseintent is neither 1 nor 2, q_uid stays "" and q_name
	 * stays null.
	 */
	private String q_name,q_uid = "";
	/**
	 * Rows shown in chatlist. This class only appends to it and never removes rows; each adapter
	 * is built over this same list.
	 */
	LinkedList<ChatEntity> list ;
	public static String FirstFolder = "TongDa";
	public static String SecondFolder = "MessageVoice";
	/**
	 * Directory under external storage that holds the recordings folder; it must exist before
	 * Second_PATH can be created inside it.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator + FirstFolder + File.separator;
	private static final String Second_PATH = ALBUM_PATH+ SecondFolder +File.separator;
	private Button btnsendvoice;
	private TextView textview;
	private EditText editcontent;
	/**
	 * Chooses which Intent extras hold the contact's id and name; read once in onCreate.
	 */
	private int chooseintent =0;
	/**
	 * anim drives the recording indicator on image; anim1 drives the loading indicator on
	 * loadinggif.
	 */
	private AnimationDrawable anim,anim1;
	private Userinfo userinfo;
	private int ismessageview;
	private String myUid;
	/**
	 * Set to true by getMessageList when the history reply is exactly "[]". It stays false if the
	 * request fails, so getlist then still installs an adapter.
	 */
	private boolean nodata = false;
	/**
	 * Length of the last recording in milliseconds as reported by MediaPlayer; sent as the
	 * DURATION field of the upload.
	 */
	private int recordduration;
	private float density;
	private int screenwidth;
	/**
	 * Registered in onCreate and unregistered in onDestroy; both calls must stay paired.
	 */
	DataReceiver dataReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageview);
		
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = this.getString(R.string.url_message);
		uploadurl = this.getString(R.string.url_uploadvoice);		
		userinfo=(Userinfo)messageview.this.getApplicationContext();
		// commit() writes synchronously, so the value is stored before the activity continues;
		// onDestroy writes 0 the same way.
		Shared.edit().putInt("MessageView", 1).commit();
		ismessageview = 1;
		userinfo.SetMessageView(ismessageview);		
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		myUid = Shared.getString("UID", "");
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("pushmsg");
		// Width in pixels; with density it is handed to every ChatAdapter.
		screenwidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		density = getResources().getDisplayMetrics().density;
		// From here on every "pushmsg" broadcast reaches DataReceiver until onDestroy unregisters
		// it.
		registerReceiver(dataReceiver, filter);
		
		chatlist = (ListView) findViewById(R.id.chatlist);
		textview = (TextView)findViewById(R.id.textView1);
		editcontent = (EditText)findViewById(R.id.editContent);
		layout = (LinearLayout)findViewById(R.id.linearLayout1);
		loadinggif = (ImageView)findViewById(R.id.imageView2);
		chooseintent = getIntent().getIntExtra("chooseintent", 0);
		// Two launch modes: 1 reads the extras "q_id" and "q_name", 2 reads "user_uid" and
		// "user_name". Both set the contact shown in the title.
		if(chooseintent == 1){
		Intent intent = getIntent();
		q_uid = intent.getStringExtra("q_id");
		q_name = intent.getStringExtra("q_name");
		textview.setText(q_name);
		}else if(chooseintent == 2){
		Intent intent = getIntent();
		q_uid = intent.getStringExtra("user_uid");
		q_name = intent.getStringExtra("user_name");
		textview.setText(q_name);
		}
		
		btnvoice = (ImageButton)findViewById(R.id.btnvoice);
		btntext = (ImageButton)findViewById(R.id.btntext);
		btnsendvoice = (Button)this.findViewById(R.id.btnsendvoice);	
		image = (ImageView)this.findViewById(R.id.imageView1);		
		btnsendvoice.setBackgroundResource(R.drawable.btn_background);
		// Long press starts recording. Returning true consumes the long click, so no ordinary
		// click follows it.
		btnsendvoice.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {	
				flag = "talk";
				setImageButtonBackground();
				return true;
				
			}
		});
		// This listener returns false, so the button still sees the touch and can detect the long
		// press; lifting the finger then stops the recording.
		btnsendvoice.setOnTouchListener(new MyClickListener());
		list = new LinkedList<ChatEntity>();		
		// The history loads in the background; the loading layout stays visible until
		// getlist.onPostExecute hides it.
		new getlist().execute();
		loadinggif.setVisibility(View.VISIBLE);
		anim1 = (AnimationDrawable) loadinggif.getBackground();
		// Stopping first makes start() play the animation from its first frame even if it was
		// already running.
		anim1.stop();
		anim1.start();
	}	
			
	/**
	 * Checks the server for new messages, then fetches and appends this contact's new ones. The
	 * first request (getNewListSmsNum) only gates the second: a reply of exactly "NONEWDATA" shows
	 * a toast and ends here. Any other outcome, including a failed request or a non-200 status
	 * that leaves newresult as "", goes on to the getSingleNewMsg request.
	 */
	public void getSingleNewMsg(){
		 String newresult = "";
		 HttpPost countRequest = new HttpPost(OaUrl + weburl);  
		    List<NameValuePair> param1 = new ArrayList<NameValuePair>();  
		    param1.add(new BasicNameValuePair("P", Psession));   
		    param1.add(new BasicNameValuePair("ATYPE", "getNewListSmsNum"));   
		    try {  
			        HttpEntity entity = new UrlEncodedFormEntity(param1, HTTP.UTF_8);  
			        countRequest.setEntity(entity);  
			        HttpClient httpClient = new DefaultHttpClient();  
			        HttpResponse httpResponse = httpClient.execute(countRequest);  
			        StringBuilder str = new StringBuilder();  
			        // Only a 200 reply is read; its lines are joined with no separators.
			        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  		        	
			            BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));  
			            String s = buffer.readLine();  
			            while(s!= null){  
			                str.append(s);  
			                s = buffer.readLine();  
			            }  
			            newresult = str.toString();
			        }		      
			    } catch (Exception e) {  
			        e.printStackTrace();  
			        }
		    if(newresult.equals("NONEWDATA")){
		    	Toast.makeText(messageview.this,R.string.no_newmessage, Toast.LENGTH_SHORT).show();
		    }else{
		    HttpPost request = new HttpPost(OaUrl + weburl);  
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
			params.add(new BasicNameValuePair("P", Psession));	
			params.add(new BasicNameValuePair("ATYPE", "getSingleNewMsg"));	
			params.add(new BasicNameValuePair("Q_UID", q_uid));			
			try {  
		        HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);  
		        request.setEntity(entity);  
		        HttpClient httpClient = new DefaultHttpClient();  
		        HttpResponse httpResponse = httpClient.execute(request);  
		        StringBuilder str = new StringBuilder();  
		        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  		        	
		            BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));  
		            String s = buffer.readLine();  
		            while(s!= null ){  
		                str.append(s);  
		                s = buffer.readLine();  
		            }  
		            String result = str.toString();
		            // "NONEWDATA" means nothing to add. Any other body must be a JSON array; if it
		            // is not, the exception is caught below and the list is left as it was.
		            if(!result.equals("NONEWDATA")){		            	
		            	JSONArray array = new JSONArray(result);
		            	// This walks the array from the last index down to 0, so
		            	// entries are appended in reverse of the server's order. Length 3 gives i
		            	// = 2, 1, 0; an empty array adds nothing.
		            	for(int i=array.length()-1;i>=0;i--){
							JSONObject item = array.getJSONObject(i);									
							String q_id = item.getString("q_id");
		        			String q_name = item.getString("q_name");
		        			String content = item.getString("content");
		        			String send_time = item.getString("send_time");	
		        			String avatar = item.getString("avatar");
		        			String msg_type_name = item.getString("msg_type_name");
		        			String msg_from = item.getString("msg_from");
		        			String isvoicemsg = item.getString("isvoicemsg");
		        			String attachment_id = item.getString("attachment_id");
		        			String attachment_name = item.getString("attachment_name");
		        			String duration = item.getString("duration");
		        			
		        			if(avatar.length()>1){
		        				if(OaUrl.startsWith("http://")){
		        					avatar = "http://" + OaUrl.substring(7) + avatar + "&P=" + Psession;   
		        				}else if(OaUrl.startsWith("https://")){
		        					avatar = "https://" + OaUrl.substring(8) + avatar + "&P=" + Psession;   
		        				}
		        			}		        		
		        			// msg_from "0" selects the chata row layout; any other value selects
		        			// chatb.
		        			if(msg_from.equals("0")){
		    					ChatEntity chat = new ChatEntity(q_id,q_name,content,send_time,avatar,
		    					msg_type_name,isvoicemsg,attachment_id,attachment_name,R.layout.chata,duration);	    				
		    				list.add(chat);
		    				}else{
		    				ChatEntity chat1 = new ChatEntity(q_id,q_name,content,send_time,avatar,
		    						msg_type_name,isvoicemsg,attachment_id,attachment_name,R.layout.chatb,duration);
		    					list.add(chat1);
		    				}									
		      	}
		      	// A new adapter replaces the old one on each call; it wraps the same list, so
		      	// earlier rows stay visible.
		      	adapter = new ChatAdapter(messageview.this,list,chatlist,Psession,OaUrl,density,screenwidth);  
		    	chatlist.setAdapter(adapter); 
		    	
		            }
		        }
		    } catch (Exception e) {  
		        e.printStackTrace();  
		    	}		    
		}		
	}
	
	/**
	 * Finishing the activity leads to onDestroy, which unregisters the receiver and resets the
	 * MessageView value.
	 */
	public void OnBack(View view){
		finish();
	}
	
	/**
	 * Fetches new messages synchronously on the calling thread.
	 */
	public void OnRefresh(View view){
		getSingleNewMsg();		
	}	 
	    
	 /**
	  * Stops recording when the finger leaves the send button.
	  */
	 class MyClickListener implements View.OnTouchListener
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
		        switch (event.getAction()) {
		        // Every lift sends "listen", even after a short tap with no recording;
		        // stopRecording then finds mediaRecorder null and does nothing.
		        case MotionEvent.ACTION_UP:
		        	flag = "listen";
					setImageButtonBackground();
		                break;
		        default:
		                break;
		        }
		        // Returning false leaves the event to the button, which long-click detection
		        // needs.
		        return false;

		    }
		    
		} 
	 
	@Override
	protected void onStart() {
	
		super.onStart();
		
	}

	/**
	 * Undoes onCreate: the receiver registration and the MessageView value of 1.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dataReceiver);
		userinfo=(Userinfo)messageview.this.getApplicationContext();
		Shared.edit().putInt("MessageView", 0).commit();
		ismessageview = 0;
		userinfo.SetMessageView(ismessageview);
	}

	/**
	 * 控制图片背景变换
	 */
	public void setImageButtonBackground()
	{

			// Any flag value other than "talk" or "listen" changes nothing.
			if ("talk".equals(flag))
			{
				
				btnsendvoice.setBackgroundResource(R.drawable.btn_back);
				image.setVisibility(View.VISIBLE);
				startRecording();				
			} 
			else if ("listen".equals(flag))
			{
				btnsendvoice.setBackgroundResource(R.drawable.btn_background);
				image.setVisibility(View.GONE);
				stopRecording();
		}
		
	}
	/**
	 * 开始录音
	 * @return void
	 */
	private void startRecording(){
		// Recording needs external storage that is present and writable; otherwise the user gets
		// an alert and nothing is recorded.
		if(CommonUtils.isSdCardAvailable() && !CommonUtils.isSdCardReadOnly()){
			File tongdaroot = new File(ALBUM_PATH);
			if(!tongdaroot.exists()){
				// The outer directory is created first because mkdir makes only one level, and
				// Second_PATH lies inside ALBUM_PATH.
				tongdaroot.mkdir();
			}
			File audioRecPath = new File(Second_PATH);
			if(!audioRecPath.exists()){
				audioRecPath.mkdir();
			}
			try {
				// If isSdCardStorageAvailable is false, nothing is recorded and no message is
				// shown.
				if(audioRecPath != null && CommonUtils.isSdCardStorageAvailable()){
					long time = System.currentTimeMillis();
					String recordtime = String.valueOf(time);
					// The name is "R_6_" plus the current time in milliseconds, so a recording
					// started at time 1000 is stored as "R_6_1000.amr".
					audioRecFile = new File(audioRecPath.getPath() + "/R_6_" + recordtime + ".amr");
					audioRecFile.createNewFile();
					mediaRecorder = new MediaRecorder();
					// MediaRecorder needs this order: source, output format, encoder, output file,
					// then prepare and start.
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setOutputFile(audioRecFile.getAbsolutePath());
					mediaRecorder.prepare();
					mediaRecorder.start();
					image.setVisibility(View.VISIBLE);
					// The indicator's background must be an AnimationDrawable for this cast to
					// succeed.
					anim = (AnimationDrawable) image.getBackground();
					anim.stop();
					anim.start();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Nothing is recording, so releasing the button has nothing to stop.
				if(mediaRecorder != null){
					mediaRecorder.release();
					mediaRecorder = null;
				}
			}
		}else{
			sdcardalert();
		}
	}
	/**
	 * 停止录音
	 * @return void
	 */
	private void stopRecording(){
		// mediaRecorder is set while a recording runs and cleared once it is stopped; audioRecFile
		// stays set until UploadVoice.onPostExecute, while the recording uploads.
		if(audioRecFile != null && mediaRecorder != null){
			// Releasing and nulling the recorder lets the next long press build a new one and
			// makes a repeated lift a no-op.
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			anim.stop();
			image.setVisibility(View.GONE);
			// The finished file is opened with a MediaPlayer only to read its length, which is
			// stored for the DURATION upload field.
			MediaPlayer mp = MediaPlayer.create(messageview.this, Uri.parse(audioRecFile.getPath()));
			recordduration = mp.getDuration();
			mp.release();
			// The upload runs in the background; audioRecFile must stay set until it finishes,
			// since uploadFile reads its path.
			new UploadVoice().execute();
		}
	}
	/**
	 * Loads the whole dialog with the contact (ATYPE getDialogList, contact id sent as Q_ID) and
	 * appends each row to list. getlist calls it from its background thread, so it only fills the
	 * list and sets nodata; the adapter is attached later in getlist.onPostExecute.
	 */
	public void getMessageList(){
		 HttpPost request = new HttpPost(OaUrl + weburl);  
		    List<NameValuePair> params = new ArrayList<NameValuePair>();  
		    params.add(new BasicNameValuePair("P", Psession));	
			params.add(new BasicNameValuePair("ATYPE", "getDialogList"));	
			params.add(new BasicNameValuePair("Q_ID", q_uid));		
		    try {  
			        HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);  
			        request.setEntity(entity);  
			        HttpClient httpClient = new DefaultHttpClient();  
			        HttpResponse httpResponse = httpClient.execute(request);  
			        StringBuilder str = new StringBuilder();  
			        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  		        	
			            BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));  
			            String s = buffer.readLine();  
			            while(s!= null){  
			                str.append(s);  
			                s = buffer.readLine();  
			            }  
			            String result = str.toString();	            
			            	// An exact "[]" counts as an empty dialog. Any other body is parsed as
			            	// a JSON array and read from the last element down to index 0.
			            	if(result.equals("[]")){
			            		nodata = true;
			            	}else{
					   
				            JSONArray array = new JSONArray(result);
							for(int i=array.length()-1;i>=0;i--){
								JSONObject item = array.getJSONObject(i);									
								String q_id = item.getString("q_id");
			        			String q_name = item.getString("q_name");
			        			String content = item.getString("content");
			        			String send_time = item.getString("send_time");	
			        			String avatar = item.getString("avatar");
			        			String msg_type_name = item.getString("msg_type_name");
			        			String msg_from = item.getString("msg_from");
			        			String isvoicemsg = item.getString("isvoicemsg");
			        			String attachment_id = item.getString("attachment_id");
			        			String attachment_name = item.getString("attachment_name");
			        			String duration = item.getString("duration");
			        	            if(avatar.length()>1){
			        				if(OaUrl.startsWith("http://")){
			        					avatar = "http://" + OaUrl.substring(7) + avatar + "&P=" + Psession;   
			        				}else if(OaUrl.startsWith("https://")){
			        					avatar = "https://" + OaUrl.substring(8) + avatar + "&P=" + Psession;   
			        				}
			        			}		        			
			        			if(msg_from.equals("0")){
			    					ChatEntity chat = new ChatEntity(q_id,q_name,content,send_time,avatar,
			    					msg_type_name,isvoicemsg,attachment_id,attachment_name,R.layout.chata,duration);	    				
			    				list.add(chat);
			    				}else{
			    				ChatEntity chat1 = new ChatEntity(q_id,q_name,content,send_time,avatar,
			    						msg_type_name,isvoicemsg,attachment_id,attachment_name,R.layout.chatb,duration);
			    					list.add(chat1);
			    				}									
			      	}
			      	// Only reached after every row parsed; an exception part-way leaves nodata
			      	// unchanged and keeps the rows already added.
			      	nodata = false;
			            	}
			            	   	
			        }
			    } catch (Exception e) {  
			        e.printStackTrace();  
			    }
	}
	/**
	 * Sends the typed text to the contact and appends the server's echo of the message. An empty
	 * field shows a toast and sends nothing.
	 */
	public void OnSend(View view){ 
		final String contenttext = editcontent.getText().toString();
		if(contenttext.length() == 0){
			Toast.makeText(messageview.this,R.string.enter_sendcontent, Toast.LENGTH_SHORT).show();
		}else{
		 HttpPost request = new HttpPost(OaUrl + weburl);  
		    List<NameValuePair> params = new ArrayList<NameValuePair>();  
		    params.add(new BasicNameValuePair("P", Psession));	
			// The action name is sent as spelled here and must match what the server expects.
			params.add(new BasicNameValuePair("ATYPE", "sendSignleMsg"));
			params.add(new BasicNameValuePair("CONTENT", contenttext));
			params.add(new BasicNameValuePair("Q_UID", q_uid));
		    try {  
			        HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);  
			        request.setEntity(entity);  
			        HttpClient httpClient = new DefaultHttpClient();  
			        HttpResponse httpResponse = httpClient.execute(request);  
			        StringBuilder str = new StringBuilder();  
			        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  		        	
			            BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));  
			            String s = buffer.readLine();  
			            while(s!= null){  
			                str.append(s);  
			                s = buffer.readLine();  
			            }  
			            String result = str.toString();
			            
	            	// Only element 0 of the reply is used. An empty array makes getJSONObject
	            	// throw, and the exception is caught, so nothing is added.
	            	JSONArray array = new JSONArray(result);
						// The reply's first element carries the sent message's fields.
						JSONObject item = array.getJSONObject(0);									
						String q_id = item.getString("q_id");
	        			String q_name = item.getString("q_name");
	        			String content = item.getString("content");
	        			String send_time = item.getString("send_time");	
	        			String avatar = item.getString("avatar");
	        			String msg_type_name = item.getString("msg_type_name");
	        			String msg_from = item.getString("msg_from");
	        			String isvoicemsg = item.getString("isvoicemsg");
	        			String attachment_id = item.getString("attachment_id");
	        			String attachment_name = item.getString("attachment_name");
	        			String duration = item.getString("duration");
	        			if(avatar.length()>1){
	        				if(OaUrl.startsWith("http://")){
	        					avatar = "http://" + OaUrl.substring(7) + avatar + "&P=" + Psession;   
	        				}else if(OaUrl.startsWith("https://")){
	        					avatar = "https://" + OaUrl.substring(8) + avatar + "&P=" + Psession;   
	        				}
	        			}
	        			if(msg_from.equals("0")){
	    					ChatEntity chat = new ChatEntity(q_id,q_name,content,send_time,avatar,
	    					msg_type_name,isvoicemsg,attachment_id,attachment_name,R.layout.chata,duration);	    				
	    					list.add(chat);
	    					}else{
	    					ChatEntity chat1 = new ChatEntity(q_id,q_name,content,send_time,avatar,
	    							msg_type_name,isvoicemsg,attachment_id,attachment_name,R.layout.chatb,duration);
	    						list.add(chat1);
	    					}									
	      	// Runs only after a 200 reply; the view is not rebuilt on other statuses.
	      	adapter = new ChatAdapter(messageview.this,list,chatlist,Psession,OaUrl,density,screenwidth);  
	    	chatlist.setAdapter(adapter); 
			        }
			    } catch (Exception e) {  
			        e.printStackTrace();  
			    }
		    // The field is cleared and the keyboard hidden even if the send failed, because these
		    // steps follow the try block.
		    editcontent.setText("");
		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0); 
				
			
	}
	}
	
	
	/**
	 * Posts the current recording as a multipart form body built by hand. Each text part is a
	 * boundary line, its Content-Disposition header, an empty line and the URL-encoded value: P,
	 * UPLOAD_MODE "1", DEST_UID, DURATION and P_VER "6". The ATTACHMENT part carries the file's
	 * raw bytes, and a final boundary ending in "--" closes the body. Every exception is printed
	 * and swallowed, so UploadVoice always goes on to fetch messages.
	 */
	private void uploadFile(String uploadUrl)  
	{  
	    String end = "\r\n";  
	    String boundary = "---------------------------11538186919912"; 
	    String twoHyphens = "--";
        try  
        { 	
            URL url = new URL(uploadUrl);  
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();  
            httpURLConnection.setDoInput(true);  
            httpURLConnection.setDoOutput(true);  
            httpURLConnection.setUseCaches(false);  
            httpURLConnection.setRequestMethod("POST");   
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");  
            // The boundary in this header must match the delimiter lines written below, each of
            // which is "--" followed by it.
            httpURLConnection.setRequestProperty("Content-Type",  
                             "multipart/form-data;"+"boundary="+ boundary);   
      
            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());  
            dos.writeBytes(twoHyphens + boundary + end); 
           
            dos.writeBytes("Content-Disposition: form-data; name=\"P\"" + end);  
            dos.writeBytes(end + URLEncoder.encode(""+Psession, "UTF-8")+ end); 
            dos.writeBytes(twoHyphens +boundary + end); 
            dos.writeBytes("Content-Disposition: form-data; name=\"UPLOAD_MODE\"" + end);  
            dos.writeBytes(end + URLEncoder.encode("1", "UTF-8")+ end); 
            dos.writeBytes(twoHyphens + boundary + end); 
            dos.writeBytes("Content-Disposition: form-data; name=\"DEST_UID\"" + end);
            dos.writeBytes(end + URLEncoder.encode(""+ q_uid, "UTF-8") + end);
            dos.writeBytes(twoHyphens +boundary + end); 
            dos.writeBytes("Content-Disposition: form-data; name=\"DURATION\"" + end);  
            dos.writeBytes(end + URLEncoder.encode(""+ recordduration, "UTF-8")+ end); 
            dos.writeBytes(twoHyphens  + boundary + end); 
            dos.writeBytes("Content-Disposition: form-data; name=\"P_VER\"" + end);
            dos.writeBytes(end + URLEncoder.encode("6", "UTF-8") + end);
           
            String path = audioRecFile.getPath(); 
            dos.writeBytes(twoHyphens + boundary + end); 
            // The file name sent is the part of the path after the last "/", so
            // ".../MessageVoice/R_6_1000.amr" gives "R_6_1000.amr".
            dos.writeBytes("Content-Disposition: form-data; name=\"ATTACHMENT\";filename=\"" + path.substring(path.lastIndexOf("/")+1)+"\"" + end);  
            dos.writeBytes(end); 
            FileInputStream fis = new FileInputStream(path);  
            byte[] buffer = new byte[8192];
            int count = 0;
           
            // Copies the file in chunks of at most 8192 bytes; read returns -1 at end of file, and
            // count limits each write to the bytes actually read.
            while ((count = fis.read(buffer)) != -1)  
            {  
            dos.write(buffer, 0, count); 
            
            }  
            fis.close();
            dos.writeBytes(end);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
            dos.flush();  
            dos.close();  
            // getInputStream waits for the server's reply; the reply is decoded as GBK and joined
            // line by line.
            InputStream is = httpURLConnection.getInputStream();  
            InputStreamReader isr = new InputStreamReader(is,"GBK");
            BufferedReader br = new BufferedReader(isr);  
            String result = br.readLine();  
            String str = "";
           
            while(result!=null)
            {
                str =str+ result;
                result = br.readLine(); 
               
            }   
            dos.close();
            is.close();
            
        }  
        catch (Exception e)  
        {  
        e.printStackTrace();   
    
        } 
       
	}
	/**
	 * Switches the input bar to voice mode: the record button and the back-to-text button appear,
	 * and the text field and voice button hide.
	 */
	public void voiceshow(View view){		
		btnsendvoice.setVisibility(View.VISIBLE);
		btntext.setVisibility(View.VISIBLE);
		btnvoice.setVisibility(View.GONE);
		editcontent.setVisibility(View.GONE);
	}
	/**
	 * Reverse of voiceshow: text field and voice button visible, record controls hidden.
	 */
	public void textshow(View view){
		btnsendvoice.setVisibility(View.GONE);
		btntext.setVisibility(View.GONE);
		btnvoice.setVisibility(View.VISIBLE);
		editcontent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fetches the newest messages with the contact after a voice upload, adding GET_TYPE "ME" to
	 * the getSingleNewMsg request. Unlike getSingleNewMsg it makes no getNewListSmsNum check
	 * first. The rows are parsed, added and shown in the same way.
	 */
	public void getVoiceSend(){
		HttpPost request = new HttpPost(OaUrl + weburl);  
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("P", Psession));	
		params.add(new BasicNameValuePair("ATYPE", "getSingleNewMsg"));	
		params.add(new BasicNameValuePair("Q_UID", q_uid));			
		params.add(new BasicNameValuePair("GET_TYPE", "ME"));
		try {  
	        HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);  
	        request.setEntity(entity);  
	        HttpClient httpClient = new DefaultHttpClient();  
	        HttpResponse httpResponse = httpClient.execute(request);  
	        StringBuilder str = new StringBuilder();  
	        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  		        	
	            BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));  
	            String s = buffer.readLine();  
	            while(s!= null ){  
	                str.append(s);  
	                s = buffer.readLine();  
	            }  
	            String result = str.toString();
	            if(!result.equals("NONEWDATA")){		            	
	            	JSONArray array = new JSONArray(result);
	            	for(int i=array.length()-1;i>=0;i--){
						JSONObject item = array.getJSONObject(i);									
						String q_id = item.getString("q_id");
	        			String q_name = item.getString("q_name");
	        			String content = item.getString("content");
	        			String send_time = item.getString("send_time");	
	        			String avatar = item.getString("avatar");
	        			String msg_type_name = item.getString("msg_type_name");
	        			String msg_from = item.getString("msg_from");
	        			String isvoicemsg = item.getString("isvoicemsg");
	        			String attachment_id = item.getString("attachment_id");
	        			String attachment_name = item.getString("attachment_name");
	        			String duration = item.getString("duration");
	        			
	        			if(avatar.length()>1){
	        				if(OaUrl.startsWith("http://")){
	        					avatar = "http://" + OaUrl.substring(7) + avatar + "&P=" + Psession;   
	        				}else if(OaUrl.startsWith("https://")){
	        					avatar = "https://" + OaUrl.substring(8) + avatar + "&P=" + Psession;   
	        				}
	        			}
	        			if(msg_from.equals("0")){
	    					ChatEntity chat = new ChatEntity(q_id,q_name,content,send_time,avatar,
	    					msg_type_name,isvoicemsg,attachment_id,attachment_name,R.layout.chata,duration);	    				
	    					list.add(chat);
	    					}else{
	    					ChatEntity chat1 = new ChatEntity(q_id,q_name,content,send_time,avatar,
	    							msg_type_name,isvoicemsg,attachment_id,attachment_name,R.layout.chatb,duration);
	    						list.add(chat1);
	    					}									
	      	}
	      	
	      	adapter = new ChatAdapter(messageview.this,list,chatlist,Psession,OaUrl,density,screenwidth);  
	    	chatlist.setAdapter(adapter); 
	    	
	            }
	        }
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    	}
	}
	
	/**
	 * Shown when startRecording finds no writable storage; the confirm button has no listener and
	 * only dismisses the dialog.
	 */
	public void sdcardalert(){
		String recordingfailed = this.getString(R.string.recordingfailed);	
		String checkSD = this.getString(R.string.checkSD);
		AlertDialog.Builder builder = new AlertDialog.Builder(messageview.this);
		builder.setTitle(recordingfailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(checkSD);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	
	/**
	 * Runs getMessageList off the UI thread and then attaches the adapter on the UI thread.
	 * doInBackground always returns "OK", so failures show up only as an empty list.
	 */
	private class getlist extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			getMessageList();							
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {	
			// Both branches stop the loading indicator and hide the loading layout; only a
			// non-empty history gets an adapter.
			if(nodata){
				anim1.stop();
				layout.setVisibility(View.GONE);
			}else{	
				anim1.stop();
				layout.setVisibility(View.GONE);
				adapter = new ChatAdapter(messageview.this,list,chatlist,Psession,OaUrl,density,screenwidth);  
				chatlist.setAdapter(adapter); 				
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Uploads the current recording in the background, then refreshes the chat on the UI thread.
	 */
	private class UploadVoice extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			uploadFile(OaUrl + uploadurl);	
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			anim1.stop();
			layout.setVisibility(View.GONE);
			// Cleared only after the upload has read the file, so stopRecording ignores a lift
			// until the next recording sets it again.
			audioRecFile = null;
			// When the contact is the user's own id, the refresh goes through getSingleNewMsg; for
			// anyone else it goes through getVoiceSend.
			if(myUid.equals(q_uid)){
				getSingleNewMsg();
			}else{
				getVoiceSend();
			}
			
			
			super.onPostExecute(result);
		}
	}
	/**
	 * Receives "pushmsg" broadcasts while the activity exists; only a "msgdata" extra starting
	 * with "n^message" triggers a fetch, and other payloads are ignored.
	 */
	private class DataReceiver extends BroadcastReceiver {   
		@Override  
		public void onReceive(Context context, Intent intent) {  
			String message = intent.getStringExtra("msgdata");
			if(message.startsWith("n^message")){
				getSingleNewMsg();
			}
		}   		
	}	
}
