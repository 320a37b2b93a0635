/*
 * Shared storage paths, broadcast action names and small static helpers for the screens: a toast
 * with its own layout, time-based photo file names, free external space, list height, and lookups
 * between a file path and its media store URI. Nothing here holds state beyond the constants,
 * which are set when the class loads.
 */
package com.bellevan.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevan.microhfc.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared paths, broadcast actions and helpers of the screens.
 */
public class MicroHfcUtil {
	public static String TAG = "MicroHfcUtil";

	/*照片根目录, 每个患者ID一个文件夹*/
	public static String DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/MicroHFC";

	/*接收照片的广播*/
	public static String refreshAction = "com.bellevan.microhfc.refresh";
	public static String recBeginAction = "com.bellevan.microhfc.receive_begin";
	public static String recEndAction = "com.bellevan.microhfc.receive_end";
	public static String recDisconAction = "com.bellevan.microhfc.receive_disconnect";
	public static String disconnectAction = "com.bellevan.microhfc.disconnect";
	public static String reConnectAction = "com.bellevan.microhfc.reconnect";

	public static void displayOwnToast(Context context, int stringId) {
		// Inflated with no parent, so the layout's root params are dropped; the text is set by
		// resource id, so stringId must name a string.
		View view = LayoutInflater.from(context).inflate(R.layout.toast_xml, null);
		TextView textView = (TextView) view.findViewById(R.id.tvTitleToast);
		textView.setText(stringId);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	@SuppressLint("SimpleDateFormat")
	public static String generateName() {
		// The quoted IMG is literal and the rest is the time to the millisecond, so two calls in
		// the same millisecond give the same name.
		SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS");
		return format.format(new Date(System.currentTimeMillis())) + ".jpg";
	}

	public static long getAvailableSpace() {
		// Bytes free to the app on the external storage volume, read at call time.
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return statFs.getAvailableBytes();
	}

	/**
	 * Screen height less the title, search and tab bars around a list.
	 */
	public static int getListHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// getDimension gives pixels as a float, and the cast drops the fraction before the
		// subtraction.
		return dm.heightPixels - (int) activity.getResources().getDimension(R.dimen.activity_recorder_list_height);
	}

	public static Uri getUriByPath(Context context, String path) {
		Uri uri = null;
		// Looks for the media store row whose DATA column equals the path exactly; the result is
		// null when the file is not indexed or no cursor comes back.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
			}
			cursor.close();
		}
		Log.d(TAG, "getUriByPath " + path + " uri = " + uri);
		return uri;
	}

	public static String getFolderByUri(Context context, Uri uri) {
		// A file URI already holds the path, so no query is made; any other URI is asked for its
		// DATA column, which gives null when no row comes back.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
