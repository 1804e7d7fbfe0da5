/*
 * Hosts a two-tab message screen. Tapping a header tab embeds the window of a child activity
 * (messagelist or TreeView) in the content area through the local activity manager. It also slides
 * a coloured underline under the chosen tab and recolours both tab labels. initViews builds the
 * underline and then clicks the conversation tab, so that tab shows on launch. Results that carry
 * the EXIT_DIALOG code are passed on to whichever child is current.
 */
package com.td.list;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.sendmessage;
import com.td.lib.ImageAnimation;

public class messagetab extends ActivityGroup implements View.OnClickListener{
	/**退出DIALOG标志**/
	private static final int EXIT_DIALOG = 1;	
	
	private RelativeLayout mHeader = null;					//标题
	private RelativeLayout layoutall = null;
	private RelativeLayout layouttalk = null;								//对话
	private RelativeLayout contentlist = null;									//内容							
	private RelativeLayout.LayoutParams params = null;	
	private TextView tab_contact = null;									//对话TEXT
	private TextView tab_user = null;									//所有用户TEXT
	private int mItemWidth = 0;												//项目宽度
	private View mSelectedItem;
	private float density;
	private int startX = 0;
	private Intent mIntent = null;
	private View tab = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagetab);
		
		density = getResources().getDisplayMetrics().density;
		initViews();
	}
	private void initViews(){
		tab_contact = (TextView)findViewById(R.id.tabcontact);
		tab_user = (TextView)findViewById(R.id.tabuser);
		
		mHeader = (RelativeLayout)findViewById(R.id.tabmessage);

		layoutall = (RelativeLayout)findViewById(R.id.layout2);
		layouttalk = (RelativeLayout)findViewById(R.id.layout1);
		contentlist = (RelativeLayout)findViewById(R.id.contentlist);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutall.setOnClickListener(this);
		layouttalk.setOnClickListener(this);
		mSelectedItem = new View(this);
		String color = "165da2";
		// Each pair of hex digits in "165da2" is parsed separately, giving rgb(22, 93, 162), the
		// same blue used for the selected tab label.
		mSelectedItem.setBackgroundColor(Color.rgb(Integer
				.valueOf(color.substring(0, 2), 16),
				Integer.valueOf(color.substring(2, 4), 16), Integer
						.valueOf(color.substring(4, 6), 16)));
		// The underline is half the screen width minus 1dp, and 3dp tall. For example, 1080px at
		// density 3 gives (1080 - 3) / 2 = 538px wide and 9px tall.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				(int) ((getScreenWidth() - (1f * density)) / 2), (int) (3f*density));
		// Pins the underline to the header's bottom edge.
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		mHeader.addView(mSelectedItem, param);

		mIntent = new Intent(this, messagelist.class);
		
		// performClick runs onClick at once, so mIntent must already be set here.
		layouttalk.performClick();		
	}
	/**
     * 获得当前屏幕宽度的像素
     * @return 当前屏幕宽度的像素
     */
    private int getScreenWidth()
    {
          /* 获得屏幕参数：主要是分辨率，像素等。 */
           return getWindowManager().getDefaultDisplay().getWidth();
    }	
	public void onClick(View v) {
		contentlist.removeAllViews(); 
		// The width is read at click time. During the first click from onCreate it can still be 0,
		// but the layout1 branch does not use it.
		mItemWidth = layouttalk.getWidth(); 		       
		switch (v.getId()) {     
		case R.id.layout1:
			// startX holds the underline's current offset, so each slide starts where the last one
			// ended. This tab returns it to 0, while the other moves it one tab width to the
			// right.
			ImageAnimation.SetImageSlide(mSelectedItem, startX, 0, 0,0);
			startX = 0;			
			tab_contact.setTextColor(Color.rgb(22, 93,162));
			tab_user.setTextColor(Color.BLACK);
			mIntent.setClass(this, messagelist.class);
			// The string id keys this child within the local activity manager.
			tab = getLocalActivityManager().startActivity("messagelist", mIntent).getDecorView(); 
			contentlist.addView(tab, params);   
			break;
			 
		case R.id.layout2:
			ImageAnimation.SetImageSlide(mSelectedItem, startX, mItemWidth, 0,0);
			startX=mItemWidth;
			
			tab_contact.setTextColor(Color.BLACK);
			tab_user.setTextColor(Color.rgb(22, 93,162));
			mIntent.setClass(this, TreeView.class);
			tab = getLocalActivityManager().startActivity("TreeView", mIntent).getDecorView();	
			contentlist.addView(tab, params);   
			break;			
		}    
		// Clears the area again and re-adds the selected tab view. For any other view id, the
		// previously shown tab view is put back.
		contentlist.removeAllViews();
		contentlist.addView(tab, params);   
	
	}
	/**
	 * Opens sendmessage as an ordinary activity, outside this group.
	 */
	public void OnNewMessage(View view){
		Intent intent = new Intent(this,sendmessage.class);
		startActivity(intent);
	}
	
	// Forwards the result to the child activity currently shown
	@Override  
    protected void onActivityResult(int requestCode, int resultCode,  
            Intent data) { 
		
        // Results with any other request code are ignored.
        if (requestCode == EXIT_DIALOG) { 
        	Activity currview = getLocalActivityManager().getCurrentActivity();
        	// Any current child that is not messagelist is cast to TreeView.
        	if (currview.getLocalClassName().equals("com.td.list.messagelist")) {
        		messagelist mlist = (messagelist)getLocalActivityManager().getCurrentActivity();
        		mlist.handleActivityResult(requestCode, resultCode, data);
        	}
        	else{
        		TreeView treeview = (TreeView)getLocalActivityManager().getCurrentActivity();
        		treeview.handleActivityResult(requestCode, resultCode, data);
        	}
        }	
	}	

}
