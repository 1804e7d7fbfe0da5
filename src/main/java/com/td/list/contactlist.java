package com.td.list;

import com.android.TongDa.R;
import com.td.view.contactview;

/*
 * 通讯录列表：与文件柜列表相同，从 OaUrl 加 url_contact 读取联系人（姓名、手机），点击联系人打开contactview
 * */
public class contactlist extends filelist {
	public contactlist() {
		super(R.layout.contactlist, R.string.url_contact, R.id.contactlist, R.layout.contactitem, contactview.class,
				"psn_name", "mobil_no", R.id.text);
	}
}
