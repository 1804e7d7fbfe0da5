/*
 * Tests the email module: the inbox list, a mail's page, compose and reply, the attachment's
 * download and the picture viewer. The WebView is a Robolectric shadow that does not render, so
 * the tests take the URL it last loaded, fetch that page over HTTP themselves and find the
 * attachment link and the picture with regexes. The page's hooks are then called by hand, as
 * WebView would call them: its download listener, its chrome client's alert and its Android script
 * interface. Other users are simulated by sessions made in the store and forms posted straight to
 * the server, and screens are built from the intents that earlier screens started.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.newemail;
import com.android.TongDa.siximage;
import com.td.lib.PullToRefreshListView;
import com.td.view.downloadprogress;
import com.td.view.emailview;
import com.td.view.imageview;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oa.stub.Store;
import oa.test.OaTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Email: the inbox, a mail's page, compose and reply, the attachment's download, the picture. */
public class EmailTest extends OaTestCase {
	/**
	 * Group 1 is the picture's src, a path on the server; group 2 is the second argument the
	 * picture's onclick passes to ShowPic.
	 */
	private static final Pattern IMG = Pattern.compile("<img src=\"([^\"]+)\" onclick=\"Android\\.ShowPic\\(this\\.src,'([^']+)'\\)\"");
	/**
	 * Group 1 is the href of the attachment's link, a path on the server.
	 */
	private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]+)\">report.doc</a>");

	@Test
	public void inboxShowsMarksLoadsNewerAndOlderMailAndOpensOne() throws Exception {
		emaillist inbox = openInbox();
		ListView lv = list(inbox);
		assertEquals(11, lv.getAdapter().getCount()); // ten mails and the footer
		// Row 0 is an external mail; rows 1 to 3 hold the three newest inbox mails.
		View m13 = row(inbox, 1), m12 = row(inbox, 2), m11 = row(inbox, 3);
		assertEquals(q(R.string.important), text(m13, R.id.importantText));
		assertEquals(q(R.string.verymuchimportant), text(m11, R.id.importantText));
		// A row has a background only while its mail is unread; opening one clears it, as the last
		// check shows.
		assertNull(m13.getBackground());
		assertNotNull(m12.getBackground());
		assertEquals(View.GONE, m13.findViewById(R.id.attachView).getVisibility());
		assertEquals(View.VISIBLE, m12.findViewById(R.id.attachView).getVisibility());

		// Another user's session sends a mail to the signed-in user directly through the server.
		assertEquals("OK", post("url_newemail", "P=" + session("lisi") + "&TO_ID=admin&SUBJECT=news&CONTENT=hi"));
		int toasts = ShadowToast.shownToastCount();
		PullToRefreshListView pull = inbox.findViewById(R.id.emaillist);
		runTasksAtOnce();
		long t = SystemClock.uptimeMillis();
		// The events go straight to the wrapper's onTouchEvent, from y 0 to y 2000 with no time
		// between them, far past the header.
		pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
		assertToldOfItsRows(lv);
		waitUntil("the count of new mail", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("1" + q(R.string.item_newemail), text(ShadowToast.getLatestToast().getView(), R.id.toastinfo));
		// The new mail becomes row 0, which moves every other mail down one.
		assertEquals("news", text(row(inbox, 0), R.id.subjectText));

		// Eleven mails now come before the footer, so it sits at position 11.
		View footer = lv.getAdapter().getView(11, null, lv);
		lv.performItemClick(footer, 11, 11); // the footer row beside its button is no mail
		assertNull(shadowOf(inbox).getNextStartedActivity());
		footer.findViewById(R.id.relativeLayout2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Sixteen items: the eleven mails, four older ones and the footer.
		assertEquals(16, lv.getAdapter().getCount());
		// First visible 6 plus 10 visible equals the total of 16, so the last item is in view when
		// scrolling stops.
		inbox.onScroll(lv, 6, 10, 16); // the footer scrolls into view
		inbox.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(16, lv.getAdapter().getCount());
		// The scroll finds nothing older: the count holds and the footer says everything is
		// loaded.
		assertEquals(q(R.string.all_been_loaded), text(footer, R.id.textView1));
		footer.findViewById(R.id.relativeLayout2).performClick();
		// After the end a click on the footer shows no loading text.
		assertEquals(View.GONE, footer.findViewById(R.id.loadingText).getVisibility());

		// Row 3 now holds the mail that was row 2 before the new mail arrived.
		Intent read = tap(inbox, 3);
		assertEquals(emailview.class.getName(), read.getComponent().getClassName());
		assertEquals("工作周报第12期", read.getStringExtra("subject"));
		assertEquals("lisi", read.getStringExtra("from_user_id"));
		assertNull(row(inbox, 3).getBackground());
	}

	@Test
	public void mailPageOffersItsAttachmentAndExternalMailHasNoReply() throws Exception {
		emaillist inbox = openInbox();
		Intent external = tap(inbox, 0);
		// Row 0 is the external mail, opened at the end; row 2 is an inbox mail with an attachment
		// and a picture.
		Intent mail = tap(inbox, 2);
		emailview ev = open(emailview.class, mail);
		String url = lastUrl(ev);
		// The page's URL carries the session from the login preferences and the mail's q_id.
		assertTrue(url, url.endsWith(server.path("url_emailread") + "?P=" + loginPrefs().getString("Psession", "")
				+ "&EMAIL_ID=" + mail.getStringExtra("q_id")));
		Matcher link = LINK.matcher(fetch(url));
		assertTrue(link.find());
		// The href is a path, so the server's base URL is put in front of it.
		String attach = server.url() + link.group(1);

		offer(ev, attach);
		AlertDialog ways = ShadowAlertDialog.getLatestAlertDialog();
		// The download shows a choice dialog whose items are the itemstring array.
		assertEquals(Arrays.asList(inbox.getResources().getStringArray(R.array.itemstring)),
				Arrays.asList(shadowOf(ways).getItems()));
		shadowOf(ways).clickOnItem(1);
		// The second choice opens the attachment's URL directly.
		assertEquals(Uri.parse(attach), shadowOf(ev).getNextStartedActivity().getData());
		offer(ev, attach);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // no office viewer installed
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With no viewer, confirming the prompt opens the url_olivephone resource.
		assertEquals(Uri.parse(q(R.string.url_olivephone)), shadowOf(ev).getNextStartedActivity().getData());

		// the page's alert holds its script until OK
		boolean[] confirmed = new boolean[1];
		WebView page = ev.findViewById(R.id.webView1);
		// JsResult reports the choice through the lambda, so confirmed records whether the alert
		// was confirmed.
		shadowOf(page).getWebChromeClient().onJsAlert(page, url, "已收藏", new JsResult(r -> confirmed[0] = r.getResult()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("已收藏", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(confirmed[0]);

		emailview web = open(emailview.class, external);
		// An external mail has no reply button and is read through a different server path.
		assertEquals(View.GONE, web.findViewById(R.id.imageButton1).getVisibility());
		assertTrue(lastUrl(web).contains(server.path("url_webemailread") + "?P="));
		assertTrue(fetch(lastUrl(web)).contains("外部来信"));
	}

	@Test
	public void newMailGoesToTheGivenOrPickedUserAndRefusesWhatIsMissing() throws Exception {
		emaillist inbox = openInbox();
		emailview ev = open(emailview.class, tap(inbox, 2));
		ev.OnReply(null);
		newemail reply = open(newemail.class, shadowOf(ev).getNextStartedActivity());
		// A reply puts "Re:" before the subject and fills in the sender as the recipient.
		assertEquals("Re:工作周报第12期", text(reply.getWindow().getDecorView(), R.id.editSubject));
		assertEquals("李四", text(reply.getWindow().getDecorView(), R.id.user_name));
		((EditText) reply.findViewById(R.id.editContent)).setText("收到");
		reply.OnSend(null);
		waitUntil("the reply to be sent", reply::isFinishing);
		assertEquals(q(R.string.sendsuccessfully), ShadowToast.getTextOfLatestToast());

		inbox.OnNewEmail(null);
		newemail mail = open(newemail.class, shadowOf(inbox).getNextStartedActivity());
		mail.OnSend(null);
		// Sending checks recipient, then subject, then content, each with its own toast, and stays
		// open until all three are given.
		assertEquals(q(R.string.select_the_recipient), ShadowToast.getTextOfLatestToast());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		mail.OnChoose(null);
		waitUntil("the users", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		List<CharSequence> users = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// The picker lists users only; the department's name is not among its items.
		assertFalse(users.contains("行政部"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(users.indexOf("李四"));
		mail.OnSend(null);
		assertEquals(q(R.string.input_mail_subject), ShadowToast.getTextOfLatestToast());
		((EditText) mail.findViewById(R.id.editSubject)).setText("周会通知");
		mail.OnSend(null);
		assertEquals(q(R.string.input_emailcontent), ShadowToast.getTextOfLatestToast());
		((EditText) mail.findViewById(R.id.editContent)).setText("周五开会");
		mail.OnSend(null);
		waitUntil("the mail to be sent", mail::isFinishing);

		// The other user's inbox is read through the server with their own session.
		String lisiInbox = post("url_email", "P=" + session("lisi") + "&ATYPE=refreshList&A=loadList");
		assertTrue(lisiInbox.contains("Re:工作周报第12期") && lisiInbox.contains("周会通知"));
		int reminders = 0;
		for (Store.Reminder r : server.store.reminders) {
			reminders += r.toUid == 2 && r.type.equals("2") ? 1 : 0;
		}
		// Both mails left that user a reminder of type "2", one each.
		assertEquals(2, reminders);
	}

	@Test
	public void attachmentDownloadsAndOpensOrAnswersAnEmptyPath() throws Exception {
		emaillist inbox = openInbox();
		emailview ev = open(emailview.class, tap(inbox, 2));
		Matcher link = LINK.matcher(fetch(lastUrl(ev)));
		assertTrue(link.find());
		String attach = server.url() + link.group(1);
		PackageInfo viewer = new PackageInfo();
		viewer.packageName = "cn.wps.moffice_eng";
		// With this package installed, the first choice downloads the attachment for a result
		// instead of prompting.
		shadowOf(ev.getPackageManager()).installPackage(viewer);
		offer(ev, attach);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent download = shadowOf(ev).getNextStartedActivityForResult().intent;
		assertEquals(downloadprogress.class.getName(), download.getComponent().getClassName());

		downloadprogress dp = open(downloadprogress.class, download);
		waitUntil("the download", dp::isFinishing);
		// A finished download gives result code 0 and the saved path as the filepath extra.
		assertEquals(0, shadowOf(dp).getResultCode());
		assertEquals(100, ((ProgressBar) dp.findViewById(R.id.down_pb)).getProgress());
		File file = new File(shadowOf(dp).getResultIntent().getStringExtra("filepath"));
		// The file goes to a TongDa folder on external storage, under the name from
		// Content-Disposition.
		assertEquals(new File(new File(Environment.getExternalStorageDirectory(), "TongDa"), "report.doc"), file);
		assertEquals("季度报告", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Handing the result back makes the mail page open the file with the Word document type.
		shadowOf(ev).receiveResult(download, 0, shadowOf(dp).getResultIntent());
		Intent open = shadowOf(ev).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), open.getData());
		assertEquals("application/msword", open.getType());

		// a name without quotes is read whole
		shadowOf((WebView) ev.findViewById(R.id.webView1)).getDownloadListener().onDownloadStart(attach, "",
				"attachment;filename=report.doc", "application/msword", 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("report.doc", shadowOf(ev).getNextStartedActivityForResult().intent.getStringExtra("filename"));

		// A URL the server does not serve makes the download fail with an empty path, which the
		// mail page answers with a failure toast.
		downloadprogress failed = open(downloadprogress.class, new Intent(download).putExtra("url", server.url() + "/none"));
		waitUntil("the failed download", failed::isFinishing);
		assertEquals("", shadowOf(failed).getResultIntent().getStringExtra("filepath"));
		shadowOf(ev).receiveResult(download, 0, shadowOf(failed).getResultIntent());
		assertEquals(q(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		downloadprogress left = open(downloadprogress.class, download);
		// Going back ends a download as a failure does: result code 0 and an empty path.
		left.onBackPressed();
		assertTrue(left.isFinishing());
		assertEquals(0, shadowOf(left).getResultCode());
		assertEquals("", shadowOf(left).getResultIntent().getStringExtra("filepath"));
	}

	@Test
	public void pictureOfTheMailShowsAndSavesToExternalStorage() throws Exception {
		emaillist inbox = openInbox();
		emailview ev = open(emailview.class, tap(inbox, 2));
		Matcher img = IMG.matcher(fetch(lastUrl(ev)));
		assertTrue(img.find());
		// The page's script interface is registered as Android, the name the picture's onclick
		// calls.
		Object page = shadowOf((WebView) ev.findViewById(R.id.webView1)).getJavascriptInterface("Android");
		assertFalse(page instanceof Activity); // the page's script reaches ShowPic, not the screen
		Method showPic = page.getClass().getMethod("ShowPic", String.class, String.class);
		// Reached by reflection, so the call works even if the interface's class is not public.
		showPic.setAccessible(true);
		showPic.invoke(page, server.url() + img.group(1), img.group(2)); // as the picture's onclick does
		imageview iv = open(imageview.class, shadowOf(ev).getNextStartedActivity());
		ImageView image = iv.findViewById(R.id.imageView1);
		// The picture loads after the screen opens, hence the wait.
		waitUntil("the picture", () -> image.getDrawable() != null);
		iv.OnSave(null);
		File saved = new File(new File(Environment.getExternalStorageDirectory(), "TongDa"), "photo.png");
		assertTrue(saved.length() > 0);
		// The toast gives the full path of the saved file.
		assertEquals(q(R.string.pictures_saved_successfully) + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		// With external storage removed, saving must fail with its own toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		iv.OnSave(null);
		assertEquals(q(R.string.pictures_saved_failed), ShadowToast.getTextOfLatestToast());
	}

	/** Signs in, opens the OA tab's email item, and waits for the inbox's first page. */
	private emaillist openInbox() {
		siximage six = openTab(signIn(), "oa", siximage.class);
		((GridView) six.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		emaillist inbox = open(emaillist.class, waitForStarted(six));
		// The first page has come once the list has an adapter.
		waitUntil("the first page", () -> list(inbox).getAdapter() != null);
		return inbox;
	}

	private static ListView list(emaillist inbox) {
		return ((PullToRefreshListView) inbox.findViewById(R.id.emaillist)).getRefreshableView();
	}

	private static View row(emaillist inbox, int i) {
		ListView lv = list(inbox);
		// Builds the row's view afresh, independent of what is on screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	/** Taps a row; answers the Intent of the emailview that it opens. */
	private static Intent tap(emaillist inbox, int i) {
		list(inbox).performItemClick(row(inbox, i), i, i);
		return shadowOf(inbox).getNextStartedActivity();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String q(int id) {
		return context().getString(id);
	}

	private static String lastUrl(emailview ev) {
		return shadowOf((WebView) ev.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	/** Hands the attachment's download to the page's download listener, as WebView does. */
	private static void offer(emailview ev, String url) throws Exception {
		// A real connection gives the headers that WebView would hand the listener:
		// Content-Disposition, content type and length.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		shadowOf((WebView) ev.findViewById(R.id.webView1)).getDownloadListener().onDownloadStart(url, "",
				c.getHeaderField("Content-Disposition"), c.getContentType(), c.getContentLength());
	}

	private String session(String login) {
		// A new session for that login, passed as the P parameter.
		return server.store.newSession(server.store.userByLogin(login));
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole body as UTF-8.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private String post(String name, String form) throws Exception {
		// Posts the form to the named server path and returns the response body as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + server.path(name)).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
