package com.td.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.exitdialog;
import com.td.lib.AsyncImageLoader;
import com.td.lib.PDFOutlineElement;
import com.td.view.userview;

import java.util.ArrayList;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组织机构树：messagetab 的第二页。部门可展开、收起，点用户打开 userview。
 * 服务器（url_user_choose）按树的先序给出所有节点，rate 是上级部门的 id（顶层为 "0"）。
 */
public class TreeView extends Activity {
	private static final int EXIT_DIALOG = 1;

	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String Uid;
	private String weburl;
	/** 全部节点 **/
	private ArrayList<PDFOutlineElement> mPdfOutlinesCount = new ArrayList<PDFOutlineElement>();
	/** 当前显示的节点 **/
	private ArrayList<PDFOutlineElement> mPdfOutlines = new ArrayList<PDFOutlineElement>();
	private ListView treeviewlist;
	private TreeViewAdapter adapter;
	private LinearLayout layout;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private float density;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.treeview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_user_choose);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		density = getResources().getDisplayMetrics().density;
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		treeviewlist = (ListView) findViewById(R.id.treeviewlist);
		adapter = new TreeViewAdapter(this);
		treeviewlist.setAdapter(adapter);
		treeviewlist.setOnItemClickListener(new ClickEvent());
		new Getlist().execute();
	}

	private class Getlist extends AsyncTask<Void, Void, List<PDFOutlineElement>> {
		@Override
		protected List<PDFOutlineElement> doInBackground(Void... arg0) {
			List<PDFOutlineElement> nodes = new ArrayList<PDFOutlineElement>();
			HttpPost request = new HttpPost(OaUrl + weburl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					JSONArray array = new JSONArray(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						String parent = item.getString("parent");
						nodes.add(new PDFOutlineElement(item.getString("id"), item.getString("title"),
								!parent.equals("0"), item.getString("has_child").equals("1"), parent, 0, false,
								item.getString("user_name"), item.getString("user_uid"),
								item.getString("user_id"), item.getString("avatar")));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return nodes;
		}

		@Override
		protected void onPostExecute(List<PDFOutlineElement> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			mPdfOutlinesCount.addAll(result);
			for (PDFOutlineElement element : result) {
				if (!element.isMhasParent()) {
					mPdfOutlines.add(element);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PDFOutlineElement element = mPdfOutlines.get(position);
			if (element.getUser_uid().length() > 0) {
				Intent intent = new Intent(TreeView.this, userview.class);
				intent.putExtra("user_name", element.getUser_name());
				intent.putExtra("user_uid", element.getUser_uid());
				intent.putExtra("user_id", element.getUser_id());
				startActivity(intent);
				return;
			}
			if (!element.isMhasChild()) {
				return;
			}
			if (element.isExpanded()) {
				// 收起：去掉其后所有更深一层以下的行
				element.setExpanded(false);
				while (position + 1 < mPdfOutlines.size()
						&& mPdfOutlines.get(position + 1).getLevel() > element.getLevel()) {
					mPdfOutlines.remove(position + 1);
				}
			} else {
				// 展开：直接下级按原顺序插在其后
				element.setExpanded(true);
				int j = 1;
				for (PDFOutlineElement child : mPdfOutlinesCount) {
					if (child.getrate().equals(element.getid())) {
						child.setLevel(element.getLevel() + 1);
						child.setExpanded(false);
						mPdfOutlines.add(position + j, child);
						j++;
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class TreeViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private AsyncImageLoader asyncImageLoader;

		public TreeViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			return mPdfOutlines.size();
		}

		@Override
		public Object getItem(int position) {
			return mPdfOutlines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = inflater.inflate(R.layout.messageuseritem, null);
			PDFOutlineElement element = mPdfOutlines.get(position);
			TextView text = (TextView) view.findViewById(R.id.text);
			TextView arrow = (TextView) view.findViewById(R.id.arrow);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			text.setText(element.gettitle());
			view.setPadding((int) (20 * density * element.getLevel()), view.getPaddingTop(),
					view.getPaddingRight(), view.getPaddingBottom());
			if (element.getUser_uid().length() == 0) {
				// 部门：无头像，以 + / - 表示收起或展开
				icon.setVisibility(View.GONE);
				arrow.setText(element.isExpanded() ? "-" : "+");
				return view;
			}
			arrow.setVisibility(View.GONE);
			String avatarurl = element.getAvatar();
			if (avatarurl.equals("0")) {
				icon.setImageResource(R.drawable.avatar00);
			} else if (avatarurl.equals("1")) {
				icon.setImageResource(R.drawable.avatar11);
			} else {
				avatarurl = OaUrl + avatarurl + "&P=" + Psession;
				icon.setTag(avatarurl);
				Drawable cachedImage = asyncImageLoader.loadDrawable(avatarurl, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageView imageViewByTag = (ImageView) view.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
				if (cachedImage == null) {
					icon.setImageResource(R.drawable.avatar0);
				} else {
					icon.setImageDrawable(cachedImage);
				}
			}
			return view;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 结果交给 messagetab，再由它转回 handleActivityResult
			Intent intent = new Intent(TreeView.this, exitdialog.class);
			getParent().startActivityForResult(intent, EXIT_DIALOG);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1 && data.getIntExtra("exit", 0) == 1) {
			new logoutasync().execute();
			finish();
		}
	}

	private class logoutasync extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... arg0) {
			HttpPost request = new HttpPost(OaUrl + getString(R.string.LOGIN_UID));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("LOGIN_UID", Uid));
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				Log.d("d", EntityUtils.toString(httpResponse.getEntity()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}
	}
}
