package com.td.list;

import com.android.TongDa.R;

/**
 * 新闻列表：与公告通知列表相同，从 OaUrl 加 url_news 读取新闻，最新的在前；下拉重新读取。
 */
public class newslist extends notifylist {
	public newslist() {
		super(R.layout.newslist, R.string.url_news, R.id.newslist, R.layout.newsitem);
	}
}
