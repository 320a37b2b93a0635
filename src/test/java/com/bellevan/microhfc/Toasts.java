/*
 * Checks under Robolectric whether the latest toast's tvTitleToast text equals the given string
 * resource, and gives false when no toast has been shown.
 */
package com.bellevan.microhfc;

import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Reads the app's own toasts (MicroHfcUtil.displayOwnToast shows a custom view). */
public class Toasts {

	public static boolean shown(int stringId) {
		Toast toast = ShadowToast.getLatestToast();
		return toast != null && RuntimeEnvironment.getApplication().getString(stringId)
				.equals(((TextView) toast.getView().findViewById(R.id.tvTitleToast)).getText().toString());
	}
}
