/*
 * Fetches one address-book entry from the server and builds its detail screen row by row. onCreate
 * reads the server base URL and session from the "login" preferences, posts the entry id with a
 * getDetail action, and walks every key of the returned JSON object. The avatar key sets the
 * picture, and each other non-empty value becomes a label row followed by a one-pixel divider.
 * Mobile numbers open a call-or-message dialog through txtphone, work and home numbers start a
 * call directly, and loadImageFromUrl fetches remote avatars. The request runs inside onCreate and
 * any failure is only logged.
 */
package com.td.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.TongDa.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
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

/*
 * 通讯录内容查看
 * 
 * */
public class contactview extends Activity{
	private LinearLayout linearlayout;
	private ImageView imageAvatar;
	/**
	 * Holds the login preferences; OaUrl and Psession are read from it and become empty strings
	 * when the keys are absent.
	 */
	private SharedPreferences Shared;
	/**
	 * Path of the contact service, appended to OaUrl to form the request address.
	 */
	private String weburl;
	private String OaUrl,Psession;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.contactview);
	    
	    // Localised labels that replace the server field names in the rows; the mobile, work and
	    // home phone labels are also compared later to decide which rows get click handlers.
	    String department = getString(R.string.department);
        String contactname = getString(R.string.contactname);
        String contactgroup = getString(R.string.contactgroup);
        String unit = getString(R.string.unit);
        String family = getString(R.string.family);
        String job = getString(R.string.job);
        String birthday = getString(R.string.birthday);
        String qq = getString(R.string.qq);
        String sex = getString(R.string.sex);
        String workphone = getString(R.string.workphone);
        String phone = getString(R.string.phone);
        String Email = getString(R.string.Email);
        String businessfax = getString(R.string.businessfax);
        String homephone = getString(R.string.homephone);
        String nickname = getString(R.string.nickname);
        String msn = getString(R.string.msn);
        String spouse = getString(R.string.spouse);
        String children = getString(R.string.children);
        String unitaddress = getString(R.string.unitaddress);
        String zipcode = getString(R.string.zipcode);
        String homeaddress = getString(R.string.homeaddress);
        String remark = getString(R.string.remark);
        
    	Shared = getSharedPreferences("login", MODE_PRIVATE);
    	
		weburl = getString(R.string.url_contact);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		
	    Intent intentCheck = getIntent();
	    String q_id = intentCheck.getStringExtra("q_id");
	    linearlayout = (LinearLayout) findViewById(R.id.linearLayout1);
	    imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
	    
	    //调用WebService,获取通讯录详情
	    HttpPost request = new HttpPost(OaUrl+weburl); 
	    List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	    //加入参数
	    params.add(new BasicNameValuePair("P",Psession));
    	// The form carries the session as P, the action name and the entry id as Q_ID, and is sent
    	// UTF-8 encoded.
    	params.add(new BasicNameValuePair("ATYPE","getDetail"));
	    params.add(new BasicNameValuePair("Q_ID",q_id));
	    try {
	    	HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
	    	
	    	request.setEntity(entity);  
	    	
	    	HttpClient httpClient = new DefaultHttpClient(); 
	    	HttpResponse httpResponse = httpClient.execute(request);
	    	
	    	// Only a 200 reply is parsed; any other status leaves the layout as inflated, with no
	    	// rows added.
	    	if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    		String result = EntityUtils.toString(httpResponse.getEntity());
	    		//生成Json对象
	    		JSONObject jsoncontent = new JSONObject(result);
	    		Iterator<String> iter = jsoncontent.keys();
				while(iter.hasNext()) {
					String key = iter.next();
					// Every value is cast to String, so a number or nested object in the reply
					// throws, and the catch below ends the loop, keeping only the rows already
					// added.
					String value = (String) jsoncontent.get(key);
					// The avatar entry reveals the picture and the View1 separator; "0" and "1"
					// select bundled images, and any other value is appended to OaUrl, followed by
					// the session as a P parameter, and loaded from there.
					if(key.equals("avatar")){//得到通讯录头像
						//显示通讯录头像
						imageAvatar.setVisibility(View.VISIBLE);
						View view = findViewById(R.id.View1);
						view.setVisibility(View.VISIBLE);
						if(value.equals("0")){
							imageAvatar.setImageResource(R.drawable.avatar00);
						}else if(value.equals("1")){
							imageAvatar.setImageResource(R.drawable.avatar11);
						}else{
							//从服务器加载头像
							Drawable drawable = loadImageFromUrl(OaUrl+value+"&P="+Psession);
							imageAvatar.setImageDrawable(drawable);
						}
					}else{
						// Empty values are skipped, so fields the server leaves blank produce
						// neither a row nor a divider.
						if(value.length()>0){
							// Known field names are swapped for their labels; any key not listed
							// here is shown under its raw name.
							if(key.equals("dept_long_name")){//部室
								key = department;
							}else if(key.equals("psn_name")){//联系人
								key = contactname;
							}else if(key.equals("group_name")){//组名
								key = contactgroup;
							}else if(key.equals("post_no_home")){//家庭邮编
								key = family;
							}else if(key.equals("dept_name")){//单位
								key = unit;
							}else if(key.equals("ministration")){//职务
								key = job;
							}else if(key.equals("birthday")){//生日
								key = birthday;
							}else if(key.equals("oicq_no")){//QQ号
								key = qq;
							}else if(key.equals("sex")){//性别
								key = sex;
							}else if(key.equals("tel_no_dept")){//单位电话
								key = workphone;
							}else if(key.equals("mobil_no")){//手机
								key = phone;
							}else if(key.equals("email")){//Email
								key = Email;
							}else if(key.equals("fax_no_dept")){//单位传真
								key = businessfax;
							}else if(key.equals("tel_no_home")){//住宅电话
								key = homephone;
							}else if(key.equals("nick_name")){//昵称
								key = nickname;
							}else if(key.equals("icq_no")){//Msn
								key = msn;
							}else if(key.equals("mate")){//配偶
								key = spouse;
							}else if(key.equals("child")){//子女
								key = children;
							}else if(key.equals("add_dept")){//单位地址
								key = unitaddress;
							}else if(key.equals("post_no_dept")){//邮编
								key = zipcode;
							}else if(key.equals("add_home")){//家庭住址
								key = homeaddress;
							}else if(key.equals("notes")){//备注
								key = remark;
							}
					        
							
							//LinearLayout 设置layoutParams布局和LinearLayout 的子部件的布局
					        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,1);
					        // lp1 gives each divider full width and one pixel of height; lp2 gives
					        // each row full width, content height, and margins of 5 at the sides
					        // and 10 above and below.
					        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					        lp2.setMargins(5, 10, 5, 10);
					        
					        LinearLayout layout = new LinearLayout(this);
					        //key类型
					        TextView keyText = new TextView(this);
					        keyText.setTextColor(Color.rgb(51, 51, 51));
					        TextPaint tp = keyText.getPaint();  
					        tp.setFakeBoldText(true);  //中字段加粗
					        keyText.setTextSize(16);	//控制字体的大小
					        keyText.setText(key);
					        layout.addView(keyText);
					        
					        // Rows are routed by label text: the mobile label gets the
					        // call-or-message dialog, the work and home labels dial at once, and
					        // everything else is plain grey text.
					        if(key.equals(phone)){
						        TextView valueText = new TextView(this);
						        valueText.setTextColor(Color.rgb(127, 127, 127));
						        //为手机号添加超链接
						        valueText.setTextSize(16);	//控制字体的大小
						        valueText.setText(Html.fromHtml("<font color=blue><u>" + value +"</u></font>"));
						        // Copied into a final local so the anonymous listener can capture
						        // it.
						        final String number = value;
						        valueText.setOnClickListener( new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										//点击事件
										txtphone(number);
									}
								});
						        layout.addView(valueText);
					        }else if(key.equals(workphone)||key.equals(homephone)){
					        	TextView valueText = new TextView(this);
				        		valueText.setTextColor(Color.rgb(127, 127, 127));
				        		//为电话号码添加超链接
				        		valueText.setTextSize(16);	//控制字体的大小
				        		valueText.setText(Html.fromHtml("<font color=blue><u>" + value +"</u></font>"));
				        		final String number = value;
				        		valueText.setOnClickListener( new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										//点击事件
										Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number));
										// ACTION_CALL dials immediately without a confirming
										// screen, which on Android needs the CALL_PHONE
										// permission.
										startActivity(intent);		
									}
								});
					        	layout.addView(valueText);
					        }else{
						        TextView valueText = new TextView(this);
						        valueText.setTextSize(16);
						        valueText.setTextColor(Color.rgb(127, 127, 127));	//字体颜色
						        valueText.setText(value);
						        layout.addView(valueText);
					        }
					        layout.setLayoutParams(lp2);
					        linearlayout.addView(layout);
					        
					        // A new View is made for each row, since one view cannot be added to a
					        // parent twice.
					        View view=new View(this);   
					        view.setLayoutParams(lp1);   
					        view.setBackgroundColor(Color.rgb(200, 207, 212)); //分割线背景
					        linearlayout.addView(view); 
						}
					}
				}
	    	}
	    }catch (Exception e) {
	    	// Network, parse and cast failures are only logged; rows added before the failure stay
	    	// on screen.
	    	e.printStackTrace();   
	    }
	}
	//加载网络图片
	public static Drawable loadImageFromUrl(String url){
	    // Opens the URL and decodes its content stream into a Drawable. If the URL is malformed or
	    // the fetch fails, the exception is logged and a null stream is passed on to
	    // createFromStream.
	    URL m;
	    InputStream i = null;
	    //显示网络上的图片
	    try {
	        m = new URL(url);
	        // URL.getContent returns an Object; the cast expects the connection to hand back a
	        // stream.
	        i = (InputStream) m.getContent();
	    } catch (MalformedURLException e1) {
	        e1.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    Drawable d = Drawable.createFromStream(i, "src");
	    return d;
	}
	//返回
	public void OnBack(View view){
		finish();
	}
	//AlertDialog显示
	public void txtphone(final String number){
	
		final String telephone = getString(R.string.telephone);
		// Shows a two-item list titled with the telephone label: index 0 starts a call to number
		// and index 1 opens a message composer addressed to it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(telephone);
		builder.setItems(new String[] { 
				getString(R.string.str_phonecall), 
				getString(R.string.str_message) }, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					switch(which){
						case 0:	
							Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number));
							startActivity(intent);
							break;
						case 1:
							// The smsto: scheme with ACTION_SENDTO opens a messaging app with the
							// number already filled in.
							Uri smsToUri = Uri.parse("smsto:"+number);
							Intent intent1 = new Intent(Intent.ACTION_SENDTO,smsToUri);
							startActivity(intent1);
							break;
					}
				}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}
}
