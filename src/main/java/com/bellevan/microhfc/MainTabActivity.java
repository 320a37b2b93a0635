/*
 * Hosts four tab screens whose icons depend on the locale and on
 * GlobeDefine.USE_FOR_HANDSET_PERIOD, and in period 1 runs a background UDP listener that records
 * the hosts it hears from. onCreate builds the tabs, selects the saved tab, creates the multicast
 * lock and starts ReceiveServerThread. Both onCreate and onTabChanged call updateTab to swap the
 * selected and plain icons. The listener thread writes the static handsetIpArr and passes an "ERR"
 * notice to msgHandler, which sends a disconnect broadcast on the main thread. onDestroy closes
 * the socket to end the blocking receive, then resets the static state.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TabHost;

import com.bellevan.Util.GlobeDefine;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.detail.PhotoListAdapter;
import com.bellevan.wifi.Client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
	public static String TAG = "MainTabActivity";

	/**
	 * Tab indices; they must match the order of the initTab calls in onCreate, because updateTab
	 * switches on each child's position.
	 */
	public final static int MAIN_TAB_CLOUD		= 0;// 远程云
	public final static int MAIN_TAB_PATIENT 	= 1;// 病例管理
	public final static int MAIN_TAB_PHOTO 	= 2;// 照片管理
	public final static int MAIN_TAB_SETTING   = 3;// 个人设置

	/**
	 * Length of the code at the start of each UDP message; a message must be longer than this to
	 * be parsed, so a bare code with nothing after it is ignored.
	 */
	public final static int RECEIVE_MSG_MIN_LENGTH = 3;

	public static String aimIp = "192.168.1.1";
	/**
	 * Hosts heard from, each map holding "ip" and "apInfo"; static state written by the receiver
	 * thread and cleared in onDestroy.
	 */
	public static List<Map<String, String>> handsetIpArr = new ArrayList<Map<String,String>>();

	public final static int PAD_GRID_COLUMN_COUNT = 4;

	private TabHost tabHost = null;
	private WifiManager.MulticastLock lock = null;

	public final int PORT_RECEIVE = 20560; // 手机udp端口常量 接收手机发来的udp广播用的
	private DatagramSocket datagramSocket = null;
	private Thread receiveThread = null;

	/**
	 * Runs on the main thread, so the receiver thread posts here and the broadcast is sent from
	 * the activity rather than from the worker; only the "disconnect_wifi" action has any effect.
	 */
	@SuppressLint("HandlerLeak")
	private Handler msgHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String action = msg.getData().getString("action");
			Log.d(TAG, "msgHandler -- handMessage action = " + action);

			Intent intent = new Intent();
			if (action.equals("disconnect_wifi")) {
				intent.setAction(MicroHfcUtil.disconnectAction);
				sendBroadcast(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintab);
		
		// 判断手机是否支持GridView 3列 4列
		int gridColumn = getResources().getInteger(R.integer.activity_grid_item);
		if (gridColumn == PAD_GRID_COLUMN_COUNT) {
			PhotoListAdapter.GRID_COLUMN_NUMBER = PAD_GRID_COLUMN_COUNT;
		}
		
		tabHost = getTabHost();
		if (isLanguageChinese()) {
			if (GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
				initTab(CloudPlatformActivity.class, "CloudPlatform", R.string.cloud_platform, R.drawable.company);
			} else {
				initTab(CloudPlatformActivity.class, "CloudPlatform", R.string.cloud_platform, R.drawable.cloud);
			}
			initTab(RecorderManagerActivity.class, "PatientManager", R.string.patient_manager, R.drawable.patient);
			initTab(PhotoCollectActivity.class, "PhotoCollect", R.string.photo_collect, R.drawable.photo_manage);
			initTab(SettingActivity.class, "Setting", R.string.doctor_setting, R.drawable.user);
		} else {
			if (GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
				initTab(CloudPlatformActivity.class, "CloudPlatform", R.string.cloud_platform, R.drawable.company_eng);
			} else {
				initTab(CloudPlatformActivity.class, "CloudPlatform", R.string.cloud_platform, R.drawable.cloud);
			}
			initTab(RecorderManagerActivity.class, "PatientManager", R.string.patient_manager, R.drawable.patient_eng);
			initTab(PhotoCollectActivity.class, "PhotoCollect", R.string.photo_collect, R.drawable.photo_eng);
			initTab(SettingActivity.class, "Setting", R.string.doctor_setting, R.drawable.setting_eng);
		}
		// The listener is attached after this call, so this first selection does not reach
		// onTabChanged; that is why updateTab is called explicitly at the end of onCreate.
		tabHost.setCurrentTab(GlobeDefine.CURRENT_MAIN_TAB_INDEX);
		tabHost.setOnTabChangedListener(this);

		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock lets the device receive broadcast packets; ReceiveServerThread acquires it only
		// around each receive.
		lock = wifi.createMulticastLock("testwifi");

		// 开启一个线程, 接收UDP广播, 获取手机IP 
		// Period 1 only: in period 2 the photo library listens on this port for its own search.
		if (GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
			receiveThread = new Thread(new ReceiveServerThread(msgHandler));
			receiveThread.start();
		}
		
		updateTab();
	}
	
	/**
	 * Each tab hosts a full activity launched by intent; the indicator has no label, only an icon,
	 * which updateTab later replaces.
	 */
	private void initTab(Class<?> activityClass, String tabString, int stringId, int drawableId) {
		Intent intent = new Intent(this, activityClass);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabString);
		tabSpec.setIndicator(null, getResources().getDrawable(drawableId));
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);
	}
	
	/**
	 * Only the language code is checked, so every Chinese locale returns true whatever its region.
	 */
	public boolean isLanguageChinese() {
		Locale local = Locale.getDefault();
		String language = local.getLanguage();
		if ("zh".equals(language)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For each tab child, picks the selected icon when its index is the current tab and the plain
	 * icon otherwise, using the same locale and period choices as onCreate. For example, with tab
	 * 2 current in an English locale, child 2 gets photo_select_eng and child 3 gets setting_eng.
	 */
	private void updateTab() {
		int currentTab = tabHost.getCurrentTab();
		int resId = R.drawable.patient_select;

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			ImageView imageView = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon);

			if (isLanguageChinese()) {
				switch (i) {
				case MAIN_TAB_CLOUD:
					if (GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
						if (currentTab == i) {
							resId = R.drawable.company_select;
						} else {
							resId = R.drawable.company;
						}
					} else {
						if (currentTab == i) {
							resId = R.drawable.cloud_select;
						} else {
							resId = R.drawable.cloud;
						}
					}
					break;
				case MAIN_TAB_PATIENT:
					if (currentTab == i) {
						resId = R.drawable.patient_select;
					} else {
						resId = R.drawable.patient;
					}
					break;
				case MAIN_TAB_PHOTO:
					if (currentTab == i) {
						resId = R.drawable.photo_manage_select;
					} else {
						resId = R.drawable.photo_manage;
					}
					break;
				case MAIN_TAB_SETTING:
					if (currentTab == i) {
						resId = R.drawable.user_select;
					} else {
						resId = R.drawable.user;
					}
					break;
				}
			} else {
				switch (i) {
				case MAIN_TAB_CLOUD:
					if (GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
						if (currentTab == i) {
							resId = R.drawable.company_select_eng;
						} else {
							resId = R.drawable.company_eng;
						}
					} else {
						if (currentTab == i) {
							resId = R.drawable.cloud_select;
						} else {
							resId = R.drawable.cloud;
						}
					}
					break;
				case MAIN_TAB_PATIENT:
					if (currentTab == i) {
						resId = R.drawable.patient_select_eng;
					} else {
						resId = R.drawable.patient_eng;
					}
					break;
				case MAIN_TAB_PHOTO:
					if (currentTab == i) {
						resId = R.drawable.photo_select_eng;
					} else {
						resId = R.drawable.photo_eng;
					}
					break;
				case MAIN_TAB_SETTING:
					if (currentTab == i) {
						resId = R.drawable.setting_select_eng;
					} else {
						resId = R.drawable.setting_eng;
					}
					break;
				}
			}

			imageView.setImageResource(resId);
		}
	}

	@Override
	protected void onDestroy() {
		// Closing the socket makes the blocked receive in ReceiveServerThread throw, and that ends
		// its loop; an interrupt alone does not unblock a DatagramSocket receive.
		if (datagramSocket != null) {
			Log.d(TAG, "datagramSocket.close()");
			datagramSocket.close();
			datagramSocket = null;
		}
		
		if (receiveThread != null && receiveThread.isAlive()) {
			Log.d(TAG, "receiveThread.interrupt()");
			receiveThread.interrupt();
			receiveThread = null;
		}
		
		// Static fields outlive the activity, so they are reset here for the next instance.
		aimIp = "192.168.1.1";
		handsetIpArr.clear();

		super.onDestroy();
	}

	@Override
	public void onTabChanged(String tabId) {
		Log.d(TAG, "onTabChanged --- tabId = " + tabId);
		updateTab();
	}

	public class ReceiveServerThread implements Runnable {
		private Handler handler = null;

		public ReceiveServerThread(Handler handler){
			this.handler = handler;
		}

		@Override
		public void run() {
			// Packets longer than 255 bytes are cut to the buffer size; the same buffer and packet
			// are reused for every receive.
			byte[] message = new byte[255];
			try {
				// If binding the port fails, the SocketException goes to the outer catch and the
				// thread simply ends.
				datagramSocket = new DatagramSocket(PORT_RECEIVE);
				DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
				try {
					while (true) {
						if (datagramSocket != null) {
							lock.acquire();
							Log.d(TAG, "ServerThread receive start");
							datagramSocket.receive(datagramPacket);	// 阻塞方法
							Log.d(TAG, "ServerThread receive end");
							
							byte[] data = datagramPacket.getData();
							StringBuffer strBuffer = new StringBuffer();
							// Bytes are taken one per char up to the first zero or the packet
							// length, so text is read as single-byte characters and anything after
							// a NUL is dropped. For example, a packet holding "ERRxyz" followed by
							// a zero yields "ERRxyz".
							for (int i=0;i<datagramPacket.getLength();i++) {
								if (data[i] != 0) {
									strBuffer.append((char) data[i]);
								} else {
									break;
								}
							}
							
							String strMsg = strBuffer.toString().trim();
							Log.d(TAG, "ip = " + datagramPacket.getAddress().getHostAddress() + ": message = " + strMsg);
							// For example, "ERRabc" splits into info "ERR" and apInfo "abc", while
							// a message of just "ERR" is skipped.
							if (strMsg.length() > RECEIVE_MSG_MIN_LENGTH) {
								String info = strMsg.substring(0, RECEIVE_MSG_MIN_LENGTH);
								String apInfo = strMsg.substring(RECEIVE_MSG_MIN_LENGTH);
								Log.d(TAG, "info = " + info + "  apInfo = " + apInfo);
								
								String handsetIp = datagramPacket.getAddress().getHostAddress();
								if(!aimIp.equals(handsetIp)) {
									Map<String, String> hashMap = new HashMap<String, String>();
									hashMap.put("ip", handsetIp);
									hashMap.put("apInfo", apInfo);

									// Entries are matched by map equality, so the same ip with a
									// different apInfo is stored as a second entry.
									if (handsetIpArr.size() == 0) {
										handsetIpArr.add(hashMap);
									} else {
										if (!handsetIpArr.contains(hashMap)) {
											handsetIpArr.add(hashMap);
										}
									}
								}
								// An ERR code asks for a disconnect only while a connection is
								// active; the Handler carries the request to the main thread.
								if ("ERR".equals(info) && Client.connected) {
									Bundle bundle = new Bundle();
									Message msg = new Message();
									bundle.putString("action", "disconnect_wifi");
									msg.setData(bundle);
									handler.sendMessage(msg);
									Log.d(TAG, "handler.sendMessage  ---- disconnect_wifi");
								}	
							}
							// The lock is held only during one receive-and-parse pass and released
							// before the next wait begins.
							lock.release();
						} 
					}
				} catch (IOException e) {
					Log.d(TAG, "ServerThread receive IOException");
					lock.release();
				}
			} catch (SocketException e) {
				Log.d(TAG, "ServerThread receive SocketException");
			}
		}
	}
}
