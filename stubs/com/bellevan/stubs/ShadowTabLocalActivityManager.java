package com.bellevan.stubs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for LocalActivityManager under Robolectric, which can't start an embedded activity
 * through ActivityThread. Each tab's activity is built through Robolectric (create, start,
 * postCreate, resume; not made visible) and its window handed to the TabHost, once per tab.
 */
@Implements(LocalActivityManager.class)
public class ShadowTabLocalActivityManager {

	private final Map<String, Activity> activities = new HashMap<String, Activity>();
	private Activity currentActivity = null;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		Activity activity = activities.get(id);
		if (activity == null) {
			Class<? extends Activity> activityClass =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(activityClass, intent).create().start().postCreate(null).resume().get();
			activities.put(id, activity);
		}
		currentActivity = activity;
		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentActivity;
	}
}
