/*
 * Exercises the patient-record screens against the app's real SQLite database and the photo
 * folders under MicroHfcUtil.DIRECTORY. Tests add patients with Clinic.addPatient and drive the
 * list, create, view, diagnosis and photo-import activities with clicks, touch events and popup
 * choices. Clinic.next and Clinic.result move between activities and feed results back. The tests
 * then check database rows through patient(), folders on disk, and toasts through Toasts.shown.
 * The list shows the newest patient first, so row indexes in every test follow from the order
 * patients were added.
 */
package com.bellevan.microhfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.db.PatientInfoDB;
import com.bellevan.detail.RecordAdapter;
import com.bellevan.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Clinic, which tearDown
	 * closes.
	 */
	private Clinic clinic = new Clinic();

	@After
	public void tearDown() {
		clinic.close();
	}

	private static ListView list(Activity patients) {
		return (ListView) patients.findViewById(R.id.patientList);
	}

	/**
	 * getChildAt counts only laid-out child views, so index is the row's position on screen.
	 */
	private static String row(ListView list, int index) {
		return ((TextView) list.getChildAt(index).findViewById(R.id.patient_name)).getText().toString();
	}

	/**
	 * Opens a new helper on each call. The cursor has count 0 when no row has the id, and callers
	 * must move to the first row before reading columns.
	 */
	private static Cursor patient(String id) {
		SQLiteDatabase db = new PatientInfoDB(RuntimeEnvironment.getApplication()).getReadableDatabase();
		return db.query(PatientInfoDB.DB_TABLE_NAME, null, PatientInfoDB.DB_PATIENT_ID + "=?", new String[] { id }, null, null, null);
	}

	/**
	 * Sends a single touch event at (1,1); the date field reacts to a down event and the diagnosis
	 * field to an up event.
	 */
	private static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	private static void photo(File file, int width, int height) throws Exception {
		// Creates missing parent folders, so photos can be put into patient folders that do not
		// exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
	}

	@Test
	public void listShowsNewestFirstAndSearchFilters() {
		// Patients are added in this order and listed newest first, so the last added is row 0 and
		// the first added is row 2.
		Clinic.addPatient("Ann Li", "1001", false, "1960-01-02");
		Clinic.addPatient("Bo Chen", "1002", true, "1970-03-04");
		Clinic.addPatient("Cai Li", "2003", true, "1980-05-06");
		Activity patients = clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		ListView list = list(patients);
		assertEquals(3, list.getChildCount());
		assertEquals("Cai Li", row(list, 0));
		assertEquals("Ann Li", row(list, 2));
		// The patients added with the true flag show the male icon; the one added with false shows
		// the female icon.
		assertEquals(R.drawable.male, shadowOf(list.getChildAt(0).findViewById(R.id.patient_image_view).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.female, shadowOf(list.getChildAt(2).findViewById(R.id.patient_image_view).getBackground()).getCreatedFromResId());

		AutoCompleteTextView search = (AutoCompleteTextView) patients.findViewById(R.id.serarchEdit);
		// The search field strips the "!", leaving "Li", which matches two names.
		search.setText("Li!");
		// The filter runs on the main looper, so the looper is idled before the count is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Li", search.getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		// A partial id also matches: "100" finds both 1001 and 1002.
		search.setText("100");
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());
		search.setText("Zed");
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getAdapter().getCount());
		// When no patient matches, the empty view is shown.
		assertTrue(patients.findViewById(R.id.noPatientData).isShown());
	}

	@Test
	public void longPressSelectsAndDeleteRemovesRowsAndFolders() throws Exception {
		Clinic.addPatient("Ann Li", "1001", false, "1960-01-02");
		Clinic.addPatient("Bo Chen", "1002", true, "1970-03-04");
		// A photo in patient 1001's folder lets the test check that deleting the patient also
		// removes its folder.
		photo(new File(MicroHfcUtil.DIRECTORY + "/1001/IMG_1_OD.jpg"), 8, 8);
		Activity patients = clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		ListView list = list(patients);

		// A long press turns on selection mode, which shows an unchecked box on every row, not
		// just the pressed one.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		CheckBox check = (CheckBox) list.getChildAt(0).findViewById(R.id.delete_check);
		assertTrue(check.isShown());
		assertFalse(check.isChecked());
		patients.findViewById(R.id.recorder_menu).performClick();
		// The first menu item switches between select all and select none, depending on the
		// current state.
		assertEquals(patients.getString(R.string.select_all), Clinic.popupTitle(0));
		Clinic.popup(RecorderManagerActivity.MENU_ITEM_SELECT_ALL);
		assertTrue(check.isChecked());
		patients.findViewById(R.id.recorder_menu).performClick();
		assertEquals(patients.getString(R.string.select_none), Clinic.popupTitle(0));
		Clinic.popup(RecorderManagerActivity.MENU_ITEM_SELECT_ALL);
		patients.findViewById(R.id.recorder_menu).performClick();
		// Deleting with nothing checked only shows a toast.
		Clinic.popup(RecorderManagerActivity.MENU_ITEM_DELETE);
		assertTrue(Toasts.shown(R.string.patient_item_is_empty));

		((CheckBox) list.getChildAt(1).findViewById(R.id.delete_check)).setChecked(true);
		patients.findViewById(R.id.recorder_menu).performClick();
		Clinic.popup(RecorderManagerActivity.MENU_ITEM_DELETE);
		Clinic.confirm();
		// Only the checked patient's database row and folder are removed.
		assertEquals(0, patient("1001").getCount());
		assertEquals(1, patient("1002").getCount());
		assertFalse(new File(MicroHfcUtil.DIRECTORY + "/1001").exists());
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(Toasts.shown(R.string.patient_record_deleted));
	}

	@Test
	public void createRecordChecksItsFields() {
		Clinic.addPatient("Ann Li", "1001", false, "1960-01-02");
		CreateReportActivity create = clinic.newRecord();

		create.findViewById(R.id.saveInformation).performClick();
		assertTrue(Toasts.shown(R.string.patient_name_can_not_empty));
		EditText name = (EditText) create.findViewById(R.id.patientName);
		// The name filter drops the comma, the space and the "!".
		name.setText("Wang, Li!");
		assertEquals("WangLi", name.getText().toString());
		create.findViewById(R.id.saveInformation).performClick();
		assertTrue(Toasts.shown(R.string.patient_id_can_not_empty));
		EditText id = (EditText) create.findViewById(R.id.patientId);
		id.setText("1001");
		create.findViewById(R.id.saveInformation).performClick();
		assertTrue(Toasts.shown(R.string.please_input_new_id));
		id.setText("1003");

		// born date: a future date is refused, a past one taken
		EditText born = (EditText) create.findViewById(R.id.timeClock);
		// The field starts with today's date; a refused date must leave that value unchanged.
		String today = born.getText().toString();
		touch(born, MotionEvent.ACTION_DOWN);
		DatePicker picker = (DatePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.date_picker);
		// January 1 of next year is a future date, so it is refused.
		picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		Clinic.confirm();
		assertTrue(Toasts.shown(R.string.born_time_error));
		assertEquals(today, born.getText().toString());
		touch(born, MotionEvent.ACTION_DOWN);
		picker = (DatePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.date_picker);
		// DatePicker months are zero-based, so month index 6 is written as 07.
		picker.updateDate(1975, 6, 9);
		Clinic.confirm();
		assertEquals("1975-07-09", born.getText().toString());

		// diagnosis from the list, then free text from its last entry
		EditText diagnose = (EditText) create.findViewById(R.id.patientDession);
		touch(diagnose, MotionEvent.ACTION_UP);
		DiagnoseSelectActivity select = Clinic.next(create, DiagnoseSelectActivity.class).get();
		ListView diagnoses = (ListView) select.findViewById(R.id.diagnoseList);
		diagnoses.performItemClick(null, 2, 0);
		Clinic.result(create, select);
		assertEquals(RecordAdapter.recordsNames[2], diagnose.getText().toString());
		touch(diagnose, MotionEvent.ACTION_UP);
		select = Clinic.next(create, DiagnoseSelectActivity.class).get();
		diagnoses = (ListView) select.findViewById(R.id.diagnoseList);
		// The last diagnosis entry opens a dialog for free text instead of returning a name.
		diagnoses.performItemClick(null, RecordAdapter.recordsNames.length - 1, 0);
		// The text box is found through focus, with a fallback to the first child of the dialog's
		// custom panel when nothing has focus.
		EditText free = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom).findFocus();
		if (free == null) {
			free = (EditText) ((android.view.ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
		}
		// Empty free text is refused, and the selection screen stays open.
		free.setText("");
		Clinic.confirm();
		assertTrue(Toasts.shown(R.string.report_diagnose_is_not_null));
		assertFalse(select.isFinishing());
		diagnoses.performItemClick(null, RecordAdapter.recordsNames.length - 1, 0);
		free.setText("Drusen");
		Clinic.confirm();
		Clinic.result(create, select);
		assertEquals("Drusen", diagnose.getText().toString());

		// back offers save
		create.onBackPressed();
		// Confirming the back dialog saves the record.
		Clinic.confirm();
		Cursor row = patient("1003");
		assertTrue(row.moveToFirst());
		assertEquals("WangLi", row.getString(row.getColumnIndex(PatientInfoDB.DB_PATIENT_NAME)));
		assertEquals("1975-07-09", row.getString(row.getColumnIndex(PatientInfoDB.DB_TIME)));
		assertEquals("Drusen", row.getString(row.getColumnIndex(PatientInfoDB.DB_COMMENT)));
		// No gender was chosen, and the stored male flag is 1.
		assertEquals(1, row.getInt(row.getColumnIndex(PatientInfoDB.DB_IS_MALE)));
		assertTrue(create.isFinishing());
		// Passing the finished create screen's result to the list reloads it with the new patient.
		Activity patients = clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		Clinic.result(patients, create);
		assertEquals(2, list(patients).getAdapter().getCount());
	}

	@Test
	public void backDiscardsANewRecord() {
		CreateReportActivity create = clinic.newRecord();
		((EditText) create.findViewById(R.id.patientName)).setText("Ann");
		((EditText) create.findViewById(R.id.patientId)).setText("1001");
		create.onBackPressed();
		// The negative button discards the record, so no database row is written.
		Clinic.dialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(create.isFinishing());
		assertEquals(0, patient("1001").getCount());
	}

	@Test
	public void viewModifiesAndDeletesARecord() throws Exception {
		// The stored doctor name is what the detail screen shows in its doctor line.
		RuntimeEnvironment.getApplication().getSharedPreferences("userGuide", 0).edit()
				.putString("hospital_name", "Eye Clinic").putString("doctor_name", "Dr Lee").commit();
		Clinic.addPatient("Ann Li", "1001", false, "1960-01-02");
		Clinic.addPatient("Bo Chen", "1002", true, "1970-03-04");
		photo(new File(MicroHfcUtil.DIRECTORY + "/1002/IMG_1_OS.jpg"), 8, 8);
		Activity patients = clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		ListView list = list(patients);
		// The long press turns selection mode on before the record is opened; the end of the test
		// checks that the reload turned it off.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// Row 0 is patient 1002, the newest.
		list.performItemClick(list.getChildAt(0), 0, 0);
		PatientInfoViewActivity view = Clinic.next(patients, PatientInfoViewActivity.class).get();
		assertEquals(view.getString(R.string.patient_name) + "Bo Chen", ((TextView) view.findViewById(R.id.patient_name)).getText().toString());
		assertEquals(view.getString(R.string.patient_sex) + view.getString(R.string.report_male), ((TextView) view.findViewById(R.id.patient_sex)).getText().toString());
		assertEquals(view.getString(R.string.patient_doctor) + "Dr Lee", ((TextView) view.findViewById(R.id.patient_doctor)).getText().toString());
		// The grid is filled from the patient's folder, which holds one photo.
		assertEquals(1, ((GridView) view.findViewById(R.id.patientPhotoGride)).getAdapter().getCount());

		view.findViewById(R.id.patient_info_menu).performClick();
		Clinic.popup(PatientInfoViewActivity.PATIENT_VIEW_ITEM_MODIFY);
		CreateReportActivity edit = Clinic.next(view, CreateReportActivity.class).get();
		EditText id = (EditText) edit.findViewById(R.id.patientId);
		assertEquals("1002", id.getText().toString());
		// The id cannot be changed while editing an existing record.
		assertFalse(id.isEnabled());
		((EditText) edit.findViewById(R.id.patientName)).setText("BoChenJr");
		edit.findViewById(R.id.saveInformation).performClick();
		Clinic.result(view, edit);
		assertEquals(view.getString(R.string.patient_name) + "BoChenJr", ((TextView) view.findViewById(R.id.patient_name)).getText().toString());
		// Still exactly one row: the save updated the record instead of adding a second one.
		assertEquals(1, patient("1002").getCount());

		view.findViewById(R.id.patient_info_menu).performClick();
		Clinic.popup(PatientInfoViewActivity.PATIENT_VIEW_ITEM_DELETE);
		Clinic.confirm();
		assertEquals(0, patient("1002").getCount());
		// Deleting from the detail screen removes both the database row and the photo folder, then
		// finishes the screen.
		assertFalse(new File(MicroHfcUtil.DIRECTORY + "/1002").exists());
		assertTrue(view.isFinishing());
		Clinic.result(patients, view);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Ann Li", row(list, 0));
		// the reloaded list has left the selection that was on when the record was opened
		patients.findViewById(R.id.recorder_menu).performClick();
		// The first menu item is back to the create entry, which shows selection mode has ended.
		assertEquals(patients.getString(R.string.new_patient_record), Clinic.popupTitle(0));
	}

	@Test
	public void importTakesOnlyHandsetPhotos() throws Exception {
		// Registers the stub media provider under the "media" authority, so the app's media
		// queries reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		File handset = new File(camera, "fundus.jpg");
		File other = new File(camera, "holiday.jpg");
		File deleted = new File(MicroHfcUtil.DIRECTORY + "/1002/IMG_1_OD.jpg");
		// The handset photo is 1920x1088 and the other is 640x480; only the 1920x1088 one is
		// imported below.
		photo(handset, 1920, 1088);
		photo(other, 640, 480);
		photo(deleted, 1920, 1088);
		for (File file : new File[] { handset, other, deleted }) {
			RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		}
		// Idles the main looper so the scan broadcasts are delivered before any screen queries the
		// media.
		ShadowLooper.idleMainLooper();
		Clinic.addPatient("Ann Li", "1001", false, "1960-01-02");
		Clinic.addPatient("Bo Chen", "1002", true, "1970-03-04");
		Activity patients = clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		ListView list = list(patients);
		// a deleted patient's photos are not offered for import
		Clinic.deleteRecord(patients, 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		PatientInfoViewActivity view = Clinic.next(patients, PatientInfoViewActivity.class).get();

		view.findViewById(R.id.patient_info_menu).performClick();
		Clinic.popup(PatientInfoViewActivity.PATIENT_VIEW_ITEM_IMPORT);
		PhotoSelectActivity select = Clinic.next(view, PhotoSelectActivity.class).get();
		GridView grid = (GridView) select.findViewById(R.id.id_gridView);
		// Only two photos are offered, because the photo in the deleted patient's folder is left
		// out.
		assertEquals(2, grid.getAdapter().getCount());
		// Grid cells take their height from the dimension resource.
		assertEquals(select.getResources().getDimensionPixelSize(R.dimen.activity_photo_select_list_item_height), grid.getChildAt(1).getHeight());
		select.findViewById(R.id.import_image).performClick();
		// Importing with nothing selected is refused, and the screen stays open.
		assertTrue(Toasts.shown(R.string.import_photo_not_null));
		assertFalse(select.isFinishing());
		grid.getChildAt(0).performClick();
		grid.getChildAt(1).performClick();
		select.findViewById(R.id.import_image).performClick();
		assertTrue(select.isFinishing());
		Clinic.result(view, select);

		// Both photos were selected, but only one was copied; the other raised the not-match
		// toast.
		assertTrue(Toasts.shown(R.string.import_image_not_match));
		String[] copied = new File(MicroHfcUtil.DIRECTORY + "/1001").list();
		assertEquals(1, copied.length);
		// The copy has the same byte length as the handset source file.
		assertEquals(handset.length(), new File(MicroHfcUtil.DIRECTORY + "/1001/" + copied[0]).length());
		assertEquals(1, ((GridView) view.findViewById(R.id.patientPhotoGride)).getAdapter().getCount());
	}
}
