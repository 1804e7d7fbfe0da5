/*
 * Shows one OA file-folder item in a WebView, loaded from the stored server address and session
 * plus the content id from the Intent. Page loads show and hide a loading overlay, and links
 * outside the OA host leave for other apps. A download stores its URL, file name and MIME type in
 * fields, then attachshow lets the user download through downloadprogress or view the URL
 * elsewhere. onActivityResult opens the returned file using the stored MIME type.
 */
package com.td.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.TongDa.R;
import com.td.lib.DialogUtils;

import java.io.File;

public class fileview extends Activity {
	private WebView webview;
	private LinearLayout layout;
	private RelativeLayout layout2;
	private ImageView loadinggif;
	private AnimationDrawable anim;

	/**
	 * OaUrl and Psession come from the "login" preferences, read once in onCreate; a missing key
	 * yields an empty string.
	 */
	private SharedPreferences Shared;
	private String weburl;
	private String OaUrl;
	private String Psession;

	String has_attachment;
	String attachment_name;
	String attachment_id;

	/**
	 * attachment_url, filename and filemimetype are set in onDownloadStart and read later when the
	 * user picks an item and when the download returns; each new download replaces them.
	 */
	private String attachment_url;

	private String[] itemstring;

	private String filemimetype;
	private String filename;

	/**
	 * Serves as the request code for downloadprogress and as the resultCode value onActivityResult
	 * accepts.
	 */
	private static final int FILE_DOWNLOAD_CODE = 0;// 下载代码
	private static final int DIALOG_OFFICE_DOWNLOAD = 1;

	/**
	 * Null after attachshow when neither checked package is installed.
	 */
	PackageInfo packageInfo;

	// 实例化
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = this.getString(R.string.url_file_foldernew);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		// Placeholder only; onPageStarted replaces it with the loading image's background.
		anim = new AnimationDrawable();
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		webview = (WebView) findViewById(R.id.webView1);
		Intent intentCheck = this.getIntent();
		String q_id = intentCheck.getStringExtra("q_id");
		// Single-column layout with built-in zoom controls, unlike the mail screen.
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// 页面脚本只能调用ShowPic，拿不到本Activity的其他方法
		webview.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void ShowPic(String picurl, String filename) {
				fileview.this.ShowPic(picurl, filename);
			}
		}, "Android");

		// 简单的登录就好了,登录后直接跳转到网页
		String url = OaUrl + weburl + "?P=" + Psession + "&CONTENT_ID=" + q_id;
		webview.loadUrl(url); // 调出数据
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	public void OnBackToMain(View view) {
		finish();
	}

	// 判断链接是否属于OA服务器
	private boolean isOaPage(String url) {
		Uri base = Uri.parse(OaUrl);
		if (base.getHost() == null) {
			return url.startsWith(OaUrl);
		}
		Uri target = Uri.parse(url);
		return base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

	// 这个是启动附件进度条的代码
	public void downloadfile(String url, String filename) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	// 获取下载文件的返回值
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a resultCode of 0 is accepted; an empty "filepath" extra counts as a failed
		// download.
		if (resultCode == FILE_DOWNLOAD_CODE) {
			String filepath = data.getStringExtra("filepath");
			if (filepath.equals("")) {
				Toast.makeText(this, this.getString(R.string.download_failed),
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// Uses the MIME type from the last onDownloadStart; any exception while
					// starting the viewer shows the open_file_alert dialog.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(
							Uri.fromFile(new File(filepath)), filemimetype);
					startActivity(intent);
				} catch (Exception e) {
					DialogUtils.showDialog(fileview.this,
							this.getString(R.string.tongdaoa),
							this.getString(R.string.open_file_alert));
				}
			}
		}

	}

	/**
	 * The second package is looked up only if the first is missing. Item 0 downloads when a viewer
	 * exists and otherwise shows the install dialog; item 1 opens attachment_url in an outside
	 * app; other indexes are ignored.
	 */
	public void attachshow() {
		try {
			packageInfo = this.getPackageManager().getPackageInfo(
					"cn.wps.moffice_eng", 0);// 获取wps包信息
		} catch (PackageManager.NameNotFoundException e) {
			try {
				packageInfo = this.getPackageManager().getPackageInfo(
						"com.olivephone.edit", 0);// 没有安装wps时 获取olivephone包信息
			} catch (PackageManager.NameNotFoundException e1) {
				packageInfo = null;
				e1.printStackTrace();
			}
			e.printStackTrace();
		}

		itemstring = this.getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = this.getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (packageInfo != null) {
						downloadfile(attachment_url, filename); // 启动下载代码
					} else {
						// Managed dialog, built once by onCreateDialog and reused afterwards.
						showDialog(DIALOG_OFFICE_DOWNLOAD);
					}
					break;
				case 1:
					Uri uri = Uri.parse(attachment_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
				}

			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Null is returned for unknown ids.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String install = this.getString(R.string.install);
			String td_oa = this.getString(R.string.td_oa);
			String downloadnow = this.getString(R.string.downloadnow);
			String notdownload = this.getString(R.string.notdownload);
			final String url_olivephone = this
					.getString(R.string.url_olivephone);
			AlertDialog.Builder abuilder = new AlertDialog.Builder(this);
			abuilder.setMessage(install);
			abuilder.setTitle(td_oa);
			abuilder.setPositiveButton(downloadnow,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(
									Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			abuilder.setNegativeButton(notdownload,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = abuilder.create();
			break;
		}
		return dialog;
	}

	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}

	/**
	 * 处理网页加载、跳转 的类
	 * 
	 */
	public class MyWebViewClient extends WebViewClient {

		/**
		 * Returning true in every case keeps navigation under this method's control. OA links load
		 * in this WebView, and others go to an outside app; when none can open it, the click is
		 * only logged.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) { // 在本web页面打开url
			Log.v("url", url);
			if (isOaPage(url)) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (android.content.ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error stops the load.
			handler.cancel();// 证书有误时取消加载
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			// 使用图片获取gif图片
			anim = (AnimationDrawable) loadinggif.getBackground();
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// layout2 is not hidden here and stays visible once the first page has started.
			anim.stop();
			layout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			attachment_url = url;

			// With "attachment;filename=1.txt" the match is at 11, and substring(20) is "1.txt".
			// Text after the name stays in the name, because nothing cuts at a following
			// semicolon.
			int at = contentDisposition.indexOf("filename=");
			filename = at < 0 ? URLUtil.guessFileName(url, null, mimetype)
					: contentDisposition.substring(at + 9).replace("\"", "");
			filemimetype = mimetype;

			/* 附件内容是 Content-Disposition:attachment;filename="1.txt"，引号可有可无；没有文件名时取网址里的名字 */
			attachshow();
		}

	}
}
