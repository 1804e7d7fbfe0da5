/*
 * Shows one calendar entry handed over through Intent extras and lets the user open it in the
 * editor or leave. onCreate binds six TextViews, copies eight string extras into fields, tints the
 * level text from the colour extra, then fills the views. OnEdit reads those same fields back, so
 * it relies on onCreate having run first. Both button handlers end this screen with finish().
 */
package com.td.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.newcalendar;

import java.util.StringTokenizer;

public class calendarview extends Activity{
	/**
	 * Extras copied from the starting Intent in onCreate; OnEdit forwards all of them except color
	 * to the editor.
	 */
	private String q_id,cal_time,end_time,content,level_desc,type,color,currdate;
	private TextView typeText, level_descText, cal_timeText, end_timeText, contentText,textDate;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.calendarview);
	    Intent intentCheck = getIntent();
		
		typeText = (TextView) findViewById(R.id.typeText);
		level_descText = (TextView) findViewById(R.id.level_descText);
		cal_timeText = (TextView) findViewById(R.id.cal_timeText);
		end_timeText = (TextView) findViewById(R.id.end_timeText);
		contentText = (TextView) findViewById(R.id.contentText);
		textDate = (TextView) findViewById(R.id.textDate);
		
	    // getStringExtra returns null for a missing key; the length check on color below needs
	    // that extra to be present, while a null text value just leaves its view blank.
	    q_id = intentCheck.getStringExtra("q_id");
	    cal_time = intentCheck.getStringExtra("cal_time");
	    end_time = intentCheck.getStringExtra("end_time");
	    content = intentCheck.getStringExtra("content");
	    level_desc = intentCheck.getStringExtra("level_desc");
	    type = intentCheck.getStringExtra("type");
	    color = intentCheck.getStringExtra("color");
	    currdate = intentCheck.getStringExtra("currdate");
	    
	    // The colour is expected as "#RRGGBB": "#FF8000" gives the token "FF8000", then 255, 128
	    // and 0, passed to Color.rgb in that order.
	    if(color.length()>0){
	    	//解析颜色，前面字母为#
			//将Color 去除#
			StringTokenizer token = new StringTokenizer(color,"#");
			// Splitting on # drops the leading sign, and a value without # yields the same token;
			// the substrings after it need at least six hex digits.
			String cal_color = token.nextToken();
			//值转换为RGB颜色
			int red = Integer.valueOf(cal_color.substring(0, 2), 16);//按16进制解析
			int green = Integer.valueOf( cal_color.substring( 2, 4 ), 16 );  
			int blue = Integer.valueOf( cal_color.substring( 4, 6 ), 16 );
			// Only the level text is tinted; an empty colour string keeps its layout colour.
			level_descText.setTextColor(Color.rgb(red,green,blue));
	    }
		typeText.setText(type);
		level_descText.setText(level_desc);
		cal_timeText.setText(cal_time);
		end_timeText.setText(end_time);
		contentText.setText(content);
		textDate.setText(currdate);
	}
	//编辑事物
	public void OnEdit(View view){
		Intent intent = new Intent(this,newcalendar.class);
		intent.putExtra("q_id",q_id );
		intent.putExtra("cal_time", cal_time);
		intent.putExtra("end_time", end_time);
		intent.putExtra("content", content);
		intent.putExtra("level_desc", level_desc);
		intent.putExtra("type", type);
		intent.putExtra("currdate", currdate);
   	    startActivity(intent);
   	    // Closing here means that leaving the editor does not come back to this screen with its
   	    // old values.
   	    finish();
	}
	//返回
	public void OnBack(View view){
		finish();
	}
}
