/*
 * Runs the login for the credentials handed over by the previous screen. onCreate reads the user
 * name, password and server address from the intent, then starts LoginThread, which posts them to
 * the server's mobile login page off the UI thread. LoginCheck parses the JSON reply into the
 * activity's fields and returns 1, 0 or 2. onPostExecute then does one of three things: it saves
 * the session and opens ispirittab, it first offers the update dialog, or it returns to login with
 * the code passed as loginerr. Fields filled in the background are read on the UI thread only
 * after LoginCheck has returned.
 */
package com.android.TongDa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class loginprogress extends Activity {
	
	private String strName;
	private String strPassword;
	private String strURL;
	private String username="";
	/**
	 * uid and the fields below are filled by LoginCheck from the server reply. pSession is set
	 * only when the result is 1.
	 */
	private String uid;
	private SharedPreferences Shared;
	private String C_VER;
	private String pSession;
	private String webversion="";
	private String login_func_str;
	private String app_title;
	private String has_newversion;
	private String download_url;
	private String im_port="";
	private String secure_key;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginprogress);
        Intent getintent = getIntent();
        strName = getintent.getStringExtra("username");
        strPassword = getintent.getStringExtra("password");
        strURL = getintent.getStringExtra("address");
        // C_VER is the client version sent with every login. P_VER is fixed at "6" inside
        // LoginCheck.
        C_VER = getString(R.string.C_VER);
        //登陆
        new LoginThread().execute();
       
    }
    private class LoginThread extends AsyncTask<Void, Void, Integer>
    {
		
		protected Integer doInBackground(Void... params) {

			
			
			// Runs on a worker thread, so the blocking HTTP call in LoginCheck stays off the UI
			// thread.
			return LoginCheck();
		}
		protected void onPostExecute(Integer result)
		{
			
			
			
			// 1 means the server answered YES and every required field parsed. See LoginCheck for
			// how 0 and 2 arise.
			if(result==1)
			{
			//登陆成功,存储
			    //指定切换界面
				if(has_newversion.equals("true"))//要更新
				{
				   	// The dialog's buttons finish the work. Update opens the download page;
				   	// decline does the same save and switch as the else branch.
				   	showDialog(loginprogress.DIALOG_UPDATE_ID);	
				}
				else
				{
				saveuser();
                Intent intent = new Intent();
                intent.setClass(loginprogress.this, ispirittab.class);
                startActivity(intent);
                loginprogress.this.finish();
				}
			}
			// 0 is a reply the server rejected. 2 covers a network error, a non-200 status or a
			// YES with unusable fields. Both codes are passed on to login as loginerr.
			if(result==0)
			{
				//登陆失败，跳转界面
				Intent intent = new Intent();
                intent.setClass(loginprogress.this, login.class);
                intent.putExtra("loginerr",1);
                startActivity(intent);
                loginprogress.this.finish();
			}
			if(result==2)
			{
				//登陆失败，跳转界面
				Intent intent = new Intent();
                intent.setClass(loginprogress.this, login.class);
                intent.putExtra("loginerr",2);
                startActivity(intent);
                loginprogress.this.finish();
			}
			super.onPostExecute(result);
		}
    	
    }
    //保存用户信息
    public void saveuser()
    {
    	// Every key is written with its own commit call. The IM port goes only to preferences; the
    	// other values are also mirrored into the Userinfo application object.
    	Shared= getSharedPreferences("login",MODE_PRIVATE);
    	Shared.edit().putString("port", im_port).commit();
    	// The cast requires the app's Application class to be Userinfo, or it throws
    	// ClassCastException.
    	final Userinfo userinfo = (Userinfo) getApplicationContext();
    	Shared.edit().putString("UID", uid).commit();
    	Shared.edit().putString("Psession", pSession).commit();
        Shared.edit().putString("OaUrl", strURL).commit();
        Shared.edit().putString("login_func_str", login_func_str).commit();
        Shared.edit().putString("app_title", app_title).commit();
        Shared.edit().putString("Web_version", webversion).commit();
        Shared.edit().putString("User_name", username).commit();
        Shared.edit().putString("secure_key", secure_key).commit();
        userinfo.SetUid(uid);
        userinfo.SetPsession(pSession);
        userinfo.SetOaUrl(strURL);
        userinfo.Setlogin_func_str(login_func_str);
        userinfo.SetUser_name(username);
        userinfo.SetWeb_version(webversion);
        userinfo.Setapp_title(app_title);
        userinfo.SetSecure_Key(secure_key);
       
    }
    
  //登陆检测
    private int LoginCheck()
    {
    	// Starts at 2, so any exception or any non-200 status returns the failure code unchanged.
    	int code=2;	    	     	
    	// The login path is appended directly to the address the user entered, with no checks on
    	// that address.
    	String httpurl=strURL+"/mobile/login.php";
    	HttpPost request = new HttpPost(httpurl);
    	List<NameValuePair> params =new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("USERNAME",strName));
    	params.add(new BasicNameValuePair("PASSWORD",strPassword));
    	params.add(new BasicNameValuePair("P_VER","6"));
    	params.add(new BasicNameValuePair("C_VER",C_VER));
    	try
    	  {
    			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
    			request.setEntity(entity);
    			HttpClient httpClient = new DefaultHttpClient();
    			// Both timeouts are in milliseconds. Connecting, or waiting for data, gives up
    			// after 10 seconds, and the exception leaves the code at 2.
    			httpClient.getParams().setParameter(
            		    "http.connection.timeout", 10000);
    			httpClient.getParams().setParameter(
                		    "http.socket.timeout", 10000);
    			HttpResponse httpResponse = httpClient.execute(request);
    			if (httpResponse.getStatusLine().getStatusCode()== HttpStatus.SC_OK)
    		
    			{   		
    				String resultcontent = EntityUtils.toString(httpResponse.getEntity());
    							    	String status="";
    									String sessionid="";
    							    	try 
    									{
    										// getString and getInt throw when a key is missing or
    										// has the wrong type, so every field up to app_title
    										// is required. The last three use opt and fall back to
    										// defaults.
    										JSONObject jsonObject=new JSONObject(resultcontent);
    										status=jsonObject.getString("status");
    										uid=jsonObject.getString("uid");
    										username=jsonObject.getString("login_user_name");
    										webversion=jsonObject.getString("td_myoa_version");
    										sessionid=jsonObject.getString("session_id");
    										int port=jsonObject.getInt("myoa_tdim_port");
    										im_port=String.valueOf(port);
    										login_func_str=jsonObject.getString("login_func_str");
    										app_title=jsonObject.getString("app_title");
    										has_newversion=jsonObject.optString("has_newversion");
    										download_url=jsonObject.optString("download_url");
    										secure_key=jsonObject.optString("secure_key");
    									}
    									catch (Exception e) 
    									{
    										e.printStackTrace();
    										// A YES whose other fields are missing or malformed is no usable login.
    										if(status.equals("YES"))
    										{
    											return code;
    										}
    									}
    				   if(status.equals("YES"))
    				   {
    					   code=1;
    					   // The session id becomes pSession only here, so saveuser never stores a
    					   // session from a rejected login.
    					   pSession = sessionid;
    				   }
    				   else
    				   {
    					   code=0;
    				   }
    				
    			}
    	  }
	      catch (Exception e)
	      {
	    	  e.printStackTrace();
	      }	
    	return code;
    }

    /**
     * showDialog caches the dialog built for an id, so onCreateDialog runs at most once per
     * activity instance for this id.
     */
    private static final int DIALOG_UPDATE_ID=0;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) 
		{
		case DIALOG_UPDATE_ID:
			String whether_to_upgrade = getString(R.string.whether_to_upgrade);
			String td_oa=getString(R.string.td_oa);
			AlertDialog.Builder builder = new AlertDialog.Builder(loginprogress.this); 
			builder.setMessage(whether_to_upgrade);
			builder.setTitle(td_oa);
			builder.setPositiveButton(R.string.update_immediately,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// download_url is treated as relative to the server address and joined with a
					// slash. This path opens the page and finishes without calling saveuser.
					Uri uri=Uri.parse(strURL+"/"+download_url);
		            Intent intent=new Intent(Intent.ACTION_VIEW,uri);//网页视图
		            startActivity(intent);    
		            finish();
				}
			});
			builder.setNegativeButton(R.string.not_to_upgrade, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					// Declining the update falls back to the normal success path: save, open
					// ispirittab, finish.
					saveuser();
					Intent intent = new Intent();
	                intent.setClass(loginprogress.this, ispirittab.class);
	                startActivity(intent);
	                loginprogress.this.finish();
				}
			});
		    dialog = builder.create();		
			break;
		}
		return dialog;
	
	}
	
}
