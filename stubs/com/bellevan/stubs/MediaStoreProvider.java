package com.bellevan.stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's media provider (authority "media") and media scanner under Robolectric.
 * Keeps the images table (_id, _data, mime_type, date_modified) in memory: query (leaving out the
 * rows of files deleted on storage), delete (which removes the file too, as the real provider
 * does) and openFile; an
 * ACTION_MEDIA_SCANNER_SCAN_FILE broadcast adds, updates or drops a file's row.
 * Installed by Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String TABLE = "images";
	private SQLiteDatabase db = null;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, mime_type TEXT, date_modified INTEGER)");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scan(new File(intent.getData().getPath()));
			}
		}, filter);
		return true;
	}

	private void scan(File file) {
		if (!file.exists()) {
			db.delete(TABLE, "_data=?", new String[] { file.getPath() });
			return;
		}
		String name = file.getName().toLowerCase();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		// Any name not ending in .png is recorded as image/jpeg, whereas Android's media scanner
		// takes the MIME type from each file's extension, with more types than these two.
		values.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+")) {
			return selection;
		}
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// a file deleted on storage has no row, as on Android 11 and later
		Cursor files = db.query(TABLE, new String[] { "_data" }, null, null, null, null, null);
		while (files.moveToNext()) {
			if (!new File(files.getString(0)).exists()) {
				db.delete(TABLE, "_data=?", new String[] { files.getString(0) });
			}
		}
		files.close();
		return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = db.query(TABLE, new String[] { "_data" }, where(uri, selection), selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			new File(cursor.getString(0)).delete();
		}
		cursor.close();
		return db.delete(TABLE, where(uri, selection), selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// Always read-only, whatever the mode asks, whereas Android's media provider also opens
		// files for writing.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every Uri inserts into the one images table, whereas Android's provider picks the table
		// from the Uri.
		return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLE, values, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
