package com.td.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * 下拉刷新的列表：getRefreshableView() 是里面的 ListView。
 * setBackToTopView() 给的图片在列表滚动后出现，点它回到第一行。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private ImageView backToTopView;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = refreshableView;
		Adapter adapter = lv.getAdapter();
		if (lv.getVisibility() != View.VISIBLE || adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (lv.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = lv.getChildAt(0);
		return first == null || first.getTop() >= lv.getPaddingTop();
	}

	/** 回到顶部的图片：列表滚过第一行时显示，点击回到第一行 */
	public void setBackToTopView(ImageView view) {
		backToTopView = view;
		view.setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshableView.setSelection(0);
				v.setVisibility(View.GONE);
			}
		});
	}

	/** 列表每次滚动(无论页面设了哪个 OnScrollListener)都会调用 onScrollChanged */
	private class InternalListView extends ListView {
		InternalListView(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			if (backToTopView != null) {
				backToTopView.setVisibility(getFirstVisiblePosition() > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}
}
