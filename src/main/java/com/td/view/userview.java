/*
 * Shows one user's profile. onCreate reads a server base URL and a session token from the "login"
 * preferences. It posts a getUserInfo request for the user_uid passed in the launching Intent, and
 * turns each key of the JSON reply into a labelled row appended to linearLayout1. The avatar key
 * instead sets the image view, either from a bundled drawable or from a download through
 * loadImageFromUrl. Mobile numbers open txtphone's call-or-text dialog and work numbers dial
 * directly, while sendemail and sendmessage reuse the intent fields read in onCreate.
 */
package com.td.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.newemail;
import com.android.TongDa.sendmessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class userview extends Activity {
	private SharedPreferences Shared;
	private LinearLayout linearlayout;

	private String user_name;
	private String user_uid;
	private String user_id;
	private ImageView imageAvatar;

	/**
	 * Both values default to an empty string when the preference is missing; with an empty OaUrl
	 * the request URL is weburl alone.
	 */
	private String OaUrl;
	private String Psession;
	private String weburl;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userview);

		String avatars = getString(R.string.avatars);
		String name = getString(R.string.name);
		String department = getString(R.string.department);
		String sex = getString(R.string.sex);
		String part = getString(R.string.part);
		String qq = getString(R.string.qq);
		String phone = getString(R.string.phone);
		String workphone = getString(R.string.workphone);
		String Email = getString(R.string.Email);
		String individuality_signature = getString(R.string.individuality_signature);

		weburl = getString(R.string.url_user_info);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		Intent intentCheck = getIntent();
		user_name = intentCheck.getStringExtra("user_name");
		user_uid = intentCheck.getStringExtra("user_uid");
		user_id = intentCheck.getStringExtra("user_id");

		linearlayout = (LinearLayout) findViewById(R.id.linearLayout1);
		imageAvatar = (ImageView) findViewById(R.id.imageAvatar);

		// The form body carries the session as P, the action name as ATYPE and the queried user as
		// Q_ID, all UTF-8 encoded on the next lines.
		HttpPost request = new HttpPost(OaUrl + weburl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATYPE", "getUserInfo"));
		params.add(new BasicNameValuePair("Q_ID", user_uid));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			// Any status other than 200 adds no rows, so only the static parts of the layout are
			// shown.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsoncontent = new JSONObject(result);
				// Rows are added in the order keys() yields them, which org.json does not promise
				// to match the order in the reply text.
				Iterator<String> iter = jsoncontent.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = (String) jsoncontent.get(key);
					if (key.equals("avatar")) {
						// "0" and "1" select bundled images. Any other value is appended to the
						// base URL followed by "&P=" and the session, so it is expected to already
						// contain a query string.
						if (value.equals("0")) {
							imageAvatar.setImageResource(R.drawable.avatar00);
						} else if (value.equals("1")) {
							imageAvatar.setImageResource(R.drawable.avatar11);
						} else {
							Drawable drawable = loadImageFromUrl(OaUrl + value + "&P=" + Psession);
							imageAvatar.setImageDrawable(drawable);
						}
					} else {
						// Empty values get no row and no separator. Keys not matched below keep
						// their raw JSON name as the visible label.
						if (value.length() > 0) {
							if (key.equals("avatar")) {
								key = avatars;
							} else if (key.equals("user_name")) {
								key = name;
							} else if (key.equals("dept_long_name")) {
								key = department;
							} else if (key.equals("sex")) {
								key = sex;
							} else if (key.equals("user_priv")) {
								key = part;
							} else if (key.equals("oicq_no")) {
								key = qq;
							} else if (key.equals("tel_no_dept")) {
								key = workphone;
							} else if (key.equals("mobil_no")) {
								key = phone;
							} else if (key.equals("email")) {
								key = Email;
							} else if (key.equals("remark")) {
								key = individuality_signature;
							}

							// lp1 is a full-width line one pixel high, placed 10 px below the
							// previous row; lp2 gives each row 5 px side margins.
							LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 1);
							lp1.setMargins(0, 10, 0, 0);

							LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lp2.setMargins(5, 10, 5, 0);

							LinearLayout layout = new LinearLayout(this);

							TextView keyText = new TextView(this);
							keyText.setTextColor(Color.rgb(51, 51, 51));
							keyText.setTextSize(16);
							TextPaint tp = keyText.getPaint();
							tp.setFakeBoldText(true);
							keyText.setText(key);
							layout.addView(keyText);

							// The match is made on the translated label, not the JSON key, so this
							// relies on the phone and workphone strings differing from every other
							// label.
							if (key.equals(phone)) {
								// Copied into a final local so the anonymous click listener can
								// capture it.
								final String number = value;
								TextView valueText = new TextView(this);
								valueText.setTextColor(Color.rgb(127, 127, 127));
								valueText.setTextSize(16);
								valueText.setText(Html.fromHtml("<font color=blue><u>" + value + "</u></font>"));
								valueText.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										txtphone(number);
									}
								});
								layout.addView(valueText);
							} else if (key.equals(workphone)) {
								final String number = value;
								TextView valueText = new TextView(this);
								valueText.setTextColor(Color.rgb(127, 127, 127));
								valueText.setTextSize(16);
								valueText.setText(Html.fromHtml("<font color=blue><u>" + value + "</u></font>"));
								valueText.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
										startActivity(intent);
									}
								});
								layout.addView(valueText);
							} else {
								TextView valueText = new TextView(this);
								valueText.setTextColor(Color.rgb(127, 127, 127));
								valueText.setTextSize(16);
								valueText.setText(value);
								layout.addView(valueText);
							}
							layout.setLayoutParams(lp2);
							linearlayout.addView(layout);
							// Separator line only between entries
							if (iter.hasNext()) {
								View view = new View(this);
								view.setLayoutParams(lp1);
								view.setBackgroundColor(Color.rgb(200, 207, 212));
								linearlayout.addView(view);
							}
						}
					}
				}

			}
		} catch (Exception e) {
			// Any failure (network, JSON parsing, or a non-string value hitting the cast) is only
			// printed; rows added before the failure stay on screen.
			e.printStackTrace();
		}
	}

	/**
	 * Static and independent of activity state. On a malformed URL or an I/O error the exception
	 * is printed and createFromStream receives the still-null stream.
	 */
	public static Drawable loadImageFromUrl(String url) {
		URL m;
		InputStream i = null;
		try {
			m = new URL(url);
			i = (InputStream) m.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Drawable d = Drawable.createFromStream(i, "src");
		return d;
	}

	public void OnBack(View view) {
		finish();
	}

	/**
	 * Dialog item 0 dials at once with ACTION_CALL, item 1 opens an SMS composer through an smsto:
	 * URI, and any other index does nothing.
	 */
	public void txtphone(final String number) {
		String telephone = getString(R.string.telephone);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(telephone);
		builder.setItems(new String[] { getString(R.string.str_phonecall), getString(R.string.str_message) }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
					startActivity(intent);
					break;
				case 1:
					Uri smsToUri = Uri.parse("smsto:" + number);
					Intent intents = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
					startActivity(intents);
					break;
				default:
					break;
				}
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

	/**
	 * Passes user_id with chooseintent 2, whereas sendmessage passes user_uid with chooseintent 1;
	 * each target screen decides what these codes mean.
	 */
	public void sendemail(View view) {
		Intent intent = new Intent(userview.this, newemail.class);
		intent.putExtra("user_name", user_name);
		intent.putExtra("user_id", user_id);
		intent.putExtra("chooseintent", 2);
		startActivity(intent);
	}

	public void sendmessage(View view) {
		Intent intent = new Intent(userview.this, sendmessage.class);
		intent.putExtra("user_name", user_name);
		intent.putExtra("user_uid", user_uid);
		intent.putExtra("chooseintent", 1);
		startActivity(intent);
	}

}
