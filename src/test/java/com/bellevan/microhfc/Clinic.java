/*
 * Test harness that resets shared app state in its constructor and then drives screens by clicks:
 * it opens tabs, picks popup menu entries, presses dialog buttons and hands results between
 * activities. Robolectric does not launch started activities, so next builds the one a screen
 * started last and result passes back a finished screen's result. Wi-Fi and free space are faked
 * with shadows, and AsyncTask work runs inline.
 */
package com.bellevan.microhfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.db.PatientInfoDB;
import com.bellevan.wifi.Client;
import com.bellevan.wifi.WifiUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.Executor;

/** Drives the app from its tabs, as a user would, for the tests. */
public class Clinic {

	/** This machine: the app's own address on its Wi-Fi in runs. */
	public static final String HERE = "127.0.0.1";

	/**
	 * Built on the first call to tab and kept, so every tab shares one MainTabActivity until
	 * close.
	 */
	public ActivityController<MainTabActivity> tabs = null;

	public interface Check {
		boolean done();
	}

	/** Runs the photo work of the screens at once, on the calling thread. */
	public static final Executor AT_ONCE = new Executor() {
		public void execute(Runnable command) {
			command.run();
		}
	};

	public Clinic() {
		// Removes every saved photo folder, so each test starts with no photos on disk.
		wipe(new File(MicroHfcUtil.DIRECTORY));
		// the photo work of the screens runs at once, and finds free space
		ShadowPausedAsyncTask.overrideExecutor(AT_ONCE);
		// Fakes the external volume's block counts, so getAvailableSpace sees free space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		MainTabActivity.aimIp = HERE;
		Client.connected = false;
		// WifiUtil keeps the WifiManager of the first test's application
		try {
			// The singleton field is cleared by reflection, and getInstance then builds a new one
			// with this test's application.
			Field instance = WifiUtil.class.getDeclaredField("wifiUtil");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		WifiUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Connects this machine's Wi-Fi (address HERE), or leaves it off. */
	public static void wifi(boolean connected) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// When not connected, the new WifiInfo is left without an address.
		if (connected) {
			shadowOf(info).setInetAddress(InetAddress.getByName(HERE));
		}
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs the main looper until the check passes, for work on other threads. */
	public static void waitFor(Check check) throws InterruptedException {
		// Allows 15 seconds, checking every 20 ms and running the main looper between checks so
		// that posted results arrive.
		long end = System.currentTimeMillis() + 15000;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void wipe(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain or missing file, which ends the recursion; children are
		// deleted before their folder, because a folder must be empty to be deleted.
		for (int i = 0; files != null && i < files.length; i++) {
			wipe(files[i]);
		}
		file.delete();
	}

	/** Opens the tabs and switches to the given one; returns that tab's activity. */
	public Activity tab(int index) {
		if (tabs == null) {
			tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		}
		// Idling after the switch lets the tab's activity be created and resumed before it is
		// returned.
		tabs.get().getTabHost().setCurrentTab(index);
		ShadowLooper.idleMainLooper();
		return tabs.get().getLocalActivityManager().getCurrentActivity();
	}

	/** Opens a new patient record from the patient list's menu. */
	public CreateReportActivity newRecord() {
		Activity patients = tab(MainTabActivity.MAIN_TAB_PATIENT);
		patients.findViewById(R.id.recorder_menu).performClick();
		popup(RecorderManagerActivity.MENU_ITEM_CREATE);
		// next builds the editor from the intent that the patient list started.
		return next(patients, CreateReportActivity.class).get();
	}

	/** Opens the record of a row of the patient list and deletes it from its menu. */
	public static void deleteRecord(Activity patients, int row) {
		ListView list = (ListView) patients.findViewById(R.id.patientList);
		// getChildAt counts from the first visible row, so the row must be on screen.
		list.performItemClick(list.getChildAt(row), row, 0);
		PatientInfoViewActivity view = next(patients, PatientInfoViewActivity.class).get();
		view.findViewById(R.id.patient_info_menu).performClick();
		popup(PatientInfoViewActivity.PATIENT_VIEW_ITEM_DELETE);
		confirm();
		// Delivers the record screen's result back to the patient list.
		result(patients, view);
	}

	public void close() {
		if (tabs != null) {
			// Runs the tabs through the rest of their lifecycle.
			tabs.pause().stop().destroy();
		}
	}

	public static void addPatient(String name, String id, boolean male, String born) {
		ContentValues values = new ContentValues();
		values.put(PatientInfoDB.DB_PATIENT_NAME, name);
		values.put(PatientInfoDB.DB_PATIENT_ID, id);
		// The boolean is stored as 1 or 0, and the record screen shows 1 as male.
		values.put(PatientInfoDB.DB_IS_MALE, male);
		values.put(PatientInfoDB.DB_TIME, born);
		values.put(PatientInfoDB.DB_ADDRESS, "1 Lake Road");
		// random_id is left out, so that column is null for these rows.
		values.put(PatientInfoDB.DB_COMMENT, "");
		SQLiteDatabase db = new PatientInfoDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert(PatientInfoDB.DB_TABLE_NAME, null, values);
		db.close();
	}

	/** Clicks the entry of the popup menu last shown whose order is given. */
	public static void popup(int order) {
		PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popupMenu.getMenu().size(); i++) {
			MenuItem item = popupMenu.getMenu().getItem(i);
			if (item.getOrder() == order) {
				// Every entry with this order is clicked, so two entries that share an order both
				// fire.
				shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(item);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	public static String popupTitle(int index) {
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(index).getTitle().toString();
	}

	/** Presses a button of the dialog last shown. */
	public static void dialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void confirm() {
		dialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Builds the activity that the given one started last, with its intent. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the queue, so each started activity can be
		// built only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands a finished activity's result back to the activity that started it. */
	public static void result(Activity to, Activity finished) {
		// Uses the finished activity's own intent as the request, together with the code and data
		// it set.
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}
}
