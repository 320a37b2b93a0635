/*
 * Shows photos saved under MicroHfcUtil.DIRECTORY grouped by patient folder, lets the user select,
 * delete, share or print them, and pairs over Wi-Fi with a handset that sends new pictures.
 * Pairing runs as a chain of threads: SendServerThread broadcasts a UDP probe each second,
 * ReceiveServerThread waits for an "HFC" reply and records its address, ipInfoHandler starts
 * SocketRunnable to open the Client connection, and connectHandler then starts checkImage to
 * receive pictures. Worker threads reach the UI only through the Handlers, which post UI changes
 * or send broadcasts that photoBroadCastReceiver handles while resumed and onPauseReceiver handles
 * while paused. The selection is the static PhotoListAdapter.deleteLists of "folder/file" paths
 * relative to the photo directory, and photoMenuButton's visibility marks selection mode.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bellevan.Util.GlobeDefine;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.db.PatientInfoDB;
import com.bellevan.detail.PhotoListAdapter;
import com.bellevan.info.FolderInfo;
import com.bellevan.wifi.Client;
import com.bellevan.wifi.ClientInfo;
import com.bellevan.wifi.HFCInfo;
import com.bellevan.wifi.PicContent;
import com.bellevan.wifi.ReqPatientInfo;
import com.bellevan.wifi.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class PhotoCollectActivity extends Activity implements
		PhotoListAdapter.photoListCallBack, PopupMenu.OnMenuItemClickListener, View.OnClickListener {
	public static String TAG ="PhotoCollectActivity";
	
	/**
	 * menuItemClick refuses to share when more than this many photos are selected.
	 */
	public static final int PHOTO_SHARE_MAX_NUMBER = 9;
	public static final int PHOTO_PRINT_MAX_NUMBER = 2;
	/**
	 * Destination port of the discovery datagrams sent by SendServerThread.
	 */
	public static final int PORT = 20480;// 广播端口号
	/**
	 * Local port ReceiveServerThread binds to wait for the handset's "HFC" reply.
	 */
	public static final int PORT_RECEIVE = 20560;
	/**
	 * Sent to infoHandler once the reply has set aimIp, which starts the TCP connect.
	 */
	public static final int MSG_IP_INFO_UPDATE = 100;
	
	/**
	 * These orders are compared with MenuItem.getOrder() in menuItemClick, so the item orders in
	 * the photo_menu resource must match them.
	 */
	public static final int PHOTO_MENU_ORDER_SELECT_ALL = 0;
	public static final int PHOTO_MENU_ORDER_DELETE = 1;
	public static final int PHOTO_MENU_ORDER_SHARE = 2;
	public static final int PHOTO_MENU_ORDER_PRINT = 3;
	
	/**
	 * onActivityResult reloads the list only for this request code with RESULT_OK.
	 */
	public static int PHOTO_COLLECT_ACTIVITY_REQUSET_CODE=100;
	/**
	 * Checked and cleared in onResume; when true the list is reloaded from disk on return.
	 */
	public static boolean isNeedUpdateImage = false;
	
	private ListView listView = null;
	private TextView textView = null;
	private PopupMenu mPopupMenu = null;
	private ImageButton photoMenuButton = null;
	private ImageButton wifiEnableButton = null;
	private TextView debugText = null;
	
	private PhotoListAdapter photoListAdapter = null;
	private List<FolderInfo> folderInfos = null;
	
	private WifiUtil wifiUtil = null;
	
	private Thread receiveServerThread = null;
	private Thread serverThread = null;
	private Client client = Client.getInstance();
	/**
	 * Becomes true once the connection succeeds and gates the patient info request on
	 * reConnectAction; cleared on disconnect.
	 */
	private boolean readyReceive = false;
	
	private photoBroadCastReceiver mBroadCastReceiver = new photoBroadCastReceiver();
	/**
	 * Registered only while paused in period 2, and null otherwise, so onResume and onDestroy test
	 * it before unregistering.
	 */
	private onPauseReceiver onPauseReceiver_2 = null;
	private mediaStateReceiver mediaReceiver = null;
	/**
	 * Set by a refresh broadcast received while paused, so onResume reloads the list once.
	 */
	private boolean isNeedUpdateUi = false;
	/**
	 * Held only while ReceiveServerThread waits for one datagram and released after it is handled.
	 */
	private WifiManager.MulticastLock lock = null;
	/**
	 * Shared by ReceiveServerThread, ipInfoHandler and onDestroy; closing it makes a blocked
	 * receive throw, which ends the listening thread.
	 */
	private DatagramSocket datagramSocket = null;


	/**
	 * Loop flags: isNeedSend keeps SendServerThread broadcasting, isNeedReceive keeps
	 * ReceiveServerThread listening; both go false when the "HFC" reply arrives.
	 */
	private boolean isNeedSend = true;
	private boolean isNeedReceive = true;
	/**
	 * Replaced by the source address of the "HFC" reply before connect() uses it.
	 */
	private String aimIp = "192.168.1.1";
	/**
	 * Where the search for a handset is sent: every device of the network.
	 */
	public static String searchIp = "255.255.255.255";
	/**
	 * Created as the activity is built, so its messages are handled on the main thread.
	 */
	private ipInfoHandler infoHandler = new ipInfoHandler();

	/**
	 * Set false in onPauseReceiver after a new patient info request is sent; the checkImage loop
	 * then treats the next reply as the handshake answer and sets it back to true.
	 */
	volatile boolean dis = true;
	// 连接线程的消息
	@SuppressLint("HandlerLeak")
	private Handler connectHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// getBoolean gives false when the key is absent, so sendEmptyMessage(0) from
			// checkImage takes the failure branch.
			boolean connect = msg.getData().getBoolean("connect");
			if (connect) {
				readyReceive = true;
				// 开启一个线程 用来站监听消息
				new Thread(new Runnable() {
					public void run() {
						checkImage();
					}
				}).start();
			} else {
				Log.d(TAG, "connect failed");
				debugText.setText(R.string.please_connect_the_hand_machine);
				setAlertDialog(PhotoCollectActivity.this, getResources()
						.getString(R.string.connect_fail));
				client.close();
				wifiEnableButton.setImageDrawable(getResources().getDrawable(
						R.drawable.wifi_disable));
				// Enabled again so the user can retry; onClick disabled it when the search
				// started.
				wifiEnableButton.setEnabled(true);
			}
		}

	};

	// 连接线程的消息
	@SuppressLint("HandlerLeak")
	private Handler disConnectHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String connect = msg.getData().getString("connectState");
			Log.d(TAG, "disConnectHandler ---- connect = " + connect);
			// Only the "disconnect" state is acted on; any other string is logged and ignored.
			if (connect.equals("disconnect")) {
				Log.d(TAG, "disConnectHandler ---- disconnect");
				client.close();
				Client.connected = false;
				debugText.setText(R.string.please_connect_the_hand_machine);
				wifiEnableButton.setImageDrawable(getResources().getDrawable(
						R.drawable.wifi_disable));
				Intent intent = new Intent(MicroHfcUtil.disconnectAction);
				PhotoCollectActivity.this.sendBroadcast(intent);
			}

		}

	};

	// 发送刷新UI指令的handler
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String action = msg.getData().getString("action");

			Log.d(TAG, "refreshHandler -- handMessage action = " + action);
			Intent intent = new Intent();
			// Each check is independent; "refresh" leads to a list reload, "begin" and "end"
			// change the status text, "disconnect" reports a failed transfer.
			if (action.equals("refresh")) {
				intent.setAction(MicroHfcUtil.refreshAction);
			}

			if (action.equals("begin")) {
				intent.setAction(MicroHfcUtil.recBeginAction);
			}

			if (action.equals("end")) {
				intent.setAction(MicroHfcUtil.recEndAction);
			}

			if (action.equals("disconnect")) {
				intent.setAction(MicroHfcUtil.recDisconAction);
			}

			PhotoCollectActivity.this.sendBroadcast(intent);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_collect);
		Log.d(TAG, "photoCollect onCreate");
		textView = (TextView) findViewById(R.id.noPhoto);
		listView = (ListView) findViewById(R.id.photoList);

		listView.setEmptyView(textView);
		// Width is the display width and height comes from MicroHfcUtil.getListHeight, fixed once
		// here.
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		lp.width = this.getWindowManager().getDefaultDisplay().getWidth();
		lp.height = MicroHfcUtil.getListHeight(this);
		listView.setLayoutParams(lp);

		debugText = (TextView) findViewById(R.id.debugTextView);
		wifiEnableButton = (ImageButton) findViewById(R.id.wifiButton);
		wifiEnableButton.setOnClickListener(this);
		photoMenuButton = (ImageButton) findViewById(R.id.photo_menu);
		photoMenuButton.setVisibility(View.INVISIBLE);
		photoMenuButton.setOnClickListener(this);

		wifiUtil = WifiUtil.getInstance(PhotoCollectActivity.this);
		
		// Reloads the list whenever storage is mounted or unmounted; the "file" scheme is needed
		// because these media broadcasts carry file data URIs and would not match the filter
		// without it.
		mediaReceiver = new mediaStateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addDataScheme("file");
		this.registerReceiver(mediaReceiver, intentFilter);

		WifiManager wifimanage = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);// 获取wifi管理服务
		// Only created here; ReceiveServerThread acquires and releases it around each datagram
		// receive.
		lock = wifimanage.createMulticastLock("testwifi"); // 创建一个MulticastLock,锁名testwifi

		UpdatePhotoAdapter();
		

		// In handset period 1 the Wi-Fi button and status text are hidden, so pairing cannot be
		// started from this screen.
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1){
			debugText.setVisibility(View.INVISIBLE);
			wifiEnableButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@SuppressLint("NewApi")
	private void showPopup(View v) {
		// The first item reads "select none" when the selection already covers every photo on
		// disk: with folders of 2, 1 and 4 files, GetPhotoNumber is 7, and 7 selected paths show
		// "select none".
		mPopupMenu = new PopupMenu(this, v);
		mPopupMenu.setOnMenuItemClickListener(PhotoCollectActivity.this);
		MenuInflater inflater = mPopupMenu.getMenuInflater();
		inflater.inflate(R.menu.photo_menu, mPopupMenu.getMenu());
		MenuItem menuItem = mPopupMenu.getMenu().getItem(0);
		if (GetPhotoNumber() == PhotoListAdapter.deleteLists.size()) {
			menuItem.setTitle(R.string.select_none);
		} else {
			menuItem.setTitle(R.string.select_all);
		}

		mPopupMenu.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult --- requestCode = "+requestCode+"  resultCode = "+resultCode);
		if(requestCode == PHOTO_COLLECT_ACTIVITY_REQUSET_CODE){
			if(resultCode == RESULT_OK){
				UpdatePhotoAdapter();

			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Rescans the disk, clears the selection and installs a new adapter, so any refresh also ends
	 * the user's current selection.
	 */
	public void UpdatePhotoAdapter() {
		Log.d("devlog", "PhotoCollectActivity ---- UpdatePhotoAdapter");
		getFileNameList();
		if(PhotoListAdapter.deleteLists != null){
			PhotoListAdapter.deleteLists.clear();
		}
		photoListAdapter = new PhotoListAdapter(this,folderInfos);
		photoListAdapter.SetPhotoListCallBack(this);
		listView.setAdapter(photoListAdapter);
	}
	
	@Override
	public void OnLongClick() {
		Log.d(TAG, "listView.getChildCount() = "+listView.getChildCount());
		photoListAdapter.setShowCheckBox(true);
		setGrideSelectDisplay(true,false);
		photoMenuButton.setVisibility(View.VISIBLE);
	}


	public void getFileNameList(){
		// folderInfos stays null when the directory does not exist, which GetPhotoNumber checks
		// for.
		folderInfos = null;
   	 	File file = new File(MicroHfcUtil.DIRECTORY);
    	if (file.exists()) {
       	 	File[] files = file.listFiles();
       	 	folderInfos = new ArrayList<FolderInfo>();
       	 	PatientInfoDB dbService = new PatientInfoDB(PhotoCollectActivity.this);
       	 	SQLiteDatabase db = dbService.getWritableDatabase();
       	 	for (int i = files.length - 1; i >= 0; i--) {
       	 		if (files[i].isDirectory()) {
       	 			// Empty folders are skipped, so a patient whose photos were all deleted
       	 			// disappears on the next scan.
       	 			if(files[i].list().length > 0){
       	 				FolderInfo folderInfo = new FolderInfo();
       	 				folderInfo.setFolderName(files[i].getName());
       	 				folderInfo.setFolderTime(files[i].lastModified());
       	 				// The folder name is looked up as a patient id; with a matching row the
       	 				// patient's name is shown, otherwise the folder name itself.
       	 				Cursor cursor = db.query(PatientInfoDB.DB_TABLE_NAME, null, PatientInfoDB.DB_PATIENT_ID+"=?", new String[]{files[i].getName()}, null, null, null);
       	 				int count = cursor.getCount();
       	 				if(count == 0){
       	 					folderInfo.setDisplayName(files[i].getName());
       	 				}
       	 				else {
       	 					cursor.moveToFirst();
       	 					folderInfo.setDisplayName(cursor.getString(cursor.getColumnIndex(PatientInfoDB.DB_PATIENT_NAME)));
       	 				}
       	 				cursor.close();
       	 				folderInfos.add(folderInfo);
       	 			}
           	 	}
        	}
        	db.close();
        	
        	if(!folderInfos.isEmpty()){
	        	// Sorts newest first by folder modification time, e.g. times 200 and 100 give the
	        	// 200 folder first; the sort is stable, so equal times keep the reversed listFiles
	        	// order of the loop above.
	        	Collections.sort(folderInfos, new Comparator<FolderInfo>() { 
	    			
	    			public int compare(FolderInfo o1, FolderInfo o2) { 
	    				return Long.compare(o2.getFolderTime(), o1.getFolderTime());
	    			} 
	    		});
        	}

        }
	}


	@Override
	public void onBackPressed() {
		if(photoMenuButton.getVisibility() == View.VISIBLE){
			photoListAdapter.setShowCheckBox(false);
			Log.d(TAG, "listView.getChildCount() = "+listView.getChildCount());
			setGrideSelectDisplay(false, false);
			photoMenuButton.setVisibility(View.INVISIBLE);
			PhotoListAdapter.deleteLists.clear();
			Log.d(TAG, "onBackPressed  PhotoListAdapter.deleteLists.clear()");
		}
		else {
			super.onBackPressed();
		}
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isHandle=false;
		Log.d(TAG, "keyCode = "+keyCode);
		// Only when Build.MANUFACTURER equals the string tested here does the hardware menu key
		// open the popup, and only in selection mode.
		if(keyCode == KeyEvent.KEYCODE_MENU && "samsung".equals(Build.MANUFACTURER)){
			if(photoMenuButton.getVisibility() == View.VISIBLE){
				showPopup(photoMenuButton);
				isHandle = true;
			}
			else {
				isHandle = super.onKeyUp(keyCode, event);
			}
		}
		else {
			isHandle = super.onKeyUp(keyCode, event);
		}
		return isHandle;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Cleared on each preparation, so the options menu has items only while selection mode is
		// on.
		menu.clear();

		if(photoMenuButton.getVisibility() == View.VISIBLE){
			getMenuInflater().inflate(R.menu.photo_menu, menu);
			MenuItem menuItem = menu.getItem(0);
			if(GetPhotoNumber() == PhotoListAdapter.deleteLists.size()){
				menuItem.setTitle(R.string.select_none);
			}
			else {
				menuItem.setTitle(R.string.select_all);
			}
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuItemClick(item.getOrder());
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles both the popup and the options menu by item order; returns false on every path.
	 */
	public boolean menuItemClick(int order){
		switch (order) {
		case PHOTO_MENU_ORDER_SELECT_ALL:
			Log.d(TAG, "PHOTO_MENU_ORDER_SELECT_ALL  PhotoListAdapter.deleteLists.clear()");
			boolean isSelectAll = true;
			// Toggles: if not every photo is selected, every file of every listed folder is added
			// as "folder/file"; if every photo is, the selection is emptied.
			if(PhotoListAdapter.deleteLists.size() != GetPhotoNumber()){
				PhotoListAdapter.deleteLists.clear();
				for(int i=0;i<folderInfos.size();i++){
					File file = new File(MicroHfcUtil.DIRECTORY + "/"+folderInfos.get(i).getFolderName());
					String[] files = file.list();
					for(int j=0;j<files.length;j++){
						PhotoListAdapter.deleteLists.add(folderInfos.get(i).getFolderName()+"/"+files[j]);
					}
				}
				isSelectAll = true;
				setGrideSelectDisplay(true, isSelectAll);
			}
			else {
				PhotoListAdapter.deleteLists.clear();
				isSelectAll = false;
				setGrideSelectDisplay(true, isSelectAll);
			}
			
			break;

		case PHOTO_MENU_ORDER_DELETE:
			// After confirmation each selected path under the photo directory is deleted if
			// present, then the list is rebuilt and selection mode ends.
			if(PhotoListAdapter.deleteLists != null && !PhotoListAdapter.deleteLists.isEmpty()){
				Log.d(TAG, "delete number list: "+PhotoListAdapter.deleteLists.toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(PhotoCollectActivity.this);
				builder.setTitle(R.string.hint);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								for (int i = 0; i < PhotoListAdapter.deleteLists.size(); i++) {
									File file = new File(
											MicroHfcUtil.DIRECTORY
													+ "/" + PhotoListAdapter.deleteLists.get(i));
									if (file.exists()) {
										file.delete();
									}
								}
								PhotoListAdapter.deleteLists.clear();
								Log.d(TAG,"PHOTO_MENU_ORDER_DELETE  PhotoListAdapter.deleteLists.clear()");
								MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.photo_deleted);
								UpdatePhotoAdapter();
								photoMenuButton.setVisibility(View.INVISIBLE);

							}
						});
				builder.setNegativeButton(R.string.cancle, null);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(R.string.confirm_delete_the_pictures);
				builder.show();
			}
			else {
				MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.image_item_is_empty);
			}
			break;
		case PHOTO_MENU_ORDER_SHARE:
			Log.d(TAG, "share number list: "+PhotoListAdapter.deleteLists.toString());
			// Between 1 and PHOTO_SHARE_MAX_NUMBER paths are allowed; paths that getUriByPath
			// cannot map to a Uri are dropped, and the count of what is left picks ACTION_SEND for
			// one Uri or ACTION_SEND_MULTIPLE for several.
			if(PhotoListAdapter.deleteLists.size() == 0){
				MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.share_image_item_is_empty);
			}
			else if(PhotoListAdapter.deleteLists.size() > PHOTO_SHARE_MAX_NUMBER){
				MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.share_photo_max_toast);
			}
			else {
				ArrayList<Uri> list = new ArrayList<Uri>();
				for(int i=0;i<PhotoListAdapter.deleteLists.size();i++){
					Uri uri = MicroHfcUtil.getUriByPath(PhotoCollectActivity.this, MicroHfcUtil.DIRECTORY + "/" + PhotoListAdapter.deleteLists.get(i));
					Log.d(TAG, "uri = "+uri);
					if(uri != null){
						list.add(uri);
					}
				}
				
				if(list.size() == 0){
					MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.photo_not_found_in_db);
				}
				else if(list.size() == 1){
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, list.get(0));
					shareIntent.setType("image/*");
					startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
				} 
				else {
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
					shareIntent.setType("image/*");
					startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
				}
			}
			
			break;
		case PHOTO_MENU_ORDER_PRINT:
			Log.d(TAG, "print number list: "+PhotoListAdapter.deleteLists.toString());
			// One photo goes to PhotoPrintActivity, two go to JointPhotoActivity, more than two
			// are refused.
			if(PhotoListAdapter.deleteLists.size() == 0){
				MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.print_image_item_is_empty);
			}
			else if(PhotoListAdapter.deleteLists.size() == 1){
				Uri uri = MicroHfcUtil.getUriByPath(PhotoCollectActivity.this, MicroHfcUtil.DIRECTORY + "/" + PhotoListAdapter.deleteLists.get(0));
				if(uri == null){
					MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.photo_not_found_in_db);
				}
				else {
					Intent intent = new Intent(PhotoCollectActivity.this, PhotoPrintActivity.class);
					intent.putExtra("fileNames", uri);
	        		startActivity(intent);
				}
			}
			else if(PhotoListAdapter.deleteLists.size() == 2){
				// Both photos must come from the same patient folder, compared by the text before
				// the first "/": "P01/a.jpg" and "P02/b.jpg" differ and are refused.
				if(!PhotoListAdapter.deleteLists.get(0).split("/")[0].equals(PhotoListAdapter.deleteLists.get(1).split("/")[0])){
					MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.print_photo_patient);
				}
				else {
					Uri uri = null;
					ArrayList<Uri> list = new ArrayList<Uri>();
					for(int i=0;i<PhotoListAdapter.deleteLists.size();i++){
						uri = MicroHfcUtil.getUriByPath(PhotoCollectActivity.this, MicroHfcUtil.DIRECTORY + "/" + PhotoListAdapter.deleteLists.get(i));
						// If either path has no Uri the whole print is abandoned rather than
						// sending one photo.
						if(uri == null){
							MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.photo_not_found_in_db);
							return false;
						}
						else {
							Log.d(TAG, "uri = "+uri);
							list.add(uri);
						}
					}
					
					Intent intent = new Intent(PhotoCollectActivity.this, JointPhotoActivity.class);
					intent.putExtra("fileNames", list);
	        		startActivity(intent);
				}
			}
			else if(PhotoListAdapter.deleteLists.size() > 2){
				MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.print_photo_max_toast);
			}
			
			break;

		default:
			break;
		}
		return false;
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return menuItemClick(item.getOrder());
	}


	/**
	 * Counts files in each listed folder, reading the disk each time, so it reflects deletions
	 * made since the last scan.
	 */
	public int GetPhotoNumber(){
		int number = 0;
		
		if(folderInfos != null){
			for(int i=0;i<folderInfos.size();i++){
				File file = new File(MicroHfcUtil.DIRECTORY + "/"+folderInfos.get(i).getFolderName());
				String[] files = file.list();
				number += files.length;
			}
			return number;
		}
		else {
			return number;
		}
		
	}



	/**
	 * Changes only the child views the ListView and each GridView have laid out now; rows or cells
	 * not currently built are not touched here.
	 */
	public void setGrideSelectDisplay(boolean selectedDisplay, boolean selected){
		GridView gridView = null;
		for(int i=0;i<listView.getChildCount();i++){
			gridView = (GridView) listView.getChildAt(i).findViewById(R.id.photoGridView);
			Log.d(TAG, "gridView.getCount() = "+gridView.getCount());
			for(int j=0;j<gridView.getChildCount();j++){
				ImageView imageSelect = (ImageView) gridView.getChildAt(j).findViewById(R.id.id_item_select);
				if(selectedDisplay){
					imageSelect.setVisibility(View.VISIBLE);
					if(selected){
						imageSelect.setImageResource(R.drawable.pictures_selected);
					}
					else {
						imageSelect.setImageResource(R.drawable.picture_unselected);
					}
					
				}
				else {
					imageSelect.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.photo_menu:
				showPopup(v);
				break;
			case R.id.wifiButton:
				Log.d(TAG, "wifiButton  --- OnClick");
				// Not on Wi-Fi gives a toast; connected asks to disconnect; otherwise pairing
				// begins.
				if (!wifiUtil.isConnect()) {
					MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.please_connect_wifi);
				}
				else {
					Log.d(TAG, "OnClick wifiButton Client.connected = "+ Client.connected);
					if (Client.connected) {
						isNeedReceive = true;
						AlertDialog.Builder builderSet = new AlertDialog.Builder(
								PhotoCollectActivity.this);
						builderSet.setMessage(R.string.confirm_to_disconnect);
						builderSet.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										Client.connected = false;
										client.close();
										wifiEnableButton
												.setImageDrawable(getResources()
														.getDrawable(
														R.drawable.wifi_disable));
										debugText.setText(R.string.please_connect_the_hand_machine);
									}
								});
						builderSet.setNegativeButton(R.string.cancle, null);

						builderSet.show();

					}
					else {
						// 开启UDP广播监听线程
						isNeedReceive = true;
						// The listener thread is started before the broadcaster, and the button
						// stays disabled until connectHandler reports the outcome.
						receiveServerThread = new Thread(new ReceiveServerThread());
						receiveServerThread.start();
						isNeedSend = true;
						new Thread(new SendServerThread()).start();
						wifiEnableButton.setEnabled(false);
					}
				}
				break;
			default:
				break;
		}
		
	}
	
	private void setAlertDialog(Context context, String title) {

		new AlertDialog.Builder(context).setMessage(title)
				.setPositiveButton(R.string.confirm, null).show();

	}


	protected void onPause() {
		// The main receiver is swapped for onPauseReceiver in period 2, so connection events are
		// still handled while another screen is in front.
		Log.d(TAG, "PhotoCollectActivity onPause");
		unregisterReceiver(mBroadCastReceiver);
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_2){
			onPauseReceiver_2 = new onPauseReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(MicroHfcUtil.reConnectAction);
			intentFilter.addAction(MicroHfcUtil.disconnectAction);
			intentFilter.addAction(MicroHfcUtil.recEndAction);
			intentFilter.addAction(MicroHfcUtil.disconnectAction);
			intentFilter.addAction(MicroHfcUtil.refreshAction);
			registerReceiver(onPauseReceiver_2, intentFilter);
		}
		isNeedUpdateUi = false;
		super.onPause();

	}


	protected void onResume() {
		Log.d(TAG, "PhotoCollectActivity onResume");
		
		// Undoes the swap made in onPause before registering the main receiver again.
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_2){
			if(onPauseReceiver_2 != null){
				unregisterReceiver(onPauseReceiver_2);
				onPauseReceiver_2 = null;
			}
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MicroHfcUtil.refreshAction);
		intentFilter.addAction(MicroHfcUtil.recBeginAction);
		intentFilter.addAction(MicroHfcUtil.recEndAction);
		intentFilter.addAction(MicroHfcUtil.disconnectAction);
		intentFilter.addAction(MicroHfcUtil.recDisconAction);
		registerReceiver(mBroadCastReceiver, intentFilter);
		
		// Only the enabled icon is set here; the disabled icon is set where the connection ends.
		if(Client.connected){
			wifiEnableButton.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_enable));
		}
		// Reloads once if either flag was set while away, clearing both first.
		if(isNeedUpdateUi || isNeedUpdateImage){
			isNeedUpdateImage = false;
			isNeedUpdateUi = false;
			UpdatePhotoAdapter();
		}
		super.onResume();
	}
	protected void onDestroy() {
		// 关闭客户端
		Log.d(TAG, "PhotoCollectActivity onDestroy");
		// Marks the client closed, stops the broadcaster through isNeedSend and closes the
		// discovery socket so a blocked receive ends.
		Client.connected = false;
		client.close();
		if(serverThread != null){
			serverThread.interrupt();
		}
		isNeedSend = false;
		if(datagramSocket != null){
			Log.d(TAG, "datagramSocket close");
			datagramSocket.close();
		}
		
		// The media receiver lives from onCreate to here; the paused receiver is removed too if
		// still registered.
		this.unregisterReceiver(mediaReceiver);
		if(onPauseReceiver_2 != null){
			unregisterReceiver(onPauseReceiver_2);
		}
		super.onDestroy();
	}

	private class photoBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive --- action = "+intent.getAction());
			// Handles each action checked below while resumed; a refresh also leaves selection
			// mode because the adapter is rebuilt.
			if(intent.getAction().equals(MicroHfcUtil.refreshAction)){
				UpdatePhotoAdapter();
				photoMenuButton.setVisibility(View.INVISIBLE);
			}
			
			if(intent.getAction().equals(MicroHfcUtil.disconnectAction)){
				Log.d(TAG, "photoBroadCastReceiver onReceive --- disconnectAction ----");
				readyReceive = false;
				debugText.setText(R.string.please_connect_the_hand_machine);
				setAlertDialog(context, getResources().getString(R.string.connect_cut_off));
			}
			
			if(intent.getAction().equals(MicroHfcUtil.recBeginAction)){
				debugText.setText(R.string.receiving_photo);
			}
			
			if(intent.getAction().equals(MicroHfcUtil.recEndAction)){
				debugText.setText(R.string.waiting_receive_photo);
				MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.photo_receive_finish);
			}
			
			if(intent.getAction().equals(MicroHfcUtil.recDisconAction)){
				debugText.setText(R.string.waiting_receive_photo);
				MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.photo_receive_fail);
			}
		}
	}
	
	private class onPauseReceiver extends BroadcastReceiver{
		
		/**
		 * Paused handling: a refresh is deferred to onResume, the end of a transfer still shows a
		 * toast, and a disconnect resets the connection state without a dialog.
		 */
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onPauseReceiver ---  action = "+intent.getAction());
			if(intent.getAction().equals(MicroHfcUtil.recEndAction)){
				MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.photo_receive_finish);
			}
			if(intent.getAction().equals(MicroHfcUtil.refreshAction)){
				isNeedUpdateUi = true;
			}
			if(intent.getAction().equals(MicroHfcUtil.reConnectAction)){
				// Sends a new patient info request with code 0x1002 and sets dis false, so the
				// checkImage loop checks the next reply for the 0x2002 answer.
				if(readyReceive){
					dis = false;
					ReqPatientInfo reqPatientInfo = new ReqPatientInfo(0x1002, "", "");
					byte[] tmp = reqPatientInfo.serialize(reqPatientInfo);
					
					
					connectHandler.post(new Runnable() {
						public void run() {
							debugText.setText(R.string.send_patient_info);
						}
					});
					client.send(tmp);
				}
			}
			
			if(intent.getAction().equals(MicroHfcUtil.disconnectAction)){
				Log.d(TAG, "onPauseReceiver --- disconnetAction ---- wifiDisable");
				Client.connected = false;
				readyReceive = false;
				debugText.setText(R.string.please_connect_the_hand_machine);
				wifiEnableButton
						.setImageDrawable(getResources().getDrawable(
								R.drawable.wifi_disable));
			}
		}
		
	}
	
	private class mediaStateReceiver extends BroadcastReceiver{

		/**
		 * Any mount or unmount rescans the photo directory.
		 */
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mediaStateReceiver ---  action = "+intent.getAction());
			UpdatePhotoAdapter();
		}
		
	}
	/**
	 * Runs on a worker thread after connect(): sends a patient info request with code 0x1002 and
	 * waits for a reply with command 0x2002 before reporting success and entering the receive
	 * loop.
	 */
	private void checkImage() {

		// 发送获取用户列表ID
		ReqPatientInfo reqPatientInfo = new ReqPatientInfo(0x1002, "", "");
		byte[] tmp = reqPatientInfo.serialize(reqPatientInfo);
		
		
		connectHandler.post(new Runnable() {
			public void run() {
				debugText.setText(R.string.send_patient_info);
			}
		});
		client.send(tmp);
		HFCInfo hfcInfo2 = new HFCInfo();
		byte[] rec = client.receive();
		// A missing or other reply takes connectHandler's failure path: an empty message reads as
		// connect false, so the client is closed and the wifi button enabled again.
		if(rec == null){
			Log.e(TAG, "checkImage rec == null");
			connectHandler.sendEmptyMessage(0);
			return;
		}
		hfcInfo2.unSerialize(rec, hfcInfo2);
		if (hfcInfo2.getCmd() != 0x2002) {
			Log.e(TAG, "checkImage hfcInfo2.getCmd() != 0x2002");
			connectHandler.sendEmptyMessage(0);
			return;
		}
		
		connectHandler.post(new Runnable() {
			public void run() {
				// 连接成功的提示
				Client.connected = true;
				debugText.setText(R.string.waiting_receive_photo);
				setAlertDialog(PhotoCollectActivity.this, getResources()
						.getString(R.string.connect_success));
				wifiEnableButton.setEnabled(true);

				wifiEnableButton
						.setImageDrawable(getResources().getDrawable(
								R.drawable.wifi_enable));
			}
		});
		
		
		// Each pass blocks for one message; while dis is false the reply is checked as a
		// handshake, a 0x2002 answer restores the connected state and continues, and anything else
		// ends the method without a disconnect message.
		while (true) {
			byte[] bytes = client.receive();
			Log.d(TAG, "checkImage --- while (true) dis = "+dis);
			if (!dis) {
				HFCInfo hfcInfo3 = new HFCInfo();
				if (null != bytes) {
					hfcInfo3.unSerialize(bytes, hfcInfo3);
					// 如果连接上手机利用接收写服务接收手机端发来的文件
					if (hfcInfo3.getCmd() == 0x2002) {
						connectHandler.post(new Runnable() {
							public void run() {

								// 连接成功的提示
								debugText.setText(R.string.waiting_receive_photo);
								setAlertDialog(PhotoCollectActivity.this,
										getResources().getString(
												R.string.connect_success));

								wifiEnableButton.setEnabled(true);
								Client.connected = true;
								wifiEnableButton
										.setImageDrawable(getResources()
												.getDrawable(
														R.drawable.wifi_enable));
							}
						});
						dis = true;
						continue;
					}
				}
				return;
			}else{
				// In normal mode a null receive means the link is gone, which leaves the loop and
				// sends the disconnect message.
				if(bytes == null){
					break;
				}
			}
			PicContent picContent = new PicContent();
			picContent.unSerialize(bytes, picContent);
			Log.d(TAG, "picContent.getCmd() = "+picContent.getCmd());
			// Command 0x1006 starts a picture; client.receiveImg reads it and reports progress
			// through refreshHandler.
			if (picContent.getCmd() == 0x1006) {
				// Under 8 MiB (8*1024*1024 = 8388608 bytes) of free space the picture is not
				// received and only a toast is shown.
				if(MicroHfcUtil.getAvailableSpace() < 8*1024*1024){
					connectHandler.post(new Runnable() {
						@Override
						public void run() {
							MicroHfcUtil.displayOwnToast(PhotoCollectActivity.this, R.string.storage_not_enough);
						}
					});
				}
				else {
					client.receiveImg(picContent, refreshHandler,null);
				}
			} else {
				// Any other command is taken as the end of the session.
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

	/**
	 * 连接手机
	 * 
	 */
	public boolean connect() {
		// Runs on SocketRunnable's thread and blocks: opens the client to aimIp on port 8080,
		// sends a 0x1001 ClientInfo record, and returns true only when the reply's command is
		// 0x2001.
		boolean isConnect = false;
		
		ClientInfo clientInfo = new ClientInfo(0x1001, "", "", aimIp,
				"255.255.255.0", "hfc_android_v1.0", 0);
		byte[] buff = clientInfo.serialize(clientInfo);

		connectHandler.post(new Runnable() {
			public void run() {
				// 给用户进行提示
				debugText.setText(R.string.be_initing);
			}
		});

		if (client.init(this, aimIp, 8080)) {

			connectHandler.post(new Runnable() {

				public void run() {
					// 给用户进行提示
					debugText.setText(R.string.authentication_client);
				}
			});

			client.send(buff);
			HFCInfo hfcInfo = new HFCInfo();
			byte[] rec = client.receive();
			if (rec != null) {
				hfcInfo.unSerialize(rec, hfcInfo);
				if (hfcInfo.getCmd() == 0x2001) {
					isConnect = true;
				}
			}

		}
		return isConnect;

	}

	/**
	 * Binds PORT_RECEIVE and reads datagrams into one reused 255-byte buffer until the text "HFC"
	 * arrives; the sender's address becomes aimIp and infoHandler is told to connect.
	 */
	public class ReceiveServerThread implements Runnable {

		public void run() {

			byte[] message = new byte[255];
			try {
				// If the port cannot be bound, the SocketException ends the thread with only a log
				// line.
				datagramSocket = new DatagramSocket(PORT_RECEIVE);
				DatagramPacket datagramPacket = new DatagramPacket(message,
						message.length);
				try {
					while (isNeedReceive) {
						lock.acquire();
						Log.d(TAG, "ServerThread receive start");
						datagramSocket.receive(datagramPacket);
						Log.d(TAG, "ServerThread receive end");
						// Only the bytes of this datagram are decoded, and trim drops surrounding
						// whitespace, so "HFC\n" still matches.
						String strMsg = new String(datagramPacket.getData(), 0, datagramPacket.getLength())
								.trim();
						Log.d(TAG, "test  " + datagramPacket.getAddress().getHostAddress() + ": " + strMsg);

						if ("HFC".equals(strMsg)) {
							// Clearing both flags ends this loop after the current pass and stops
							// the broadcaster.
							isNeedReceive = false;
							isNeedSend = false;
							aimIp = datagramPacket.getAddress().getHostAddress();
							infoHandler.sendEmptyMessage(MSG_IP_INFO_UPDATE);
						}
						lock.release();
					}
				} catch (IOException e) {
					Log.d(TAG, "ServerThread receive IOException");
					// A receive that fails, such as after the socket is closed in onDestroy, still
					// releases the lock taken for it.
					lock.release();
				}
			} catch (SocketException e) {
				Log.d(TAG, "ServerThread receive SocketException");
			}
		}

	}
	
	/**
	 * Runs on the main thread: closes the discovery socket, then starts SocketRunnable to open the
	 * TCP connection.
	 */
	public class ipInfoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "ipInfoHandler handleMessage msg.what = "+msg.what);
			if (msg.what == MSG_IP_INFO_UPDATE) {
				datagramSocket.close();
				serverThread = new Thread(new SocketRunnable());
				serverThread.start();
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Broadcasts the text "Hello World!" to searchIp on PORT once a second until isNeedSend goes
	 * false; each send opens and closes its own socket.
	 */
	public class SendServerThread implements Runnable {
		public void send(String message){
			if (message == null) {
				message = "Hello World!";
			}
			Log.d(TAG, "UDP send message:  "+message);
			DatagramSocket sendSocket = null;
			try {
				sendSocket = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
			}
	        InetAddress local = null;
			try {
				local = InetAddress.getByName(searchIp);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
	        int msg_length = message.length();
	        byte[] messageByte = message.getBytes();
	        DatagramPacket p = new DatagramPacket(messageByte, msg_length, local, PORT);
	        try {
				sendSocket.send(p);
				sendSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			while (isNeedSend) {
				send(null);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Reports connect()'s result to connectHandler as the "connect" boolean, which starts
	 * checkImage on success.
	 */
	class SocketRunnable implements Runnable {
		public void run() {
			Bundle bundle = new Bundle();
			if (!connect()) {
				bundle.putBoolean("connect", false);
			} else {
				bundle.putBoolean("connect", true);
			}

			// 把bundle设置到msg里去
			Message msg = new Message();
			msg.setData(bundle);
			connectHandler.sendMessage(msg);
		}

	}
	
	/**
	 * Runs checkImage and discards any exception it throws.
	 */
	Runnable receiveImg = new Runnable() {

        @Override
        public void run() {
            try {
            	checkImage();
            } catch (Exception e) {
            }
        }
    };
    Thread thread = new Thread(receiveImg);
	
}
