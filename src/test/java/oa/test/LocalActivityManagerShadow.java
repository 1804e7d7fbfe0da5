/*
 * Replaces LocalActivityManager's startActivity, getCurrentActivity and getActivity under
 * Robolectric. Each child is built once per id with the manager's own parent as its parent, kept
 * in children, and marked as current. The two getters answer from that map and from current.
 */
package oa.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * LocalActivityManager.startActivity throws under Robolectric on SDK 35: this test shadow builds
 * each child with Robolectric, with the group as its parent, and answers for it.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {
	@RealObject
	private LocalActivityManager real;
	private final Map<String, Activity> children = new HashMap<String, Activity>();
	private Activity current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Activity child = children.get(id);
		// A cached child is reused only when the Intent names the same class. Otherwise a new
		// child is built and replaces the old one under that id.
		if (child == null || !child.getClass().getName().equals(intent.getComponent().getClassName())) {
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			// The parent is read from the real manager's private mParent field.
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			c.create();
			// The parent is set after create but before start, so getParent already works from
			// onStart on; onCreate sees no parent.
			shadowOf(c.get()).setParent(parent);
			c.start().postCreate(null).resume();
			child = c.get();
			children.put(id, child);
		}
		current = child;
		return child.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return children.get(id);
	}
}
