/*
 * Edits three server entries, each a name and an address, stored in the "login" preferences.
 * onCreate fills the six fields from keys p_name1..3 and p_address1..3, and OnSave writes them all
 * back in one commit.
 */
package com.android.TongDa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * 服务器地址设置：编辑"login"配置中的三组名称和地址（p_name1..3、p_address1..3），
 * 保存后返回结果 1，登录界面据此重读服务器列表。
 */
public class addressedit extends Activity {
	/**
	 * Index i pairs NAME_IDS[i] with ADDRESS_IDS[i] and with key suffix i+1; for example, index 0
	 * maps to p_name1 and p_address1.
	 */
	private static final int[] NAME_IDS = { R.id.p_name1, R.id.p_name2, R.id.p_name3 };
	private static final int[] ADDRESS_IDS = { R.id.p_address1, R.id.p_address2, R.id.p_address3 };
	private SharedPreferences Shared;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressedit);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		// Missing keys read as empty strings, so unset entries show blank fields.
		for (int i = 0; i < 3; i++) {
			((EditText) findViewById(NAME_IDS[i])).setText(Shared.getString("p_name" + (i + 1), ""));
			((EditText) findViewById(ADDRESS_IDS[i])).setText(Shared.getString("p_address" + (i + 1), ""));
		}
	}

	public void OnSave(View view) {
		SharedPreferences.Editor editor = Shared.edit();
		for (int i = 0; i < 3; i++) {
			String name = ((EditText) findViewById(NAME_IDS[i])).getText().toString().trim();
			String address = ((EditText) findViewById(ADDRESS_IDS[i])).getText().toString().trim();
			//没有填写名称时用地址作为名称
			editor.putString("p_name" + (i + 1), name.length() > 0 ? name : address);
			// Blank addresses are stored as empty strings; when both fields are blank, the name is
			// empty too.
			editor.putString("p_address" + (i + 1), address);
		}
		editor.commit();
		// The result code is 1 with no data intent, and it is set only on save; OnBack leaves the
		// result unset.
		setResult(1);
		finish();
	}

	public void OnBack(View view) {
		finish();
	}
}
