/*
 * Drives the sign-in and shell screens through Robolectric against the stub server in server. Each
 * test builds an activity, clicks its views, then checks the next started activity, the stored
 * login preferences, the alert shown, or the stub's session store. Screens opened for a result get
 * their answer handed back with receiveResult, because nothing routes it automatically here. The
 * helpers at the end wait for a fresh alert, collect the texts of a view tree, and turn
 * System.exit into an exception the test can check.
 */
package com.android.TongDa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.td.view.userview;

import java.net.ServerSocket;
import java.security.Permission;

import oa.stub.Json;
import oa.stub.Response;
import oa.test.OaTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in and the shell: server addresses, login, auto-login, about, the main tabs, more, help, signature, exit. */
public class ShellTest extends OaTestCase {

	@Test
	public void addressEditListsTheServersInLogin() {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		screen.findViewById(R.id.button2).performClick();
		// button2 starts addressedit for a result, and the test opens it with that same intent so
		// the answer can be fed back to login.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		addressedit edit = open(addressedit.class, request.intent);
		((EditText) edit.findViewById(R.id.p_name1)).setText("总部");
		((EditText) edit.findViewById(R.id.p_address1)).setText(server.url());
		((EditText) edit.findViewById(R.id.p_address3)).setText("oa.example.com");
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		// Result code 1 is the code login is given back when addressedit saves.
		assertEquals(1, shadowOf(edit).getResultCode());
		shadowOf(screen).receiveResult(request.intent, 1, shadowOf(edit).getResultIntent());
		Spinner address = (Spinner) screen.findViewById(R.id.address);
		// Only filled slots appear: the first by its name, and the third, which has no name, by
		// its address.
		assertEquals(2, address.getAdapter().getCount());
		assertEquals("总部", address.getAdapter().getItem(0));
		assertEquals("oa.example.com", address.getAdapter().getItem(1));
		// The saved pair is read back when the screen opens again.
		addressedit again = open(addressedit.class, new Intent());
		assertEquals(server.url(), ((EditText) again.findViewById(R.id.p_address1)).getText().toString());
	}

	@Test
	public void loginOpensTheMainScreenAndKeepsItsChoices() {
		setServerAddress();
		login screen = Robolectric.buildActivity(login.class).setup().get();
		((EditText) screen.findViewById(R.id.Username)).setText("lisi");
		((EditText) screen.findViewById(R.id.Password)).setText("123456");
		screen.findViewById(R.id.savepwd).performClick();
		// savepwd is ticked before the login click, so the password is expected in the preferences
		// afterwards.
		screen.findViewById(R.id.button1).performClick();
		assertEquals(ispirittab.class.getName(), waitForStarted(screen).getComponent().getClassName());
		// The stored UID must belong to the same user the server holds the new session for.
		assertEquals("2", loginPrefs().getString("UID", ""));
		assertEquals("李四", loginPrefs().getString("User_name", ""));
		assertEquals(2, server.store.userOfSession(loginPrefs().getString("Psession", "")).uid);
		assertEquals("123456", loginPrefs().getString("password", ""));
		assertTrue(loginPrefs().getBoolean("savepwd", false));
		assertFalse(loginPrefs().getBoolean("autologin", true));
	}

	@Test
	public void loginShowsEachFailure() throws Exception {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		// With an empty user name the name check fails first; the missing server address is
		// reported only once a name is set.
		screen.OnLoginClick(null);
		assertAlert(screen.getString(R.string.inputusername));
		((EditText) screen.findViewById(R.id.Username)).setText("admin");
		screen.OnLoginClick(null);
		assertAlert(screen.getString(R.string.inputOAaddress));

		setServerAddress();
		screen = Robolectric.buildActivity(login.class).setup().get();
		((EditText) screen.findViewById(R.id.Username)).setText("admin");
		((EditText) screen.findViewById(R.id.Password)).setText("wrong");
		// Each of three wrong passwords shows the re-login message, which sets up the lock checked
		// next.
		for (int i = 0; i < 3; i++) {
			loginAndWaitForAlert(screen, screen.getString(R.string.login_again));
		}
		// Any other status is shown as the server wrote it: here the lock after three wrong passwords.
		((EditText) screen.findViewById(R.id.Password)).setText("admin");
		loginAndWaitForAlert(screen, "密码连续错误3次，帐号已锁定，请联系管理员");

		// deadAddress gives a port with nothing listening, so the request fails and the timeout
		// message is shown.
		loginPrefs().edit().putString("p_address1", deadAddress()).commit();
		screen = Robolectric.buildActivity(login.class).setup().get();
		((EditText) screen.findViewById(R.id.Username)).setText("admin");
		loginAndWaitForAlert(screen, screen.getString(R.string.connection_timed_out));

		// A YES without the rest of the sign-in is no sign-in.
		server.on("url_login", req -> Response.json(Json.obj("status", "YES", "uid", "1")));
		setServerAddress();
		login half = Robolectric.buildActivity(login.class).setup().get();
		((EditText) half.findViewById(R.id.Username)).setText("admin");
		loginAndWaitForAlert(half, half.getString(R.string.connection_timed_out));
		// No main screen is started after the incomplete reply.
		assertNull(shadowOf(half).getNextStartedActivity());

		// Back asks whether to leave, and confirmed, the app ends.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = assertAlert(screen.getString(R.string.exitnote));
		// Confirming the exit question must end with System.exit(0).
		assertExits(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}

	@Test
	public void loginOffersTheNewerVersion() {
		// The stub reports a newer client version, so login asks about upgrading before opening
		// the main screen.
		server.store.newestClientVersion = "1.2";
		setServerAddress();
		login screen = Robolectric.buildActivity(login.class).setup().get();
		((EditText) screen.findViewById(R.id.Username)).setText("admin");
		((EditText) screen.findViewById(R.id.Password)).setText("admin");
		AlertDialog ask = loginAndWaitForAlert(screen, screen.getString(R.string.whether_to_upgrade));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Yes opens a view intent for the APK path under the server address.
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.url() + "/mobile/download/client.apk", view.getDataString());

		assertFalse(ask.isShowing());
		// Logging in again asks the same question again; No then goes on to the main screen with a
		// live session.
		screen.OnLoginClick(null);
		waitUntil("the question again", ask::isShowing);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(ispirittab.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(server.store.userOfSession(loginPrefs().getString("Psession", "")));
	}

	@Test
	public void autoLoginGoesThroughLoginProgress() throws Exception {
		setServerAddress();
		// With a saved password and autologin set, login starts loginprogress at once without a
		// click.
		loginPrefs().edit().putString("username", "wangwu").putString("password", "123456").putBoolean("savepwd", true)
				.putBoolean("autologin", true).commit();
		login screen = Robolectric.buildActivity(login.class).setup().get();
		Intent progress = shadowOf(screen).getNextStartedActivity();
		assertEquals(loginprogress.class.getName(), progress.getComponent().getClassName());
		loginprogress wait = open(loginprogress.class, progress);
		assertEquals(ispirittab.class.getName(), waitForStarted(wait).getComponent().getClassName());
		assertEquals(3, server.store.userOfSession(loginPrefs().getString("Psession", "")).uid);

		// loginerr is 1 for a wrong password and 2 for an unreachable server; login opened with
		// that intent shows the timeout alert and does not auto-login again.
		progress.putExtra("password", "wrong");
		assertEquals(1, waitForStarted(open(loginprogress.class, progress)).getIntExtra("loginerr", 0));
		progress.putExtra("address", "http://" + deadAddress());
		Intent back = waitForStarted(open(loginprogress.class, progress));
		assertEquals(2, back.getIntExtra("loginerr", 0));
		login again = open(login.class, back);
		assertAlert(again.getString(R.string.connection_timed_out));
		assertNull(shadowOf(again).getNextStartedActivity());

		// A YES reply missing the other sign-in fields is also reported as loginerr 2.
		server.on("url_login", req -> Response.json(Json.obj("status", "YES", "uid", "3")));
		progress.putExtra("address", server.url());
		assertEquals(2, waitForStarted(open(loginprogress.class, progress)).getIntExtra("loginerr", 0));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		// Button01 on login opens about, and btnback closes it.
		screen.findViewById(R.id.Button01).performClick();
		about shown = open(about.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("版本 1.0", ((TextView) shown.findViewById(R.id.versiontext)).getText().toString());
		shown.findViewById(R.id.btnback).performClick();
		assertTrue(shown.isFinishing());
	}

	@Test
	public void mainTabsSwitchAndTheMenuLogsInAgainOrExits() {
		ispirittab main = signIn();
		// Each row pairs a tab tag with the frame whose background marks it as selected, in the
		// same order as buttons.
		String[][] tabs = { { "message", "frameLayout1" }, { "more", "frameLayout" }, { "sms", "frameLayout3" }, { "oa", "frameLayout2" } };
		int[] buttons = { R.id.tabMessage, R.id.tabMore, R.id.tabsms, R.id.tabOA };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(tabs[i][0], main.getTabHost().getCurrentTabTag());
			// Frame ids are looked up by name because the tabs array holds names, not ids.
			int frame = main.getResources().getIdentifier(tabs[i][1], "id", main.getPackageName());
			assertEquals(R.drawable.checked_back2, shadowOf(main.findViewById(frame).getBackground()).getCreatedFromResId());
		}
		assertEquals(siximage.class.getName(), tabIntent(main, "oa").getComponent().getClassName());
		assertEquals(moreinfo.class.getName(), tabIntent(main, "more").getComponent().getClassName());

		// The message badge shows the pushed count, and the messages tab clears it.
		TextView badge = (TextView) main.findViewById(R.id.MessagePush);
		// The badge follows the "messagepush" broadcast; idle lets the receiver run before the
		// checks.
		main.sendBroadcast(new Intent("messagepush").putExtra("smsnum", "3"));
		idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		main.findViewById(R.id.tabMessage).performClick();
		assertEquals(View.GONE, badge.getVisibility());

		String session = loginPrefs().getString("Psession", "");
		// Menu item 1 logs out and restarts login with RELOGIN "TRUE", and the old session must
		// disappear from the server.
		shadowOf(main).clickMenuItem(1);
		Intent relogin = shadowOf(main).getNextStartedActivity();
		assertEquals(login.class.getName(), relogin.getComponent().getClassName());
		assertEquals("TRUE", relogin.getStringExtra("RELOGIN"));
		waitUntil("logout", () -> server.store.userOfSession(session) == null);
		assertTrue(main.isFinishing());
		// RELOGIN keeps auto-login from signing straight in again.
		loginPrefs().edit().putBoolean("autologin", true).commit();
		assertNull(shadowOf(open(login.class, relogin)).getNextStartedActivity());

		loginPrefs().edit().putBoolean("autologin", false).commit();
		ispirittab second = signIn();
		// Menu item 2 must end the app.
		assertExits(() -> shadowOf(second).clickMenuItem(2));
	}

	@Test
	public void oaGridOpensEachModule() {
		siximage grid = openTab(signIn(), "oa", siximage.class);
		GridView view = (GridView) grid.findViewById(R.id.gridview);
		String[] texts = grid.getResources().getStringArray(R.array.gridtexts);
		// The expected list screens in com.td.list, matched to the grid's text array index by
		// index.
		String[] modules = { "emaillist", "notifylist", "newslist", "calendarlist", "diarylist", "work_flownew", "filelist",
				"contactlist", "tel_nosearch" };
		assertEquals(modules.length, view.getAdapter().getCount());
		for (int i = 0; i < modules.length; i++) {
			assertEquals(texts[i], ((java.util.Map<?, ?>) view.getAdapter().getItem(i)).get("ItemText"));
			// Each click must start the module at the same index.
			view.performItemClick(null, i, i);
			assertEquals("com.td.list." + modules[i], shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void moreTabShowsVersionsOpensRowsLogsOutAndExits() {
		moreinfo more = openTab(signIn(), "more", moreinfo.class);
		// The more tab shows both the app version and the server's web version.
		assertEquals("1.0", ((TextView) more.findViewById(R.id.versiontext)).getText().toString());
		assertEquals("2013.1", ((TextView) more.findViewById(R.id.webversiontext)).getText().toString());
		// Rows 2, 3 and 5 open screens inside the app; row 4 is checked separately because it
		// starts an outside view intent.
		int[] rows = { R.id.relativeLayout2, R.id.relativeLayout3, R.id.relativeLayout5 };
		Class<?>[] opened = { addressedit.class, helpview.class, signature.class };
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			assertEquals(opened[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		}
		more.findViewById(R.id.relativeLayout4).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(more).getNextStartedActivity().getAction());

		String session = loginPrefs().getString("Psession", "");
		// button1 logs out after a confirmation and returns to login; button2 later opens
		// exitdialog for a result, and OK there makes the tab finish and log out.
		more.findViewById(R.id.button1).performClick();
		assertAlert(more.getString(R.string.logoutnote)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(login.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		waitUntil("logout", () -> server.store.userOfSession(session) == null);

		more = openTab(signIn(), "more", moreinfo.class);
		String second = loginPrefs().getString("Psession", "");
		more.findViewById(R.id.button2).performClick();
		ShadowActivity.IntentForResult request = shadowOf(more).getNextStartedActivityForResult();
		exitdialog dialog = open(exitdialog.class, request.intent);
		dialog.findViewById(R.id.btnOK).performClick();
		shadowOf(more).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertTrue(more.isFinishing());
		waitUntil("logout", () -> server.store.userOfSession(second) == null);
	}

	@Test
	public void helpExplainsAndGoesBack() {
		moreinfo more = openTab(signIn(), "more", moreinfo.class);
		more.findViewById(R.id.relativeLayout3).performClick();
		helpview help = open(helpview.class, shadowOf(more).getNextStartedActivity());
		// Only a key word of the help text is checked, so rewording elsewhere does not break it.
		assertTrue(((TextView) help.findViewById(R.id.textView1)).getText().toString().contains("服务器"));
		help.findViewById(R.id.btnback).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void signatureIsShownSavedAndOnTheUserCard() {
		// The stub user at index 1 is the one whose signature the screen loads, as the wait below
		// shows.
		server.store.users.get(1).signature = "今天也要加油";
		moreinfo more = openTab(signIn(), "more", moreinfo.class);
		more.findViewById(R.id.relativeLayout5).performClick();
		signature edit = open(signature.class, shadowOf(more).getNextStartedActivity());
		EditText text = (EditText) edit.findViewById(R.id.editcontent);
		waitUntil("signature", () -> text.getText().toString().equals("今天也要加油"));
		// The ampersand and space must survive both the save and the user card unchanged.
		text.setText("专注 & 高效");
		edit.findViewById(R.id.save).performClick();
		waitUntil("saved", edit::isFinishing);
		assertEquals("专注 & 高效", server.store.users.get(1).signature);

		userview card = open(userview.class, new Intent().putExtra("user_uid", "1"));
		// texts follows each TextView with "|", so the label and the value must sit in adjacent
		// views.
		assertTrue(texts(card.findViewById(R.id.linearLayout1)).contains(card.getString(R.string.individuality_signature) + "|专注 & 高效|"));
	}

	@Test
	public void exitDialogAnswersExitOrStay() {
		moreinfo more = openTab(signIn(), "more", moreinfo.class);
		// A 0 stands for pressing Back instead of a button; exits holds the expected "exit" extra
		// for each case.
		int[] buttons = { R.id.btnOK, R.id.buttonCancle, 0 };
		int[] exits = { 1, 0, 0 };
		for (int i = 0; i < buttons.length; i++) {
			more.OnExit(null);
			exitdialog dialog = open(exitdialog.class, shadowOf(more).getNextStartedActivityForResult().intent);
			// The first text in the dialog must be the exit question.
			assertEquals(dialog.getString(R.string.exitnote), texts(dialog.findViewById(android.R.id.content)).split("\\|")[0]);
			if (buttons[i] != 0) {
				dialog.findViewById(buttons[i]).performClick();
			} else {
				dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			assertTrue(dialog.isFinishing());
			// Every way out, Back included, finishes with result code 1; only the "exit" extra
			// differs.
			assertEquals(1, shadowOf(dialog).getResultCode());
			assertEquals(exits[i], shadowOf(dialog).getResultIntent().getIntExtra("exit", -1));
		}
	}

	/** Logs in with the screen's fields and waits for the alert that the answer brings. */
	private static AlertDialog loginAndWaitForAlert(login screen, String message) {
		// Records the current alert so one left over from an earlier step is not taken for the
		// answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.OnLoginClick(null);
		// Progress dialogs also count as alerts, so they are skipped while waiting.
		waitUntil(message, () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return assertAlert(message);
	}

	private static AlertDialog assertAlert(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog is checked; earlier ones are ignored.
		assertTrue(d.isShowing());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	/** An address on which nothing answers. */
	private static String deadAddress() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket leaves nothing listening
		// there, so a connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return "127.0.0.1:" + s.getLocalPort();
		}
	}

	/** The texts of a view tree, each followed by "|". */
	private static String texts(View v) {
		// A TextView, buttons and edit boxes included, ends the recursion; other views that are
		// not groups add nothing.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** Runs what should end the app, stopping it at System.exit(0) instead. */
	private static void assertExits(Runnable r) {
		SecurityManager old = System.getSecurityManager();
		// Every permission is allowed so the code runs as usual and only exit is blocked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkPermission(Permission p, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// The message carries the status so the check below can require exit code 0.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			r.run();
			idle();
			// fail throws an AssertionError, which is not a RuntimeException, so it passes through
			// the catch below.
			fail("the app did not exit");
		} catch (RuntimeException e) {
			// The SecurityException may arrive wrapped by the code that ran, so the whole cause
			// chain is searched.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof SecurityException) {
					assertEquals("exit 0", t.getMessage());
					return;
				}
			}
			throw e;
		} finally {
			// The previous manager is restored in every case so later tests run without the exit
			// block.
			System.setSecurityManager(old);
		}
	}
}
