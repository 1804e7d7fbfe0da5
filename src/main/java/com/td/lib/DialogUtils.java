package com.td.lib;

import android.app.AlertDialog;
import android.content.Context;

import com.android.TongDa.R;

/** 提示对话框 */
public class DialogUtils {
	/** 显示带标题、内容和确定按钮的提示框 */
	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.confirm, null)
				.show();
	}
}
