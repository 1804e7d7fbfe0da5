/*
 * Downloads a file from a given URL into a folder on external storage while showing percent
 * progress, then finishes with result code 0 and a "filepath" extra. onCreate sets an empty-path
 * result before starting Download with the url and file name. The task streams the body in 4 KB
 * chunks and publishes progress after each one. onPostExecute replaces the result with the saved
 * path, or with "" on any failure, while Back cancels the task and finishes with an empty path.
 */
package com.td.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.TongDa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载附件的进度界面：把 url 下载到存储卡 TongDa 目录下名为 filename 的文件，显示进度，
 * 结束时以结果码 0 返回，附带 filepath（文件路径，下载失败或中途返回时为空串）。
 */
public class downloadprogress extends Activity {
	public static String FirstFolder = "TongDa";
	/**
	 * The same code is returned whether the download worked or not; only the filepath extra tells
	 * the caller which.
	 */
	private static final int RESULT_DOWNLOAD = 0;// 调用者比较的 FILE_DOWNLOAD_CODE

	private ProgressBar progressbar;
	private TextView progresstext;
	private Download download;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadprogress);
		progressbar = (ProgressBar) findViewById(R.id.down_pb);
		progresstext = (TextView) findViewById(R.id.textView1);
		Intent intentCheck = getIntent();
		String url = intentCheck.getStringExtra("url");
		String filename = intentCheck.getStringExtra("filename");
		setFilepath("");// 中途离开时也要带回空路径
		download = new Download();
		download.execute(url, filename);
	}

	// 中途返回：停止下载
	@Override
	public void onBackPressed() {
		// cancel(true) may interrupt the worker, and the read loop also checks isCancelled after
		// each chunk; a cancelled AsyncTask does not run onPostExecute, so the empty result set
		// here is the one returned.
		download.cancel(true);
		setFilepath("");
		finish();
	}

	private void setFilepath(String filepath) {
		Intent data = new Intent();
		data.putExtra("filepath", filepath);
		setResult(RESULT_DOWNLOAD, data);
	}

	private class Download extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... param) {
			File file = null;
			try {
				// Without mounted storage nothing is written and the path is empty.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return "";
				}
				// If the folder cannot be made, opening the output stream throws and the catch
				// block returns an empty path.
				File folder = new File(Environment.getExternalStorageDirectory(), FirstFolder);
				folder.mkdirs();
				file = new File(folder, param[1]);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(new HttpGet(param[0]));
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return "";
				}
				HttpEntity entity = httpResponse.getEntity();
				// getContentLength is negative when the server sends no length, which turns every
				// progress value below into -1.
				long total = entity.getContentLength();
				InputStream in = entity.getContent();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				long done = 0;
				int len;
				try {
					while ((len = in.read(buffer)) != -1) {
						if (isCancelled()) {
							break;
						}
						out.write(buffer, 0, len);
						done += len;
						// done*100 is computed in long before dividing, so large files do not
						// overflow. Example: total 10000 with reads of 4096, 4096 and 1808 bytes
						// publishes 40, 81 and 100.
						publishProgress(total > 0 ? (int) (done * 100 / total) : -1);
					}
				} finally {
					// Closing in finally releases both streams even when a write throws.
					out.close();
					in.close();
				}
				// A cancelled download leaves a partial file, so it is deleted and the path
				// returned is empty.
				if (isCancelled()) {
					file.delete();
					return "";
				}
				return file.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
				// file is null only when the failure came before it was created, so there is
				// nothing to delete then.
				if (file != null) {
					file.delete();
				}
				return "";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A -1 value shows the unknown-size notice and leaves the bar where it is.
			if (values[0] < 0) {
				progresstext.setText(R.string.unable_get_filesize);
			} else {
				progressbar.setProgress(values[0]);
				progresstext.setText(values[0] + "%");
			}
		}

		@Override
		protected void onPostExecute(String filepath) {
			// Overwrites the empty-path result set in onCreate, then closes the screen.
			setFilepath(filepath);
			finish();
		}
	}
}
