/*
 * Binds a list of chat messages to a ListView. Each call builds a fresh row from the entry's own
 * layout resource and fills in its text, time, avatar and, for voice messages, a play button. All
 * rows share one MediaPlayer, one playing flag and one animation, so tapping any row's voice
 * button while audio plays pauses it. Audio is read from a cached file under TongDa/VoiceMessage
 * on external storage, or getvoicefile first downloads it with a form POST that carries the
 * session and attachment fields. A long press on a text row shows a copy button, which hides
 * itself after three seconds.
 */
package com.td.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.TongDa.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ChatAdapter implements ListAdapter {
	private LinkedList<ChatEntity> list;
	private Context ctx;
	private float density;
	private int screenWidth;
	private AsyncImageLoader asyncImageLoader;
	private ListView listview;
	/**
	 * Psession and messageurl are used only by getvoicefile, as the P form field and the server
	 * base URL.
	 */
	private String Psession, messageurl;
	/**
	 * One player and one flag for the whole adapter; isplaying decides whether the next tap on any
	 * voice row pauses or starts playback.
	 */
	private MediaPlayer mp;
	private boolean isplaying = false;
	// 声明Voice的根目录、文件夹、PATH等
	String FirstFolder = "TongDa";
	String SecondFolder = "VoiceMessage";
	/**
	 * Built once per adapter from the external storage directory, giving <storage>/TongDa/ and
	 * <storage>/TongDa/VoiceMessage/.
	 */
	String ALBUM_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + FirstFolder + File.separator;
	String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
	/**
	 * getView replaces this on every call, and playback replaces it again with the tapped row's
	 * play-image background, so stop() acts on whichever was set last.
	 */
	private AnimationDrawable anim;
	final ClipboardManager clipBoard;

	/**
	 * density converts dp to pixels and screenWidth caps the text width; the list is held as
	 * passed in.
	 */
	public ChatAdapter(Context ctx, LinkedList<ChatEntity> list,
			ListView listview, String Psession, String messageurl,
			float density, int screenWidth) {
		clipBoard = (ClipboardManager) ctx
				.getSystemService(Context.CLIPBOARD_SERVICE);
		this.ctx = ctx;
		this.screenWidth = screenWidth;
		this.list = list;
		this.Psession = Psession;
		this.messageurl = messageurl;
		this.density = density;
		asyncImageLoader = new AsyncImageLoader();
		this.listview = listview;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		// getView builds every row anew, so no row is kept for reuse.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatEntity entity = list.get(position);

		int itemLayout = entity.getLayoutID();
		final LinearLayout layout = new LinearLayout(ctx);
		LayoutInflater vi = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(itemLayout, layout, true);
		final TextView durationText = (TextView) layout
				.findViewById(R.id.textduration);
		final TextView content_Text = (TextView) layout
				.findViewById(R.id.txvInfo);
		TextView send_timeText = (TextView) layout
				.findViewById(R.id.send_timeText);
		ImageView avatar = (ImageView) layout.findViewById(R.id.avatar);
		final Button voicebutton = (Button) layout.findViewById(R.id.button1);
		final ImageView playimage = (ImageView) layout
				.findViewById(R.id.imageView2);
		final Button btncopy = (Button) layout.findViewById(R.id.btncopy);

		String avatarurl = entity.getavatar_Url();
		String msg_type_name = entity.getMsg_type_name();

		final String isvoicemsg = entity.getisvoicemsg();
		final String attachment_id = entity.getattachment_id();
		final String attachment_name = entity.getattachment_name();

		// Created on the thread running getView, so the timer's message is handled there and the
		// copy button is hidden on that thread rather than on the timer's.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what > 0) {
					btncopy.setVisibility(View.GONE);
				}
			}
		};

		anim = new AnimationDrawable();

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btncopy.setVisibility(View.GONE);
			}
		});

		if (isvoicemsg.equals("1")) {

			// A duration that is not a plain integer makes parseInt throw here.
			int duration = Integer.parseInt(entity.getDuration());

			// Width example at density 2: duration 3 gives 150 px, duration 7 gives 7*15*2 = 210
			// px, and duration 12 gives 300 px. Durations 4 and 5 both come to 75 dp, so the two
			// steps meet.
			if (duration < 5)
				voicebutton.setWidth((int) (75 * density));
			else if (duration > 4 && duration < 10)
				voicebutton.setWidth((int) (duration * 15 * density));
			else
				voicebutton.setWidth((int) (150 * density));

			content_Text.setVisibility(View.GONE);
			durationText.setVisibility(View.VISIBLE);
			durationText.setText(entity.getDuration() + "\"");
			voicebutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is shared, so a tap on any voice row pauses whatever is playing
					// rather than starting this row's audio.
					if (isplaying) {
						mp.pause();
						isplaying = false;
						anim.stop();
					} else {
						if (mp != null)
							mp.release(); // a paused player is not played on
						mp = new MediaPlayer();

						// On finish, the player is released, the shared flag is reset and the idle
						// play icon comes back, chosen by whether this row used the chata layout.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								anim.stop();
								isplaying = false;
								if (itemLayout == R.layout.chata)
									playimage
											.setBackgroundResource(R.drawable.voiceplaya);
								else
									playimage
											.setBackgroundResource(R.drawable.voiceplayb);
							}
						});

						// The row's play image must have an AnimationDrawable background;
						// otherwise the cast throws, and the catch below only prints it.
						anim = (AnimationDrawable) playimage.getBackground();
						try {
							// voiceFile throws for names that resolve outside the voice folder. A
							// cached file is reused, and the download happens when none exists or
							// a failed one left it empty.
							File file = voiceFile(attachment_name);
							String voicefile;
							if (file.length() > 0)
								voicefile = file.getPath();
							else
								voicefile = getvoicefile(attachment_id,
										attachment_name);
							FileInputStream fis = new FileInputStream(voicefile);
							mp.setDataSource(fis.getFD());
							mp.prepare();// 这里是准备数据
							fis.close();
							mp.start();// 播放
							isplaying = true;
							// Stopping first makes start() run the frames again from the beginning
							// even if the animation was already running.
							anim.stop();
							anim.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			voicebutton.setVisibility(View.GONE);
			playimage.setVisibility(View.GONE);

			// Caps the text width at the screen width less 140 dp, e.g. 720 - 140*2 = 440 px at
			// density 2.
			content_Text.setMaxWidth((int) (screenWidth - (140 * density)));
			content_Text.setText(Html.fromHtml(entity.getContent()));
			content_Text.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Each long press starts its own Timer; after 3000 ms it posts what=1 so the
					// handler hides the copy button. Returning false leaves the long click
					// unconsumed.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message); // 发送消息
						}
					}, 3000);
					btncopy.setVisibility(View.VISIBLE);
					return false;
				}
			});
			btncopy.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// Copies the displayed text, meaning the HTML-rendered form and not the raw
					// markup.
					clipBoard.setText(content_Text.getText());
					btncopy.setVisibility(View.GONE);
				}
			});
		}

		send_timeText.setText(entity.getsend_Time() + "  "
				+ msg_type_name);
		// The URL tag lets the image callback find this ImageView within the row.
		avatar.setTag(avatarurl);
		// The keys "0" and "1" select built-in pictures; any other value is used as an image URL.
		if (avatarurl.equals("0"))
			avatar.setImageResource(R.drawable.avatar00);
		else if (avatarurl.equals("1"))
			avatar.setImageResource(R.drawable.avatar11);
		else {
			Drawable cachedImage = asyncImageLoader.loadDrawable(avatarurl,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) layout
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null)
								imageViewByTag.setImageDrawable(imageDrawable);
						}
					});
			// On a null return the default picture is shown; the callback sets the image if it
			// delivers one later.
			if (cachedImage == null)
				avatar.setImageResource(R.drawable.avatar0);
			else
				avatar.setImageDrawable(cachedImage);
		}
		return layout;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public boolean hasStableIds() {

		return false;
	}

	@Override
	public boolean isEmpty() {

		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	/**
	 * Downloads one voice attachment, writes the response body to its cache file and returns the
	 * file's path. Only a 200 response yields a stream; request errors are printed, not thrown.
	 * The method throws if voiceFile rejects the name.
	 */
	public String getvoicefile(String attachment_id, String attachment_name)
			throws Exception {
		InputStream istream = null;
		File file = voiceFile(attachment_name);

		HttpPost request = new HttpPost(messageurl
				+ "/ispirit/im/down.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();// 参数传递
		params.add(new BasicNameValuePair("P", Psession));
		params.add(new BasicNameValuePair("ATTACHMENT_ID", attachment_id));
		params.add(new BasicNameValuePair("ATTACHMENT_NAME", attachment_name));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8"); // 将表单的值放入entity中

			request.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				istream = httpResponse.getEntity().getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// mkdir creates only one level, so the TongDa folder must exist before VoiceMessage can be
		// made inside it.
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			tongdaroot.mkdir();
		}
		File AudioRecPath = new File(Second_PATH);
		if (!AudioRecPath.exists()) {
			AudioRecPath.mkdir();
		}
		try {
			// The whole body is buffered in memory and then written in one call; an IOException
			// here is printed and the path is still returned.
			file.createNewFile();
			byte[] audio = ReadInputStream(istream);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(audio);
			fos.close();
			istream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file.getPath();
	}

	/**
	 * Canonicalises the voice folder and the resolved name, and throws unless the result lies
	 * strictly below the folder. Example: "a.amr" gives .../VoiceMessage/a.amr. Both "../x", which
	 * resolves to .../TongDa/x, and an empty name, which resolves to the folder itself, are
	 * rejected.
	 */
	private File voiceFile(String attachment_name) throws IOException {
		File base = new File(Second_PATH).getCanonicalFile();
		File file = new File(base, attachment_name).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator))
			throw new IOException("Invalid attachment name: " + attachment_name);
		return file;
	}

	/**
	 * Reads the stream in 1024-byte chunks until read returns -1, closes the stream and returns
	 * every byte read; an empty stream gives an empty array.
	 */
	public static byte[] ReadInputStream(InputStream instream) throws Exception {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		// 将流中的数据写入内存缓存
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = instream.read(buffer)) != -1) {
			outstream.write(buffer, 0, len);
		}
		instream.close();
		byte[] data = outstream.toByteArray();// 把流中的数据全部写到字节数组中
		return data;
	}

}
