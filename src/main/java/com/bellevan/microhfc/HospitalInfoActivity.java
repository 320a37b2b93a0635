/*
 * Reads the saved hospital and doctor names from the "userGuide" preferences. From the launcher,
 * with both names present, it forwards to MainTabActivity at once; otherwise it shows a form
 * filled in with them. Saving trims both names, refuses an empty one with a toast, commits both
 * together, and then opens the tabs or just finishes, as the isFromLaucher extra decides.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bellevan.Util.MicroHfcUtil;

/**
 * The launcher. Asks once for the hospital and doctor names that go on printed photos, then opens
 * the tabs. From settings ("isFromLaucher" false) it only saves and returns.
 */
public class HospitalInfoActivity extends Activity implements View.OnClickListener {
	public static String TAG = "HospitalInfoActivity";

	private EditText hospitalEditText = null;
	private EditText doctorEditText = null;
	private Button saveButton = null;
	private boolean isFromLaucher = true;
	private SharedPreferences spf = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to true, so a start without the extra counts as a start from the launcher.
		isFromLaucher = getIntent().getBooleanExtra("isFromLaucher", true);
		spf = getSharedPreferences("userGuide", Context.MODE_PRIVATE);
		String hospitalName = spf.getString("hospital_name", "");
		String doctorName = spf.getString("doctor_name", "");
		Log.d(TAG, "onCreate isFromLaucher = " + isFromLaucher + "  hospitalName = " + hospitalName);

		// Both names already saved: a start from the launcher goes straight to the tabs.
		if (isFromLaucher && !hospitalName.equals("") && !doctorName.equals("")) {
			// Returns before setContentView, so in this case no views exist and onClick can never
			// run.
			startMainTab();
			return;
		}

		setContentView(R.layout.activity_hospital_info);
		hospitalEditText = (EditText) findViewById(R.id.hosptail_name);
		hospitalEditText.setText(hospitalName);
		doctorEditText = (EditText) findViewById(R.id.doctor_name);
		doctorEditText.setText(doctorName);
		saveButton = (Button) findViewById(R.id.save_info);
		saveButton.setOnClickListener(this);
	}

	private void startMainTab() {
		startActivity(new Intent(this, MainTabActivity.class));
		// Finishing removes this screen from the back stack, so Back from the tabs does not return
		// here.
		finish();
	}

	@Override
	public void onClick(View v) {
		String hospitalName = hospitalEditText.getText().toString().trim();
		String doctorName = doctorEditText.getText().toString().trim();
		if (hospitalName.equals("")) {
			MicroHfcUtil.displayOwnToast(this, R.string.hospital_name_can_not_empty);
		} else if (doctorName.equals("")) {
			MicroHfcUtil.displayOwnToast(this, R.string.doctor_name_not_empty);
		} else {
			// commit writes synchronously, so both names are stored before the next screen reads
			// them.
			spf.edit().putString("hospital_name", hospitalName).putString("doctor_name", doctorName).commit();
			if (isFromLaucher) {
				startMainTab();
			} else {
				finish();
			}
		}
	}
}
