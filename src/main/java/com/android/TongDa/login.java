/*
 * Presents the login screen for a server whose base address is chosen from up to three saved
 * entries, and stores the chosen settings in the "login" SharedPreferences. A manual login runs
 * LoginCheck on a background AsyncTask, which posts the credentials as a form and maps the JSON
 * reply to a status code. onPostExecute acts on that code: it shows an alert, offers an upgrade
 * dialog, or saves the session through WriteConfig and saveuser and then opens ispirittab.
 * Auto-login skips the request and passes the credentials to loginprogress instead. Several
 * methods rebuild the same base URL from the saved spinner position, and StrAddress and strURL are
 * fields they share.
 */
package com.android.TongDa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class login extends Activity {
	/**
	 * Display names for the spinner, kept index-parallel with AddressList2 so that a spinner
	 * position also indexes the matching address map.
	 */
	private List<String> AddressList;
	/**
	 * One map per non-blank saved slot, each holding "p_name" and "p_address"; the entries are
	 * compacted, so a list index is not the slot number.
	 */
	private ArrayList<Map<String,String>> AddressList2;
	/**
	 * Base URL with its scheme, set by LoginCheck; the upgrade dialog later reads it to build the
	 * download link, so it reflects the last login attempt.
	 */
	private String strURL;
	private EditText Username;
	private EditText Password;
	private CheckBox Savepwd;
	private CheckBox Autologin;
	private String uid;
	private String username="";
	private String pSession;
	private String login_func_str;
	private String app_title;
	private String weburl;
	private String C_VER;
	private String P_VER;
	private String webversion="";
	private String im_port="";
	/**
	 * Captured once in onCreate and sent as SYSTIME with every login request from this screen.
	 */
	private Long systime;
	private SharedPreferences Shared;
	private String has_newversion="";
	private String download_url="";
	private String secure_key;
	private Spinner Address;
	/**
	 * Raw address of the current selection; the spinner listener sets it, and LoginCheck, saveuser
	 * and Login overwrite it from the saved position.
	 */
	private String StrAddress;
	private ProgressDialog mpDialog;
	private static final int EDIT_ADDRESS_CODE=0;
	private static final int DIALOG_LOGOUT_ID=0;
	private static final int DIALOG_UPDATE_ID=1;
	/**
	 * Comes from the launching intent: 1 disables auto-login, 2 shows the connection-timeout
	 * alert, and any other value allows auto-login.
	 */
	private int loginerr;
	private int ismessageview=0;




	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view lookups must finish before ReadConfig runs, because it fills these widgets from
		// the saved preferences.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Intent intentCheck = getIntent();
		weburl=getString(R.string.url_login);
		C_VER=getString(R.string.C_VER);
		Address=(Spinner) findViewById(R.id.address);
		Username=(EditText) findViewById(R.id.Username);
		Password=(EditText) findViewById(R.id.Password);
		Savepwd=(CheckBox) findViewById(R.id.savepwd);
		Autologin=(CheckBox) findViewById(R.id.autologin);
		P_VER="6";
		systime=System.currentTimeMillis();
		InitProgress();
		int err=intentCheck.getIntExtra("error", 0);
		String strRelogin=intentCheck.getStringExtra("RELOGIN");
		loginerr=intentCheck.getIntExtra("loginerr",0);
		ReadConfig();
		// Auto-login runs only when loginerr is neither 1 nor 2, the saved checkbox is on, no
		// RELOGIN extra was passed and the "error" extra is not 1.
		if(loginerr!=1){
			if(loginerr==2){
				addresserr();
			}
			else{
				if( Autologin.isChecked()){
					if(strRelogin==null){
						if(err!=1){
							// Saves the restored form values and session fields, then hands the
							// login to loginprogress through Login, which finishes this activity.
							WriteConfig();
							saveuser();
							Login();}}
				}

			}
		}
	}


	public void OnLoginClick(View view){
		// Validation happens in order: an empty trimmed username is reported first, then a blank
		// selected address, and only then does the request start.
		if ("".equals(Username.getText().toString().trim())) {
			usernamealert();
		}
		else if(isBlank(StrAddress)){
			addressalert();
		}else {
			mpDialog.show();
			// Saves before the background task starts, because LoginCheck reads "spinnerposition"
			// back from preferences instead of from the spinner.
			WriteConfig();		
			new LoginThread().execute();
		}	 
	}

	public void OnBackClick(View view){
		EditText editUsername =(EditText )findViewById(R.id.Username);
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editUsername.getWindowToken(), 0);
	}

	/**
	 * Restores the form fields, then rebuilds the address lists from slots 1 to 3, skipping any
	 * slot whose address is null or whitespace-only. For example, if only slots 1 and 3 hold
	 * addresses, the spinner shows two entries and position 1 refers to slot 3.
	 */
	private void ReadConfig(){
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Username.setText(Shared.getString("username", null));
		Password.setText(Shared.getString("password", null));
		Savepwd.setChecked(Shared.getBoolean("savepwd", false));
		Autologin.setChecked(Shared.getBoolean("autologin", false));		

		AddressList=new ArrayList<String>();
		AddressList2=new ArrayList<Map<String,String>>();
		for(int i=1;i<4;i++){
			String p_name=Shared.getString("p_name"+String.valueOf(i),null);
			String p_address=Shared.getString("p_address"+String.valueOf(i),null);

			if(isBlank(p_address)){
				continue;
			}else{
				AddressList.add(p_name);
				Map<String, String> item = new HashMap<String, String>();
				item.put("p_name", p_name);
				item.put("p_address", p_address);
				AddressList2.add(item);}
		}
		// create adapter
		ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,AddressList);


		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


		String select_the_network_environment=getString(R.string.select_the_network_environment);
		Address.setPrompt(select_the_network_environment);
		Address.setAdapter(spinneradapter);
		spinneradapter.notifyDataSetChanged();
		// Restores the saved position and assumes it still falls inside the rebuilt list.
		Address.setSelection(Shared.getInt("spinnerposition", 0));
		Log.d("readposition", String.valueOf(Shared.getInt("spinnerposition", 0)));

		Address.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes AddressList2 directly, which works because both lists are
				// filled in the same loop.
				StrAddress=AddressList2.get(position).get("p_address");
				Log.d("StrAddress", StrAddress);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				StrAddress="";
			}
		});
	}

	/**
	 * Rebuilds only the address spinner from the same three slots as ReadConfig and leaves the
	 * username, password and checkboxes alone; onActivityResult calls it after the address editor
	 * returns.
	 */
	private void ReadConfigForAddress(){
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		AddressList=new ArrayList<String>();
		AddressList2=new ArrayList<Map<String,String>>();
		for(int i=1;i<4;i++){
			String p_name=Shared.getString("p_name"+String.valueOf(i),null);
			String p_address=Shared.getString("p_address"+String.valueOf(i),null);

			if(isBlank(p_address)){
				continue;
			}else{
				AddressList.add(p_name);
				Map<String, String> item = new HashMap<String, String>();
				item.put("p_name", p_name);
				item.put("p_address", p_address);
				AddressList2.add(item);}
		}
		// create adapter
		ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,AddressList);


		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


		String select_the_network_environment=getString(R.string.select_the_network_environment);
		Address.setPrompt(select_the_network_environment);
		Address.setAdapter(spinneradapter);
		spinneradapter.notifyDataSetChanged();
		Address.setSelection(Shared.getInt("spinnerposition", 0));
		Log.d("readposition", String.valueOf(Shared.getInt("spinnerposition", 0)));

		Address.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				StrAddress=AddressList2.get(position).get("p_address");
				Log.d("StrAddress", StrAddress);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				StrAddress="";
			}
		});
	}

	/**
	 * Builds the spinner-style progress dialog once; OnLoginClick shows it and
	 * LoginThread.onPostExecute cancels it.
	 */
	private void InitProgress() {
		String login_please_wait=getString(R.string.login_please_wait);

		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(login_please_wait);
		mpDialog.setIndeterminate(false);

	}

	/**
	 * Each value is written in its own edit and committed synchronously, so earlier keys are
	 * already stored even if a later write fails. When "save password" is unchecked, the stored
	 * password is overwritten with an empty string.
	 */
	private void WriteConfig(){
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Shared.edit().putString("username", Username.getText().toString()).commit();
		if(Savepwd.isChecked()){
			Shared.edit().putString("password", Password.getText().toString()).commit();
		}
		else{Shared.edit().putString("password", "").commit();
		}
		Shared.edit().putInt("spinnerposition", Address.getSelectedItemPosition()).commit();
		Shared.edit().putBoolean("savepwd", Savepwd.isChecked()).commit();
		Shared.edit().putBoolean("autologin", Autologin.isChecked()).commit();

	}

	//检查用户名和密码是否正确
	private String LoginCheck(){

		//获取用户名密码
		String strName=Username.getText().toString();
		// Returns "1" for a usable login, "0" when the server replies NO, "2" for a non-200
		// response, a network failure or a YES reply with bad fields, and otherwise the raw status
		// text, which onPostExecute shows as the error message.
		String strPassword=Password.getText().toString();
		strURL="";

		//网络切换
		if(AddressList2.size()>Shared.getInt("spinnerposition", 0)){
			// A saved position at or beyond the list size falls back to entry 0; for example,
			// position 2 with only two entries uses the first address.
			StrAddress=AddressList2.get(Shared.getInt("spinnerposition", 0)).get("p_address");}
		else{
			StrAddress=AddressList2.get(0).get("p_address");
		}
		strURL=StrAddress;
		//判断网络连接开头
		Pattern pattern1 = Pattern.compile("(?:(?!^(http\\:\\/\\/|https\\:\\/\\/)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);
		if (matcher1.matches())
		{strURL="http://"+strURL;
		}
		HttpPost request=new HttpPost(strURL+weburl);



		//用户名密码加入httppost请求参数
		List <NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("USERNAME",strName));
		params.add(new BasicNameValuePair("PASSWORD", strPassword));
		params.add(new BasicNameValuePair("SYSTIME",String.valueOf(systime)));
		params.add(new BasicNameValuePair("P_VER", P_VER));
		params.add(new BasicNameValuePair("C_VER", C_VER));


		try {
			HttpEntity entity =new UrlEncodedFormEntity(params,"UTF-8");
			request.setEntity(entity);
			HttpClient httpClient=new DefaultHttpClient();
			// Both the connection and socket timeouts are 20000 ms, so a dead server produces
			// result "2" after about 20 seconds instead of hanging.
			httpClient.getParams().setParameter("http.connection.timeout", 20000);
			httpClient.getParams().setParameter("http.socket.timeout", 20000);

			HttpResponse httpResponse=httpClient.execute(request);

			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String resultcontent=EntityUtils.toString(httpResponse.getEntity());
				String status="";
				String sessionid="";

				try {
					JSONObject jsonObject=new JSONObject(resultcontent);
					// getString and getInt throw when a key is missing, so the reading stops at
					// the first absent required field. The optString fields that follow yield an
					// empty string instead.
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
					//服务端返回的"null"按空字符串处理
					if(has_newversion.equals("null")){
						has_newversion="";
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A YES whose other fields are missing or malformed is no usable login.
					if(status.equals("YES")){
						return "2";
					}
				}

				if(status.equals("YES")){
					// The session id is kept only on success; saveuser later copies it into
					// preferences and Userinfo.
					pSession=sessionid;
					return "1";}
				else if(status.equals("NO")){
					status="0";
				}
				return status;
			}



		} catch (Exception  e) {
			e.printStackTrace();
		}
		return "2";}


	/**
	 * Copies the login result fields into preferences and into the Userinfo application object, so
	 * other screens can read them either way. It rebuilds OaUrl with the same position fallback
	 * and scheme rule as LoginCheck, but as a local, and leaves the strURL field alone.
	 */
	public void saveuser(){
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Shared.edit().putString("port", im_port).commit();
		if(AddressList2.size()>Shared.getInt("spinnerposition", 0)){
			StrAddress=AddressList2.get(Shared.getInt("spinnerposition", 0)).get("p_address");}
		else{
			StrAddress=AddressList2.get(0).get("p_address");
		}
		String strURL=StrAddress;
		Pattern pattern1 = Pattern.compile("(?:(?!^(http\\:\\/\\/|https\\:\\/\\/)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);
		if (matcher1.matches())
		{strURL="http://"+strURL;}
		Userinfo userinfo = ((Userinfo)getApplicationContext());

		Shared.edit().putString("UID", uid).commit();
		Shared.edit().putString("Psession", pSession).commit();
		Shared.edit().putString("OaUrl", strURL).commit();
		Shared.edit().putString("login_func_str", login_func_str).commit();
		Shared.edit().putString("app_title", app_title).commit();
		Shared.edit().putString("Web_version", webversion).commit();
		Shared.edit().putString("User_name", username).commit();
		Shared.edit().putInt("MessageView", ismessageview).commit();
		Shared.edit().putString("secure_key", secure_key).commit();

		userinfo.SetUid(uid);
		userinfo.SetPsession(pSession);
		userinfo.SetOaUrl(strURL);
		userinfo.Setlogin_func_str(login_func_str);
		userinfo.SetUser_name(username);
		userinfo.SetWeb_version(webversion);
		userinfo.Setapp_title(app_title);
		userinfo.SetMessageView(ismessageview);
		userinfo.SetSecure_Key(secure_key);


	}

	/**
	 * Resolves the base URL the same way as LoginCheck, then passes the username, password and
	 * address to loginprogress. It finishes this activity, so Back from the next screen does not
	 * return here.
	 */
	public void Login(){	
		if(AddressList2.size()>Shared.getInt("spinnerposition", 0)){
			StrAddress=AddressList2.get(Shared.getInt("spinnerposition", 0)).get("p_address");}
		else{
			StrAddress=AddressList2.get(0).get("p_address");
		}

		String strName=Username.getText().toString();
		String strPassword=Password.getText().toString();
		String strURL=StrAddress;

		Pattern pattern1 = Pattern.compile("(?:(?!^(http\\:\\/\\/|https\\:\\/\\/)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);
		if (matcher1.matches())
		{strURL="http://"+strURL;}

		Intent intent=new Intent();
		intent.putExtra("username", strName);
		intent.putExtra("password", strPassword);
		intent.putExtra("address", strURL);

		intent.setClass(login.this, loginprogress.class);
		startActivity(intent);

		finish();}
	
	

	public void usernamealert(){
		String login_failed=getString(R.string.login_failed);
		String inputusername=getString(R.string.inputusername);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(inputusername); 
		builder.setPositiveButton(R.string.confirm,null);
		builder.create().show(); }

	public void addressalert(){
		String login_failed=getString(R.string.login_failed);
		String inputOAaddress=getString(R.string.inputOAaddress);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(inputOAaddress); 
		builder.setPositiveButton(R.string.confirm,null);
		builder.create().show(); }

	/**
	 * Used for any status text other than "0", "1" or "2", which is shown exactly as the server
	 * sent it.
	 */
	public void erroralert(String str){
		String login_failed=getString(R.string.login_failed);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(str); 
		builder.setPositiveButton(R.string.confirm,null);
		builder.create().show();  
	}

	public void loginerroralert(){
		String login_failed=getString(R.string.login_failed);
		String login_again=getString(R.string.login_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(login_again); 
		builder.setPositiveButton(R.string.confirm,null);
		builder.create().show();  
	}

	public void addresserr(){
		String login_failed=getString(R.string.login_failed);
		String connection_timed_out=getString(R.string.connection_timed_out);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(connection_timed_out); 
		builder.setPositiveButton(R.string.confirm,null);
		builder.create().show();   
	}





	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean key=true;
		// The first Back press opens the exit dialog. Repeated Back events return true with no
		// action, and every other key goes to the default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ){
			showDialog(DIALOG_LOGOUT_ID);}
		else if( keyCode != KeyEvent.KEYCODE_BACK ){
			key=super.onKeyDown(keyCode, event);}

		return key; 
	}

	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog=null;
		AlertDialog.Builder builder=null;
		switch(id){
		//退出提醒
		case DIALOG_LOGOUT_ID:
			String exitnote=getString(R.string.exitnote);
			String prompt=getString(R.string.prompt);

			builder=new AlertDialog.Builder(this);
			builder.setMessage(exitnote);
			builder.setTitle(prompt);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();

					// Brings the home screen forward before System.exit ends the process, so the
					// user lands on the launcher instead of a blank task.
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					System.exit(0);}});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
				}});
			dialog=builder.create();
			break;

			//升级提醒
		case DIALOG_UPDATE_ID:
			String whether_to_upgrade=getString(R.string.whether_to_upgrade);
			String update_immediately=getString(R.string.update_immediately);
			String td_oa=getString(R.string.td_oa);
			
			builder=new AlertDialog.Builder(this);
			builder.setMessage(whether_to_upgrade);
			builder.setTitle(td_oa);
			builder.setPositiveButton(update_immediately, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
					// Joins the strURL field left by the last LoginCheck with the server-supplied
					// relative download path, and opens it in whatever app handles ACTION_VIEW.
					Uri uri = Uri.parse(strURL+"/"+download_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
					startActivity(intent);}});

			builder.setNegativeButton(R.string.not_to_upgrade, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
					// Declining the upgrade follows the same save-and-open steps as a successful
					// login without a new version.
					WriteConfig();
					saveuser();
					Shared.edit().putString("secure_key", secure_key).commit();
					Intent intent=new Intent();
					intent.setClass(login.this, ispirittab.class);
					startActivity(intent);
					finish();}});
			dialog=builder.create();
			break;
		default:
			break;
		}
		return dialog;}

	public static boolean isBlank(final String str) {  
		// Treats null, empty and whitespace-only strings as blank; for example, "  " is blank but
		// " a " is not.
		return str == null || str.trim().length() == 0;  
	}
	public void editaddress(View view){
		Intent intent=new Intent(login.this,addressedit.class);
		startActivityForResult(intent,EDIT_ADDRESS_CODE);
	}
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  
	{  
		// The address editor signals a change with result code 1; any other result leaves the
		// spinner as it is.
		if(resultCode==1)  
		{   
			ReadConfigForAddress();  
		}  
	} 

	public void onAboutClick(View view){
		
		Intent intent= new Intent(login.this, about.class);
		startActivity(intent);
		
		
	}

	/**
	 * doInBackground runs the blocking HTTP request off the UI thread, and onPostExecute runs back
	 * on the UI thread to update dialogs and start activities.
	 */
	private class LoginThread extends AsyncTask<Void, Void, String> 
	{

		@Override
		protected String doInBackground(Void ... arg0) {
			return LoginCheck();
		}

		@Override
		protected void onPostExecute(String result) {

			mpDialog.cancel();

			if(result.equals("1")){
				// The upgrade prompt appears only when has_newversion is exactly "true". The empty
				// string and a normalized "null" both take the direct path.
				if(has_newversion.equals("true")){
			
					showDialog(DIALOG_UPDATE_ID);
				}
				else{
					WriteConfig();
					saveuser();
					Shared.edit().putString("secure_key", secure_key).commit();
					Intent intent=new Intent();
					intent.setClass(login.this, ispirittab.class);
					startActivity(intent);
					finish();}
			}
			else if(result.equals("2")){
				addresserr();
			}
			else if(result.equals("0")){
				loginerroralert();
			}
			else {
				erroralert(result);
			}
			super.onPostExecute(result);
		}

	}

}
