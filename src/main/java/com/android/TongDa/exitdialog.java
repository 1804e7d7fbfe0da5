/*
 * Asks whether to exit and returns the answer in the "exit" extra.
 */
package com.android.TongDa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * 退出确认框：确定时返回 exit=1，取消或返回键时返回 exit=0，结果码都是 1。
 */
public class exitdialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exitdialog);
		setTitle(R.string.prompt);
	}

	public void OnExit(View view) {
		back(1);
	}

	public void OnCancel(View view) {
		back(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check makes a held back key act only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back(int exit) {
		Intent intent = new Intent();
		intent.putExtra("exit", exit);
		// Every path uses result code 1, so the caller can tell exit from cancel only by the
		// extra.
		setResult(1, intent);
		finish();
	}
}
