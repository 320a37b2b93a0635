/*
 * Hands a photo URI to an external print app through an explicit intent, once a check shows the
 * app's package is present; when it is absent, the store listing for that package is opened
 * instead.
 */
package com.bellevan.Util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Printing goes through the PrinterShare app: its picture print screen gets the photo, and when
 * the app is missing its store page is opened instead.
 */
public class PrintUtil {
	public static String TAG = "PrintUtil";

	public static String PRINT_SHARE_PKG_NAME = "com.dynamixsoftware.printershare";
	public static String PRINT_SHARE_PRINT_CLASS_NAME = "com.dynamixsoftware.printershare.ActivityPrintPictures";

	public static boolean isPrintShareInstalled(Context context) {
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, and the catch
			// turns that into false.
			context.getPackageManager().getPackageInfo(PRINT_SHARE_PKG_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "isPrintShareInstalled --- not installed");
			return false;
		}
	}

	public static void installApk(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRINT_SHARE_PKG_NAME));
		activity.startActivity(intent);
	}

	public static void Print(Activity activity, Uri uri) {
		Log.d(TAG, "Print uri = " + uri);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The component is explicit, so startActivity throws ActivityNotFoundException when the
		// package is missing; isPrintShareInstalled should be checked first.
		intent.setComponent(new ComponentName(PRINT_SHARE_PKG_NAME, PRINT_SHARE_PRINT_CLASS_NAME));
		intent.setDataAndType(uri, "image/*");
		activity.startActivity(intent);
	}
}
