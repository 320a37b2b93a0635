/*
 * Robolectric entry point that starts the app's launcher activity through its full setup and
 * writes a PNG of the first screen.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: launches the activity that the manifest names as launcher, as Android would, and
 * leaves a screenshot of the first screen in target/start.png. Run by the README's start command,
 * not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Resolves this package's MAIN and LAUNCHER activity, then makes the intent explicit so
		// the activity receives the intent Android would deliver.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(context, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		screenshot(activity, "target/start.png");
		System.out.println("Started " + launcher.activityInfo.name + ", screenshot in target/start.png");
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, String path) throws IOException {
		// Runs the work posted to the main looper first, so the screen is drawn in its settled
		// state.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		// A window that has not been laid out has zero size, and createBitmap rejects that.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality argument has no effect; the path is relative to the
		// working directory.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
