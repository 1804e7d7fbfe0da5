/*
 * Robolectric tests for the reminders list and the screens it leads to, run against the stub
 * server's store. Tests first set which seeded reminders are unread, because the list shows only
 * unread ones. They then open smslist, tap rows found by reminder id, and check the started intent
 * and the store's read flag. Back is answered through exitdialog's own buttons, and its result is
 * fed back to the list.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.exitdialog;
import com.android.TongDa.ispirittab;
import com.td.lib.PullToRefreshListView;
import com.td.view.smsview;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oa.stub.Store;
import oa.test.OaTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Reminders: the reminders tab and what a reminder opens, the reminder page, notices and news. */
public class SmsTest extends OaTestCase {
	/**
	 * Pairs each sms_type with the screen it must open: short names are classes in com.td.list,
	 * dotted names are full class names, and types 7, 40 and 41 share one screen.
	 */
	private static final String[][] OPENS = { { "1", "notifylist" }, { "2", "emaillist" }, { "5", "calendarlist" },
			{ "13", "diarylist" }, { "14", "newslist" }, { "7", "work_flownew" }, { "40", "work_flownew" },
			{ "41", "work_flownew" }, { "0", "com.td.view.smsview" } };

	@Test
	public void eachReminderIsMarkedReadAndOpensItsScreenAndTheListReloadsOnReturn() {
		// -1 matches no id, so every seeded reminder is marked read and only the ones added here
		// are listed.
		markAllRead(-1);
		List<Store.Reminder> added = new ArrayList<Store.Reminder>();
		for (String[] o : OPENS) {
			added.add(server.store.addReminder(1, 2, o[0], "提醒" + o[0], "/mobile/sms/read.php?SMS_ID=0"));
		}
		ispirittab main = signIn();
		// Built with a controller instead of openTab so the test can pause and resume the list
		// later.
		ActivityController<smslist> c = Robolectric.buildActivity(smslist.class, tabIntent(main, "sms")).setup();
		smslist sms = c.get();
		ListView list = rows(sms, R.id.smslistview);
		assertEquals(OPENS.length, list.getAdapter().getCount());
		// The list shows the newest first, so row 0 is the last one added, type 0.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("提醒0", ((TextView) first.findViewById(R.id.content)).getText().toString());
		assertEquals("李四", ((TextView) first.findViewById(R.id.from_name)).getText().toString());

		for (int i = 0; i < OPENS.length; i++) {
			Intent next = tap(sms, list, added.get(i));
			String cls = OPENS[i][1].contains(".") ? OPENS[i][1] : "com.td.list." + OPENS[i][1];
			assertEquals("sms_type " + OPENS[i][0], cls, next.getComponent().getClassName());
			// Only the type 0 reminder, at index 8, passes its url as sms_url.
			assertEquals(i == 8 ? added.get(i).url : null, next.getStringExtra("sms_url"));
			// The tapped reminder is marked read before the user can tap the next one.
			Store.Reminder read = added.get(i);
			waitUntil("the read mark", () -> !read.unread);
		}
		// Every tapped reminder leaves the list, so after the loop it is empty.
		assertEquals(0, list.getAdapter().getCount());

		server.store.addReminder(1, 3, "1", "新的提醒", "");
		// Pausing and resuming reloads the list, which now shows the new reminder and hides the
		// empty text.
		c.pause().resume();
		waitUntil("the reload", () -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, sms.findViewById(R.id.textnull).getVisibility());
	}

	@Test
	public void backAsksThroughTheExitDialogAndOnlyConfirmingLogsOut() {
		ispirittab main = signIn();
		smslist sms = openTab(main, "sms", smslist.class);
		String session = loginPrefs().getString("Psession", "");
		// The session is live before back, so the final wait shows the confirmed exit ended it.
		assertNotNull(server.store.userOfSession(session));

		// Cancelling leaves the list running, and only confirming finishes it.
		answerExitDialog(sms, false);
		assertFalse(sms.isFinishing());
		answerExitDialog(sms, true);
		assertTrue(sms.isFinishing());
		waitUntil("the logout", () -> server.store.userOfSession(session) == null);
	}

	@Test
	public void aReminderOfAnotherKindShowsItsPageWithTheSession() throws Exception {
		Store.Reminder page = null;
		for (Store.Reminder r : server.store.reminders) {
			// Keeps the last seeded reminder of type 0 addressed to uid 1.
			page = r.toUid == 1 && r.type.equals("0") ? r : page;
		}
		// Only that reminder stays unread, so it is the list's only row.
		markAllRead(page.id);
		ispirittab main = signIn();
		smslist sms = openTab(main, "sms", smslist.class);
		ListView list = rows(sms, R.id.smslistview);
		Intent next = tap(sms, list, page);
		assertEquals(smsview.class.getName(), next.getComponent().getClassName());

		smsview view = open(smsview.class, next);
		String url = shadowOf((WebView) view.findViewById(R.id.websmsview)).getLastLoadedUrl();
		// The page url is the server base, the reminder's url and "&P=" with the session.
		assertEquals(server.url() + page.url + "&P=" + loginPrefs().getString("Psession", ""), url);
		// Fetches that url from the stub server to show the page really contains the reminder's
		// content.
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(page.content));
		}
	}

	@Test
	public void noticesAndNewsListNewestFirstShowTheirEmptyTextAndGoBack() {
		signIn();
		notifylist notices = open(notifylist.class, new Intent(context(), notifylist.class));
		ListView list = rows(notices, R.id.notifylist);
		// Notices are listed newest first.
		assertEquals("关于开展年终考核的通知", text(list, 0, R.id.subjectText));
		assertEquals("关于元旦放假安排的通知", text(list, 1, R.id.subjectText));
		notices.OnBackToMain(null);
		assertTrue(notices.isFinishing());

		newslist news = open(newslist.class, new Intent(context(), newslist.class));
		list = rows(news, R.id.newslist);
		assertEquals("行政部组织员工体检", text(list, 0, R.id.subjectText));
		assertEquals("12", text(list, 1, R.id.click_countText));

		// The empty news list shows the nonews text and hides the list view.
		signIn("wangwu", "123456"); // 技术部: no news is published to it
		newslist none = open(newslist.class, new Intent(context(), newslist.class));
		waitUntil("the empty list", () -> none.findViewById(R.id.textnull).getVisibility() == View.VISIBLE);
		assertEquals(none.getString(R.string.nonews), ((TextView) none.findViewById(R.id.textnull)).getText().toString());
		assertEquals(View.GONE, ((PullToRefreshListView) none.findViewById(R.id.newslist)).getRefreshableView().getVisibility());
	}

	/** Marks every reminder read but the one of this id. */
	private void markAllRead(int except) {
		for (Store.Reminder r : server.store.reminders) {
			// Sets unread only for the matching id and clears it for every other reminder.
			r.unread = r.id == except;
		}
	}

	/** The list of this screen once its first load has shown rows. */
	private static ListView rows(Activity screen, int id) {
		ListView list = ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
		// Waits for at least one row, so this fits only screens whose first load has rows.
		waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** Taps the row of this reminder and answers what the list starts. */
	private static Intent tap(smslist sms, ListView list, Store.Reminder r) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows are maps whose "q_id" holds the reminder id as a string.
			if (((Map<?, ?>) a.getItem(i)).get("q_id").equals(String.valueOf(r.id))) {
				list.performItemClick(a.getView(i, null, list), i, i);
				return waitForStarted(sms);
			}
		}
		// fail throws, so the null return is never reached.
		fail("no row for " + r.content);
		return null;
	}

	/** Presses back and answers the exit dialog that it opens, with its own buttons. */
	private static void answerExitDialog(smslist sms, boolean confirm) {
		sms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowActivity.IntentForResult asked = shadowOf(sms).getNextStartedActivityForResult();
		assertEquals(exitdialog.class.getName(), asked.intent.getComponent().getClassName());
		// The dialog is opened as a real activity so that OnExit or OnCancel sets its own result
		// code and intent, which are then passed back to the list.
		exitdialog dialog = open(exitdialog.class, asked.intent);
		if (confirm) {
			dialog.OnExit(null);
		} else {
			dialog.OnCancel(null);
		}
		shadowOf(sms).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}
}
