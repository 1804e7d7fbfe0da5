/*
 * Shows one day's calendar entries for the logged-in user, fetched by HTTP POST from the server
 * whose base address and session token come from the "login" shared preferences. onCreate starts
 * Getlist for today's date. Pull-to-refresh and the date picker both run GetDataTask, which
 * reloads the list for chooseddate and reports the count with a toast. Both paths parse a JSON
 * array into maps of strings held in the static mListItems, which MyListAdapter reads directly, so
 * each load ends by installing a fresh adapter on the UI thread. Tapping a row with a non-empty
 * q_id opens calendarview with that row's values.
 */
package com.td.list;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.TongDa.R;
import com.android.TongDa.newcalendar;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.calendarview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class calendarlist extends Activity {
	private LinearLayout layout;

	private ImageView loadinggif;
	private AnimationDrawable anim;
	private float density;
	// 已加载的listview
	private PullToRefreshListView mlistview;
	// 真实的listview
	private ListView actualListView;
	/**
	 * Static and shared by both load tasks and the adapter. Each load replaces the whole list, so
	 * the screen shows the entries of one date at a time.
	 */
	static private LinkedList<Map<String, Object>> mListItems;
	private MyListAdapter adapter;
	/**
	 * Relative path from R.string.url_calendar. Every request in this class posts to OaUrl +
	 * weburl.
	 */
	private String weburl;

	private String Psession;
	private String OaUrl;
	private SharedPreferences Shared;

	/**
	 * Entry count from the last getRefreshArray call. showtoast reads it and then resets it to 0.
	 * getJSONArray uses a local variable of the same name, so the first load leaves this field
	 * unchanged.
	 */
	static private int newsnum;

	private ImageView mTopImageView;

	private TextView textDate;
	/**
	 * Date sent as CAL_DATE and passed on to calendarview. It is set to today in onCreate and
	 * replaced when a date is picked.
	 */
	private String chooseddate;
	private TextView textnull;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendarlist);

		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_calendar);
		OaUrl = Shared.getString("OaUrl", "");
		// Missing keys give empty strings here, and every request is built from these values.
		Psession = Shared.getString("Psession", "");

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		textDate = (TextView) findViewById(R.id.textDate);
		mlistview = (PullToRefreshListView) findViewById(R.id.calendarlist);
		// 绑定top按钮控件
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
        
		textnull=(TextView) findViewById(R.id.textnull);
		
		// 执行loading动画
		loadinggif.setVisibility(View.VISIBLE);
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		// Stopping first makes start() replay from the first frame, since start() on an
		// AnimationDrawable that is already running does nothing.
		anim.start();
		// 获取加载列表
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd ");
		chooseddate = sDateFormat.format(new Date());
		// chooseddate must be set before this call, because the background work reads it.
		// onPostExecute runs on the UI thread only after onCreate has returned, so actualListView,
		// assigned below, is ready by then.
		new Getlist().execute();
		textDate.setText(chooseddate);

		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();

		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			// 下拉刷新
			@Override
			public void onRefresh() {
				// A new task is created for each pull because an AsyncTask instance can execute
				// only once.
				new GetDataTask().execute();
			}

		});

		// showtoast multiplies by this to place the toast 50 dp below the top. It is set before
		// any refresh task can call showtoast.
		density = getResources().getDisplayMetrics().density;

		// 点击列表事件
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	}


	// 更新列表
	public LinkedList<Map<String, Object>> getRefreshArray(String path,
			String cal_date) {
		// Posts the session token P, the fixed ATYPE and A values and CAL_DATE, reads the whole
		// body line by line into one string and parses it as a JSON array. Each element becomes a
		// map of seven string fields, and getString throws if any key is missing. A network error
		// or malformed JSON is printed and returns whatever items were added before it, often
		// none.
		LinkedList<Map<String, Object>> mListItem = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(OaUrl + weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("CAL_DATE", cal_date));
		// 设置请求参数
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);

			// 使用execute方法发送HTTP POST请求，并返回HttpResponse对象
			HttpResponse res = new DefaultHttpClient().execute(request);
			StringBuilder str = new StringBuilder();
			// Only a 200 response is read. Any other status returns the empty list and leaves
			// newsnum untouched.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获得响应信息
				BufferedReader buff = new BufferedReader(new InputStreamReader(
						res.getEntity().getContent()));
				String line = buff.readLine();

				while (line != null) {
					str.append(line);
					line = buff.readLine();
				}
				String result = str.toString();
				JSONArray array = new JSONArray(result);
				// Written before the entries are parsed, so it holds the array length even if a
				// later entry throws.
				newsnum = array.length();
				for (int i = 0; i < newsnum; i++) {
					JSONObject entry = array.getJSONObject(i);
					String q_id = entry.getString("q_id");
					String cal_time = entry.getString("cal_time");
					String end_time = entry.getString("end_time");
					String level_desc = entry.getString("cal_level_desc");
					String content = entry.getString("content");
					String type = entry.getString("cal_type");
					String cal_level_color = entry.getString("cal_level_color");
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("q_id", q_id);
					item.put("cal_time", cal_time);
					item.put("end_time", end_time);
					item.put("cal_level_desc", level_desc);
					item.put("content", content);
					item.put("cal_level_color", cal_level_color);				
					item.put("cal_type", type);
					
					mListItem.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mListItem;
	}

	// 获取列表
	public LinkedList<Map<String, Object>> getJSONArray(String weburl,
			String cal_date) throws Exception {

		String result = "";

		// Sends the same request and does the same parsing as getRefreshArray, but to the given
		// URL and without writing the static count. Every exception is caught inside, so despite
		// the throws clause callers get an empty or partial list, never an exception.
		LinkedList<Map<String, Object>> mListItem = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("CAL_DATE", cal_date));
		// 设置请求参数
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);

			// 使用execute方法发送HTTP POST请求，并返回HttpResponse对象
			HttpResponse res = new DefaultHttpClient()
					.execute(request);
			StringBuilder str = new StringBuilder();
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获得响应信息
				BufferedReader buff = new BufferedReader(new InputStreamReader(
						res.getEntity().getContent()));
				String line = buff.readLine();

				while (line != null) {
					str.append(line);
					line = buff.readLine();
				}
				result = str.toString();
				JSONArray array = new JSONArray(result);

				// Local variable that shadows the static field, so showtoast's count is not
				// affected by this load.
				int newsnum = array.length();
				for (int i = 0; i < newsnum; i++) {
					JSONObject entry = array.getJSONObject(i);
					String q_id = entry.getString("q_id");
					String cal_time = entry.getString("cal_time");
					String end_time = entry.getString("end_time");
					String level_desc = entry.getString("cal_level_desc");
					String cal_level_color = entry.getString("cal_level_color");
					String content = entry.getString("content");
					String type = entry.getString("cal_type");
					
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("q_id", q_id);
					item.put("cal_time", cal_time);
					item.put("end_time", end_time);
					item.put("cal_level_desc", level_desc);
					item.put("content", content);
					item.put("cal_level_color", cal_level_color);
					item.put("cal_type", type);
					mListItem.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mListItem;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closes both streams and returns
	 * the collected bytes. If read throws, neither close is reached.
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

	/**
	 * Inflates R.layout.toast into a custom Toast and picks its text by newsnum: no_newcalendar
	 * when the count is zero, calendar_note otherwise. The toast spans the width at the top with a
	 * y offset of 50 dp in pixels, for example 100 px at density 2.0.
	 */
	public void showtoast() {
		// 添加自定义toast
		Toast toast = new Toast(getApplicationContext());

		View toastRoot = getLayoutInflater().inflate(
				R.layout.toast, null);
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);

		if (newsnum==0) 
		{
			String nonews = getString(R.string.no_newcalendar);
			tv.setText(nonews);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50 * density));
			toast.show();
		} else {
			String nonews = getString(R.string.calendar_note);
			tv.setText(nonews);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50 * density));
			toast.show();
		}

		// Resetting means a later refresh that never reaches the parse step, such as a non-200
		// reply, reports zero rather than the previous count.
		newsnum = 0;
	}
	// 返回到主界面
	public void OnBackToMain(View view) {
		this.finish();
	}

	// 新建日程界面
	public void OnNewCalendar(View view) {
		// newcalendar gets the same extra keys that calendarview gets, except color and currdate,
		// and all of them are empty.
		Intent intent = new Intent(this, newcalendar.class);
		intent.putExtra("q_id", "");// id为空，表示新建日程
		intent.putExtra("cal_time", "");
		intent.putExtra("end_time", "");
		intent.putExtra("content", "");
		intent.putExtra("level_desc", "");
		intent.putExtra("type", "");
		startActivity(intent);
	}

	public void OnChoosedate(View view){
		showDialog();
	}
	 
	 /**
	  * Opens a date picker preset to today, not to chooseddate. When a date is set, the 0-based
	  * month is shifted by one and nothing is zero-padded, so month index 2 and day 5 give "-3-5"
	  * after the year. The new date is shown, and GetDataTask reloads the list for it.
	  */
	 private void showDialog() {
	        Calendar calendar = Calendar.getInstance();
	        int year = calendar.get(Calendar.YEAR);
	        int monthOfYear = calendar.get(Calendar.MONTH);
	        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
	        
	        DatePickerDialog date = new DatePickerDialog(this, 
	                new DatePickerDialog.OnDateSetListener() {
	                    @Override
	                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                    	chooseddate=year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
	                    	textDate.setText(chooseddate);
	                    	new GetDataTask().execute();
	                    }
	                }, 
	                year, monthOfYear, dayOfMonth);
	        date.show();
	    }


	/*
	 * 点击事件
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the entry back from the TextViews that getView filled in this row, not from
			// mListItems. The String casts depend on getView having set each text from a String.
			TextView cal_timeText = (TextView) view
					.findViewById(R.id.cal_timeText);
			TextView end_timeText = (TextView) view
					.findViewById(R.id.end_timeText);
			TextView contentText = (TextView) view
					.findViewById(R.id.contentText);
			TextView level_descText = (TextView) view
					.findViewById(R.id.level_descText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView typeText = (TextView) view.findViewById(R.id.typeText);
			TextView colorText = (TextView) view.findViewById(R.id.colorText);

			String q_id = (String) q_idText.getText();
			String cal_time = (String) cal_timeText.getText();
			String end_time = (String) end_timeText.getText();
			String content = (String) contentText.getText();
			String level_desc = (String) level_descText.getText();
			String type = (String) typeText.getText();
			String color = (String) colorText.getText();
			

			// Rows with an empty q_id are not opened. getView also hides the arrow on those rows.
			if (q_id.length() > 0 )
			{
				Intent intent = new Intent(calendarlist.this, calendarview.class);
				intent.putExtra("q_id", q_id);
				intent.putExtra("cal_time", cal_time);
				intent.putExtra("end_time", end_time);
				intent.putExtra("content", content);
				intent.putExtra("level_desc", level_desc);
				intent.putExtra("type", type);
				intent.putExtra("color", color);
				// Also passes the currently chosen date, in whichever format it was last set.
				intent.putExtra("currdate", chooseddate);
				startActivity(intent);
			}

		}

	}

	/*
	 * 显示 caltime,enddate,cal_time,content,value
	 */

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyListAdapter(Context context) {

			inflater = LayoutInflater.from(context);
		}

		// 返回列表项数目
		public int getCount() {
			// Reads the static list directly, so the count follows whichever list a task last
			// assigned to mListItems.
			return mListItems.size();
		}

		// 返回对象内容
		@Override
		public Object getItem(int position) {

			return mListItems.get(position);
		}

		// 返回对象id
		@Override
		public long getItemId(int position) {
			return position;
		}

		// 返回view类型，并填入数据
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is ignored, so a GONE view or a
			// text colour set for one row never carries over to another.
			convertView = inflater.inflate(R.layout.calendaritem, null);
			TextView cal_timeText = (TextView) convertView
					.findViewById(R.id.cal_timeText);
			TextView end_timeText = (TextView) convertView
					.findViewById(R.id.end_timeText);
 		  
			ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);			
			TextView contentText = (TextView) convertView
					.findViewById(R.id.contentText);
			TextView level_descText = (TextView) convertView
					.findViewById(R.id.level_descText);
			TextView q_idText = (TextView) convertView
					.findViewById(R.id.q_idText);
			TextView typeText = (TextView) convertView
					.findViewById(R.id.typeText);
			TextView colorText = (TextView) convertView
					.findViewById(R.id.colorText);
			TextView gangText= (TextView) convertView
					.findViewById(R.id.gangText);
			
			//利用颜色显示重要程度
			 String color=(String) mListItems.get(position).get("cal_level_color");
			 String q_id = (String) mListItems.get(position).get("q_id");	
			 String cal_time = (String) mListItems.get(position).get("cal_time");
			 String end_time = (String) mListItems.get(position).get("end_time");
			
			 // The raw colour string is also stored in the row so that ClickEvent can pass it on.
			 colorText.setText(color);
			 // An empty colour leaves the level text in its layout colour.
			 if(color.length()>0)
			 {	
				 String r,g,b;
				 // 以＃为拆分点,拆分字符串
				 // "#" is a delimiter, so a leading '#' is dropped. At least six hex digits must
				 // follow or substring throws. "#FF8800" gives r=255, g=136, b=0.
				 StringTokenizer st = new StringTokenizer(color, "#");
				 String cal_color=st.nextToken();
				 r=cal_color.substring(0, 2);
				 g=cal_color.substring(2, 4);
				 b=cal_color.substring(4, 6);
				 
				 // Each two-character pair is parsed in base 16, and a non-hex character throws
				 // NumberFormatException out of getView.
				 level_descText.setTextColor(Color.rgb(Integer.valueOf(r, 16), Integer.valueOf(g, 16), Integer.valueOf(b, 16)));	
			 }
			 
			 //不显示结束时间：
			 if(end_time.equals(""))
			 {
				 // With no end time, only the start time is shown, and both the end time and the
				 // separator view are hidden.
				 cal_timeText.setText(cal_time);
				 end_timeText.setVisibility(View.GONE);
				 gangText.setVisibility(View.GONE);
			 }
			 else
			 {
				 cal_timeText.setText(cal_time);
				 end_timeText.setText(end_time);
			 }
			 
			 // Entries without a q_id get no arrow, which matches ClickEvent ignoring taps on
			 // them.
			 if(q_id.length()==0)
			 {
				 arrow.setVisibility(View.GONE);
			 }
 				contentText
					.setText((String) mListItems.get(position).get("content"));
			typeText
					.setText((String) mListItems.get(position).get("cal_type"));
			
			
			q_idText.setText(q_id);
			String level_desc= (String) mListItems.get(position).get(
					"cal_level_desc");
			// The level text is made visible only when it is non-empty. Otherwise it keeps the
			// visibility set in the layout.
			if (level_desc.length()>0)
			{
				level_descText.setVisibility(View.VISIBLE);
				level_descText.setText(level_desc);

			}


				
			return convertView;
		}

	}

	/**
	 * Holds one reference for each TextView of a calendaritem row, under the same names as their
	 * ids.
	 */
	public final class ViewHolder {
		public TextView cal_timeText;
		public TextView end_timeText;
		public TextView contentText;
		public TextView level_descText;
		public TextView q_idText;
		public TextView typeText;
		public TextView colorText;
		public TextView gangText;
	}

	/**
	 * 获取当前网络列表
	 */
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
			try {
				// Assigns the static list on the background thread. onPostExecute then reads
				// mListItems rather than its result argument.
				mListItems = getJSONArray(OaUrl + weburl,chooseddate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListItems;
		}

		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Stops the animation and hides layout whatever the outcome, including a failed
			// request.
			anim.stop();
			layout.setVisibility(View.GONE);
			// An empty list, which is also what a failed request produces, shows textnull instead
			// of the list. This first load shows no toast.
			if(mListItems.size()==0)
			{
				actualListView.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}
			else
			{
				adapter = new MyListAdapter(getApplicationContext());
				actualListView.setAdapter(adapter);
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * 添加显示
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

		protected LinkedList<Map<String, Object>> doInBackground(Void... params) {

			// The new list replaces the static reference in onPostExecute, on the UI thread that
			// the adapter reads it from.
			return getRefreshArray(OaUrl + weburl,chooseddate);
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {

			mListItems = result;
			
			if (mListItems.size() == 0)
			{
				actualListView.setVisibility(View.GONE);
				textnull.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}
			else
			{
				// Undoes the hiding from an earlier empty result, since the same views are reused
				// across refreshes.
				actualListView.setVisibility(View.VISIBLE);
				textnull.setVisibility(View.GONE);
				adapter = new MyListAdapter(getApplicationContext());
				actualListView.setAdapter(adapter);	
				
			}

			
			// Reports the count recorded by getRefreshArray and then resets it.
			showtoast();
			// Call onRefreshComplete when the list has been refreshed.
			mlistview.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
