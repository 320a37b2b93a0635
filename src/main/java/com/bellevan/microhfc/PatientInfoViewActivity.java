/*
 * Shows one patient, chosen by the "patientNumber" extra. UpdateViewContent reads the first
 * matching database row into labelled text views, adds the doctor and hospital names from the
 * "userGuide" preferences, and reloads the photo grid. The popup menu starts the editor or the
 * photo picker for a result, or deletes the record after a confirm. Imports and deletes also raise
 * PhotoCollectActivity.isNeedUpdateImage.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bellevan.Util.ImageUtil;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.db.PatientInfoDB;
import com.bellevan.detail.PatientPhotoAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows one patient record with its photos. Its menu modifies or deletes the record and imports
 * photos. It returns RESULT_OK once something changed, so the list reloads.
 */
public class PatientInfoViewActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
	public static String TAG = "PatientInfoViewActivity";

	/**
	 * These are matched against each menu item's order, not its id, so the menu resource must give
	 * its items orders 0, 1 and 2.
	 */
	public static final int PATIENT_VIEW_ITEM_MODIFY = 0;
	public static final int PATIENT_VIEW_ITEM_DELETE = 1;
	public static final int PATIENT_VIEW_ITEM_IMPORT = 2;

	/**
	 * Request codes for the editor and the picker; onActivityResult tells only the import apart.
	 */
	public static int PATIENT_VIEW_REQUEST_EDIT = 100;
	public static int PATIENT_VIEW_REQUEST_IMPORT = 101;

	private String patientNumber = null;
	private GridView photoGridView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_info_view);
		patientNumber = getIntent().getStringExtra("patientNumber");
		photoGridView = (GridView) findViewById(R.id.patientPhotoGride);

		ImageButton menuButton = (ImageButton) findViewById(R.id.patient_info_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(PatientInfoViewActivity.this, v);
				popupMenu.setOnMenuItemClickListener(PatientInfoViewActivity.this);
				popupMenu.getMenuInflater().inflate(R.menu.patient_view_menu_1, popupMenu.getMenu());
				popupMenu.show();
			}
		});
		UpdateViewContent();
	}

	public void UpdateViewContent() {
		// The database is opened and closed on every call; a patient with no row leaves the text
		// views as the layout set them.
		SQLiteDatabase db = new PatientInfoDB(this).getWritableDatabase();
		Cursor cursor = db.query(PatientInfoDB.DB_TABLE_NAME, null, PatientInfoDB.DB_PATIENT_ID + "=?",
				new String[] { patientNumber }, null, null, null);
		if (cursor.moveToFirst()) {
			setText(R.id.patient_name, R.string.patient_name, cursor.getString(cursor.getColumnIndex(PatientInfoDB.DB_PATIENT_NAME)));
			// Only 1 reads as male; any other value, 0 included, shows as female.
			boolean isMale = cursor.getInt(cursor.getColumnIndex(PatientInfoDB.DB_IS_MALE)) == 1;
			setText(R.id.patient_sex, R.string.patient_sex, getString(isMale ? R.string.report_male : R.string.report_female));
			setText(R.id.patient_visit_date, R.string.patient_born_date, cursor.getString(cursor.getColumnIndex(PatientInfoDB.DB_TIME)));
			setText(R.id.patient_address, R.string.patient_address, cursor.getString(cursor.getColumnIndex(PatientInfoDB.DB_ADDRESS)));
			setText(R.id.patient_diagnose, R.string.patient_diagnose, cursor.getString(cursor.getColumnIndex(PatientInfoDB.DB_COMMENT)));
		}
		cursor.close();
		db.close();

		SharedPreferences spf = getSharedPreferences("userGuide", Context.MODE_PRIVATE);
		setText(R.id.patient_doctor, R.string.patient_doctor, spf.getString("doctor_name", ""));
		setText(R.id.patient_hospital, R.string.patient_hospital, spf.getString("hospital_name", ""));

		// A new adapter lists the photo folder again, so imported or removed photos appear.
		photoGridView.setAdapter(new PatientPhotoAdapter(this, patientNumber));
	}

	/**
	 * Puts the label string before the value; a null value shows as the text "null".
	 */
	private void setText(int viewId, int labelId, String value) {
		((TextView) findViewById(viewId)).setText(getString(labelId) + value);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d(TAG, "order = " + item.getOrder());
		switch (item.getOrder()) {
		case PATIENT_VIEW_ITEM_MODIFY:
			Intent intent = new Intent(this, CreateReportActivity.class);
			intent.putExtra("is_edit", true);
			intent.putExtra("patientNumber", patientNumber);
			// The editor gets the patient number and the edit flag, and an OK result from it
			// reloads this screen.
			startActivityForResult(intent, PATIENT_VIEW_REQUEST_EDIT);
			break;

		case PATIENT_VIEW_ITEM_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.hint);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(R.string.confirm_delete_the_patient_info);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePatient();
				}
			});
			builder.setNegativeButton(R.string.cancle, null);
			builder.show();
			break;

		case PATIENT_VIEW_ITEM_IMPORT:
			startActivityForResult(new Intent(this, PhotoSelectActivity.class), PATIENT_VIEW_REQUEST_IMPORT);
			break;
		}
		return false;
	}

	/**
	 * Removes the row and the patient's photo folder, as the list's delete does.
	 */
	private void deletePatient() {
		SQLiteDatabase db = new PatientInfoDB(this).getWritableDatabase();
		// Removes every row with this patient number, because patient_id is not unique.
		db.delete(PatientInfoDB.DB_TABLE_NAME, PatientInfoDB.DB_PATIENT_ID + "=?", new String[] { patientNumber });
		db.close();
		File folderDir = new File(MicroHfcUtil.DIRECTORY + "/" + patientNumber);
		if (folderDir.exists()) {
			// Only direct entries are deleted; a subfolder would stop the folder itself from being
			// deleted, because File.delete fails on a directory that is not empty.
			File[] photoFiles = folderDir.listFiles();
			for (int i = 0; i < photoFiles.length; i++) {
				photoFiles[i].delete();
			}
			folderDir.delete();
		}
		PhotoCollectActivity.isNeedUpdateImage = true;
		MicroHfcUtil.displayOwnToast(this, R.string.patient_record_deleted);
		// RESULT_OK before finish tells the caller that a record is gone.
		setResult(RESULT_OK);
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode = " + requestCode + "  resultCode = " + resultCode);
		// A cancelled or failed result changes nothing and leaves this screen's result unset.
		if (resultCode == RESULT_OK) {
			if (requestCode == PATIENT_VIEW_REQUEST_IMPORT && data != null) {
				ArrayList<String> paths = data.getStringArrayListExtra("photo_select");
				// i is the position in the picked list and is passed to CopyImage as it stands, so
				// it also counts photos that were rejected.
				for (int i = 0; i < paths.size(); i++) {
					// Only photos of the handset's size are taken.
					if (ImageUtil.checkImageRightByUri(this, Uri.fromFile(new File(paths.get(i))))) {
						ImageUtil.CopyImage(this, paths.get(i), patientNumber, i);
					} else {
						// One toast is shown for each rejected photo.
						MicroHfcUtil.displayOwnToast(this, R.string.import_image_not_match);
					}
				}
				PhotoCollectActivity.isNeedUpdateImage = true;
			}
			// Both edit and import reach this point, so either one reports a change to the caller,
			// and this screen reads its row and photos again.
			setResult(RESULT_OK);
			UpdateViewContent();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
