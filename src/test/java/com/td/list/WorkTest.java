/*
 * Walks four OA grid modules, at positions 5 to 8, after a full sign-in, and checks each screen
 * against the StubServer routes it reads. module() signs in, opens the "oa" tab's siximage grid
 * and taps a position. next() then checks which activity the tap started, and open() builds it.
 * Most tests assert twice: once through Robolectric shadows of the lists, web views, dialogs and
 * started Intents, and once straight against the server with get() and post(). Both use the
 * session that login saved. Lists filled by background work are read only after waitUntil or a
 * looper idle has run their results.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.siximage;
import com.td.lib.PullToRefreshListView;
import com.td.view.contactview;
import com.td.view.downloadprogress;
import com.td.view.fileview;
import com.td.view.tel_noview;
import com.td.view.work_flow_query;

import java.io.OutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import oa.test.OaTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Workflow, files, contacts and phone codes, each opened from the OA grid after sign-in. */
public class WorkTest extends OaTestCase {

	@Test
	public void workflowListsNewAndMoreOpensFormsAndReturns() throws Exception {
		work_flownew w = module(5, work_flownew.class);
		PullToRefreshListView pull = (PullToRefreshListView) w.findViewById(R.id.notifylist);
		ListView list = pull.getRefreshableView();
		// rows() leaves out the load-more footer, so this counts work rows only.
		assertEquals(10, rows(list));
		WebView web = (WebView) w.findViewById(R.id.workflowweb);
		String page = shadowOf(web).getLastLoadedUrl();
		// The list's page is the url_work_flow path plus "/?P=" and the session token, unlike the
		// query page, which has no slash before "?P=".
		assertEquals(server.url() + server.path("url_work_flow") + "/?P=" + session(), page);
		// The page must define the JavaScript function that a tapped row later calls, checked
		// below as javascript:editWorkFlowMobileAdapter(...).
		assertTrue(get(page).contains("function editWorkFlowMobileAdapter("));

		// the page's new form posts a work; a pull brings it to the top
		post(server.path("url_work_flow"), "ATYPE=create&FLOW_ID=1&WORK_NAME=%E5%87%BA%E5%B7%AE");
		// From here on, background tasks run inline. The refresh that the drag starts therefore
		// reads the server, including the work just posted, before waitUntil runs its result on
		// the looper.
		runTasksAtOnce();
		// The touch goes down at y=10 and moves to 310 and then 610 before release (see drag).
		drag(pull, 600);
		// This is checked before any looper run: the adapter may only have changed through a
		// notification, or the next layout would throw.
		assertToldOfItsRows(list);
		// The toast uses its own layout, so its text is read from R.id.toastinfo. getLatestToast
		// stays null until the refresh result has run on the looper.
		waitUntil("the toast of the new work", () -> ShadowToast.getLatestToast() != null
				&& "1条新的待办工作".equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText()));
		// There are 10 rows from the first load plus the one work posted above, which now sits at
		// row 0.
		assertEquals(11, rows(list));
		assertEquals("出差", row(list, 0).get("work_name"));

		// With 11 work rows, adapter position 11 is the footer. getView builds it here so that its
		// buttons can be clicked directly.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		list.performItemClick(footer, 11, 11); // the footer row beside its button is no work
		// The page is unchanged, so the click on the footer row did not open any form.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		footer.findViewById(R.id.relativeLayout2).performClick();
		// The footer's load runs through the main looper, so idleFor advances it by 3 seconds for
		// the result and any delayed messages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The second page adds two rows, going from 11 to 13.
		assertEquals(13, rows(list));
		footer.findViewById(R.id.relativeLayout2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// A further load finds nothing new, and the footer's text is changed to report it.
		assertEquals("没有新的待办工作", ((TextView) footer.findViewById(R.id.textView1)).getText().toString());

		// a tap opens the work's form in the page, whose back button calls ShowWorkflowList
		Map<?, ?> work = row(list, 2);
		// Row 2 starts unread. The tap below must both load the form and mark the row read ("1").
		assertEquals("0", work.get("read_flag"));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// The JavaScript call carries the work's q_id followed by ",2,1,1".
		assertEquals("javascript:editWorkFlowMobileAdapter('" + work.get("q_id") + ",2,1,1')", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("1", row(list, 2).get("read_flag"));
		// The form is fetched directly with ATYPE=edit and RUN_ID set to the q_id. It must name
		// the work and wire its back button to the Android bridge.
		String form = get(server.url() + server.path("url_work_flow") + "?P=" + session() + "&ATYPE=edit&RUN_ID=" + work.get("q_id"));
		assertTrue(form.contains((String) work.get("work_name")) && form.contains("Android.ShowWorkflowList()"));
		// This calls the bridge method the way the form's back button would, which hides the web
		// view again.
		callJs(web, "ShowWorkflowList");
		assertEquals(View.GONE, web.getVisibility());

		// the menu's new shows the page
		PopupWindow pop = menu(w);
		// popText is the menu's first entry, which shows the form page again.
		pop.getContentView().findViewById(R.id.popText).performClick();
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void workflowMenuOpensTheQueryPage() throws Exception {
		work_flownew w = module(5, work_flownew.class);
		// popText1 is the menu's query entry; it starts work_flow_query.
		menu(w).getContentView().findViewById(R.id.popText1).performClick();
		work_flow_query q = open(work_flow_query.class, next(w, work_flow_query.class));
		String url = shadowOf((WebView) q.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertEquals(server.url() + server.path("url_work_flow") + "?P=" + session() + "&ATYPE=query", url);
		assertTrue(get(url).contains("报销申请第1号"));
		// Adding a WORK_NAME filter to the same query URL keeps work number 12 and drops number 1.
		String found = get(url + "&WORK_NAME=%E7%AC%AC12%E5%8F%B7");
		assertTrue(found.contains("请假申请第12号") && !found.contains("第1号"));
	}

	@Test
	public void fileListOpensTheFilePageAndItsAttachment() throws Exception {
		filelist f = module(6, filelist.class);
		ListView list = (ListView) f.findViewById(R.id.filelist);
		// The adapter is set only once the file list has loaded, so null means not yet loaded.
		waitUntil("the files", () -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 of the three is the document numbered 3.
		assertEquals("规章制度第3号", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nameText)).getText());
		// The click handler receives no view, only position 0 and id 0.
		list.performItemClick(null, 0, 0);
		fileview v = open(fileview.class, next(f, fileview.class));
		WebView web = (WebView) v.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		String html = get(url);
		assertTrue(html.contains("公司规章制度，第3号文件。"));
		// The leading greedy ".*" makes this keep the href of the last <a href="..."> on the page,
		// not the first.
		String link = html.replaceAll("(?s).*<a href=\"([^\"]*)\".*", "$1");
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + link).openConnection();
		// Reading a header sends the request. The attachment's file name arrives quoted in
		// Content-Disposition.
		String disposition = c.getHeaderField("Content-Disposition");
		assertEquals("attachment;filename=\"rules.doc\"", disposition);

		// the download goes to downloadprogress when an office app is there
		PackageInfo wps = new PackageInfo();
		// Registering this package with the shadow package manager makes it count as installed.
		// The download dialog then offers item 0, which leads to downloadprogress.
		wps.packageName = "cn.wps.moffice_eng";
		shadowOf(v.getPackageManager()).installPackage(wps);
		// The listener is called the way WebView would call it: URL, empty user agent,
		// Content-Disposition, MIME type and a length of 0.
		shadowOf(web).getDownloadListener().onDownloadStart(server.url() + link, "", disposition, c.getContentType(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent download = next(v, downloadprogress.class);
		assertEquals("rules.doc", download.getStringExtra("filename"));
		assertEquals(server.url() + link, download.getStringExtra("url"));
		// without Content-Disposition the name comes from the address
		shadowOf(web).getDownloadListener().onDownloadStart(server.url() + "/files/rules.doc", "", "", "application/msword", 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("rules.doc", next(v, downloadprogress.class).getStringExtra("filename"));
	}

	@Test
	public void contactListOpensTheCardWhoseNumbersCallAndText() throws Exception {
		contactlist l = module(7, contactlist.class);
		ListView list = (ListView) l.findViewById(R.id.contactlist);
		waitUntil("the contacts", () -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		contactview v = open(contactview.class, next(l, contactview.class));
		// The card shows its avatar image.
		assertEquals(View.VISIBLE, v.findViewById(R.id.imageAvatar).getVisibility());
		// Rows are found by their label text, which here is the string resource for job.
		assertEquals("经理", value(v, v.getString(R.string.job)).getText().toString());
		// No row is labelled with the raw field name "nick_name".
		assertNull(value(v, "nick_name"));

		value(v, v.getString(R.string.phone)).performClick();
		// The mobile number opens a choice dialog. Item 1 sends a text message (SENDTO, smsto:)
		// and item 0 dials (tel:).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000001", sms.getDataString());
		value(v, v.getString(R.string.phone)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("tel:13900000001", shadowOf(v).getNextStartedActivity().getDataString());
		// The work phone calls at once with ACTION_CALL, with no dialog in between.
		value(v, v.getString(R.string.workphone)).performClick();
		Intent call = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-82000001", call.getDataString());
	}

	@Test
	public void phoneCodeSearchNeedsAFieldAndListsWhatMatches() throws Exception {
		tel_nosearch s = module(8, tel_nosearch.class);
		// With every field empty, the search only shows the least_one_query alert and starts
		// nothing.
		s.OnSearch(null);
		assertEquals(s.getString(R.string.least_one_query), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(s).getNextStartedActivity());

		((EditText) s.findViewById(R.id.editTel_no)).setText("02");
		s.OnSearch(null);
		tel_noview v = open(tel_noview.class, next(s, tel_noview.class));
		ListView list = (ListView) v.findViewById(R.id.listView1);
		waitUntil("the codes", () -> list.getAdapter() != null);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("上海", row(list, 0).get("area"));
		assertEquals("区号：021    邮编：200000", row(list, 0).get("codes"));

		((EditText) s.findViewById(R.id.editTel_no)).setText("");
		((EditText) s.findViewById(R.id.editArea)).setText("深圳");
		((EditText) s.findViewById(R.id.editPost_no)).setText("1");
		s.OnSearch(null);
		tel_noview none = open(tel_noview.class, next(s, tel_noview.class));
		TextView textnull = (TextView) none.findViewById(R.id.textnull);
		// When nothing matches, the result screen shows textnull with the nosearch text once its
		// load has finished.
		waitUntil("no codes", () -> textnull.getText().toString().equals(none.getString(R.string.nosearch)));
		assertEquals(View.VISIBLE, textnull.getVisibility());
	}

	/** Signs in and taps this module of the OA grid. */
	private <T extends Activity> T module(int position, Class<T> cls) {
		// Every call signs in again from scratch and then opens the "oa" tab's grid.
		siximage grid = openTab(signIn(), "oa", siximage.class);
		GridView g = (GridView) grid.findViewById(R.id.gridview);
		// position is the grid cell's index, and the id is set to the same number.
		g.performItemClick(null, position, position);
		return open(cls, next(grid, cls));
	}

	private static Intent next(Activity a, Class<?> cls) {
		// If nothing was started, i is null and the next line fails with a NullPointerException.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static PopupWindow menu(work_flownew w) {
		// Function is the screen's menu handler. The popup it shows is then read from the
		// application shadow as the latest one.
		w.Function(null);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static int rows(ListView list) {
		// getCount includes footer views, so they are subtracted. With 11 works and one footer,
		// getCount is 12 and this returns 11.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static Map<?, ?> row(ListView list, int i) {
		// The adapters of these lists hold maps of field names to values.
		return (Map<?, ?>) list.getAdapter().getItem(i);
	}

	/** The value view of the card's row labelled so, or null. */
	private static TextView value(Activity card, String label) {
		ViewGroup rows = (ViewGroup) card.findViewById(R.id.linearLayout1);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View r = rows.getChildAt(i);
			// Only rows that are groups of exactly two children count: a label first and its value
			// second.
			if (r instanceof ViewGroup && ((ViewGroup) r).getChildCount() == 2
					&& ((TextView) ((ViewGroup) r).getChildAt(0)).getText().toString().equals(label)) {
				return (TextView) ((ViewGroup) r).getChildAt(1);
			}
		}
		return null;
	}

	private static void callJs(WebView web, String method) throws Exception {
		Object js = shadowOf(web).getJavascriptInterface("Android");
		// getMethod finds only public methods with no parameters. setAccessible is needed so that
		// invoke works even when the bridge's class itself is not public.
		Method m = js.getClass().getMethod(method);
		m.setAccessible(true);
		m.invoke(js);
		// This runs whatever the bridge method posted to the main thread, such as view changes.
		idle();
	}

	private static String session() {
		// The result is "" when login saved no session.
		return loginPrefs().getString("Psession", "");
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Response bodies are read as UTF-8 because the pages contain Chinese text.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Posts a form to the stand-in as a page would, in the signed-in session. */
	private String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		// Enabling output makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The session goes first as the P field, followed by the page's own form fields.
			out.write(("P=" + session() + "&" + form).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
