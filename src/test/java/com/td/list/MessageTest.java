/*
 * Robolectric tests that drive the messages screens against a stub server, whose store is seeded
 * before a screen opens and inspected after each action. Each test signs in and opens a screen,
 * either inside messagetab's local activity manager or directly with an intent. It then waits with
 * waitUntil for the background loads before asserting on adapter rows, started intents and the
 * store's messages. The private helpers share the tab path: current reads the hosted child
 * activity, openChat reaches a chat through the conversation list, and confirmExit answers the
 * exit dialog that back starts. Store changes must come before the screen loads or before a reload
 * is triggered.
 */
package com.td.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.exitdialog;
import com.android.TongDa.newemail;
import com.android.TongDa.sendmessage;
import com.td.lib.ChatEntity;
import com.td.lib.PDFOutlineElement;
import com.td.lib.PullToRefreshListView;
import com.td.view.messageview;
import com.td.view.userview;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oa.stub.Response;
import oa.stub.Store;
import oa.test.LocalActivityManagerShadow;
import oa.test.OaTestCase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Messages: the tab, conversations, chat (text and voice), users tree, user card, new message. */
@Config(shadows = LocalActivityManagerShadow.class)
public class MessageTest extends OaTestCase {
	/**
	 * The background color a conversation row must have while it holds unread messages; the second
	 * test checks it, and checks that it is gone once the row is opened.
	 */
	private static final int HIGHLIGHT = Color.rgb(251, 221, 85);

	@Test
	public void tabShowsConversationsAndUsersAndOpensNewMessage() {
		// The conversation list is the tab's default child, so the content area holds exactly one
		// view before any switch.
		messagetab tab = openTab(signIn(), "message", messagetab.class);
		ViewGroup content = (ViewGroup) tab.findViewById(R.id.contentlist);
		assertTrue(current(tab) instanceof messagelist);
		assertEquals(1, content.getChildCount());
		// Lets layout run so the first header cell gets a nonzero width, which is later used as
		// the underline's expected slide distance.
		idle();
		View talk = tab.findViewById(R.id.layout1);
		assertTrue(talk.getWidth() > 0);

		tab.findViewById(R.id.layout2).performClick();
		assertTrue(current(tab) instanceof TreeView);
		assertEquals(1, content.getChildCount());
		// Switching replaces rather than stacks: the single child is now the tree's decor view.
		assertEquals(current(tab).getWindow().getDecorView(), content.getChildAt(0));
		assertEquals(Color.rgb(22, 93, 162), ((TextView) tab.findViewById(R.id.tabuser)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) tab.findViewById(R.id.tabcontact)).getCurrentTextColor());
		ViewGroup header = (ViewGroup) tab.findViewById(R.id.tabmessage);
		// The underline slides from the first cell to the second, so its end x equals the first
		// cell's width; the 0.5 tolerance absorbs float rounding.
		assertEquals(talk.getWidth(), underlineEnd(header.getChildAt(header.getChildCount() - 1)), 0.5f);

		tab.findViewById(R.id.layout1).performClick();
		assertTrue(current(tab) instanceof messagelist);
		// Going back slides the underline to x 0.
		assertEquals(0, underlineEnd(header.getChildAt(header.getChildCount() - 1)), 0.5f);

		tab.findViewById(R.id.button1).performClick();
		assertEquals(sendmessage.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void conversationsShowUnreadAvatarsAndOnlineAndOpenTheChat() {
		// Seeds one read conversation with uid 3 and two unread messages with uid 2, so the list
		// shows two conversations and uid 2's row shows an unread count of 2.
		server.store.addMessage(1, 3, "给王五").unread = false;
		server.store.addMessage(2, 1, "第一条");
		server.store.addMessage(2, 1, "第二条");
		// A recent lastOnline makes uid 2 count as online, so its avatar has no color filter,
		// while uid 3's avatar gets one.
		server.store.users.get(2).lastOnline = System.currentTimeMillis();
		messagetab tab = openTab(signIn(), "message", messagetab.class);
		messagelist conversations = (messagelist) current(tab);
		ListView list = ((PullToRefreshListView) conversations.findViewById(R.id.messagelist)).getRefreshableView();
		waitUntil("the conversations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// Row 0 is the newest conversation, uid 2's, and it shows that conversation's latest
		// message.
		View lisi = row(list, 0);
		assertEquals("李四", text(lisi, R.id.q_nameText));
		assertEquals("第二条", text(lisi, R.id.contentText));
		assertEquals(View.VISIBLE, lisi.findViewById(R.id.unread_numText).getVisibility());
		assertEquals("2", text(lisi, R.id.unread_numText));
		assertEquals(HIGHLIGHT, ((ColorDrawable) lisi.getBackground()).getColor());
		ImageView lisiAvatar = (ImageView) lisi.findViewById(R.id.chatavatar);
		// The avatar starts from the avatar00 resource; row 1's wait below sees
		// getCreatedFromResId return -1, meaning the drawable was no longer built from a resource.
		assertEquals(R.drawable.avatar00, shadowOf(lisiAvatar.getDrawable()).getCreatedFromResId());
		assertNull(lisiAvatar.getColorFilter());

		View wangwu = row(list, 1);
		assertNull(wangwu.getBackground());
		assertNotNull(((ImageView) wangwu.findViewById(R.id.chatavatar)).getColorFilter());
		waitUntil("wangwu's own avatar", () -> shadowOf(
				((ImageView) row(list, 1).findViewById(R.id.chatavatar)).getDrawable()).getCreatedFromResId() == -1);

		// Opening a conversation starts the chat with the peer's uid, name and chooseintent 1 as
		// extras, and clears that row's highlight and unread count at once.
		list.performItemClick(lisi, 0, 0);
		Intent chat = shadowOf(tab).getNextStartedActivity();
		assertEquals(messageview.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("q_id"));
		assertEquals("李四", chat.getStringExtra("q_name"));
		assertEquals(1, chat.getIntExtra("chooseintent", 0));
		assertNull(row(list, 0).getBackground());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.unread_numText).getVisibility());

		// a pull reloads the conversations
		server.store.addMessage(4, 1, "赵六来信");
		runTasksAtOnce();
		// Drags the pull-to-refresh view down by 600 so a reload runs and the conversation with
		// uid 4 appears.
		drag(conversations.findViewById(R.id.messagelist), 600);
		assertToldOfItsRows(list);
		waitUntil("the new conversation", () -> list.getAdapter().getCount() == 3);
		// The newest conversation takes row 0.
		assertEquals("赵六来信", text(row(list, 0), R.id.contentText));

		// back asks, and confirmed logs out at the logout path and closes
		String session = loginPrefs().getString("Psession", "");
		// An exit value of 1 confirms the dialog: the conversation list finishes, and the logout
		// ends the session on the server.
		confirmExit(tab, () -> conversations.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)), 1);
		assertTrue(conversations.isFinishing());
		waitUntil("the logout", () -> server.store.userOfSession(session) == null);
	}

	@Test
	public void chatLoadsSendsRefreshesAndCopies() {
		// One message each way; the chat shows them oldest first, and each direction gets its own
		// layout, chatb for the first and chata for the second.
		server.store.addMessage(1, 2, "在吗");
		server.store.addMessage(2, 1, "在的");
		messageview chat = openChat();
		ListView list = (ListView) chat.findViewById(R.id.chatlist);
		waitUntil("the dialog", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("在吗", entity(list, 0).getContent());
		assertEquals(R.layout.chatb, entity(list, 0).getLayoutID());
		assertEquals(R.layout.chata, entity(list, 1).getLayoutID());
		// Loading the dialog leaves no unread messages for uid 1 on the server.
		assertTrue(server.store.messagesTo(1, true).isEmpty());

		EditText edit = (EditText) chat.findViewById(R.id.editContent);
		// Sending with an empty field only shows a toast and adds no row.
		chat.OnSend(null);
		assertEquals(chat.getString(R.string.enter_sendcontent), ShadowToast.getTextOfLatestToast());
		edit.setText("收到");
		// A send appends the row locally, clears the field and stores the message addressed to uid
		// 2.
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("收到", entity(list, 2).getContent());
		assertEquals("", edit.getText().toString());
		assertEquals("收到", last().content);
		assertEquals(2, last().toUid);

		// A refresh with nothing new only shows a toast.
		chat.OnRefresh(null);
		assertEquals(chat.getString(R.string.no_newmessage), ShadowToast.getTextOfLatestToast());
		server.store.addMessage(2, 1, "新消息");
		// A "pushmsg" broadcast with this msgdata makes the open chat fetch new messages, which
		// the wait sees as a fourth row.
		chat.sendBroadcast(new Intent("pushmsg").putExtra("msgdata", "n^message"));
		waitUntil("the pushed message", () -> list.getAdapter().getCount() == 4);
		assertEquals("新消息", entity(list, 3).getContent());

		View row = list.getAdapter().getView(3, null, list);
		// A long press on the bubble text reveals the copy button, and clicking it puts the
		// content on the clipboard.
		row.findViewById(R.id.txvInfo).performLongClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.btncopy).getVisibility());
		row.findViewById(R.id.btncopy).performClick();
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("新消息", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// a history that fails to load leaves an empty chat, where a sent message shows
		server.on("url_message", "getDialogList", req -> Response.text(""));
		messageview empty = openChat();
		ListView none = (ListView) empty.findViewById(R.id.chatlist);
		waitUntil("the empty chat", () -> none.getAdapter() != null);
		assertEquals(0, none.getAdapter().getCount());
		((EditText) empty.findViewById(R.id.editContent)).setText("还在吗");
		empty.OnSend(null);
		assertEquals("还在吗", entity(none, 0).getContent());
	}

	@Test
	public void voiceIsRecordedWhileHeldUploadedAndPlayedFromTheVoiceFolder() throws Exception {
		// The media player shadow reports every source as 4400 ms long; the sent duration below is
		// "4".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4400, 0));
		server.store.addMessage(2, 1, "说吧");
		messageview chat = openChat();
		ListView list = (ListView) chat.findViewById(R.id.chatlist);
		waitUntil("the dialog", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The voice button swaps the text input for the hold-to-talk button.
		chat.findViewById(R.id.btnvoice).performClick();
		View hold = chat.findViewById(R.id.btnsendvoice);
		assertEquals(View.VISIBLE, hold.getVisibility());

		// A long press starts recording: the indicator shows and a file appears in
		// TongDa/MessageVoice on external storage.
		hold.performLongClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.imageView1).getVisibility());
		File recorded = new File(Environment.getExternalStorageDirectory(), "TongDa/MessageVoice").listFiles()[0];
		// The recording gets known bytes so the later download can be compared with them byte for
		// byte.
		byte[] voice = "#!AMR\n voice bytes".getBytes("ISO-8859-1");
		Files.write(recorded.toPath(), voice);
		long now = SystemClock.uptimeMillis();
		// Releasing stops recording, hides the indicator and starts the upload.
		hold.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.GONE, chat.findViewById(R.id.imageView1).getVisibility());
		hold.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0)); // a tap while it uploads
		waitUntil("the voice message", () -> list.getAdapter().getCount() == 2);
		// The store holds only the seed and one voice message, so the release made while uploading
		// sent nothing.
		assertEquals(2, server.store.messages.size()); // the tap sent nothing more
		Store.Msg sent = last();
		assertEquals(2, sent.toUid);
		assertEquals("4", sent.duration);
		assertEquals(recorded.getName(), entity(list, 1).getattachment_name());

		View row = list.getAdapter().getView(1, null, list);
		// The row shows the duration in whole seconds followed by a double quote.
		assertEquals("4\"", text(row, R.id.textduration));
		File cached = new File(Environment.getExternalStorageDirectory(), "TongDa/VoiceMessage/" + recorded.getName());
		cached.getParentFile().mkdirs();
		// An empty file already in TongDa/VoiceMessage must not be played as is: playing downloads
		// again, overwriting it with the uploaded bytes, and the play animation runs.
		cached.createNewFile(); // as a failed download leaves it: played only after a new download
		row.findViewById(R.id.button1).performClick();
		assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));
		assertTrue(((AnimationDrawable) row.findViewById(R.id.imageView2).getBackground()).isRunning());
	}

	@Test
	public void usersTreeOpensDepartmentsAndUsersAndLogsOutOnExit() {
		messagetab tab = openTab(signIn(), "message", messagetab.class);
		tab.findViewById(R.id.layout2).performClick();
		TreeView tree = (TreeView) current(tab);
		ListView list = (ListView) tree.findViewById(R.id.treeviewlist);
		// The tree starts with only the root node.
		waitUntil("the tree", () -> list.getAdapter().getCount() == 1);
		// Clicking row 0 toggles the root; expanding lists its children after it, and clicking row
		// 2 expands that department's users at level 2.
		click(list, 0);
		assertEquals(List.of("总经理办公室", "行政部", "技术部", "系统管理员"), titles(list));
		click(list, 2);
		assertEquals(List.of("总经理办公室", "行政部", "技术部", "王五", "赵六", "系统管理员"), titles(list));
		assertEquals(2, ((PDFOutlineElement) list.getAdapter().getItem(3)).getLevel());
		// Collapsing the root hides every descendant, the expanded department's users included.
		click(list, 0);
		assertEquals(List.of("总经理办公室"), titles(list));
		click(list, 0);
		click(list, 1);
		// Row 2 is now the first user of department row 1, so the click starts the user card with
		// that user's name, uid and login id.
		click(list, 2);
		Intent user = shadowOf(tab).getNextStartedActivity();
		assertEquals(userview.class.getName(), user.getComponent().getClassName());
		assertEquals("李四", user.getStringExtra("user_name"));
		assertEquals("2", user.getStringExtra("user_uid"));
		assertEquals("lisi", user.getStringExtra("user_id"));

		String session = loginPrefs().getString("Psession", "");
		Runnable back = () -> tree.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// An exit value of 0 cancels and the tree keeps running; only a 1 finishes it and logs
		// out.
		confirmExit(tab, back, 0);
		assertFalse(tree.isFinishing());
		confirmExit(tab, back, 1);
		assertTrue(tree.isFinishing());
		waitUntil("the logout", () -> server.store.userOfSession(session) == null);
	}

	@Test
	public void userCardCallsTextsAndSendsEmailAndMessage() {
		signIn();
		// The card is opened directly, with the user's name, uid and login id as extras.
		Intent card = new Intent(context(), userview.class).putExtra("user_name", "王五").putExtra("user_uid", "3")
				.putExtra("user_id", "wangwu");
		userview user = open(userview.class, card);
		ViewGroup fields = (ViewGroup) user.findViewById(R.id.linearLayout1);
		assertEquals("王五", valueOf(fields, user.getString(R.string.name)).getText().toString());
		waitUntil("the avatar", () -> ((ImageView) user.findViewById(R.id.imageAvatar)).getDrawable() != null);

		// The mobile phone field offers two choices: item 0 dials and item 1 opens an SMS to the
		// same number, while the work phone dials at once.
		valueOf(fields, user.getString(R.string.phone)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("tel:13800000003", shadowOf(user).getNextStartedActivity().getDataString());
		valueOf(fields, user.getString(R.string.phone)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000003", sms.getDataString());
		valueOf(fields, user.getString(R.string.workphone)).performClick();
		assertEquals("tel:010-81000003", shadowOf(user).getNextStartedActivity().getDataString());

		// The email and message actions forward the login id and the uid respectively.
		user.sendemail(null);
		Intent email = shadowOf(user).getNextStartedActivity();
		assertEquals(newemail.class.getName(), email.getComponent().getClassName());
		assertEquals("wangwu", email.getStringExtra("user_id"));
		user.sendmessage(null);
		Intent message = shadowOf(user).getNextStartedActivity();
		assertEquals(sendmessage.class.getName(), message.getComponent().getClassName());
		assertEquals("3", message.getStringExtra("user_uid"));
	}

	@Test
	public void newMessageGoesToTheGivenOrChosenUserAndRefusesGaps() {
		signIn();
		// A given recipient with chooseintent 1 fills in the name field.
		sendmessage given = open(sendmessage.class, new Intent(context(), sendmessage.class)
				.putExtra("user_uid", "3").putExtra("user_name", "王五").putExtra("chooseintent", 1));
		assertEquals("王五", text(given.getWindow().getDecorView(), R.id.editname));
		// Empty content is refused with a toast and nothing is sent.
		given.OnSend(null);
		assertEquals(given.getString(R.string.input_messagecontent), ShadowToast.getTextOfLatestToast());
		((EditText) given.findViewById(R.id.editContent)).setText("你好，王五");
		given.OnSend(null);
		// A successful send shows a toast, finishes the screen and stores the message for uid 3.
		waitUntil("sent", given::isFinishing);
		assertEquals(given.getString(R.string.sendsuccessfully), ShadowToast.getTextOfLatestToast());
		assertEquals(3, last().toUid);
		assertEquals("你好，王五", last().content);

		sendmessage chosen = open(sendmessage.class, new Intent(context(), sendmessage.class));
		((EditText) chosen.findViewById(R.id.editContent)).setText("你好，赵六");
		chosen.OnSend(null);
		// Without a recipient, sending is refused even with content present.
		assertEquals(chosen.getString(R.string.select_the_messager), ShadowToast.getTextOfLatestToast());
		// The previous dialog is remembered so that the wait can tell when OnChoose, which loads
		// users in the background, shows a new one.
		Object before = ShadowAlertDialog.getLatestAlertDialog();
		chosen.OnChoose(null);
		waitUntil("the users", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowAlertDialog pick = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of("李四", "王五", "赵六", "系统管理员"), List.of(pick.getItems()));
		// Item 2 is the third name in the picker, so the message goes to uid 4.
		pick.clickOnItem(2);
		assertEquals("赵六", text(chosen.getWindow().getDecorView(), R.id.editname));
		chosen.OnSend(null);
		waitUntil("sent", chosen::isFinishing);
		assertEquals(4, last().toUid);
	}

	/**
	 * Returns the child activity the tab's local activity manager is showing; switching tabs
	 * changes it.
	 */
	private static Activity current(messagetab tab) {
		return tab.getLocalActivityManager().getCurrentActivity();
	}

	/** Where the tab underline's slide ends, in x. */
	private static float underlineEnd(View line) {
		Animation a = line.getAnimation();
		// Sizes the animation for the view, samples it at time 0, then at twice its duration so
		// the transform is clamped to its end, and reads the x translation from the matrix.
		a.initialize(line.getWidth(), line.getHeight(), 0, 0);
		Transformation t = new Transformation();
		a.getTransformation(0, t);
		a.getTransformation(a.getDuration() * 2, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return v[Matrix.MTRANS_X];
	}

	/** Signs in, opens the messages tab and taps the one conversation, with 李四. */
	private messageview openChat() {
		messagetab tab = openTab(signIn(), "message", messagetab.class);
		ListView list = ((PullToRefreshListView) current(tab).findViewById(R.id.messagelist)).getRefreshableView();
		// Expects exactly one conversation, so callers must seed messages with one peer only.
		waitUntil("the conversations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(row(list, 0), 0, 0);
		// Opens the started intent as a real activity.
		return open(messageview.class, shadowOf(tab).getNextStartedActivity());
	}

	/** Presses back on a screen of the tab, then answers the exit dialog that messagetab started. */
	private static void confirmExit(messagetab tab, Runnable back, int exit) {
		back.run();
		Intent dialog = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(exitdialog.class.getName(), dialog.getComponent().getClassName());
		// Feeds back the dialog's result with request code 1 and the exit extra that messagetab
		// reads.
		shadowOf(tab).receiveResult(dialog, 1, new Intent().putExtra("exit", exit));
	}

	private Store.Msg last() {
		// The store appends, so the last entry is the newest message.
		return server.store.messages.get(server.store.messages.size() - 1);
	}

	private static View row(ListView list, int position) {
		// A null convertView gives a fresh view, so the row reflects the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static ChatEntity entity(ListView list, int position) {
		return (ChatEntity) list.getAdapter().getItem(position);
	}

	private static void click(ListView list, int position) {
		// The position is also passed as the row id.
		list.performItemClick(row(list, position), position, position);
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			out.add(((PDFOutlineElement) a.getItem(i)).gettitle());
		}
		return out;
	}

	/** The value shown beside this label on the user card. */
	private static TextView valueOf(ViewGroup fields, String label) {
		for (int i = 0; i < fields.getChildCount(); i++) {
			View row = fields.getChildAt(i);
			// Matches the first child group whose first child shows this label and returns its
			// second child, skipping children that are not groups; fails when no row matches.
			if (row instanceof ViewGroup && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(label)) {
				return (TextView) ((ViewGroup) row).getChildAt(1);
			}
		}
		throw new AssertionError("no " + label);
	}
}
