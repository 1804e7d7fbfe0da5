/*
 * Shows the about screen with the installed package's version name after the version label.
 */
package com.android.TongDa;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 关于：显示应用名称、版本和版权信息。
 */
public class about extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		String version = "";
		// If the lookup fails, version stays empty and the text shows only the label followed by a
		// space.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.versiontext)).setText(getString(R.string.version) + " " + version);
	}

	public void OnBack(View view) {
		finish();
	}
}
