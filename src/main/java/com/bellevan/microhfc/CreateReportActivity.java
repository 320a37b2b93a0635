/*
 * Creates or edits one patient record in the SQLite table behind PatientInfoDB. In handset period
 * 1, it also links over Wi-Fi to a handset and receives photos into a folder named by the patient
 * ID. onCreate binds the views and calls UpdateViewContent, which reads the "is_edit" and
 * "patientNumber" extras and fills the form or sets defaults; SaveInformation validates the form
 * and then inserts or updates the row. The connect button starts a SocketRunnable thread whose
 * connect() handshake result goes to connectHandler, which starts checkImage on another thread to
 * loop over incoming pictures. Worker threads touch the UI only through the three Handlers, and
 * refreshHandler's broadcasts reach photoBroadCastReceiver, which is registered only between
 * onResume and onPause.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevan.Util.GlobeDefine;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.db.PatientInfoDB;
import com.bellevan.detail.PatientPhotoAdapter;
import com.bellevan.detail.PhotoListAdapter;
import com.bellevan.wifi.Client;
import com.bellevan.wifi.ClientInfo;
import com.bellevan.wifi.HFCInfo;
import com.bellevan.wifi.PicContent;
import com.bellevan.wifi.ReqPatientInfo;
import com.bellevan.wifi.WifiUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Anonymous Handler subclasses below hold this activity, hence the HandlerLeak suppression; this
 * class itself handles touches on the date field and clicks on the save and connect buttons.
 */
@SuppressLint("HandlerLeak")
public class CreateReportActivity extends Activity implements View.OnTouchListener,View.OnClickListener{
	public static String TAG = "CreateReportActivity";
	private EditText nameEditText = null;
	private EditText idEditText = null;
	private EditText timeEditText = null;
	private EditText addressEditText = null;
	private EditText diagnoseEditText = null;
	private TextView titleTextView = null;
	private RadioButton maleRadioButton = null;
	private RadioButton femaleRadioButton = null;
	private Button saveButton = null;
	private RelativeLayout connectLayout = null;
	private ImageButton connectEnableButton = null;
	private TextView showText = null;
	/**
	 * One Client instance is used for the whole handset session; its static connected flag is set
	 * and cleared from this class's UI-thread code.
	 */
	private Client client = Client.getInstance();
	/**
	 * Holds the most recently started SocketRunnable thread so onDestroy can interrupt it.
	 */
	private Thread serverThread = null;
	private WifiUtil wifiUtil  = null;
	/**
	 * Created once with the activity and registered or unregistered on each resume and pause in
	 * period 1.
	 */
	private photoBroadCastReceiver mBroadCastReceiver = new photoBroadCastReceiver();
	private GridView createPhoto_gridView = null;
	private PatientPhotoAdapter adapter = null;
	/**
	 * Set when an existing record finishes loading; on cancel, only files in the patient folder
	 * modified after this moment are deleted, so photos from earlier visits stay.
	 */
	private long enterTime = 0;

	/**
	 * year, month and day hold the date last accepted in the picker, with month zero-based as in
	 * Calendar, so month 0 is shown as 01.
	 */
	private int year = 2015;
	private int month = 0;
	private int day = 1;
	/**
	 * Today's date, used as the latest birth date isSelectTimeAfterNow accepts.
	 */
	private int currentYear = 2015;
	private int currentMonth = 0;
	private int currentDay = 1;
	
	/**
	 * Chooses between filling the form from the database or defaults, between update or insert on
	 * save, and between the two cleanup rules on cancel.
	 */
	private boolean isEdit = false;
	private String patientNumber = null;
	/**
	 * Address of the handset to connect to; stays null until the select dialog picks one or
	 * connect() fills it in.
	 */
	private String useIp = null;
	
	public static final int CREATE_REPORT_DIAGNOSE_SELECT_REQUEST_CODE = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_report);
		
		nameEditText = (EditText)findViewById(R.id.patientName);
		nameEditListener();
		idEditText = (EditText)findViewById(R.id.patientId);
		addressEditText = (EditText)findViewById(R.id.familyAddress);
		diagnoseEditText = (EditText)findViewById(R.id.patientDession);
		// Tapping the diagnosis field opens DiagnoseSelectActivity with the current text; only
		// ACTION_UP launches it, and returning true for every event keeps the field from taking
		// focus or showing a keyboard.
		diagnoseEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "  111  onTouch "+event.getAction());
		            if(event.getAction()==MotionEvent.ACTION_UP)  
		            {
		                Intent intent = new Intent(CreateReportActivity.this,DiagnoseSelectActivity.class);
		                intent.putExtra("diagnose", diagnoseEditText.getText().toString());
		                startActivityForResult(intent,CREATE_REPORT_DIAGNOSE_SELECT_REQUEST_CODE);  
		            }
		        return true;  
			}
		});
		titleTextView = (TextView)findViewById(R.id.create_report_title);
		maleRadioButton = (RadioButton)findViewById(R.id.male);
		femaleRadioButton = (RadioButton)findViewById(R.id.female);
		timeEditText = (EditText)findViewById(R.id.timeClock);
		timeEditText.setOnTouchListener(this);
		
		saveButton = (Button)findViewById(R.id.saveInformation);
		saveButton.setOnClickListener(this);
		
		// In other periods wifiUtil, connectEnableButton, showText and createPhoto_gridView stay
		// null; code that uses them is either behind this same period check or reached only
		// through the listeners set here.
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD==GlobeDefine.HANDSET_PERIOD_1)
		{
			wifiUtil  = WifiUtil.getInstance(this);
			connectLayout = (RelativeLayout)findViewById(R.id.connectLayout);
			connectLayout.setVisibility(View.VISIBLE);
			connectEnableButton = (ImageButton)findViewById(R.id.connectButton);
			connectEnableButton.setOnClickListener(this);
			showText = (TextView)findViewById(R.id.showTextView);
			createPhoto_gridView = (GridView)findViewById(R.id.createPatient_PhotoGride);
			createPhoto_gridView.setVisibility(View.VISIBLE);
		}
			
		// Must run after every findViewById above, because it writes into those views.
		UpdateViewContent();
	}
	
	@Override
	protected void onPause() {
		
		// Same condition as the registration in onResume, so the receiver is only unregistered
		// when it was registered.
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD==GlobeDefine.HANDSET_PERIOD_1)
			unregisterReceiver(mBroadCastReceiver);
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result carrying data replaces the diagnosis; a cancelled picker leaves the
		// field unchanged.
		if(requestCode == CREATE_REPORT_DIAGNOSE_SELECT_REQUEST_CODE && 
				resultCode == Activity.RESULT_OK && data != null )
		{
			diagnoseEditText.setText(data.getStringExtra("diagnose"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hint);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// SaveInformation finishes the screen only when validation passes; on a missing
				// name or duplicate ID the screen stays open with a toast.
				SaveInformation();
			}
		});
		builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//delete the save photo
				if(isEdit)
				{
					String folderName = MicroHfcUtil.DIRECTORY + "/" + idEditText.getText().toString();
					Log.d(TAG, "onBackPressed 000 --- delete folderName = "+folderName);
					File file = new File(folderName);
					if(file.exists()) {
						File[] listFiles = file.listFiles();
						for(int k = 0; k < listFiles.length; k++) {
							if(listFiles[k].lastModified() > enterTime)
								listFiles[k].delete();
						}
					}
				}
				else {
					Log.d(TAG, "idEditText.isEnabled() = "+idEditText.isEnabled());
							
					// For a new record, the ID field is disabled only once the connect button
					// accepted the ID, so photos may exist in its folder; since the record is
					// never saved, the whole folder goes.
					if(!idEditText.isEnabled())
					{
						if(!idEditText.getText().toString().equals(""))
						{
							String folderName = MicroHfcUtil.DIRECTORY + "/" + idEditText.getText().toString();
							Log.d(TAG, "onBackPressed --- delete folderName = "+folderName);
							File file = new File(folderName);
							if(file.exists()) {
								File[] listFiles = file.listFiles();
								for(int k = 0; k < listFiles.length; k++) {
									listFiles[k].delete();
								}
								
								// Deleting a directory with File.delete succeeds only when it is
								// empty, which is why its files are removed first.
								file.delete();
							}
						}
					}
				}
				finish();
				}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.confirm_save_the_patient_info);
		builder.show();
	}
	
	/**
	 * Sets the grid height so every row shows without scrolling: rows = count / GRID_COLUMN_NUMBER
	 * rounded up, and height = (photo_grid_item_height + 12) * rows; for example, 7 photos with 3
	 * columns give 3 rows. An adapter-less grid is left as it is.
	 */
	public void setListViewHeightBasedOnChildren(GridView listView) 
	{
		ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter == null) {    
	        return;    
	    }    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    ViewGroup.LayoutParams params = listView.getLayoutParams();  
	    int i;
		// Integer ceiling: an exact multiple gives count / columns, and any remainder adds one
		// more row.
		if(listAdapter.getCount()%PhotoListAdapter.GRID_COLUMN_NUMBER == 0)
			i = listAdapter.getCount()/PhotoListAdapter.GRID_COLUMN_NUMBER;
		else
			i = (listAdapter.getCount()/PhotoListAdapter.GRID_COLUMN_NUMBER)+1;
	    
		params.height = ((int)this.getResources().getDimension(R.dimen.photo_grid_item_height)+12)*i;
	    listView.setLayoutParams(params);
	}  

	
	/**
	 * Builds a new adapter from the ID currently in the field, so the grid lists that patient's
	 * photo folder; called when an edit loads and on every refresh broadcast.
	 */
	public void UpdateGrideAdapter()
	{
		adapter = new PatientPhotoAdapter(this,idEditText.getText().toString());
		createPhoto_gridView.setAdapter(adapter);
		this.setListViewHeightBasedOnChildren(createPhoto_gridView);
	}
	@Override
	protected void onResume() {

		// The five actions match those sent by refreshHandler and disConnectHandler, so each
		// handset event reaches photoBroadCastReceiver while this screen is resumed.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MicroHfcUtil.refreshAction);
		intentFilter.addAction(MicroHfcUtil.recBeginAction);
		intentFilter.addAction(MicroHfcUtil.recEndAction);
		intentFilter.addAction(MicroHfcUtil.disconnectAction);
		intentFilter.addAction(MicroHfcUtil.recDisconAction);
		// In period 2 this screen has no handset connection of its own.
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD==GlobeDefine.HANDSET_PERIOD_1)
			registerReceiver(mBroadCastReceiver, intentFilter);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Clears the shared connected flag and closes the single Client instance so the next
		// screen starts disconnected. In period 2 the connection is the photo library's.
		if(serverThread != null)
		{
			serverThread.interrupt();
			serverThread = null;
		}
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD==GlobeDefine.HANDSET_PERIOD_1)
		{
			Client.connected = false;
			client.close();
		}
		super.onDestroy();
	}
	/**
	 * Strips unwanted characters from the name as it is typed. beforeTextChanged saves the old
	 * text; afterTextChanged rebuilds the text from the characters absent from digits and sets it
	 * back.
	 */
	public void nameEditListener(){
		nameEditText.addTextChangedListener(new TextWatcher() {
			String tmp="";
			// Each character of this string is removed from the name by indexOf lookup; the string
			// is a character set, not a pattern.
			String digits = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\ufe69\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f-\u2014\u2014_] \n\uff06\uff04\uff03\uff5e\uff05\uff0a\u00b7";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Puts the cursor at the end after every change, including the filtered setText,
				// which would otherwise move it.
				nameEditText.setSelection(s.length());	
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				tmp=s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// setText below fires this watcher again; on that pass the text equals tmp, so the
				// rebuild stops after one round.
				if(!str.equals(tmp)){
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<str.length();i++){
						if(digits.indexOf(str.charAt(i))<0){
							sb.append(str.charAt(i));
						}
					}
					tmp=sb.toString();
					nameEditText.setText(tmp);
				}
			}
		});
	}
	
	public void UpdateViewContent()
	{
		// A missing extra counts as a new record.
		isEdit = getIntent().getBooleanExtra("is_edit", false);
		patientNumber = getIntent().getStringExtra("patientNumber");
		Log.d(TAG, "UpdateViewContent ----is_edit = "+isEdit +"  patientNumber = "+patientNumber);
		if(isEdit)
		{
			PatientInfoDB _dbService = new PatientInfoDB(this);
			SQLiteDatabase _rSQLiteDatabase = _dbService.getWritableDatabase();
			
			// Looks up the record by patient ID; moveToFirst and the reads below expect one
			// matching row.
			Cursor _cursor = _rSQLiteDatabase.query(PatientInfoDB.DB_TABLE_NAME, null, 
					PatientInfoDB.DB_PATIENT_ID+"=?" , new String[]{patientNumber}, null, null, null);
			_cursor.moveToFirst();
			int _patientNameIndex = _cursor.getColumnIndex(PatientInfoDB.DB_PATIENT_NAME);
			int _DBIsMaleIndex = _cursor.getColumnIndex(PatientInfoDB.DB_IS_MALE);
			int _DBTimeIndex = _cursor.getColumnIndex(PatientInfoDB.DB_TIME);
			int _DBdiagnoseIndex = _cursor.getColumnIndex(PatientInfoDB.DB_COMMENT);
			int _DBfamilyAddressIndex = _cursor.getColumnIndex(PatientInfoDB.DB_ADDRESS);
			int _DBIDIndex = _cursor.getColumnIndex(PatientInfoDB.DB_PATIENT_ID);

			nameEditText.setText(_cursor.getString(_patientNameIndex));
			addressEditText.setText(_cursor.getString(_DBfamilyAddressIndex));
			diagnoseEditText.setText(_cursor.getString(_DBdiagnoseIndex));
			// SaveInformation stores maleRadioButton.isChecked() here; 1 checks male, and any
			// other value checks female.
			int _isMale = _cursor.getInt(_DBIsMaleIndex);
			if(_isMale == 1)
				maleRadioButton.setChecked(true);
			else
				femaleRadioButton.setChecked(true);
			idEditText.setText(_cursor.getString(_DBIDIndex));
			// The ID is locked while editing because it is both the key used by the update in
			// SaveInformation and the photo folder name.
			idEditText.setEnabled(false);
			String _time = _cursor.getString(_DBTimeIndex);
			timeEditText.setText(_time);
			// Parses the stored text back into year, month and day so the date picker opens on it.
			SplitStringToTime(_time);
			
			Calendar _rCalendar = Calendar.getInstance();
			_rCalendar.setTimeInMillis(System.currentTimeMillis());
			currentYear = _rCalendar.get(Calendar.YEAR);
			currentMonth = _rCalendar.get(Calendar.MONTH);
			currentDay = _rCalendar.get(Calendar.DAY_OF_MONTH);
			
			titleTextView.setText(R.string.change_patient_record);
			_cursor.close();
			_rSQLiteDatabase.close();
			
			if(GlobeDefine.USE_FOR_HANDSET_PERIOD==GlobeDefine.HANDSET_PERIOD_1)
				UpdateGrideAdapter();
			// Set after loading so only files written from now on count as this visit's.
			enterTime = System.currentTimeMillis();
		}
		else
		{
			maleRadioButton.setChecked(true);
			Calendar _rCalendar = Calendar.getInstance();
			_rCalendar.setTimeInMillis(System.currentTimeMillis());
			currentYear = _rCalendar.get(Calendar.YEAR);
			currentMonth = _rCalendar.get(Calendar.MONTH);
			currentDay = _rCalendar.get(Calendar.DAY_OF_MONTH);
			
			year = currentYear;
			month = currentMonth;
			day = currentDay;
			StringBuffer _rStringBuffer = new StringBuffer();
			// Month is stored zero-based, so month 0 and day 5 print as -01-05 after the year.
			_rStringBuffer.append(String.format("%d-%02d-%02d", year,month+1,day));
			timeEditText.setText(_rStringBuffer);
		}
	}
	
	/**
	 * Reverse of the format used for display: three dash-separated numbers, with the middle one
	 * lowered by one, so 01 becomes month 0. Text without three numeric parts throws.
	 */
	public void SplitStringToTime(String time)
	{
		Log.d(TAG, "time = "+time);
		String [] times = time.split("-");
		year = Integer.parseInt(times[0]);
		month = Integer.parseInt(times[1]) - 1;
		day = Integer.parseInt(times[2]);
	}
	
	
	/**
	 * Returns true only for a date strictly after today; today itself is accepted. It compares
	 * year, then month, then day. With currentMonth 2 and currentDay 10 in the current year, month
	 * 2 day 11 gives true, while month 1 day 28 gives false. When it returns false, it copies the
	 * picked date into year, month and day for the caller to format.
	 */
	public boolean isSelectTimeAfterNow(DatePicker picker)
	{
		boolean isAfterNow = true;
		if(picker.getYear() <= currentYear)
		{
			if(picker.getYear() == currentYear)
			{
				if(picker.getMonth() <= currentMonth)
				{
					if(picker.getMonth() == currentMonth)
					{
						if(picker.getDayOfMonth() <= currentDay)
						{
							isAfterNow = false;
						}
					}
					else
						isAfterNow = false;
				}
			}
			else
				isAfterNow = false;
		}
		
		if(!isAfterNow)
		{
			year = picker.getYear();
			month = picker.getMonth();
			day = picker.getDayOfMonth();
		}
		
		return isAfterNow;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Opens the date dialog on touch-down; returning false leaves the event unconsumed.
		if(v.getId() == R.id.timeClock && event.getAction() == MotionEvent.ACTION_DOWN)
		{
			View dialog = View.inflate(this, R.layout.date_picker_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setView(dialog);
			final DatePicker datePicker = (DatePicker)dialog.findViewById(R.id.date_picker);
			// The picker starts on the last accepted date, or today for a new record.
			datePicker.init(year,month,day, null);
			datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); //not show the keyboard
			builder.setTitle(this.getResources().getString(R.string.time_select));
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A future date shows a toast and leaves both the field and the stored date
					// unchanged.
					if(isSelectTimeAfterNow(datePicker))
					{
						MicroHfcUtil.displayOwnToast(CreateReportActivity.this, R.string.born_time_error);
					}
					else
					{
						StringBuffer _rStringBuffer = new StringBuffer();						
						_rStringBuffer.append(String.format("%d-%02d-%02d",year,month+1,day));
						timeEditText.setText(_rStringBuffer);
					}
				}
			});
			AlertDialog _dialog = builder.create();
			_dialog.show();
		}
		return false;
	}
	/**
	 * Checks the name, then the ID; a new record whose ID already exists is refused, and the
	 * database is closed before returning.
	 */
	@SuppressLint("SimpleDateFormat")
	public void SaveInformation()
	{
		if(nameEditText.getText().toString().equals(""))
		{
			MicroHfcUtil.displayOwnToast(this, R.string.patient_name_can_not_empty);
		}
		else if(idEditText.getText().toString().equals(""))
		{
			MicroHfcUtil.displayOwnToast(this, R.string.patient_id_can_not_empty);
		}
		else
		{
			PatientInfoDB _dbService = new PatientInfoDB(this);
			SQLiteDatabase _rSQLiteDatabase = _dbService.getWritableDatabase();
			if(!isEdit)
			{
				Cursor _cursor = _rSQLiteDatabase.query(PatientInfoDB.DB_TABLE_NAME, null, 
						PatientInfoDB.DB_PATIENT_ID+"=?" , new String[]{idEditText.getText().toString()}, null, null, null);
				int count = _cursor.getCount();
				_cursor.close();
				if(count != 0)
				{
					MicroHfcUtil.displayOwnToast(CreateReportActivity.this, R.string.please_input_new_id);
					_rSQLiteDatabase.close();
					return ;
				}
			}

			// Raised once validation passes, for both insert and update, before the row is
			// written.
			PhotoCollectActivity.isNeedUpdateImage = true;
			ContentValues values = new ContentValues();
			values.put(PatientInfoDB.DB_PATIENT_NAME, nameEditText.getText().toString());
			values.put(PatientInfoDB.DB_IS_MALE, maleRadioButton.isChecked());
			values.put(PatientInfoDB.DB_TIME, timeEditText.getText().toString());
			values.put(PatientInfoDB.DB_ADDRESS, addressEditText.getText().toString());
			values.put(PatientInfoDB.DB_COMMENT, diagnoseEditText.getText().toString());
			if(isEdit)
			{
				// The ID field cannot be changed while editing, so this updates the row that was
				// loaded.
				_rSQLiteDatabase.update(PatientInfoDB.DB_TABLE_NAME, values, PatientInfoDB.DB_PATIENT_ID+"=?", new String[]{idEditText.getText().toString()});
			}
			else
			{
				// DB_RANDOM_ID is set only on insert: 14 digits of year, month, day, hour, minute
				// and second at save time.
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				values.put(PatientInfoDB.DB_RANDOM_ID, formatter.format(date));
				values.put(PatientInfoDB.DB_PATIENT_ID, idEditText.getText().toString());
				_rSQLiteDatabase.insert(PatientInfoDB.DB_TABLE_NAME, null, values);
			}
			_rSQLiteDatabase.close();
			// RESULT_OK tells the caller a record was written.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Lists each handset's "apInfo" label; tapping an entry takes "ip" from the same index of
	 * handsetIpArr and starts the connection, while the preselected first entry does nothing until
	 * tapped.
	 */
	public void showSelectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.set_use_handset);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		String[] str = new String[MainTabActivity.handsetIpArr.size()];

		for(int i=0; i<MainTabActivity.handsetIpArr.size(); i++)
		{
			str[i] = MainTabActivity.handsetIpArr.get(i).get("apInfo");
		}
		builder.setSingleChoiceItems(str, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "onClick which = "+which);
				useIp = MainTabActivity.handsetIpArr.get(which).get("ip");
				
				serverThread = new Thread(new SocketRunnable());
				serverThread.start();
				connectEnableButton.setEnabled(false); //use the handler to set true
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.cancle, null);
		builder.show();
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.saveInformation:
				SaveInformation();
				break;
			// Connecting needs Wi-Fi and a non-empty ID; a new record also needs an ID not yet in
			// the table. With more than one known handset the user picks one; otherwise connect()
			// chooses the address.
			case R.id.connectButton:   //---------------- click the wifi controller button
				
				Log.d(TAG, "wifiButton  --- OnClick");
				if(wifiUtil.isConnect() == false)
				{
					MicroHfcUtil.displayOwnToast(this, R.string.please_connect_wifi);
				}
				else
				{
					
					Log.d(TAG, "OnClick wifiButton Client.connected = "+Client.connected);
					if(Client.connected)
					{
						AlertDialog.Builder builderSet = new AlertDialog.Builder(this);
						builderSet.setMessage(R.string.confirm_to_disconnect);
						builderSet.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Confirming a disconnect closes the client at once and resets the
								// icon and status text.
								Client.connected = false;
								client.close();
								connectEnableButton.setImageDrawable(CreateReportActivity.this.getResources().getDrawable(R.drawable.wifi_disable));
								showText.setText(R.string.please_connect_the_hand_machine);
							}
						});
						builderSet.setNegativeButton(R.string.cancle, null);
						builderSet.show();
					}
					else
					{
						if(idEditText.getText().toString().equals(""))
						{
							MicroHfcUtil.displayOwnToast(this, R.string.patient_id_can_not_empty);
						}
						else
						{
							if(!isEdit)
							{
								PatientInfoDB _dbService = new PatientInfoDB(this);
								SQLiteDatabase _rSQLiteDatabase = _dbService.getWritableDatabase();
								Cursor _cursor = _rSQLiteDatabase.query(PatientInfoDB.DB_TABLE_NAME, null, 
										PatientInfoDB.DB_PATIENT_ID+"=?" , new String[]{idEditText.getText().toString()}, null, null, null);
								int count = _cursor.getCount();
								_cursor.close();
								_rSQLiteDatabase.close();
								if(count != 0)
								{
									MicroHfcUtil.displayOwnToast(CreateReportActivity.this, R.string.please_input_new_id);
								}
								else
								{
									// Locks the ID because received photos go into the folder
									// named by it; onBackPressed treats a disabled ID on a new
									// record as a folder to delete.
									idEditText.setEnabled(false);
									if(MainTabActivity.handsetIpArr.size() > 1)
									{
										showSelectDialog();
									}
									else
									{
										serverThread = new Thread(new SocketRunnable());
										serverThread.start();
										connectEnableButton.setEnabled(false); //use the handler to set true
									}
								}
							}
							else
							{
								if(MainTabActivity.handsetIpArr.size() > 1)
								{
									showSelectDialog();
								}
								else
								{
									serverThread = new Thread(new SocketRunnable());
									serverThread.start();
									connectEnableButton.setEnabled(false); //use the handler to set true
								}
							}
						}
					}
				}
				
				break;
			default:
				break;
		}
	}
		
	/**
	 * Shows a message with only a confirm button that just dismisses it.
	 */
	private void setAlertDialog(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.confirm, null).show();
	}

	/**
	 * Created with the activity, so it runs on the main thread. A SocketRunnable message with
	 * "connect" true starts checkImage on a new thread, because checkImage blocks on the socket.
	 * False closes the client and re-enables the button. An empty message has no "connect" key, so
	 * getBoolean returns false and takes the failure path. Worker threads also post UI updates
	 * through it.
	 */
	private Handler connectHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			boolean connect = bundle.getBoolean("connect");
			if(connect)
			{
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						checkImage();
					}
				}).start();
			}
			else {
				Log.d(TAG, "connect failed");
				showText.setText(R.string.please_connect_the_hand_machine);
				setAlertDialog(CreateReportActivity.this, getResources().getString(R.string.connect_fail));
				client.close();
				connectEnableButton.setImageDrawable(CreateReportActivity.this.getResources().getDrawable(R.drawable.wifi_disable));
				connectEnableButton.setEnabled(true);
			}
		}
	};
	
	/**
	 * A "disconnect" state closes the client and resets the UI, then broadcasts disconnectAction.
	 * photoBroadCastReceiver catches that broadcast, closes again and shows the cut-off dialog.
	 */
	private Handler disConnectHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String connect = bundle.getString("connectState");
			
			Log.d(TAG, "disConnectHandler ---- connect = "+connect);
			if(connect.equals("disconnect"))
			{
				Log.d(TAG, "disConnectHandler ---- disconnect");
				client.close();
				Client.connected = false;
				showText.setText(R.string.please_connect_the_hand_machine);
				connectEnableButton.setImageDrawable(CreateReportActivity.this.getResources().getDrawable(R.drawable.wifi_disable));

				Intent intent = new Intent(MicroHfcUtil.disconnectAction);
				sendBroadcast(intent);
				
			}
		}
	};
	
	/**
	 * Turns the "action" string of a message into the matching broadcast; refreshHandler is the
	 * handler given to client.receiveImg. An unmatched string still sends an Intent with no action
	 * set.
	 */
	private Handler refreshHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String action = bundle.getString("action");
			Log.d(TAG, "refreshHandler -- handMessage action = "+action);
			
			Intent _rIntent = new Intent();
			if(action.equals("refresh"))
			{
				_rIntent.setAction(MicroHfcUtil.refreshAction);
			}
			if(action.equals("begin"))
			{
				_rIntent.setAction(MicroHfcUtil.recBeginAction);
			}
			if(action.equals("end"))
			{
				_rIntent.setAction(MicroHfcUtil.recEndAction);
			}
			if(action.equals("disconnect"))
			{
				_rIntent.setAction(MicroHfcUtil.recDisconAction);
			}
			sendBroadcast(_rIntent);
		}
	};
	
	volatile boolean dis = true;
	/**
	 * Runs on a worker thread after a successful connect(). It sends a ReqPatientInfo with cmd
	 * 0x1002 and expects a reply with cmd 0x2002, then marks the link connected. It then loops
	 * over frames: cmd 0x1006 hands the picture to client.receiveImg, while a null frame or any
	 * other cmd ends the loop with a disconnect message.
	 */
	private void checkImage() {
		byte[] tmp = null;
		ReqPatientInfo reqPatient = new ReqPatientInfo(0x1002, "", "");
		tmp = reqPatient.serialize(reqPatient);
		// post runs the Runnable on the main thread, the only thread that may change views.
		connectHandler.post(new Runnable() {
			public void run() {
				showText.setText(R.string.send_patient_info);
			}
		});
		client.send(tmp);
		byte[] rec = null;
		HFCInfo hfcInfo2 = new HFCInfo();
		rec = client.receive();
		// A missing or other reply takes connectHandler's failure path: an empty message reads as
		// connect false, so the client is closed and the button enabled again.
		if (rec ==null) {
			Log.e(TAG, "checkImage rec == null");
			connectHandler.sendEmptyMessage(0);
		}
		else{
			hfcInfo2.unSerialize(rec, hfcInfo2);
			if (hfcInfo2.getCmd() == 0x2002) {
				connectHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Client.connected  = true;
						showText.setText(R.string.waiting_receive_photo);
						setAlertDialog(CreateReportActivity.this, getResources().getString(R.string.connect_success));
						connectEnableButton.setEnabled(true);
						connectEnableButton.setImageDrawable(CreateReportActivity.this.getResources().getDrawable(R.drawable.wifi_enable));
					}
					
				});
				
				while(true){
					byte[] bytes = client.receive();
					Log.d(TAG, "checkImage --- while (true) dis = "+dis);
					// When dis is false, the loop re-reads the first handshake reply; cmd 0x2002
					// restores the connected UI, sets dis back to true and continues, and anything
					// else returns without sending a disconnect message.
					if(!dis)
					{
						// re-check the earlier handshake reply before resuming
						HFCInfo hfcInfo3 = new HFCInfo();
						if(rec != null)
						{
							hfcInfo3.unSerialize(rec, hfcInfo3);
							if(hfcInfo3.getCmd() == 0x2002)
							{
								connectHandler.post(new Runnable() {
									@Override
									public void run() {
										showText.setText(R.string.waiting_receive_photo);
										setAlertDialog(CreateReportActivity.this, getResources().getString(R.string.connect_success));
										connectEnableButton.setEnabled(true);
										Client.connected  = true;
										connectEnableButton.setImageDrawable(CreateReportActivity.this.getResources().getDrawable(R.drawable.wifi_enable));
									}
								});
								dis = true;
								continue;
							}
						}
						return;
					}
					// A null frame breaks out to the disconnect message after the loop.
					if(bytes==null)
					{
						break;
					}
					
					PicContent picContent = new PicContent();
					picContent.unSerialize(bytes, picContent);
					Log.d(TAG, "picContent.getCmd() = "+picContent.getCmd());
					if(picContent.getCmd()==0x1006)
					{//receive image
						// Below 8388608 in the units of getAvailableSpace, a toast is shown and
						// receiveImg is not called for this frame.
						if(MicroHfcUtil.getAvailableSpace() < 8388608)
						{
							connectHandler.post(new Runnable()
							{
								@Override
								public void run() {
									MicroHfcUtil.displayOwnToast(CreateReportActivity.this, R.string.storage_not_enough);
								}
							});
							continue;
						}
						// Reads the ID text from this worker thread; the field is disabled by now
						// in both the new and the edit flow, so the folder name stays fixed.
						client.receiveImg(picContent, refreshHandler, idEditText.getText().toString());
					}
					else
					{
						Message msg = new Message();
						Bundle bundle = new Bundle(); 
						bundle.putString("connectState", "disconnect");
						msg.setData(bundle);
						disConnectHandler.sendMessage(msg);	
						return;
					}
				}
				Log.d(TAG, "picContent.disconnect ");		
				Message msg = new Message();
				Bundle bundle = new Bundle(); 
				bundle.putString("connectState", "disconnect");
				msg.setData(bundle);
				disConnectHandler.sendMessage(msg);
			}
			else{
				Log.e(TAG, "checkImage hfcInfo2.getCmd() != 0x2002");
				connectHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Wraps checkImage and discards any exception it throws.
	 */
	Runnable receiveImg = new Runnable(){
		@Override
		public void run() {
			try {
				checkImage();
			} catch (Exception e) {
			}
		}
	};
	
	Thread thread = new Thread(receiveImg);
	
	//photo broadcast
	private class photoBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive --- action = " + intent.getAction());
			if (intent.getAction().equals(MicroHfcUtil.refreshAction)) {
				// A refresh reloads the grid from the patient folder and resizes it.
				UpdateGrideAdapter();
			}
			if (intent.getAction().equals(MicroHfcUtil.disconnectAction)) {
				Log.d(TAG, "photoBroadCastReceiver onReceive --- disconnectAction ----");
				client.close();
				Client.connected = false;
				showText.setText(R.string.please_connect_the_hand_machine);
				setAlertDialog(context, getResources().getString(R.string.connect_cut_off));
			}
			if (intent.getAction().equals(MicroHfcUtil.recBeginAction)) {
				showText.setText(R.string.receiving_photo);
			}
			if (intent.getAction().equals(MicroHfcUtil.recEndAction)) {
				showText.setText(R.string.waiting_receive_photo);
				MicroHfcUtil.displayOwnToast(CreateReportActivity.this, R.string.photo_receive_finish);
			}
			if (intent.getAction().equals(MicroHfcUtil.recDisconAction)) {
				showText.setText(R.string.waiting_receive_photo);
				MicroHfcUtil.displayOwnToast(CreateReportActivity.this, R.string.photo_receive_fail);
			}
		}
	}
	
	/**
	 * Runs on the SocketRunnable thread. The address is useIp if already chosen; otherwise it is
	 * aimIp, replaced by the single entry when handsetIpArr has exactly one. It opens the client
	 * on port 8080 and sends a ClientInfo with cmd 0x1001. It returns true only when the reply has
	 * cmd 0x2001, and false for a failed init, a null reply or any other cmd.
	 */
	public boolean connect(){
		boolean ret = false;
		String aimIp = MainTabActivity.aimIp;
		Log.d(TAG, "connect aimIp = "+aimIp);
		if(useIp == null)
		{
			useIp = aimIp;
			// With several handsets, useIp is normally set by showSelectDialog before this runs.
			if(MainTabActivity.handsetIpArr.size() == 1)
			{
				useIp = MainTabActivity.handsetIpArr.get(0).get("ip");
			}
			Log.d(TAG, "sendValueToHandSet --- aimIp = "+aimIp);
		}
		
		Log.d(TAG, "sendValueToHandSet --- useIp = "+useIp);
		
		ClientInfo client_info = new ClientInfo(0x1001, "", "", useIp,
				"255.255.255.0", "hfc_android_v1.0", 0);
		byte[] buff = client_info.serialize(client_info);
		
		connectHandler.post(new Runnable() {
			@Override
			public void run() {
				showText.setText(R.string.be_initing);
			}
		});
		// Status updates are posted through connectHandler because this method runs off the main
		// thread.
		if (client.init(this, useIp, 8080) == true) {
			connectHandler.post(new Runnable() {
				@Override
				public void run() {
					showText.setText(R.string.authentication_client);
				}
			});
			client.send(buff);
			byte[] rec = null;
			rec = client.receive();
			if (rec != null) {
				HFCInfo hfcInfo = new HFCInfo();
				hfcInfo.unSerialize(rec, hfcInfo);
				if (hfcInfo.getCmd() == 0x2001) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Runs the blocking connect() off the main thread and passes its result as the "connect"
	 * boolean to connectHandler.
	 */
	class SocketRunnable implements Runnable
	{
		@Override
		public void run() {
			Bundle bundle = new Bundle();
			if (connect() == false) 
			{
				bundle.putBoolean("connect", false);
			}
			else
			{
				bundle.putBoolean("connect", true);
			}
			Message msg = new Message();
			msg.setData(bundle);
			connectHandler.sendMessage(msg);
		}
	}
}
