/*
 * Tests the calendar and diary modules that the OA grid opens at positions 3 and 4, against the
 * entries the stub server seeds. Each test signs in, opens a module with openModule, reads the
 * list through rows, which takes one key from every map-backed row, and taps rows with tap, which
 * returns the intent the list started so that open can build the next screen from it. New entries
 * are saved through the compose screens and then fetched with pull, a touch sequence sent to the
 * module's PullToRefreshListView. Toasts are read through the app's toast layout, and reminders
 * straight from the store under its lock.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.TongDa.R;
import com.android.TongDa.newcalendar;
import com.android.TongDa.newdiary;
import com.android.TongDa.siximage;
import com.td.lib.PullToRefreshListView;
import com.td.view.calendarview;
import com.td.view.diaryview;
import com.td.view.sharediaryview;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oa.stub.Store;
import oa.test.OaTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Calendar and diary: the lists that the OA grid opens, their entries, new and changed entries. */
public class CalendarTest extends OaTestCase {
	/**
	 * Positions of the calendar and diary items in the OA grid.
	 */
	private static final int CALENDAR = 3, DIARY = 4;

	@Test
	public void calendarListShowsTheDaysEntriesByLevelAndDate() {
		calendarlist cal = openModule(calendarlist.class, CALENDAR);
		// The pattern ends in a space because that is how the date label reads for today on first
		// load.
		String today = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
		assertEquals(today, text(cal, R.id.textDate));
		ListView list = listOf(cal, R.id.calendarlist);
		// Compared as a whole list, so both which entries appear and their order are checked.
		assertEquals(List.of("部门例会", "拜访客户", "去医院体检"), rows(list, "content"));
		// getView with no convertView builds row 0 afresh, independent of what is on screen.
		View urgent = list.getAdapter().getView(0, null, list);
		TextView level = (TextView) urgent.findViewById(R.id.level_descText);
		assertEquals(cal.getString(R.string.important_urgent), level.getText().toString());
		// The urgent level's label is drawn in pure red.
		assertEquals(Color.rgb(255, 0, 0), level.getCurrentTextColor());
		// The third entry has no level label shown.
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.level_descText).getVisibility());

		// the date picker's day is sent unpadded ("yyyy-M-d")
		Calendar tomorrow = Calendar.getInstance();
		// add rolls the month and year over when today is the last day of either.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		cal.OnChoosedate(null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH and the picker both count months from 0, so the value passes unchanged;
		// the expected label adds 1.
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The entries for the picked day come from a new server load, so the test waits for them.
		waitUntil("tomorrow's entries", () -> rows(list, "content").equals(List.of("年终总结汇报")));
		// No padding: a month of 3 and day of 7 give "-3-7", not "-03-07".
		assertEquals(tomorrow.get(Calendar.YEAR) + "-" + (tomorrow.get(Calendar.MONTH) + 1) + "-"
				+ tomorrow.get(Calendar.DAY_OF_MONTH), text(cal, R.id.textDate));
		waitUntil("the toast", () -> cal.getString(R.string.calendar_note).equals(toastText()));

		Intent view = tap(cal, list, 0);
		assertEquals(calendarview.class.getName(), view.getComponent().getClassName());
		assertEquals("年终总结汇报", view.getStringExtra("content"));
		// The view gets the date label's text as its current date.
		assertEquals(text(cal, R.id.textDate), view.getStringExtra("currdate"));
		cal.OnNewCalendar(null);
		Intent create = shadowOf(cal).getNextStartedActivity();
		assertEquals(newcalendar.class.getName(), create.getComponent().getClassName());
		// An empty q_id marks the form as a new entry rather than an edit.
		assertEquals("", create.getStringExtra("q_id"));
	}

	@Test
	public void calendarViewShowsTheEntryAndEditOpensItFilled() {
		calendarlist cal = openModule(calendarlist.class, CALENDAR);
		ListView list = listOf(cal, R.id.calendarlist);
		// The third row has no level, and its type shows as personal affairs.
		calendarview plain = open(calendarview.class, tap(cal, list, 2));
		assertEquals(plain.getString(R.string.personalaffairs), text(plain, R.id.typeText));

		calendarview entry = open(calendarview.class, tap(cal, list, 0));
		assertEquals("部门例会", text(entry, R.id.contentText));
		// The view shows the list's start and end times as they are.
		assertEquals(rows(list, "cal_time").get(0), text(entry, R.id.cal_timeText));
		assertEquals(rows(list, "end_time").get(0), text(entry, R.id.end_timeText));
		assertEquals(entry.getString(R.string.worktransaction), text(entry, R.id.typeText));
		assertEquals(Color.rgb(255, 0, 0), ((TextView) entry.findViewById(R.id.level_descText)).getCurrentTextColor());

		entry.OnEdit(null);
		// OnEdit finishes the view as it starts the form.
		assertTrue(entry.isFinishing());
		newcalendar edit = open(newcalendar.class, shadowOf(entry).getNextStartedActivity());
		assertEquals("部门例会", text(edit, R.id.editcontent));
		assertEquals(rows(list, "cal_time").get(0), text(edit, R.id.editStart));
		// The form is prefilled from the entry: its level as the spinner position and its type as
		// the checked radio.
		assertEquals(1, ((Spinner) edit.findViewById(R.id.spinner2)).getSelectedItemPosition());
		assertTrue(((RadioButton) edit.findViewById(R.id.radio0)).isChecked());
	}

	@Test
	public void newCalendarAddsAndChangesEntriesThatTheListShowsAfterAPull() {
		calendarlist cal = openModule(calendarlist.class, CALENDAR);
		ListView list = listOf(cal, R.id.calendarlist);
		cal.OnNewCalendar(null);
		newcalendar add = open(newcalendar.class, shadowOf(cal).getNextStartedActivity());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		((EditText) add.findViewById(R.id.editStart)).setText(today + " 20:00");
		add.OnSave(null);
		assertEquals(add.getString(R.string.inputcontent), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.editcontent)).setText("准备周报");
		((Spinner) add.findViewById(R.id.spinner2)).setSelection(2);
		((RadioButton) add.findViewById(R.id.radio1)).setChecked(true);
		add.OnSave(null);
		waitUntil("the new entry to be saved", add::isFinishing);

		runTasksAtOnce();
		pull(cal);
		assertToldOfItsRows(list);
		waitUntil("the new entry", () -> rows(list, "content").contains("准备周报"));
		waitUntil("the toast", () -> cal.getString(R.string.calendar_note).equals(toastText()));
		// Looked up by content, since the new entry's place depends on the list's sort.
		int row = rows(list, "content").indexOf("准备周报");
		assertEquals(add.getString(R.string.important_noturgent), rows(list, "cal_level_desc").get(row));
		assertEquals(add.getString(R.string.personalaffairs), rows(list, "cal_type").get(row));

		// The same entry is edited, so the change must replace it, not add a second one.
		calendarview entry = open(calendarview.class, tap(cal, list, row));
		entry.OnEdit(null);
		newcalendar change = open(newcalendar.class, shadowOf(entry).getNextStartedActivity());
		((EditText) change.findViewById(R.id.editcontent)).setText("准备月报");
		change.OnSave(null);
		waitUntil("the change to be saved", change::isFinishing);
		pull(cal);
		waitUntil("the changed entry", () -> rows(list, "content").contains("准备月报"));
		assertFalse(rows(list, "content").contains("准备周报"));
		// The change also leaves the signed-in user a reminder of type "5" holding the new
		// content.
		assertTrue(reminderOfType("5", "准备月报"));
	}

	@Test
	public void diaryListPagesSwitchesToSharedAndOpensEntries() {
		diarylist diary = openModule(diarylist.class, DIARY);
		ListView list = listOf(diary, R.id.diarylist);
		// The first page holds ten entries, newest first, and the first shows its attachment mark.
		assertEquals(10, rows(list, "subject").size());
		assertEquals("工作日志12", rows(list, "subject").get(0));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.attachView).getVisibility());

		pull(diary);
		// A pull with nothing new shows the no-new-diary toast and keeps the ten rows.
		waitUntil("the pull's toast", () -> diary.getString(R.string.no_newdiary).equals(toastText()));
		assertEquals(10, rows(list, "subject").size());

		// The last adapter item is the footer, at position 10 after the ten entries.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		list.performItemClick(more, 10, 10); // the footer row beside its button is no entry
		assertNull(shadowOf(diary).getNextStartedActivity());
		View footer = more.findViewById(R.id.relativeLayout2);
		// The footer's button loads the next page; two seconds of looper time let it arrive,
		// bringing the rest.
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(12, rows(list, "subject").size());
		assertEquals("工作日志1", rows(list, "subject").get(11));
		// A second click finds nothing more, so the footer says everything is loaded and the count
		// stays at twelve.
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(diary.getString(R.string.all_been_loaded), ((TextView) more.findViewById(R.id.textView1)).getText().toString());
		assertEquals(12, rows(list, "subject").size());

		Intent mine = tap(diary, list, 0);
		assertEquals(diaryview.class.getName(), mine.getComponent().getClassName());
		// Switching to the shared diary replaces the rows, and its rows open the shared view with
		// the row's q_id.
		diary.sharediarylist(null);
		waitUntil("the shared diary", () -> rows(list, "subject").equals(List.of("技术部周报", "行政部本周工作")));
		Intent shared = tap(diary, list, 0);
		assertEquals(sharediaryview.class.getName(), shared.getComponent().getClassName());
		assertEquals(rows(list, "q_id").get(0), shared.getStringExtra("q_id"));
		diary.OnNewBlog(null);
		assertEquals(newdiary.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ownDiaryFooterStillLoadsAfterTheSharedFooterEnded() {
		diarylist diary = openModule(diarylist.class, DIARY);
		ListView list = listOf(diary, R.id.diarylist);
		// The footer view is taken once, while the own diary shows, and reused in both lists.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		View footer = more.findViewById(R.id.relativeLayout2);
		diary.sharediarylist(null);
		waitUntil("the shared diary", () -> rows(list, "subject").size() == 2);
		// With only two shared entries, one click ends the shared list's paging.
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(diary.getString(R.string.all_been_loaded), ((TextView) more.findViewById(R.id.textView1)).getText().toString());

		diary.diary(null);
		waitUntil("my diary", () -> rows(list, "subject").size() == 10);
		// Back in the own diary the same footer must load again: the ended state of the shared
		// list does not carry over.
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(12, rows(list, "subject").size());
	}

	@Test
	public void diaryViewsShowTheOwnAndTheSharedEntry() {
		diarylist diary = openModule(diarylist.class, DIARY);
		ListView list = listOf(diary, R.id.diarylist);
		// Row 1 is the second-newest entry; its page loads after the screen opens, hence the wait.
		diaryview mine = open(diaryview.class, tap(diary, list, 1));
		waitUntil("my entry", () -> text(mine, R.id.subjectText).equals("工作日志11"));
		assertEquals("第11天：整理文档，处理邮件。", text(mine, R.id.contentText));
		assertTrue(text(mine, R.id.dia_dateText).endsWith("18:00"));

		diary.sharediarylist(null);
		waitUntil("the shared diary", () -> rows(list, "subject").size() == 2);
		sharediaryview shared = open(sharediaryview.class, tap(diary, list, 1));
		waitUntil("the shared entry", () -> text(shared, R.id.subjectText).equals("行政部本周工作"));
		assertEquals("李四", text(shared, R.id.from_name));
		assertEquals("完成员工体检安排。", text(shared, R.id.content));
	}

	@Test
	public void newDiaryNeedsASubjectAndTheListShowsItAfterAPull() {
		diarylist diary = openModule(diarylist.class, DIARY);
		ListView list = listOf(diary, R.id.diarylist);
		diary.OnNewBlog(null);
		newdiary blog = open(newdiary.class, shadowOf(diary).getNextStartedActivity());
		((EditText) blog.findViewById(R.id.editcontent)).setText("今天完成了日程模块。");
		// Content alone is refused: the diary needs a subject, and the form stays open.
		blog.OnSave(null);
		assertEquals(blog.getString(R.string.fill_in_the_diarytitle), ShadowToast.getTextOfLatestToast());
		assertFalse(blog.isFinishing());
		((EditText) blog.findViewById(R.id.editSubject)).setText("周五日志");
		blog.OnSave(null);
		waitUntil("the diary to be saved", blog::isFinishing);

		runTasksAtOnce();
		pull(diary);
		assertToldOfItsRows(list);
		// The new entry tops the list, and its content column holds the text that was saved.
		waitUntil("the new entry", () -> rows(list, "subject").get(0).equals("周五日志"));
		// The toast counts one new entry.
		waitUntil("the toast", () -> ("1" + diary.getString(R.string.item_newdiary)).equals(toastText()));
		assertEquals("今天完成了日程模块。", rows(list, "content").get(0));
	}

	/** Signs in and opens this module from the OA grid, as a tap on it would; waits for its list. */
	private <T extends Activity> T openModule(Class<T> cls, int position) {
		siximage grid = openTab(signIn(), "oa", siximage.class);
		((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, position, position);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		// The class is checked before the screen is built, so a wrong grid position fails here
		// plainly.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T screen = open(cls, intent);
		// Unlike LibTest's module helper, this requires the screen to have the loading view.
		waitUntil("the first load", () -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	private static ListView listOf(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** This value of every row that the list shows. */
	private static List<Object> rows(ListView list, String key) {
		List<Object> out = new ArrayList<Object>();
		// A null adapter gives an empty list rather than an exception.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Only map-backed rows are read, so the footer never shows up in the result.
			if (list.getAdapter().getItem(i) instanceof Map) {
				out.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(key));
			}
		}
		return out;
	}

	/** Taps a row and gives the Intent that the list started. */
	private static Intent tap(Activity a, ListView list, int row) {
		// The row's view is built afresh and passed as the clicked view, with the row as both
		// position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the latest toast if it is the lists' own toast layout, else null. */
	private static String toastText() {
		// Null when there is no toast or the toast has no view of its own.
		return ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString();
	}

	/** A finger pulls the list down well past its header and lets go. */
	private static void pull(Activity a) {
		// The list's id follows the screen's class; any screen that is not the calendar list is
		// taken as the diary list.
		View v = a.findViewById(a instanceof calendarlist ? R.id.calendarlist : R.id.diarylist);
		long t = SystemClock.uptimeMillis();
		// From y 10 to y 800 in two moves, ten milliseconds apart: 790 pixels of finger travel,
		// far past the header.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 800, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 800, 0));
	}

	private boolean reminderOfType(String type, String content) {
		// Holds the store's lock while reading reminders, so no other code that synchronizes on
		// the store changes them mid-loop.
		synchronized (server.store) {
			for (Store.Reminder r : server.store.reminders) {
				// Matches a reminder to user 1 of the given type whose text contains the content
				// anywhere.
				if (r.toUid == 1 && r.type.equals(type) && r.content.contains(content)) {
					return true;
				}
			}
		}
		return false;
	}
}
