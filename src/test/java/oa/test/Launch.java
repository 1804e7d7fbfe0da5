/*
 * Starts the manifest's launcher activity the way a launcher would, renders its window to a PNG at
 * a fixed 480×800 and prints the visible texts. The launch intent comes from the package manager,
 * and the activity is built and shown through Robolectric. The view tree is then measured, laid
 * out and drawn onto a bitmap. printTexts walks the same tree afterwards.
 */
package oa.test;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host. Like Android's launcher, this starts the activity that the
 * manifest names MAIN/LAUNCHER, draws its window to target/launch.png and prints the texts that it
 * shows. Run with {@code mvn -q test -Dtest=Launch}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("the manifest names no MAIN/LAUNCHER activity", start);
		Class<? extends Activity> cls = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate and resume. visible() attaches the window, so the
		// decor view holds the content.
		Activity screen = Robolectric.buildActivity(cls, start).setup().visible().get();
		View root = screen.getWindow().getDecorView();
		// The window is measured and laid out at an exact 480×800 so that draw has a size to work
		// with, matching the bitmap below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File out = new File("target/launch.png");
		// The target folder is created if missing, so the write does not fail.
		out.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Started " + cls.getName() + "; picture: " + out.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View v) {
		// An invisible view hides its whole subtree, so nothing below it is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty field falls back to its hint, and a view with neither prints nothing.
			String text = t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint() == null ? "" : t.getHint());
			if (text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
