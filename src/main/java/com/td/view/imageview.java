/*
 * Downloads an image from a given URL, shows it, and on request writes the same bytes to a file on
 * external storage. GetPic fetches the whole body in the background. Only when the bytes decode to
 * a bitmap are they kept in picdata, and OnSave writes picdata unchanged under the given file name
 * and reports success or failure with a toast. Saving before a successful load fails because
 * picdata is still null.
 */
package com.td.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.TongDa.R;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 查看网页中的图片：显示 picurl 处的图片，可保存到存储卡 TongDa 目录下，文件名为 filename。
 */
public class imageview extends Activity {
	public static String FirstFolder = "TongDa";

	private ImageView image;
	private String picurl;
	private String filename;
	/**
	 * Holds the raw bytes as received, not re-encoded, so the saved file keeps the server's image
	 * format.
	 */
	private byte[] picdata;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		image = (ImageView) findViewById(R.id.imageView1);
		Intent intentCheck = getIntent();
		picurl = intentCheck.getStringExtra("picurl");
		filename = intentCheck.getStringExtra("filename");
		new GetPic().execute();
	}

	public void OnBack(View view) {
		finish();
	}

	// 保存图片到存储卡
	public void OnSave(View view) {
		// savedpath stays null when there is no image yet, storage is not mounted, or the write
		// throws, and all three are reported as one failure.
		String savedpath = null;
		if (picdata != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File folder = new File(Environment.getExternalStorageDirectory(), FirstFolder);
				folder.mkdirs();
				File file = new File(folder, filename);
				FileOutputStream out = new FileOutputStream(file);
				out.write(picdata);
				out.close();
				savedpath = file.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (savedpath != null) {
			Toast.makeText(this, getString(R.string.pictures_saved_successfully) + savedpath, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.pictures_saved_failed), Toast.LENGTH_LONG).show();
		}
	}

	private class GetPic extends AsyncTask<Void, Void, byte[]> {
		@Override
		protected byte[] doInBackground(Void... params) {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(new HttpGet(picurl));
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The whole body is read into memory; a non-200 status or any exception leads
					// to null.
					return EntityUtils.toByteArray(httpResponse.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// Bytes that do not decode are dropped, so they can never be saved and the view keeps
			// its layout image.
			Bitmap bitmap = result == null ? null : BitmapFactory.decodeByteArray(result, 0, result.length);
			if (bitmap != null) {
				picdata = result;
				image.setImageBitmap(bitmap);
			}
		}
	}
}
