/*
 * Lists the patient records stored in the patient table and lets the user filter them by typed
 * text, open one, create one, or select several for deletion. UpdateDataFromDb fills two lists
 * from the database: allPatientInfoArr keeps every record, and patientInfoArr holds whatever the
 * current filter matched. A new PatientAdapter is built over one of these lists whenever the data
 * or the filter changes. A long press turns on isMulChoice, which decides both which menu is
 * inflated and how menuItemClick reads a menu item's order; back, filtering and reloads turn it
 * off. Deletion removes each selected patient's database rows and photo folder, then reloads the
 * lists and clears the search text, while returning from the view or create screen with RESULT_OK
 * reloads and re-applies the current filter.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bellevan.Util.GlobeDefine;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.db.PatientInfoDB;
import com.bellevan.detail.PatientAdapter;
import com.bellevan.info.PatientInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecorderManagerActivity extends Activity implements AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener,
PopupMenu.OnMenuItemClickListener
{
	public static String TAG = "RecorderManagerActivity"; 
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not tell them apart
	 * and reloads on any RESULT_OK.
	 */
	public  static int RECORDER_MANAGER_REQUEST_ACTIVITY_VIEW = 100;
	public  static int RECORDER_MANAGER_REQUEST_ACTIVITY_CREATE = 101;
	
	private AutoCompleteTextView searchView = null;
	
	private ListView patientListView = null;
	private TextView noPatientTextView = null;
	private PatientAdapter patientAdapter = null;
	
	/**
	 * Records shown by the current filter, and the size that the select-all toggle compares the
	 * selected-ID count against. It becomes null when SearchPatientList finds no data at all, and
	 * after onDestroy.
	 */
	private ArrayList<PatientInfo> patientInfoArr = null;
	/**
	 * Every record from the last database read; searches always filter this list, never
	 * patientInfoArr.
	 */
	private ArrayList<PatientInfo> allPatientInfoArr = null;
	
	/**
	 * True while check boxes are shown for multi-selection; it selects which popup and options
	 * menu is inflated and which meaning menuItemClick gives a menu order.
	 */
	private boolean isMulChoice = false;
	
	private ImageButton recorderMenuButton = null;
	private PopupMenu mPopupMenu = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		Log.d(TAG,"onCreate");
		
		setContentView(R.layout.activity_recorder_manager);
		
		
		
		searchView = (AutoCompleteTextView)findViewById(R.id.serarchEdit);
		searchView.addTextChangedListener(mTextWatcher);
		noPatientTextView = (TextView)findViewById(R.id.noPatientData);
		patientListView = (ListView)findViewById(R.id.patientList);
		
		patientListView.setEmptyView(noPatientTextView);
		patientListView.setOnItemClickListener(this);
        patientListView.setOnItemLongClickListener(this);
		
        // Sizes the list to the full display width and to the height MicroHfcUtil.getListHeight
        // computes, overriding the layout's own size.
        ViewGroup.LayoutParams lp = patientListView.getLayoutParams();
        lp.width = getWindowManager().getDefaultDisplay().getWidth();
        lp.height =  MicroHfcUtil.getListHeight(this);
        patientListView.setLayoutParams(lp);
        
        
        recorderMenuButton = (ImageButton) findViewById(R.id.recorder_menu);
      
        recorderMenuButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showPopup(v);
					}
			});
        
		// Data must be loaded before the adapter is built; the first adapter shows every record
		// because there is no search text yet.
		UpdateDataFromDb();
		patientAdapter = new PatientAdapter(RecorderManagerActivity.this,allPatientInfoArr, false);  
		patientListView.setAdapter(patientAdapter);
		patientAdapter.notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	private void showPopup(View v){
		//create a popupmenu and bind to the buttonMenu
		mPopupMenu = new PopupMenu(this, v);
		mPopupMenu.setOnMenuItemClickListener(this);
		MenuInflater inflater = mPopupMenu.getMenuInflater();
		
		// Multi-choice menus come from two resources picked by GlobeDefine.USE_FOR_HANDSET_PERIOD.
		// In both, item 0 is the select-all toggle, retitled to select none when the selected-ID
		// count equals the shown list's size, e.g. 3 of 3 selected.
		if(isMulChoice){
			if(GlobeDefine.USE_FOR_HANDSET_PERIOD== GlobeDefine.HANDSET_PERIOD_1){
				inflater.inflate(R.menu.recorder_other_menu_1, mPopupMenu.getMenu());	
			}else{
				inflater.inflate(R.menu.recorder_other_menu_2, mPopupMenu.getMenu());
			}
			MenuItem selectAllMenuItem = mPopupMenu.getMenu().getItem(0);
			if(patientAdapter.getListIDs().size() == patientInfoArr.size()){
    			selectAllMenuItem.setTitle(R.string.select_none);
    		}else{
    			selectAllMenuItem.setTitle(R.string.select_all);
    		}
		}else{
			inflater.inflate(R.menu.recorder_menu, mPopupMenu.getMenu());	
		}
		mPopupMenu.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) 
	{ 
		Log.d(TAG,"onKeyDown  ---- ");
		return super.onKeyDown(keyCode, event);
	}
	
	
	 /**
	  * Re-reads the whole patient table into fresh lists that replace both fields, so an adapter
	  * built over the old lists shows stale data until a new adapter is set. Rows are walked from
	  * last to first, so the lists come out in reverse cursor order. On an empty table
	  * isBeforeFirst is already true and both lists stay empty. Both lists share the same
	  * PatientInfo objects.
	  */
	 public void UpdateDataFromDb(){
		 PatientInfo patientInfo;
	     PatientInfoDB patientInfoDB =  new PatientInfoDB(this);
		 SQLiteDatabase db = patientInfoDB.getWritableDatabase();
		 Cursor cursor = db.query(PatientInfoDB.DB_TABLE_NAME, null, null, null,
				 null, null, null);
		 patientInfoArr = new ArrayList<PatientInfo>();
		 
		 allPatientInfoArr = new ArrayList<PatientInfo>();
		
		 int patientName_index = cursor.getColumnIndex(PatientInfoDB.DB_PATIENT_NAME);
		 int patientNumber_index = cursor.getColumnIndex(PatientInfoDB.DB_PATIENT_ID);
		 int radomID_index = cursor.getColumnIndex(PatientInfoDB.DB_RANDOM_ID);
		 int isMale_index = cursor.getColumnIndex(PatientInfoDB.DB_IS_MALE);
	
		 cursor.moveToLast();
		 while (!(cursor.isBeforeFirst()))
		 {
			// The sex column is read as an integer; only 1 counts as male, and any other value
			// gives false.
			patientInfo = new PatientInfo(cursor.getString(patientName_index),cursor.getString(patientNumber_index),
					cursor.getString(radomID_index),cursor.getInt(isMale_index) == 1);
			
			patientInfoArr.add(patientInfo);
			allPatientInfoArr.add(patientInfo);
			cursor.moveToPrevious();
		 }
		 
		 cursor.close();
		 db.close();
	 }
	 
	 @Override
	 protected void onResume(){
		 super.onResume();
	 }
	@Override
	protected void onDestroy() {
		Log.d(TAG,"RecorderManagerActivity --- onDestroy");
		
		patientInfoArr = null;
		allPatientInfoArr = null;
		
		
		if(isMulChoice)
			isMulChoice = false;

		super.onDestroy();
	}
	
	/**
	 * Strips the listed punctuation and symbols from the search box and refilters the list after
	 * each edit.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		// Holds the text before the current edit, and later the filtered text; comparing against
		// it is what ends the re-entry caused by setText below.
		String tmp = "";
		
		// Characters removed from the search text, full-width forms included; indexOf on this
		// string only tests membership, so the order of its characters does not matter.
		String digits = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}﹩【】‘；：”“’。，、？-——_] \n＆＄＃～％＊·"; 
		public void onTextChanged(CharSequence s, int start, int before, int after) {
			// Keeps the cursor at the end, which matters after setText below replaces the content.
			searchView.setSelection(s.length());
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			tmp = s.toString();
		}
		
		public void afterTextChanged(Editable s) {
			
			String str = s.toString();
			if(!str.equals(tmp)) {
				
				StringBuffer buf = new StringBuffer();
	            for (int i = 0; i < str.length(); i++) {
	                if (digits.indexOf(str.charAt(i))>= 0) {
	                    continue;
	                }else{
	                	buf.append(str.charAt(i));
	                }
	            }
				
				tmp = buf.toString();
				// setText fires this watcher again. The nested pass filters the already clean text
				// and sets it once more, and the pass after that finds the text equal to tmp and
				// stops.
				searchView.setText(tmp);
				Log.v(TAG, "The input context is : "+tmp);
			
				//搜索更新文件名和图片
				patientInfoArr = SearchPatientList(tmp);
				// Filtering always leaves multi-choice mode and builds a new adapter without check
				// boxes, so any selection is dropped.
				isMulChoice = false;
				patientAdapter = new PatientAdapter(RecorderManagerActivity.this,patientInfoArr,false);
				patientListView.setAdapter(patientAdapter);
			
			}
		}
	};
	/**
	 * search the patient info name and number list 
	 * @param s
	 * @return  matching patients, or null when there is no patient data
	 */
	public ArrayList<PatientInfo> SearchPatientList(String s)
	{
		PatientInfo patientInfo = null;
		ArrayList<PatientInfo>  patientInfoTemp = null;
		// No records gives null rather than an empty list; blank or whitespace-only text returns
		// allPatientInfoArr itself, not a copy.
		if((allPatientInfoArr == null) || (allPatientInfoArr.size() == 0) ){
			patientInfoTemp = null;
		}else if(s.trim().equals("")){
			patientInfoTemp = allPatientInfoArr;
		}else{
			// Case-sensitive substring match on the name first, then on the number. A match on
			// either adds a new PatientInfo copy, e.g. ZH matches the name ZHANG but not zhang,
			// and 12 matches the number 0123.
			patientInfoTemp = new ArrayList<PatientInfo>();
			for (int i = 0; i < allPatientInfoArr.size(); i++)
			{
				 boolean isRight = false;
				 if (allPatientInfoArr.get(i).getPatientName().indexOf(s) >= 0)
				 {
					   isRight = true;
					
					}
				 else if (allPatientInfoArr.get(i).getPatientNumber().indexOf(s) >= 0)
				 {
						isRight = true;
				 }
				 if (isRight){		
					 patientInfo = new PatientInfo(allPatientInfoArr.get(i).getPatientName(),
							                       allPatientInfoArr.get(i).getPatientNumber(),
							                       allPatientInfoArr.get(i).getRadomId(),
							                       allPatientInfoArr.get(i).isMale());			
					 patientInfoTemp.add(patientInfo);
				}
			 }
		}
		
		return  patientInfoTemp;
	}
	
	@SuppressLint("NewApi")
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		 super.onPrepareOptionsMenu(menu);
	     //先把之前的同种menu删除，预防出现menu重叠的情况
	     menu.clear();
	     // Same choice of menu resource and select-all title as showPopup, applied here to the
	     // options menu.
	     if(isMulChoice){
	    	 if(GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1){
	    		 getMenuInflater().inflate(R.menu.recorder_other_menu_1, menu);
	    	 }else{
	    		 getMenuInflater().inflate(R.menu.recorder_other_menu_2, menu);
	    	 }
	    	 MenuItem selectAllMenuItem = menu.getItem(0);
	    	 if(patientAdapter.getListIDs().size() == patientInfoArr.size()){
	    		 selectAllMenuItem.setTitle(R.string.select_none);
	    	 }else{
	    		 selectAllMenuItem.setTitle(R.string.select_all);
	    	 }
	     }else{
	    	 getMenuInflater().inflate(R.menu.recorder_menu, menu);
	     }
	     return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Dispatches by the item's order attribute, not its id, sharing menuItemClick with the
		// popup menu.
		menuItemClick(item.getOrder());
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Log.d(TAG,"onItemClick  position = " + position);
		Intent intent = new Intent(this,PatientInfoViewActivity.class);
		// position indexes the current adapter's array, which may be the filtered list, so the
		// number belongs to the tapped row; only that number is passed to PatientInfoViewActivity.
		String patientNumberTemp = patientAdapter.getPatientInfo_Array().get(position).getPatientNumber();
		intent.putExtra("patientNumber", patientNumberTemp);
		startActivityForResult(intent,RECORDER_MANAGER_REQUEST_ACTIVITY_VIEW);
		
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG,"RecorderManagerActivity --- OnActivityReslut - requestCode = " + requestCode + 
				  " resultCode = " + resultCode);
		// Only RESULT_OK triggers a reload; the current search text is then re-applied to the
		// fresh data, and multi-choice mode is dropped.
		if(resultCode == RESULT_OK)
		{
			UpdateDataFromDb();
			String searchString = searchView.getText().toString().trim();
			isMulChoice = false;
			if(searchString.equals("")){
				patientAdapter = new PatientAdapter(RecorderManagerActivity.this,allPatientInfoArr,false);
				patientListView.setAdapter(patientAdapter);
				patientAdapter.notifyDataSetChanged();
				
			}else{
				//search
				patientInfoArr = SearchPatientList(searchString);
				patientAdapter = new PatientAdapter(RecorderManagerActivity.this,patientInfoArr,false);
				patientListView.setAdapter(patientAdapter);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// In multi-choice mode, back leaves that mode instead of closing the screen: it clears the
		// adapter's selection and resets the check boxes and arrow icons of the rows now on
		// screen.
		if(isMulChoice){
			patientAdapter.setIsShowCheckBox(false);
        	patientAdapter.clearListIDs();
        	
        	for(int j =0;j<patientListView.getChildCount();j++){
        		View view = patientListView.getChildAt(j);
        		CheckBox checkBox = (CheckBox)view.findViewById(R.id.delete_check);
        		checkBox.setVisibility(View.GONE);
        		checkBox.setChecked(false);
        		
        		ImageView next_view = (ImageView)view.findViewById(R.id.next_view);
        		next_view.setVisibility(View.VISIBLE);
			}
        	
        	isMulChoice = false;
		}else{
				super.onBackPressed();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		 // Returning true consumes the long press, so no item click follows; the pressed row's
		 // check box is ticked below.
		 isMulChoice = true;
         //修改标志位，用以显示CheckBox
		 
        patientAdapter.setIsShowCheckBox(true);
        Log.d(TAG,"onItemLongClick -- childCount = " + patientListView.getChildCount());
        // Only child views currently laid out are changed here; rows that scroll into view later
        // depend on the adapter's show-check-box flag set above.
        for(int j =0;j<patientListView.getChildCount();j++){
        	//获得checkbox实例
        	ImageView nextImageView = (ImageView)patientListView.getChildAt(j).findViewById(R.id.next_view);
            CheckBox checkBox = (CheckBox)patientListView.getChildAt(j).findViewById(R.id.delete_check);
            //更改visibility为VISIBLE
            nextImageView.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
        }
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.delete_check);
        checkBox.setChecked(true);
        return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d(TAG,"order = " + item.getOrder());
		return menuItemClick(item.getOrder());
	}
	
	/**
	 * Menu items are told apart by their order attribute. Orders repeat between menus (create and
	 * select all are both 0), so isMulChoice decides which meaning applies.
	 */
	public static final int MENU_ITEM_CREATE = 0x00;
	public static final int MENU_ITEM_DELETE = 0x01;
	public static final int MENU_ITEM_UPLOAD = 0x02;
	public static final int MENU_ITEM_SELECT_ALL = 0x00;
	
	/**
	 * Returns false after handling the order; an order with no case here does nothing.
	 */
	public boolean menuItemClick(int order){
		if(!isMulChoice){
			switch(order){
			case MENU_ITEM_CREATE:
				Intent intent = new Intent(this,CreateReportActivity.class);
				startActivityForResult(intent, RECORDER_MANAGER_REQUEST_ACTIVITY_CREATE);
				break;
				
			}
		}else{
			switch(order){
			case MENU_ITEM_SELECT_ALL:
				Log.d(TAG,"patientAdapter.getListIDs().size() = "+patientAdapter.getListIDs().size());
	    		Log.d(TAG,"patientInfoArr.size() = "+patientInfoArr.size());
	    		// Toggle: unless every shown record is selected, select all, otherwise clear. E.g.
	    		// 2 of 5 selected selects all 5, and 5 of 5 clears them.
	    		if(patientAdapter.getListIDs().size() != patientInfoArr.size()){
	    			patientAdapter.addAllListIDs();
	    			for(int j =0;j<patientListView.getChildCount();j++){
	    				View view = patientListView.getChildAt(j);
	    				CheckBox checkBox = (CheckBox)view.findViewById(R.id.delete_check);
	    				checkBox.setChecked(true);
	    			}
	    		}else{
	    			patientAdapter.clearListIDs();
	    			for(int j =0;j<patientListView.getChildCount();j++){
	    				View view = patientListView.getChildAt(j);
	    				CheckBox checkBox = (CheckBox)view.findViewById(R.id.delete_check);
	    				checkBox.setChecked(false);
	    			}
	    		}
				break;
				
			case MENU_ITEM_DELETE:
				final List<String> listIDs = patientAdapter.getListIDs();
				// Nothing is asked or deleted without a non-empty selection; an empty one only
				// shows a toast.
				if(listIDs != null && ( ! listIDs.isEmpty())){
					Log.d(TAG,"delete number list: " + listIDs.toString());
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.hint);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//udpate image
							PhotoCollectActivity.isNeedUpdateImage = true;
							
							// Opens its own database handle, kept open for the reload below and
							// closed at the end.
							SQLiteDatabase db = new PatientInfoDB(RecorderManagerActivity.this).getWritableDatabase();
							
							// The selection is read again at the moment OK is pressed.
							List<String> listIDs = patientAdapter.getListIDs();
							Log.d(TAG,"size =  " + listIDs.size());
							for(int i = 0;i<listIDs.size();i++){
								Log.d(TAG,"i = " + i + "    size =  " + listIDs.get(i));
								// Rows are deleted by patient ID, then the photo folder under
								// MicroHfcUtil.DIRECTORY named after that ID. Its files are
								// removed first because File.delete removes a directory only when
								// it is empty.
								db.delete(PatientInfoDB.DB_TABLE_NAME, PatientInfoDB.DB_PATIENT_ID+"=?",new String[]{listIDs.get(i)});
								//get the photo files of the patient
								String folderNameStr = MicroHfcUtil.DIRECTORY+"/"+listIDs.get(i);
								Log.d(TAG,"--- delete folderName = " + folderNameStr);
								File folderDir =  new File(folderNameStr);
								
								if(folderDir != null && folderDir.exists()){
									File[] photoFiles = folderDir.listFiles();
									
									for (int j = 0; j < photoFiles.length; j++) {
										photoFiles[j].delete();
									}
									
									folderDir.delete();
								}
								
							}
							
							//fix patient list view
							PatientInfo patientInfo;
							
							patientInfoArr = new ArrayList<PatientInfo>();
							
							allPatientInfoArr = new ArrayList<PatientInfo>();
							
							Cursor cursor = db.query(PatientInfoDB.DB_TABLE_NAME, null, null,
									null, null, null, null);
							
							int patientName_index = cursor.getColumnIndex(PatientInfoDB.DB_PATIENT_NAME);
							 
							int patientNumber_index = cursor.getColumnIndex(PatientInfoDB.DB_PATIENT_ID);
							int radomID_index = cursor.getColumnIndex(PatientInfoDB.DB_RANDOM_ID);
							int isMale_index = cursor.getColumnIndex(PatientInfoDB.DB_IS_MALE);
							
							// Same reload as UpdateDataFromDb, done on the database handle that is
							// still open.
							cursor.moveToLast();
							 while (!(cursor.isBeforeFirst()))
							 {
								patientInfo = new PatientInfo(cursor.getString(patientName_index),cursor.getString(patientNumber_index),
										cursor.getString(radomID_index),cursor.getInt(isMale_index) == 1);
								
								patientInfoArr.add(patientInfo);
								allPatientInfoArr.add(patientInfo);
								cursor.moveToPrevious();
							 }
							
							// The new adapter shows every record. Clearing the search text
							// afterwards may fire the watcher, whose empty-text search also lists
							// every record.
							patientAdapter = new PatientAdapter(RecorderManagerActivity.this,allPatientInfoArr,false);
							patientListView.setAdapter(patientAdapter);
							cursor.close();
							db.close();
							searchView.setText("");
							isMulChoice = false;
							MicroHfcUtil.displayOwnToast(RecorderManagerActivity.this, R.string.patient_record_deleted);
						}
					});
					builder.setNegativeButton(R.string.cancle, null);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(R.string.confirm_delete_the_patient_info);
					builder.show();
				}else{
					MicroHfcUtil.displayOwnToast(this, R.string.patient_item_is_empty);
				}
				
				break;
			}
		}
		
		return false;
		
	}
           
}
