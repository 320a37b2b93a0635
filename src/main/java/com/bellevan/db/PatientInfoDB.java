/*
 * SQLite helper that creates the one patient table when the database file is first opened; each
 * row holds text fields about a patient plus an integer sex flag.
 */
package com.bellevan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The patient records. DB_PATIENT_ID is also the name of the patient's photo folder.
 */
public class PatientInfoDB extends SQLiteOpenHelper {
	public static String TAG = "PatientInfoDB";

	public static final String DB_NAME = "patient_info.db";
	public static final int DB_VERSION = 1;

	public static final String DB_TABLE_NAME = "patient_info";
	public static final String DB_RANDOM_ID = "random_id";
	public static final String DB_PATIENT_ID = "patient_id";
	public static final String DB_PATIENT_NAME = "patient_name";
	public static final String DB_IS_MALE = "is_male";	//1 男
	public static final String DB_TIME = "born_time";	//yyyy-MM-dd
	public static final String DB_ADDRESS = "address";
	public static final String DB_COMMENT = "comment";	//诊断

	public PatientInfoDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when no database exists yet; _id is the only key, so nothing stops two rows
		// from having the same patient_id.
		db.execSQL("CREATE TABLE " + DB_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB_RANDOM_ID + " TEXT, " + DB_PATIENT_ID + " TEXT, " + DB_PATIENT_NAME + " TEXT, "
				+ DB_IS_MALE + " INTEGER, " + DB_TIME + " TEXT, " + DB_ADDRESS + " TEXT, " + DB_COMMENT + " TEXT)");
	}

	/**
	 * Empty: raising DB_VERSION would call this and leave the stored table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
