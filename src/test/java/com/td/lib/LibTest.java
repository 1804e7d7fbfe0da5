/*
 * Runs the pull-to-refresh list, the message push service and the online-report service end to end
 * against a stub server whose store the tests seed and change directly. Each test signs in, opens
 * a tab or an OA grid module, changes server.store so that the next load, push or report has
 * something new, and then waits with waitUntil until the screen or the store shows it. The private
 * helpers find the intent of a service the main screen started, open an OA grid module and wait
 * out its first load, pull an empty list and check what it brings, and search adapter rows for a
 * value.
 */
package com.td.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.TongDa.PushServer;
import com.android.TongDa.R;
import com.android.TongDa.ispirittab;
import com.android.TongDa.newdiary;
import com.android.TongDa.newemail;
import com.android.TongDa.siximage;
import com.android.TongDa.useronlientask;
import com.td.list.diarylist;
import com.td.list.emaillist;
import com.td.list.messagelist;
import com.td.list.messagetab;
import com.td.list.smslist;
import com.td.list.work_flownew;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import oa.stub.Store;
import oa.test.LocalActivityManagerShadow;
import oa.test.OaTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The pull-to-refresh list (a full one and an empty one), the message push service and the online report. */
public class LibTest extends OaTestCase {

	@Test
	public void pullPastTheHeaderLoadsNewRowsAndAShortPullDoesNot() {
		// Seeded before sign-in so the first load has at least one row, which the wait for a
		// non-zero count needs.
		server.store.addReminder(1, 2, "0", "第一条提醒", "");
		ispirittab main = signIn();
		smslist sms = openTab(main, "sms", smslist.class);
		PullToRefreshListView pull = (PullToRefreshListView) sms.findViewById(R.id.smslistview);
		ListView list = pull.getRefreshableView();
		waitUntil("the first load", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Row count after the first load; the short pull must leave it unchanged and the long pull
		// must raise it by exactly one.
		int before = list.getAdapter().getCount();
		// The header's measured height is the scale for both drags: one header of finger travel
		// moves the list half a header, and three headers move it a header and a half.
		int header = pull.findViewById(R.id.pull_to_refresh_header).getMeasuredHeight();
		TextView label = (TextView) pull.findViewById(R.id.pull_to_refresh_text);
		// Added after the first load, so only a refresh that reaches the server can show it.
		server.store.addReminder(1, 2, "0", "下拉后的提醒", "");

		drag(pull, header); // the list moves half as far as the finger: not past the header
		assertEquals(sms.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		// A pull that stops short of the header snaps back to scroll 0 and keeps the pull label.
		assertEquals(0, pull.getScrollY());
		// The pause and idle give any refresh time to finish, so an unchanged count shows that
		// none started.
		sleep(300);
		idle();
		assertEquals(before, list.getAdapter().getCount());

		runTasksAtOnce();
		// Three headers of finger travel move the list past the header, which starts a refresh and
		// switches the label to the refreshing text.
		drag(pull, 3 * header);
		assertToldOfItsRows(list);
		assertEquals(sms.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		// Waits for the header to scroll away as well, since the label returns to the pull text
		// only after the refresh ends.
		waitUntil("the new row", () -> list.getAdapter().getCount() == before + 1 && pull.getScrollY() == 0);
		assertEquals(sms.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		assertTrue(rowsContain(list.getAdapter(), "下拉后的提醒"));
	}

	@Test
	public void pullOnAnEmptyListShowsWhatTheServerNowHolds() throws Exception {
		// zhaoliu has no mail, diary or work, and has read every reminder
		for (Store.Reminder r : server.store.reminders) {
			r.unread = false;
		}
		ispirittab main = signIn("zhaoliu", "");
		smslist sms = openTab(main, "sms", smslist.class);
		waitUntil("the empty reminders", () -> sms.findViewById(R.id.textnull).getVisibility() == View.VISIBLE);
		// The OA grid opens modules by position: 0 is the inbox, 4 the diary and 5 the workflow
		// list.
		siximage grid = openTab(main, "oa", siximage.class);

		emaillist inbox = module(grid, 0, emaillist.class);
		inbox.OnNewEmail(null);
		// The compose screen is built from the intent the inbox started, so it gets the same
		// extras a real start would pass.
		newemail mail = (newemail) Robolectric.buildActivity(newemail.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
		// Kept so the wait can tell the user picker from any dialog shown earlier.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		mail.OnChoose(null);
		waitUntil("the users", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// Picks the signed-in user by display name, so the mail lands in their own empty inbox.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.clickOnItem(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf("赵六"));
		((EditText) mail.findViewById(R.id.editSubject)).setText("给自己的信");
		((EditText) mail.findViewById(R.id.editContent)).setText("备忘");
		mail.OnSend(null);
		waitUntil("the mail to be sent", mail::isFinishing);
		// The pull must bring exactly the one new mail and a toast counting one new email.
		pullEmpty(inbox, R.id.emaillist, "给自己的信", "1" + inbox.getString(R.string.item_newemail));
		// Sending the mail also leaves a reminder for its recipient; no toast is checked for this
		// list.
		pullEmpty(sms, R.id.smslistview, "请查收我的邮件！主题：给自己的信", null);

		diarylist diary = module(grid, 4, diarylist.class);
		diary.OnNewBlog(null);
		newdiary blog = (newdiary) Robolectric.buildActivity(newdiary.class, shadowOf(diary).getNextStartedActivity()).setup().get();
		((EditText) blog.findViewById(R.id.editSubject)).setText("第一篇日志");
		blog.OnSave(null);
		waitUntil("the diary to be saved", blog::isFinishing);
		pullEmpty(diary, R.id.diarylist, "第一篇日志", "1" + diary.getString(R.string.item_newdiary));

		work_flownew work = module(grid, 5, work_flownew.class);
		// the workflow page's new form
		try (InputStream in = new URL(server.url() + server.path("url_work_flow") + "?P=" + loginPrefs().getString("Psession", "")
				+ "&ATYPE=create&FLOW_ID=1&WORK_NAME=%E5%87%BA%E5%B7%AE").openStream()) {
			// Reading the whole body makes sure the server has handled the create request before
			// the list is pulled.
			in.readAllBytes();
		}
		pullEmpty(work, R.id.notifylist, "出差", "1条新的待办工作");
	}

	@Test
	@Config(shadows = LocalActivityManagerShadow.class)
	public void newMessageRaisesTheBadgeAndReloadsTheConversations() {
		ispirittab main = signIn();
		// The push service is built by hand from the intent the main screen started, since
		// Robolectric does not run started services on its own.
		Intent push = startedService(main, PushServer.class);
		messagetab tab = openTab(main, "message", messagetab.class);
		messagelist conversations = (messagelist) tab.getLocalActivityManager().getActivity("messagelist");
		// The loading view goes away once the first load of conversations is done.
		View loading = conversations.findViewById(R.id.linearLayout1);
		waitUntil("the first load", () -> loading.getVisibility() == View.GONE);
		TextView badge = (TextView) main.findViewById(R.id.MessagePush);
		server.store.addMessage(2, 1, "推送来的消息");
		// The badge shows the unread count as text, so the expected value is the store's count
		// after the new message, as a string.
		String unread = String.valueOf(server.store.messagesTo(1, true).size());

		ServiceController<PushServer> service = Robolectric.buildService(PushServer.class, push).create().startCommand(0, 1);
		waitUntil("the badge", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(unread));
		ListView rows = ((PullToRefreshListView) conversations.findViewById(R.id.messagelist)).getRefreshableView();
		waitUntil("the reloaded conversations", () -> rows.getAdapter() != null && rowsContain(rows.getAdapter(), "推送来的消息"));

		// Once every message is read the next check hides the badge.
		for (Store.Msg m : server.store.messagesTo(1, true)) {
			m.unread = false;
		}
		// Advancing the main looper by five seconds lets the service's next check run without a
		// real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitUntil("the badge to go", () -> badge.getVisibility() == View.GONE);
		// Destroyed by hand, since the service was created by hand.
		service.destroy();
	}

	@Test
	public void onlineReportRepeatsAndEndsAtLogout() {
		ispirittab main = signIn();
		Store.User admin = server.store.users.get(1);
		ServiceController<useronlientask> service = Robolectric
				.buildService(useronlientask.class, startedService(main, useronlientask.class)).create().startCommand(0, 1);
		waitUntil("the online report", () -> server.store.isOnline(admin));
		// Clearing the last report time means the next wait passes only after a fresh report.
		admin.lastOnline = 0;
		// A minute of looper time lets the repeating report come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitUntil("the next report", () -> server.store.isOnline(admin));

		shadowOf(main).clickMenuItem(1); // 注销
		// Logging out must stop the report service, and the stopped intent must name it.
		Intent stopped = shadowOf(main).getNextStoppedService();
		assertEquals(useronlientask.class.getName(), stopped.getComponent().getClassName());
		service.destroy();
		waitUntil("the logout", () -> !server.store.isOnline(admin));
		// Two more minutes of looper time would give any leftover repeat a chance to report; the
		// user must stay offline.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		sleep(300);
		assertFalse(server.store.isOnline(admin));
	}

	/** The service that the main screen started, of this class. */
	private static Intent startedService(ispirittab main, Class<?> cls) {
		// Each call takes the next queued intent, so intents of other classes before the match are
		// dropped and a later search cannot find the same intent again.
		for (Intent i = shadowOf(main).getNextStartedService(); i != null; i = shadowOf(main).getNextStartedService()) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		fail(cls.getSimpleName() + " was not started");
		// Never reached, since fail throws; it satisfies the compiler.
		return null;
	}

	/** Opens this module from the OA grid, as a tap on it would, and waits for its first load. */
	private static <T extends Activity> T module(siximage grid, int position, Class<T> cls) {
		((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, position, position);
		// The screen is built from the intent the grid started, so it gets the extras a real start
		// would pass.
		T screen = Robolectric.buildActivity(cls, shadowOf(grid).getNextStartedActivity()).setup().get();
		View loading = screen.findViewById(R.id.linearLayout1); // work_flownew loads before it shows
		// A screen without the loading view passes the wait at once.
		waitUntil("the first load", () -> loading == null || loading.getVisibility() == View.GONE);
		return screen;
	}

	/** Pulls the list that shows its empty text: the rows that the pull brings and the toast show instead. */
	private static void pullEmpty(Activity a, int id, String content, String toast) {
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(id);
		ListView list = pull.getRefreshableView();
		// Precondition: the list shows its empty text before the pull.
		assertEquals(View.VISIBLE, a.findViewById(R.id.textnull).getVisibility());
		// The toast count is taken before the drag, so the later wait can see a toast this pull
		// shows.
		int toasts = ShadowToast.shownToastCount();
		// A thousand pixels of finger travel goes far past any header, so the pull always
		// refreshes.
		drag(pull, 1000);
		waitUntil("the pulled rows", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() == 1 && rowsContain(list.getAdapter(), content));
		// Once rows arrive, the empty text must be hidden again.
		assertEquals(View.GONE, a.findViewById(R.id.textnull).getVisibility());
		if (toast != null) {
			waitUntil("the toast", () -> ShadowToast.shownToastCount() > toasts);
			// Toasts here use the app's own layout, so the text is read from its toastinfo view,
			// not from the toast's plain text.
			assertEquals(toast, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
		}
	}

	private static boolean rowsContain(ListAdapter adapter, String content) {
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is a map of column to value; containsValue compares whole values with
			// equals, so a substring is not a match, and an empty adapter gives false.
			if (((Map<?, ?>) adapter.getItem(i)).containsValue(content)) {
				return true;
			}
		}
		return false;
	}
}
