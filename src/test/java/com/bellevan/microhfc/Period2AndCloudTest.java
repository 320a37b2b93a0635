package com.bellevan.microhfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.Util.GlobeDefine;
import com.bellevan.Util.HttpInfo;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.httpDetail.HttpServiceHandler;
import com.bellevan.httpDetail.HttpServiceUpLoadData;
import com.bellevan.httpDetail.HttpServiceUpLoadImage;
import com.bellevan.httpInfo.SubwayUserInfo;
import com.bellevan.stubs.CloudServerStandIn;
import com.bellevan.stubs.HandsetStandIn;
import com.bellevan.wifi.Client;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Period2AndCloudTest {

	private Clinic clinic = new Clinic();
	private HandsetStandIn handset = null;
	private CloudServerStandIn cloud = null;
	private String[] reply = new String[1];

	@Before
	public void setUp() throws Exception {
		GlobeDefine.USE_FOR_HANDSET_PERIOD = GlobeDefine.HANDSET_PERIOD_2;
		cloud = new CloudServerStandIn(0);
		HttpInfo.RESOURCE_ROOT_URL = cloud.url();
	}

	@After
	public void tearDown() throws Exception {
		GlobeDefine.USE_FOR_HANDSET_PERIOD = GlobeDefine.HANDSET_PERIOD_1;
		// HttpServiceHandler's policy would end the test process at the next leaked cursor
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		clinic.close();
		cloud.stop();
		if (handset != null) {
			handset.stop();
		}
	}

	private Activity settingsEntry(int position) {
		Activity settings = clinic.tab(MainTabActivity.MAIN_TAB_SETTING);
		((ListView) settings.findViewById(R.id.setting_list)).performItemClick(null, position, 0);
		return settings;
	}

	private static void login(LoginActivity login, String name, String password, boolean remember) {
		((EditText) login.findViewById(R.id.cardNumAuto)).setText(name);
		((EditText) login.findViewById(R.id.login_pass)).setText(password);
		((CheckBox) login.findViewById(R.id.login_rempassword)).setChecked(remember);
		login.findViewById(R.id.loginSubmit).performClick();
	}

	private static LoginActivity visitLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		return login;
	}

	@Test
	public void settingsOfferFiveEntriesAndTheLogin() {
		Activity settings = clinic.tab(MainTabActivity.MAIN_TAB_SETTING);
		assertEquals(5, ((ListView) settings.findViewById(R.id.setting_list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.loginLayout).getVisibility());
		settings.findViewById(R.id.loginButton).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settingsEntry(SettingActivity.SETTING_COMMENT);
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void rememberedLoginLogsInByItself() {
		settingsEntry(SettingActivity.SETTING_PRINT);
		clinic.tab(MainTabActivity.MAIN_TAB_SETTING).findViewById(R.id.loginButton).performClick();
		LoginActivity login = Clinic.next(clinic.tab(MainTabActivity.MAIN_TAB_SETTING), LoginActivity.class).get();
		login(login, "lee", "eyes2026", true);
		assertTrue(login.isFinishing());

		LoginActivity again = visitLogin();
		assertEquals("lee", ((EditText) again.findViewById(R.id.cardNumAuto)).getText().toString());
		assertTrue(again.isFinishing());

		// log out: the next visit shows the form and waits
		clinic.tab(MainTabActivity.MAIN_TAB_SETTING).findViewById(R.id.exitLoginButton).performClick();
		LoginActivity afterLogout = visitLogin();
		assertFalse(afterLogout.isFinishing());
		assertEquals("", ((EditText) afterLogout.findViewById(R.id.login_pass)).getText().toString());

		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "lee", "eyes2026", false);
		LoginActivity unticked = visitLogin();
		assertFalse(unticked.isFinishing());
		assertEquals("", ((EditText) unticked.findViewById(R.id.login_pass)).getText().toString());
	}

	@Test
	public void passwordChangeChecksEachField() {
		Activity settings = settingsEntry(SettingActivity.SETTING_PASSWORD);
		PasswordChangeActivity change = Clinic.next(settings, PasswordChangeActivity.class).get();
		int[] fields = { R.id.old_password, R.id.new_password, R.id.confirm_password };
		int[] toasts = { R.string.please_input_old_password, R.string.please_input_new_password, R.string.please_input_new_password_again };
		for (int i = 0; i < fields.length; i++) {
			change.findViewById(R.id.save_password).performClick();
			assertTrue(Toasts.shown(toasts[i]));
			((EditText) change.findViewById(fields[i])).setText("pass" + i);
		}
		change.findViewById(R.id.save_password).performClick();
		assertTrue(Toasts.shown(R.string.new_password_not_equal));
		assertFalse(change.isFinishing());
		((EditText) change.findViewById(R.id.confirm_password)).setText("pass1");
		change.findViewById(R.id.save_password).performClick();
		assertTrue(change.isFinishing());
	}

	@Test
	public void photoLibrarySearchesAndReceivesFromTheHandset() throws Exception {
		File pictures = new File(RuntimeEnvironment.getApplication().getCacheDir(), "handset");
		pictures.mkdirs();
		for (String name : new String[] { "IMG_1_OD.jpg", "IMG_2_OS.jpg" }) {
			FileOutputStream out = new FileOutputStream(new File(pictures, name));
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		handset = new HandsetStandIn("127.0.0.2", "HFC-A");
		handset.setPictures(pictures, "0001");
		handset.start();
		PhotoCollectActivity.searchIp = "127.0.0.2";
		Clinic.wifi(true);
		final Activity photos = clinic.tab(MainTabActivity.MAIN_TAB_PHOTO);
		assertEquals(View.VISIBLE, photos.findViewById(R.id.wifiButton).getVisibility());

		Clinic.Check connected = new Clinic.Check() {
			public boolean done() {
				String[] received = new File(MicroHfcUtil.DIRECTORY + "/0001").list();
				return Client.connected && received != null && received.length == 2
						&& ((ListView) photos.findViewById(R.id.photoList)).getAdapter().getCount() == 1
						&& photos.getString(R.string.waiting_receive_photo).equals(((TextView) photos.findViewById(R.id.debugTextView)).getText().toString());
			}
		};
		photos.findViewById(R.id.wifiButton).performClick();
		Clinic.waitFor(connected);

		// the handset drops: a new search finds it again
		handset.drop();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return !Client.connected;
			}
		});
		photos.findViewById(R.id.wifiButton).performClick();
		Clinic.waitFor(connected);

		// a record screen opened and left meanwhile neither breaks on the library's broadcasts nor
		// closes its connection
		Activity patients = clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		patients.findViewById(R.id.recorder_menu).performClick();
		Clinic.popup(RecorderManagerActivity.MENU_ITEM_CREATE);
		ActivityController<CreateReportActivity> create = Clinic.next(patients, CreateReportActivity.class);
		photos.sendBroadcast(new Intent(MicroHfcUtil.refreshAction));
		ShadowLooper.idleMainLooper();
		create.pause().stop().destroy();
		clinic.tab(MainTabActivity.MAIN_TAB_PHOTO);
		assertTrue(Client.connected);

		photos.findViewById(R.id.wifiButton).performClick();
		assertEquals(photos.getString(R.string.confirm_to_disconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Clinic.confirm();
		assertFalse(Client.connected);

		// a handset that refuses the patient request leaves the button free for another try
		handset.patientReply = 0x2003;
		final View search = photos.findViewById(R.id.wifiButton);
		search.performClick();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return search.isEnabled() && photos.getString(R.string.connect_fail).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		});
		assertFalse(Client.connected);
	}

	@Test
	public void modifyOpensAndSavesInPeriod2() {
		Clinic.addPatient("Ann Li", "1001", false, "1960-01-02");
		Activity patients = clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		ListView list = (ListView) patients.findViewById(R.id.patientList);
		list.performItemClick(list.getChildAt(0), 0, 0);
		PatientInfoViewActivity view = Clinic.next(patients, PatientInfoViewActivity.class).get();
		view.findViewById(R.id.patient_info_menu).performClick();
		Clinic.popup(PatientInfoViewActivity.PATIENT_VIEW_ITEM_MODIFY);
		ActivityController<CreateReportActivity> edit = Clinic.next(view, CreateReportActivity.class);
		((EditText) edit.get().findViewById(R.id.familyAddress)).setText("2 Hill Street");
		edit.get().findViewById(R.id.saveInformation).performClick();
		Clinic.result(view, edit.get());
		assertEquals(view.getString(R.string.patient_address) + "2 Hill Street", ((TextView) view.findViewById(R.id.patient_address)).getText().toString());
	}

	@Test
	public void loginRequestIsDecodedWithItsLines() throws Exception {
		HttpServiceHandler handler = new HttpServiceHandler();
		handler.getParams().add(new BasicNameValuePair("user_name", "lee"));
		handler.getParams().add(new BasicNameValuePair("password", "eyes2026"));
		handler.requeseRemoteData(HttpInfo.ACTION_USER_LOGIN);
		SubwayUserInfo user = handler.getServiceJsonToBean().getSubwayUserInfo();
		assertEquals("lee", user.getUser_name());
		assertEquals(Integer.valueOf(7), user.getUser_id());
		assertEquals(2, user.getLine_power().size());
		assertEquals("Glaucoma", user.getLine_power().get(1).getLine_name());

		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		HttpInfo.RESOURCE_ROOT_URL = "http://127.0.0.1:" + port + "/aclient.do?method=";
		assertEquals("-2", new HttpServiceHandler().requeseRemoteData(HttpInfo.ACTION_USER_LOGIN));
	}

	@Test
	public void uploadsReachTheServerAndCallBack() throws Exception {
		HttpServiceUpLoadData report = new HttpServiceUpLoadData("20261216", 7, "lee", "Eye Clinic", 3, 12, 1, "drusen");
		report.SetOnCallBack(new HttpServiceUpLoadData.reportInterface() {
			public void CallBack(String serverBackData) {
				reply[0] = serverBackData;
			}
		});
		report.start();
		report.join();
		assertEquals("{\"result\":\"ok\",\"random_id\":\"20261216\"}", reply[0]);
		assertEquals("drusen", cloud.reports.get(0).get("z_conmmon"));

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_1_OD.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { 1, 2, 3, 4, 5 });
		out.close();
		HttpServiceUpLoadImage image = new HttpServiceUpLoadImage(photo.getPath(), "20261216", "left eye");
		image.SetOnCallBack(new HttpServiceUpLoadImage.reportInterface() {
			public void CallBack(String serverBackData) {
				reply[0] = serverBackData;
			}
		});
		image.start();
		image.join();
		assertTrue(reply[0].startsWith("{\"result\":\"ok\",\"random_id\":\"20261216\""));
		assertEquals("left eye", cloud.affixes.get(0).get("affix_common"));
		assertTrue(new String(cloud.affixBodies.get(0), "ISO-8859-1").contains("\u0001\u0002\u0003\u0004\u0005"));
	}
}
