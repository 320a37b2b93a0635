/*
 * Shows a name and password form, stores what was entered in the "mainmenu" preferences, and
 * finishes with RESULT_OK. When the saved checkbox state is on and both a name and a password are
 * stored, onResume pre-fills the form and posts a delayed message. LoginHander then submits the
 * form automatically, using the same path as the button.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class LoginActivity extends Activity {

	public static String TAG = "LoginActivity";

	/**
	 * Preference file name and keys. They are shared by onResume, OnButtonClick and LoginHander,
	 * so all three must use the same constants.
	 */
	public static  String 			PREFERENCES_MAINMENU = "mainmenu";
	public static  String 			PREFERENCES_MAINMENU_INPUT_USER_NAME = "input_user_name";
	public static  String 			PREFERENCES_MAINMENU_USER_PASSWORD	 = "password";
	public static  String 			PREFERENCES_MAINMENU_CHECK_BOX	 = "check_box";
	

	private EditText cardNumAuto = null;
	private EditText password = null;
	private Button logBT = null;
	public CheckBox savePasswordCB = null;
	private SharedPreferences mPreference = null;
	
	/**
	 * Message code used only for the delayed automatic submit.
	 */
	private final int HANDER_MAINMENU_LOGIN = 0;
	
	private LoginHander mHandler = new LoginHander();
	@SuppressLint("WorldWriteableFiles")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		this.password = (EditText)this.findViewById(R.id.login_pass);
		// Combining text class with the password variation masks the typed characters.
		this.password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		this.cardNumAuto = (EditText)this.findViewById(R.id.cardNumAuto);
		this.savePasswordCB = (CheckBox)this.findViewById(R.id.login_rempassword);
		this.logBT = (Button)this.findViewById(R.id.loginSubmit);
		
		this.logBT.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				OnButtonClick();
				
			}
			
		});
		// onResume reads this field, so it must be assigned here, which onCreate always does
		// before any resume.
		this.mPreference = this.getSharedPreferences(PREFERENCES_MAINMENU, android.content.Context.MODE_PRIVATE);
		
	}
	@Override
	protected void onResume() {
		String name = mPreference.getString(PREFERENCES_MAINMENU_INPUT_USER_NAME, null);
		String pass = mPreference.getString(PREFERENCES_MAINMENU_USER_PASSWORD, null);
		boolean bCheckBox = mPreference.getBoolean(PREFERENCES_MAINMENU_CHECK_BOX, false);
		
		this.savePasswordCB.setChecked(bCheckBox);
		// A missing value is written as "" so that text from an earlier resume does not stay in
		// the field.
		if(name == null){
			this.cardNumAuto.setText("");
		}else{
			this.cardNumAuto.setText(name);
		}
		if(pass == null){
			this.password.setText("");
		}else{
			this.password.setText(pass);
		}
		
		// saved credentials with the checkbox set: log in automatically
		if(bCheckBox && (name != null) && (pass != null)){
			// Auto-submit is posted 200 ms later instead of being called directly, so the activity
			// finishes resuming first.
			mHandler.sendEmptyMessageDelayed(HANDER_MAINMENU_LOGIN, 200);
			
		}

		super.onResume();
	}

	/**
	 * Saves the entered name and checkbox state, saves or clears the password, and then closes
	 * with RESULT_OK.
	 */
	public void OnButtonClick(){
		String name = this.cardNumAuto.getText().toString();
		String pass = this.password.getText().toString();
		SharedPreferences.Editor editor = mPreference.edit().putString(PREFERENCES_MAINMENU_INPUT_USER_NAME, name)
				.putBoolean(PREFERENCES_MAINMENU_CHECK_BOX, savePasswordCB.isChecked());
		// The password is stored only while the box is checked; unchecking removes a stored one,
		// which also stops the next automatic login.
		if(savePasswordCB.isChecked()){
			editor.putString(PREFERENCES_MAINMENU_USER_PASSWORD, pass);
		}else{
			editor.remove(PREFERENCES_MAINMENU_USER_PASSWORD);
		}
		// commit writes synchronously, so the values are on disk before finish runs.
		editor.commit();
		// The result is RESULT_OK whatever the fields contain.
		this.setResult(RESULT_OK);
		this.finish();
	}
	
	@SuppressLint("HandlerLeak")
	public class LoginHander extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage");
			switch (msg.what) {

			case HANDER_MAINMENU_LOGIN:
				String name = mPreference.getString(PREFERENCES_MAINMENU_INPUT_USER_NAME, null);
				String pass = mPreference.getString(PREFERENCES_MAINMENU_USER_PASSWORD, null);
				
				// Preferences and the live checkbox are read again when the message arrives, so
				// unchecking the box within the 200 ms delay stops the automatic submit.
				if(savePasswordCB.isChecked() && (name != null) && (pass != null)){
					OnButtonClick();
					break;
				}
			// A failed check falls through to here and only breaks.
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
