package com.td.lib;

import android.view.View;
import android.view.animation.TranslateAnimation;

/** 图片滑动动画(消息页签下的下划线) */
public class ImageAnimation {
	/** 把 view 从 (fromX, fromY) 滑到 (toX, toY)，并停在那里 */
	public static void SetImageSlide(View view, int fromX, int toX, int fromY, int toY) {
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(300);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
