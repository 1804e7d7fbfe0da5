/*
 * Shows the static help layout, which the back button closes.
 */
package com.android.TongDa;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 使用帮助：说明客户端各部分的用法。
 */
public class helpview extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
	}

	public void OnBack(View view) {
		finish();
	}
}
