/*
 * Settings screen with a login area on top and a fixed list below, where onItemClick matches each
 * tapped row's position against the SETTING_* constants and then opens another screen or shows a
 * message. The login button starts LoginActivity for a result under request code 100. The exit
 * button clears the stored login preferences that LoginActivity shares.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellevan.Util.GlobeDefine;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.detail.SettingListAdapter;

public class SettingActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	/**
	 * These values are list row positions, so their order must match the rows SettingListAdapter
	 * produces; if one order changes without the other, taps open the wrong screen.
	 */
	public static final int SETTING_PRINT = 0;
	public static final int SETTING_AP = 1;
	public static final int SETTING_VERSION_UPDATE = 2;
	public static final int SETTING_PASSWORD = 3;
	public static final int SETTING_COMMENT = 4;
	
	public static int SETTING_LOGIN_ACTIVITY_RESULT = 100;
	
	private Button loginButton = null;
	private Button exitLoginButton = null;
	private ListView settingList = null;
	private LinearLayout loginLayout = null;
	
	private SettingListAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		loginButton = (Button)findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
		
		exitLoginButton = (Button)findViewById(R.id.exitLoginButton);
		exitLoginButton.setOnClickListener(this);
		
		
		settingList = (ListView)findViewById(R.id.setting_list); 
		adapter = new SettingListAdapter();
		settingList.setAdapter(adapter);
		settingList.setOnItemClickListener(this);
		
		// In handset period 1 the login area is hidden. INVISIBLE still keeps its space in the
		// layout, unlike GONE.
		if (GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
			loginLayout = (LinearLayout)findViewById(R.id.loginLayout);
			loginLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginButton:
			Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
			startActivityForResult(intent, SETTING_LOGIN_ACTIVITY_RESULT);
			break;

		case R.id.exitLoginButton:
			// forgets the remembered login, so the next visit of the login screen waits
			getSharedPreferences(LoginActivity.PREFERENCES_MAINMENU, MODE_PRIVATE).edit()
					.remove(LoginActivity.PREFERENCES_MAINMENU_USER_PASSWORD)
					.remove(LoginActivity.PREFERENCES_MAINMENU_CHECK_BOX).commit();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login result is not acted on yet; this branch only matches the request code that
		// onClick uses.
		if (requestCode == SETTING_LOGIN_ACTIVITY_RESULT) {
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		switch (position) {
		case SETTING_PRINT:
			intent = new Intent(SettingActivity.this,HospitalInfoActivity.class);
			// Tells HospitalInfoActivity that it was opened from settings rather than at launch.
			intent.putExtra("isFromLaucher",false);
			startActivity(intent);
			break;

		case SETTING_AP:
			intent = new Intent(SettingActivity.this,ApSettingActivity.class);
			startActivity(intent);
			break;

		case SETTING_VERSION_UPDATE:
			// No update check is made here; this row always shows the up-to-date message.
			MicroHfcUtil.displayOwnToast(this, R.string.current_version_newest);
			break;

		case SETTING_PASSWORD:
			intent = new Intent(SettingActivity.this,PasswordChangeActivity.class);
			startActivity(intent);
			break;

		// Selecting this row does nothing.
		case SETTING_COMMENT:
			break;

		default:
			break;
		}
	}

}
