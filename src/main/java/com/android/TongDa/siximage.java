/*
 * Shows the OA module grid on the main screen's first tab. It pairs each icon with the label at
 * the same index in the gridtexts array, and a tap starts the module at that index.
 */
package com.android.TongDa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * OA 九宫格：主界面的第一个标签页，点击图标打开对应的模块。
 */
public class siximage extends Activity {
	//图标和模块的顺序与 gridtexts 一致
	private static final int[] IMAGES = { R.drawable.btnemail, R.drawable.btnnotify, R.drawable.btnnews,
			R.drawable.btncalendar, R.drawable.btndiary, R.drawable.btnworkflow, R.drawable.btnfilefolder,
			R.drawable.btncontact, R.drawable.btntel_no };
	/**
	 * Must stay index-aligned with IMAGES and gridtexts: position 3, for example, is the calendar
	 * icon, the fourth label and calendarlist.
	 */
	private static final Class<?>[] MODULES = { com.td.list.emaillist.class, com.td.list.notifylist.class,
			com.td.list.newslist.class, com.td.list.calendarlist.class, com.td.list.diarylist.class,
			com.td.list.work_flownew.class, com.td.list.filelist.class, com.td.list.contactlist.class,
			com.td.list.tel_nosearch.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.siximage);
		String[] texts = getResources().getStringArray(R.array.gridtexts);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// The loop runs to IMAGES.length, so gridtexts needs at least nine entries or texts[i]
		// throws.
		for (int i = 0; i < IMAGES.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("ItemImage", IMAGES[i]);
			item.put("ItemText", texts[i]);
			items.add(item);
		}
		// Each map key is bound to the view id at the same index in the second array.
		SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.imgitem,
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText });
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes MODULES directly, which works because the grid holds exactly
				// IMAGES.length items.
				startActivity(new Intent(siximage.this, MODULES[position]));
			}
		});
	}
}
