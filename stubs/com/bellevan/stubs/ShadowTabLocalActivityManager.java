package com.bellevan.stubs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for LocalActivityManager under Robolectric, which can't start an embedded activity
 * through ActivityThread. Each tab's activity is built through Robolectric (create, start,
 * postCreate, resume; not made visible) and its window handed to the TabHost, once per tab.
 * As Android's does in the single-activity mode of TabActivity, a switch pauses the tab activity
 * that leaves the front and resumes the one that comes to it, and the TabActivity's pause, resume
 * and destroy are passed on to them.
 */
@Implements(LocalActivityManager.class)
public class ShadowTabLocalActivityManager {

	private final Map<String, ActivityController<? extends Activity>> activities =
			new HashMap<String, ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> current = null;
	private ActivityController<? extends Activity> resumed = null;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> activity = activities.get(id);
		if (resumed != null && resumed != activity) {
			resumed.pause();
			resumed = null;
		}
		// An id already started keeps its first activity whatever the new intent, whereas
		// Android's LocalActivityManager restarts the activity or hands it the new intent when the
		// intent differs.
		if (activity == null) {
			Class<? extends Activity> activityClass =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(activityClass, intent).create().start().postCreate(null).resume();
			activities.put(id, activity);
			resumed = activity;
		}
		current = activity;
		dispatchResume();
		return activity.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.containsKey(id) ? activities.get(id).get() : null;
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null && resumed != current) {
			current.resume();
			resumed = current;
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (resumed != null) {
			resumed.pause();
			resumed = null;
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		dispatchPause(finishing);
		for (ActivityController<? extends Activity> activity : activities.values()) {
			activity.stop().destroy();
		}
		activities.clear();
		current = null;
	}
}
