package com.bellevan.microhfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.stubs.Gt202StandIn;
import com.bellevan.stubs.HandsetStandIn;
import com.bellevan.thread.ServerThread;
import com.bellevan.wifi.Client;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandsetTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own Clinic, which
	 * tearDown closes.
	 */
	private Clinic clinic = new Clinic();
	private List<HandsetStandIn> handsets = new ArrayList<HandsetStandIn>();

	@After
	public void tearDown() throws Exception {
		for (HandsetStandIn handset : handsets) {
			handset.stop();
		}
		clinic.close();
	}

	/** A handset with two pictures, started and announced to the app. */
	private HandsetStandIn handset(String address, String name) throws Exception {
		// Each handset gets a cache subfolder named after it, so two handsets in one test never
		// share picture files.
		File pictures = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		pictures.mkdirs();
		// Writes exactly two small 64x48 JPEGs per handset, which is why later waits expect a
		// count of 2.
		for (String file : new String[] { "IMG_1_OD.jpg", "IMG_2_OS.jpg" }) {
			FileOutputStream out = new FileOutputStream(new File(pictures, file));
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		final HandsetStandIn handset = new HandsetStandIn(address, name);
		handset.setPictures(pictures, name);
		handset.start();
		handsets.add(handset);
		// Records the list size before announcing, so the wait below ends only when this handset
		// has been added.
		final int known = MainTabActivity.handsetIpArr.size();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				try {
					// Re-announces on every poll, so an announcement sent before the app was
					// listening is not lost.
					handset.announce(Clinic.HERE);
				} catch (Exception e) {
					// done() cannot throw checked exceptions, so a failed announcement is rethrown
					// as an AssertionError and fails the test.
					throw new AssertionError(e);
				}
				return MainTabActivity.handsetIpArr.size() > known;
			}
		});
		return handset;
	}

	/**
	 * Counts the files the app stored under DIRECTORY/<id>. list() returns null when the folder is
	 * absent, and that case counts as 0.
	 */
	private static int received(String id) {
		String[] files = new File(MicroHfcUtil.DIRECTORY + "/" + id).list();
		return files == null ? 0 : files.length;
	}

	private static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.showTextView)).getText().toString();
	}

	@Test
	public void announcedHandsetsAreListedOnceByNameAndErrDisconnects() throws Exception {
		clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		HandsetStandIn handset = handset("127.0.0.2", "EyeCam-North");
		// Both handsets announce again after being listed, which checks that repeats add no
		// duplicate entries: the list stays at two, in first-seen order.
		handset("127.0.0.3", "Cam-B").announce(Clinic.HERE);
		handset.announce(Clinic.HERE);
		// No size change is expected here, so there is nothing to poll; a fixed pause lets the
		// app's listener handle the repeat announcements.
		Thread.sleep(200);
		assertEquals(2, MainTabActivity.handsetIpArr.size());
		assertEquals("127.0.0.2", MainTabActivity.handsetIpArr.get(0).get("ip"));
		assertEquals("EyeCam-North", MainTabActivity.handsetIpArr.get(0).get("apInfo"));
		assertEquals("Cam-B", MainTabActivity.handsetIpArr.get(1).get("apInfo"));

		// Marks a connection as up so the error announcement has something to cut; it is reset
		// below so later tests start disconnected.
		Client.connected = true;
		handset.announceError(Clinic.HERE);
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				// Scans every broadcast the application has sent so far for the disconnect action.
				for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
					if (MicroHfcUtil.disconnectAction.equals(intent.getAction())) {
						return true;
					}
				}
				return false;
			}
		});
		Client.connected = false;
	}

	@Test
	public void newRecordReceivesPhotosFromTheHandset() throws Exception {
		// An existing patient with id 1001 makes reusing that id fail the duplicate check below.
		Clinic.addPatient("Ann Li", "1001", false, "1960-01-02");
		final CreateReportActivity create = clinic.newRecord();
		// The clicks show the order of the checks: Wi-Fi first, then an empty id, then an id
		// already in use.
		create.findViewById(R.id.connectButton).performClick();
		assertTrue(Toasts.shown(R.string.please_connect_wifi));
		Clinic.wifi(true);
		create.findViewById(R.id.connectButton).performClick();
		assertTrue(Toasts.shown(R.string.patient_id_can_not_empty));
		EditText id = (EditText) create.findViewById(R.id.patientId);
		id.setText("1001");
		create.findViewById(R.id.connectButton).performClick();
		assertTrue(Toasts.shown(R.string.please_input_new_id));

		HandsetStandIn handset = handset("127.0.0.2", "HFC-A");
		id.setText("2002");
		create.findViewById(R.id.connectButton).performClick();
		// The id field is locked once connecting starts, so the photos land in a single folder.
		assertFalse(id.isEnabled());
		// Polls the photo grid, because the pictures arrive on a background thread.
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				GridView grid = (GridView) create.findViewById(R.id.createPatient_PhotoGride);
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
			}
		});
		// Both pictures were written to the folder named after the new id.
		assertEquals(2, received("2002"));
		assertTrue(Client.connected);
		assertEquals(create.getString(R.string.waiting_receive_photo), status(create));

		// disconnect on request
		create.findViewById(R.id.connectButton).performClick();
		// Clicking the connect button while connected asks for confirmation; confirming
		// disconnects and resets the status line.
		Clinic.confirm();
		assertFalse(Client.connected);
		assertEquals(create.getString(R.string.please_connect_the_hand_machine), status(create));

		// a handset that refuses the patient request leaves the button free for another try
		handset.patientReply = 0x2003;
		// Kept in a final local so the anonymous Check can read it.
		final View connect = create.findViewById(R.id.connectButton);
		connect.performClick();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				// Waits for both the re-enabled button and the failure alert, since they appear
				// asynchronously.
				return connect.isEnabled() && ShadowAlertDialog.getLatestAlertDialog() != null
						&& create.getString(R.string.connect_fail).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		});
		assertFalse(Client.connected);

		// back, discard: the received photos go
		create.onBackPressed();
		// The negative button discards the record, which also deletes the folder of received
		// photos.
		Clinic.dialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(create.isFinishing());
		assertFalse(new File(MicroHfcUtil.DIRECTORY + "/2002").exists());
	}

	@Test
	public void oneOfTwoHandsetsIsPickedAndItsDropIsShown() throws Exception {
		Clinic.wifi(true);
		final CreateReportActivity create = clinic.newRecord();
		handset("127.0.0.2", "HFC-A");
		HandsetStandIn second = handset("127.0.0.3", "HFC-B");
		((EditText) create.findViewById(R.id.patientId)).setText("3003");
		create.findViewById(R.id.connectButton).performClick();
		// Picks the second entry in the handset choice dialog; the zero picturesSent of the first
		// handset below confirms the other one was used.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return received("3003") == 2 && Client.connected;
			}
		});
		assertEquals(0, handsets.get(0).picturesSent);

		second.drop();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return !Client.connected;
			}
		});
		// After the drop, the cut-off alert is shown and the status line returns to asking for a
		// handset.
		assertEquals(create.getString(R.string.connect_cut_off), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(create.getString(R.string.please_connect_the_hand_machine), status(create));
	}

	@Test
	public void apSettingReachesTheHandset() throws Exception {
		Activity settings = clinic.tab(MainTabActivity.MAIN_TAB_SETTING);
		((ListView) settings.findViewById(R.id.setting_list)).performItemClick(null, SettingActivity.SETTING_AP, 0);
		final ApSettingActivity ap = Clinic.next(settings, ApSettingActivity.class).get();
		EditText ssid = (EditText) ap.findViewById(R.id.wifi_ssid);
		EditText password = (EditText) ap.findViewById(R.id.wifi_password_name);
		ap.findViewById(R.id.ap_setting).performClick();
		// The clicks show the check order: empty SSID, then a password under 8 characters (7
		// here), then Wi-Fi off. Both buttons apply these checks.
		assertTrue(Toasts.shown(R.string.ssid_can_not_empty));
		ssid.setText("Ward3");
		password.setText("1234567");
		ap.findViewById(R.id.st_setting).performClick();
		assertTrue(Toasts.shown(R.string.password_need_8_bit));
		password.setText("eyes2026");
		ap.findViewById(R.id.ap_setting).performClick();
		assertTrue(Toasts.shown(R.string.please_connect_wifi));

		// no handset answers
		Clinic.wifi(true);
		ap.findViewById(R.id.ap_setting).performClick();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return Toasts.shown(R.string.connect_fail);
			}
		});

		// the SSID picked from the scan list
		shadowOf((WifiManager) ap.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Office", "00:11:22:33:44:55", "", -50, 2412),
				ShadowScanResult.newInstance("ClinicNet", "00:11:22:33:44:66", "", -40, 2437)));
		// The connection BSSID matches the first scan result, so that row is the one marked as
		// connected.
		shadowOf(((WifiManager) ap.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setBSSID("00:11:22:33:44:55");
		ap.findViewById(R.id.wifiSelect).performClick();
		WifiSelectActivity select = Clinic.next(ap, WifiSelectActivity.class).get();
		// the row of the network the tablet is on, reused for another, drops its mark
		ListView wifiList = (ListView) select.findViewById(R.id.wifiList);
		View row = wifiList.getAdapter().getView(0, null, wifiList);
		assertEquals(select.getString(R.string.connected), ((TextView) row.findViewById(R.id.wifiStateItem)).getText().toString());
		row = wifiList.getAdapter().getView(1, row, wifiList);
		assertEquals("", ((TextView) row.findViewById(R.id.wifiStateItem)).getText().toString());
		// Picking entry 1 returns its SSID to the AP screen through Clinic.result.
		wifiList.performItemClick(null, 1, 0);
		Clinic.result(ap, select);
		assertEquals("ClinicNet", ssid.getText().toString());

		// The handset is started only now, so the earlier send had nobody to answer it.
		final HandsetStandIn handset = handset("127.0.0.2", "HFC-A");
		ap.findViewById(R.id.st_setting).performClick();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return handset.apCmd == 0x100B;
			}
		});
		ap.findViewById(R.id.ap_setting).performClick();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return handset.apCmd == 0x1008 && Toasts.shown(R.string.wifi_send_success);
			}
		});
		assertEquals("ClinicNet", handset.apSsid);
		assertEquals("eyes2026", handset.apPassword);
		// The screen finishes only after the main looper is advanced one second, which shows a
		// finish posted with a delay has run.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(ap.isFinishing());
	}

	@Test
	public void temperatureServerReportsWhatTheModuleSends() throws Exception {
		Clinic.wifi(true);
		final List<String> reports = new ArrayList<String>();
		// Records each message as "what obj", so the order and content of reports can be compared
		// as plain strings.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reports.add(msg.what + " " + msg.obj);
			}
		};
		ServerThread server = new ServerThread(RuntimeEnvironment.getApplication(), handler);
		Thread thread = new Thread(server);
		thread.start();
		// The what-0 report with host:port means the server is listening before the module
		// connects.
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return reports.contains("0 " + Clinic.HERE + ":2222");
			}
		});
		Gt202StandIn module = new Gt202StandIn(Clinic.HERE);
		// The pauses between sends keep the three packets apart, so each one is read and reported
		// on its own.
		module.sendTemperature(365);
		Thread.sleep(100);
		module.sendCrcError(370);
		Thread.sleep(100);
		module.sendBadPreamble(1);
		// Six reports are expected: startup, the client connecting, a hex dump and a what-4 value
		// for the good packet, and one report each for the two bad packets.
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return reports.size() >= 6;
			}
		});
		assertEquals(Arrays.asList("0 127.0.0.1:2222", "5 Client connected!", "5 Data received: AA 00 6D 01 00 00 18", "4 365",
				"5 Invalid Packet received, CRC error: AA 00 72 01 00 00 1E", "5 Invalid Packet received, started with: 0x55"),
				reports.subList(0, 6));
		// a second server finds the port taken: it says so and ends
		new ServerThread(RuntimeEnvironment.getApplication(), handler).run();
		// The second server runs on the test thread and posts its what-1 report; idling the main
		// looper delivers it to the handler.
		ShadowLooper.idleMainLooper();
		assertTrue(reports.contains("1 127.0.0.1:2222"));
		thread.interrupt();
		// Closing the server socket is what unblocks the first server's blocking accept;
		// interrupting the thread alone does not do that.
		server.getServerSocket().close();
		module.close();
	}
}
