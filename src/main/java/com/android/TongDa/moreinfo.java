/*
 * Shows a settings screen. onCreate reads the saved server address, user id, server version and IM
 * server flag from the login preferences, shows the app and server versions, and wires rows to the
 * address editor, help, signature and a web page. Logging out goes through OnLogout and a confirm
 * dialog; exiting goes through OnExit or the back key and the exitdialog result. Both end with
 * logoutasync posting the user id to the server's logout page off the UI thread while this
 * activity finishes. ReLogin also stops the online-task service, and the push service when
 * imservercheck is 0, then reopens login.
 */
package com.android.TongDa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
import org.apache.http.protocol.HTTP;

public class moreinfo extends Activity {
	
	private RelativeLayout addressedit;
	private RelativeLayout helpview;
	private RelativeLayout tongdaweb;
	private RelativeLayout signature;
	private SharedPreferences Shared;
	private String OaUrl;
	private String Uid;
	private String weburl;
	/**
	 * Copied once from the imserverconfig preference. Only 0 makes ReLogin also stop PushServer.
	 */
	private int imservercheck;
	private static final int APP_LOGOUT=0;
	private static final int EXIT_DIALOG = 1;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moreinfo);
        Shared = getSharedPreferences("login", MODE_PRIVATE);
        imservercheck=Shared.getInt("imserverconfig", 0);
        addressedit = (RelativeLayout) findViewById(R.id.relativeLayout2);
        helpview = (RelativeLayout) findViewById(R.id.relativeLayout3);
        tongdaweb = (RelativeLayout) findViewById(R.id.relativeLayout4);
        signature=(RelativeLayout) findViewById(R.id.relativeLayout5);
        TextView versiontext=(TextView)findViewById(R.id.versiontext);
        TextView webversiontext=(TextView)findViewById(R.id.webversiontext);
        String webversion=Shared.getString("Web_version","");
        OaUrl=Shared.getString("OaUrl","");
        Uid=Shared.getString("UID","");
        // A path from a string resource, appended to OaUrl in logout to form the logout address.
        weburl=getString(R.string.LOGIN_UID);
        //获取版本信息
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo;
        try {
			// Flag 0 asks for no extra package details; only versionName is used.
			packInfo =packageManager.getPackageInfo(getPackageName(), 0);
			version= packInfo.versionName;
		} 
        catch (Exception e)
		{
			e.printStackTrace();
		}
        versiontext.setText(version);
        webversiontext.setText(webversion);
        addressedit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(moreinfo.this, addressedit.class);
				startActivity(intent);
			}
		});

		helpview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(moreinfo.this, helpview.class);
				startActivity(intent);
			}
		});
		signature.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(moreinfo.this, com.android.TongDa.signature.class);
				startActivity(intent);
			}
		});
		tongdaweb.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				Intent intent = new Intent();        
		        intent.setAction("android.intent.action.VIEW");    
		        Uri content_url = Uri.parse("http://www.vendor.example");   
		        intent.setData(content_url);  
		        moreinfo.this.startActivity(intent);  
			}
		});
    }
    @Override
	protected Dialog onCreateDialog(int id) 
	{		
		Dialog dialog=null;	
		String logoutnote=getString(R.string.logoutnote);
	    String prompt=getString(R.string.prompt);
		// Only APP_LOGOUT builds a dialog; any other id returns null.
		switch(id)
		{
		case APP_LOGOUT:
			dialog = new AlertDialog.Builder(moreinfo.this)		
	         .setMessage(logoutnote)	      	     
	         .setTitle(prompt)                  
	         .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() 
	          { 
                 public void onClick(DialogInterface dialog,int which)   
                 { 
                	 dialog.dismiss(); 
                	 // ReLogin runs on the UI thread and hands the network request to logoutasync.
                	 ReLogin();
                 } 
              })
	         .setNegativeButton  (R.string.cancel, new DialogInterface.OnClickListener()
		      {
		    	   public void onClick(DialogInterface dialog,int which)				   
		    	   {
		    		   dialog.dismiss();
		    	   }
		      })
		     .create();			       
		   break;       	 	
		}
		return dialog;
	}

    /**
     * Both handlers take a View, the signature required for methods named in android:onClick
     * layout attributes.
     */
    public void OnLogout(View view)
    {
    	showDialog(APP_LOGOUT);    	
	}
    public void OnExit(View view)
    {
    	Intent intent = new Intent(this, exitdialog.class);//切换Activity
        // The choice made in exitdialog comes back to onActivityResult under EXIT_DIALOG.
        startActivityForResult(intent, EXIT_DIALOG);
	}
  //重新登陆
   	public void ReLogin()
   	{
   		               	
      	// The online task service is stopped in both branches. Only the push service depends on
      	// imservercheck.
      	Intent onlinetask = new Intent(this, useronlientask.class);
      	stopService(onlinetask);
      	if (imservercheck==0) {
   		Intent pushintent = new Intent(this, PushServer.class);
		stopService(pushintent);
		
   		Intent intent = new Intent();
        intent.putExtra("RELOGIN", "TRUE");
        intent.setClass(moreinfo.this, login.class);
        startActivity(intent);
        // The logout task is started before finish. It keeps running on its worker thread after
        // the activity is gone and holds a reference to it.
        new logoutasync().execute();
        moreinfo.this.finish();	
      	}
      	else{
      		Intent intent = new Intent();
            intent.putExtra("RELOGIN", "TRUE");
            intent.setClass(moreinfo.this, login.class);
            startActivity(intent);
            new logoutasync().execute();
            moreinfo.this.finish();	
      	}
      	
   	}
   	//提交注销
	public void logout()
	{			  		
	    // The user id is the only form field sent. The reply is read but only logged.
	    String httpurl=OaUrl+weburl;
    	HttpPost request = new HttpPost(httpurl);
    	List<NameValuePair> params =new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("LOGIN_UID",Uid));
    	try 
    	 {			 		
	        HttpEntity entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
	        request.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse httpResponse = httpClient.execute(request);
            StringBuilder builder = new StringBuilder();            
            if(httpResponse.getStatusLine().getStatusCode()== HttpStatus.SC_OK)
            {
            	BufferedReader buffer = new BufferedReader(
            	new InputStreamReader(httpResponse.getEntity().getContent()));
			    // readLine strips line endings, so a multi-line reply is joined into one string
			    // without separators.
			    for (String s = buffer.readLine(); s != null; s = buffer.readLine())
				{
					builder.append(s);
				}
			    String result = builder.toString();
			    Log.d("d",result);
			} 
    	}catch (Exception e)
	    {
    		e.printStackTrace();
	    }

	}

	//按下返回按钮
  	public boolean onKeyDown(int keyCode, KeyEvent event)
  	{      
    // Only the first back event opens the exit dialog. Auto-repeat events also reach the final
    // return true, so they are consumed without action.
    if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) 
    {
    	Intent intent = new Intent(this, exitdialog.class);//切换Activity
        startActivityForResult(intent, EXIT_DIALOG);
    } 
    else 
    {
      return super.onKeyDown(keyCode, event);
    }

    return true;
  }
  //Dialog返回数据
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == EXIT_DIALOG) 
		{
		  // Only an exit extra of 1 logs out and closes this screen. A missing extra reads as 0
		  // and nothing happens.
		  int exitcode = data.getIntExtra("exit", 0);
		  if (exitcode == 1) 
		  {
			  new logoutasync().execute();
	            finish();
		  }
		}
	}	
	/**
	 * Filled from the package's versionName in onCreate and shown in versiontext.
	 */
	String version;
	//注销
	private class logoutasync extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			
			logout();
			// The result is always 1 and onPostExecute ignores it. Errors inside logout are only
			// printed.
			return 1;
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			
			
			super.onPostExecute(result);
		}
		
	}	

}
