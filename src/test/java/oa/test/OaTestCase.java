/*
 * Base for the app tests. Each test gets a fresh StubServer and mounted external storage. signIn
 * stores the server address where login looks for it, runs login's own button handler and builds
 * the ispirittab screen it starts. openTab and open then build further screens from Intents.
 * waitForStarted and waitUntil poll for up to 15 seconds, running the main looper between checks.
 * This lets background tasks deliver their results before the test asserts.
 */
package oa.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.android.TongDa.R;
import com.android.TongDa.ispirittab;
import com.android.TongDa.login;

import java.util.function.BooleanSupplier;

import oa.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app against a fresh stand-in server on 127.0.0.1 and a free port, from its start:
 * sign-in goes through login's own code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OaTestCase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick a free port, and url() then reports the address it chose.
		server = StubServer.start(0);
		// External storage reads as mounted for any code that checks it before writing files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The "login" settings, where login keeps its addresses and the session. */
	protected static SharedPreferences loginPrefs() {
		return context().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	/** Stores the stand-in's address as login's first server, as addressedit would. */
	protected void setServerAddress() {
		// login reads its first server from the p_name1 and p_address1 keys.
		loginPrefs().edit().putString("p_name1", "本机").putString("p_address1", server.url()).commit();
	}

	/** Signs in with login's own button handler and opens the main screen that it starts. */
	protected ispirittab signIn(String user, String password) {
		setServerAddress();
		login screen = Robolectric.buildActivity(login.class).setup().get();
		((EditText) screen.findViewById(R.id.Username)).setText(user);
		((EditText) screen.findViewById(R.id.Password)).setText(password);
		// This calls login's own button handler, which has no use for the view, so null is passed.
		screen.OnLoginClick(null);
		Intent next = waitForStarted(screen);
		assertEquals(ispirittab.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ispirittab.class, next).setup().get();
	}

	/** Signs in as the seeded administrator. */
	protected ispirittab signIn() {
		return signIn("admin", "admin");
	}

	/** The Intent of one of the main screen's tabs ("oa", "message", "more", "sms"). */
	protected static Intent tabIntent(ispirittab main, String tag) {
		TabHost host = main.getTabHost();
		// The tab's content Intent is read from the spec registered under tag, without starting
		// the tab.
		return shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
	}

	/** Starts the activity of one of the main screen's tabs, as TabHost would. */
	protected static <T extends Activity> T openTab(ispirittab main, String tag, Class<T> cls) {
		Intent intent = tabIntent(main, tag);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that this Intent names. */
	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the next activity that this one starts, running background work meanwhile. */
	protected static Intent waitForStarted(Activity a) {
		// This polls every 20 ms with a 15-second budget, running the looper before each check so
		// that task results can start the next activity.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null) {
				return i;
			}
			sleep(20);
		}
		// fail throws, so the return below is never reached.
		fail("no activity was started by " + a.getClass().getSimpleName());
		return null;
	}

	/** Runs the main looper, and background tasks' results on it, until the condition holds. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** A finger pulls the list down by dy pixels from its top and lets go. */
	protected static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		// The touch starts at x=50, y=10 and moves in two steps 10 ms apart. With dy 600, it goes
		// to 310 and then 610, and is released there.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 10 + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 10 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
	}

	/**
	 * Runs background tasks at once, on the calling thread; their results still wait for the main
	 * looper. A test then sees what a task changed before the UI thread hears of it.
	 */
	protected static void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** ListView throws at its next layout when its adapter's rows changed without it being told. */
	protected static void assertToldOfItsRows(ListView list) {
		// list.getCount is the count the ListView saved at its last notification, while the
		// adapter's count is live.
		assertEquals("rows changed behind the list's back", list.getCount(), list.getAdapter().getCount());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that a caller can still see it after the short
			// sleep.
			Thread.currentThread().interrupt();
		}
	}
}
