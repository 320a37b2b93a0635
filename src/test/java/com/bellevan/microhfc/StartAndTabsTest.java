/*
 * Robolectric tests for the first-start form, the four main tabs, the settings entries and the
 * email scan result title. The first start rejects an empty hospital name, saves both names to the
 * userGuide preferences and then opens MainTabActivity; after that, starting the form skips
 * straight to the tabs. The tab tests use the shared Clinic, which tearDown closes, and compare
 * pixel colours of the tab icons to see which tab is drawn as selected.
 */
package com.bellevan.microhfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.zxing.EmailAddressResultHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAndTabsTest {

	private Clinic clinic = new Clinic();

	@After
	public void tearDown() {
		clinic.close();
	}

	private SharedPreferences userGuide() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userGuide", Context.MODE_PRIVATE);
	}

	/**
	 * Reads one pixel, (10, 24), of a tab icon's bitmap; the colours are only compared with each
	 * other, never with fixed values.
	 */
	private int iconColor(MainTabActivity activity, int tab) {
		ImageView icon = (ImageView) activity.getTabHost().getTabWidget().getChildAt(tab).findViewById(android.R.id.icon);
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(10, 24);
	}

	@Test
	public void firstStartAsksForNamesThenOpensTabs() {
		// No names are stored in this test, so the form stays open: the doctor name alone gives
		// the empty-hospital toast.
		HospitalInfoActivity form = Robolectric.buildActivity(HospitalInfoActivity.class).setup().get();
		((EditText) form.findViewById(R.id.doctor_name)).setText("Dr Lee");
		form.findViewById(R.id.save_info).performClick();
		assertTrue(Toasts.shown(R.string.hospital_name_can_not_empty));
		assertFalse(form.isFinishing());

		((EditText) form.findViewById(R.id.hosptail_name)).setText("Eye Clinic");
		form.findViewById(R.id.save_info).performClick();
		assertEquals("Eye Clinic", userGuide().getString("hospital_name", null));
		assertEquals("Dr Lee", userGuide().getString("doctor_name", null));
		assertEquals(MainTabActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertTrue(form.isFinishing());

		// the next start goes straight to the tabs
		HospitalInfoActivity again = Robolectric.buildActivity(HospitalInfoActivity.class).setup().get();
		assertEquals(MainTabActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void tabsShowEachScreenAndSwapIcons() {
		// No patients or photos exist in this class, so the patient and photo tabs show their
		// empty views.
		clinic.tab(MainTabActivity.MAIN_TAB_PATIENT);
		MainTabActivity activity = clinic.tabs.get();
		TabHost tabHost = activity.getTabHost();
		assertEquals(4, tabHost.getTabWidget().getChildCount());
		assertEquals(MainTabActivity.MAIN_TAB_PATIENT, tabHost.getCurrentTab());
		assertTrue(activity.getLocalActivityManager().getCurrentActivity() instanceof RecorderManagerActivity);
		assertTrue(tabHost.getCurrentView().findViewById(R.id.noPatientData).isShown());
		int patientSelected = iconColor(activity, MainTabActivity.MAIN_TAB_PATIENT);
		assertEquals(patientSelected, iconColor(activity, MainTabActivity.MAIN_TAB_PATIENT));

		tabHost.setCurrentTab(MainTabActivity.MAIN_TAB_PHOTO);
		assertTrue(activity.getLocalActivityManager().getCurrentActivity() instanceof PhotoCollectActivity);
		assertTrue(tabHost.getCurrentView().findViewById(R.id.noPhoto).isShown());
		// After switching tabs, the photo icon takes the colour the patient icon had while
		// selected, and the patient icon changes.
		assertEquals(patientSelected, iconColor(activity, MainTabActivity.MAIN_TAB_PHOTO));
		assertNotEquals(patientSelected, iconColor(activity, MainTabActivity.MAIN_TAB_PATIENT));

		tabHost.setCurrentTab(MainTabActivity.MAIN_TAB_SETTING);
		assertTrue(tabHost.getCurrentView().findViewById(R.id.setting_list).isShown());
	}

	@Test
	public void aboutTabShowsTitleAndText() {
		Activity about = clinic.tab(MainTabActivity.MAIN_TAB_CLOUD);
		assertEquals(about.getString(R.string.about_microClear), ((TextView) about.findViewById(R.id.cloud_title)).getText().toString());
		assertEquals(View.VISIBLE, about.findViewById(R.id.microclearView).getVisibility());
	}

	@Test
	public void settingsEntriesOpenTheirScreens() {
		// The names are stored first so that the print-setting form opens filled in.
		userGuide().edit().putString("hospital_name", "Eye Clinic").putString("doctor_name", "Dr Lee").commit();
		Activity settings = clinic.tab(MainTabActivity.MAIN_TAB_SETTING);
		ListView list = (ListView) settings.findViewById(R.id.setting_list);
		assertEquals(3, list.getAdapter().getCount());

		// List positions are the SETTING_ constants; the version check reports the current version
		// as the newest.
		list.performItemClick(null, SettingActivity.SETTING_VERSION_UPDATE, 0);
		assertTrue(Toasts.shown(R.string.current_version_newest));
		list.performItemClick(null, SettingActivity.SETTING_AP, 0);
		assertEquals(ApSettingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// print setting: the form shows the saved names, saves and returns
		list.performItemClick(null, SettingActivity.SETTING_PRINT, 0);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		HospitalInfoActivity form = Robolectric.buildActivity(HospitalInfoActivity.class, intent).setup().get();
		EditText doctor = (EditText) form.findViewById(R.id.doctor_name);
		assertEquals("Dr Lee", doctor.getText().toString());
		doctor.setText("Dr Wang");
		form.findViewById(R.id.save_info).performClick();
		assertEquals("Dr Wang", userGuide().getString("doctor_name", null));
		assertTrue(form.isFinishing());
		// Saving from the settings entry finishes the form without starting MainTabActivity,
		// unlike the first start.
		assertEquals(null, shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void emailResultHasItsTitle() {
		// The activity is only built and not started; the handler needs it just to look up its
		// title resource.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		EmailAddressResultHandler handler = new EmailAddressResultHandler(activity,
				ResultParser.parseResult(new Result("mailto:eye@clinic.org", null, null, BarcodeFormat.QR_CODE)));
		assertEquals(R.string.result_email_address, handler.getDisplayTitle());
	}
}
