/*
 * Screen where the user enters an SSID and password and pushes them to a handset over a socket,
 * either in AP mode or in ST mode. A button tap first validates the input and the WiFi connection.
 * If more than one handset is known, a dialog picks which IP to use. The send then runs on a
 * worker thread through SocketRunnable and sendValueToHandSet, which uses the shared Client.
 * Results come back to the UI thread through the Handler, which shows a toast and, on success,
 * closes the screen after a one-second delay.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.wifi.ApInfo;
import com.bellevan.wifi.Client;
import com.bellevan.wifi.WifiUtil;

public class ApSettingActivity extends Activity implements View.OnClickListener {
	public static String TAG = "ApSettingActivity";
	/**
	 * Both setting buttons reject shorter passwords: 7 characters shows a toast, 8 passes. Length
	 * is measured before trimming, so surrounding spaces count here.
	 */
	public static final int AP_SETTING_MIN_PASSWORD_LENGTH = 8;
	private EditText wifiSsid = null;
	private EditText passwordEdit = null;
	private Button apSettingButton = null;
	private Button stSettingButton = null;
	private ImageButton wifiSelectButton = null;
	/**
	 * Matched in onActivityResult to pick up the SSID chosen in WifiSelectActivity.
	 */
	public static final int ACTIVITY_WIFI_SETTING_REQUEST_CODE = 100;
	/**
	 * Created while the activity is built on the UI thread, so the worker thread posts its toasts
	 * and finish() through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Shared singleton connection; it is closed in onDestroy and after a failed init.
	 */
	private Client client = Client.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_ap_setting);
		wifiSsid = (EditText) findViewById(R.id.wifi_ssid);
		passwordEdit = (EditText) findViewById(R.id.wifi_password_name);
		apSettingButton = (Button) findViewById(R.id.ap_setting);
		apSettingButton.setOnClickListener(this);
		stSettingButton = (Button) findViewById(R.id.st_setting);
		stSettingButton.setOnClickListener(this);
		wifiSelectButton = (ImageButton) findViewById(R.id.wifiSelect);
		wifiSelectButton.setOnClickListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pick copies the returned "ssid" extra into the field; a cancel leaves
		// the typed text unchanged.
		if (requestCode == ACTIVITY_WIFI_SETTING_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			String ssid = data.getStringExtra("ssid");
			wifiSsid.setText(ssid);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wifiSelect:
			// The network picker needs an existing WiFi connection first.
			if (!WifiUtil.getInstance(this).isConnect()) {
				MicroHfcUtil.displayOwnToast(this, R.string.please_connect_wifi);
				return;
			}
			Intent intent = new Intent(this, WifiSelectActivity.class);
			startActivityForResult(intent, ACTIVITY_WIFI_SETTING_REQUEST_CODE);
			break;
		case R.id.ap_setting:
			if (wifiSsid.getText().toString().equals("")) {
				MicroHfcUtil.displayOwnToast(this, R.string.ssid_can_not_empty);
				return;
			}
			if (passwordEdit.getText().toString().length() < AP_SETTING_MIN_PASSWORD_LENGTH) {
				MicroHfcUtil.displayOwnToast(this,
						R.string.password_need_8_bit);
				return;
			}
			if (!WifiUtil.getInstance(this).isConnect()) {
				MicroHfcUtil.displayOwnToast(this, R.string.please_connect_wifi);
				return;
			}
			// With several handsets the user chooses one, and the dialog starts the send itself.
			// With one or none, a null IP is passed and sendValueToHandSet resolves it.
			if (MainTabActivity.handsetIpArr.size() > 1) {
				showSelectDialog(true);
				return;
			}
			// The socket work runs off the main thread, where Android forbids network calls.
			new Thread(new SocketRunnable("AP", null)).start();
			break;
		case R.id.st_setting:
			if (wifiSsid.getText().toString().equals("")) {
				MicroHfcUtil.displayOwnToast(this, R.string.ssid_can_not_empty);
				return;
			}
			if (passwordEdit.getText().toString().length() < AP_SETTING_MIN_PASSWORD_LENGTH) {
				MicroHfcUtil.displayOwnToast(this,
						R.string.password_need_8_bit);
				return;
			}
			if (!WifiUtil.getInstance(this).isConnect()) {
				MicroHfcUtil.displayOwnToast(this, R.string.please_connect_wifi);
				return;
			}
			if (MainTabActivity.handsetIpArr.size() > 1) {
				showSelectDialog(false);
				return;
			}
			new Thread(new SocketRunnable("ST", null)).start();
			break;
		}

	}

	public void showSelectDialog(final boolean isAP) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.set_use_handset);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// One label per handset, taken from the "apInfo" key of each map. The chosen index is
		// later used to read the "ip" key of the same map.
		String[] str = new String[MainTabActivity.handsetIpArr.size()];
		for (int i = 0; i < MainTabActivity.handsetIpArr.size(); i++) {
			str[i] = MainTabActivity.handsetIpArr.get(i).get("apInfo");
		}
		builder.setSingleChoiceItems(str, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "onClick which = " + which + " isAp = "
								+ isAP);
						new Thread(new SocketRunnable(isAP ? "AP"
								: "ST", MainTabActivity.handsetIpArr
								.get(which).get("ip"))).start();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancle, null);
		builder.show();
	}

	@Override
	protected void onDestroy() {
		client.close();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. A null IP falls back to MainTabActivity.aimIp, unless exactly one
	 * handset is listed, in which case that handset's "ip" wins. For example, one entry gives its
	 * IP, and an empty list gives aimIp.
	 */
	public void sendValueToHandSet(String setting, String ip) {
		Log.d(TAG, "sendValueToHandSet --- ip = " + ip);
		if (ip == null) {
			ip = MainTabActivity.aimIp;
			if (MainTabActivity.handsetIpArr.size() == 1) {
				ip = MainTabActivity.handsetIpArr.get(0).get("ip");
			}
			Log.d(TAG, "sendValueToHandSet --- aimIp = "
					+ MainTabActivity.aimIp);
			Log.d(TAG, "sendValueToHandSet --- useIp = " + ip);
		}
		// Connects on port 8080. On failure, a toast is posted to the UI thread and the client is
		// closed so that the next attempt starts fresh.
		if (!client.init(ApSettingActivity.this, ip, 8080)) {
			Log.d(TAG, "init failed");
			handler.post(new Runnable() {
				public void run() {
					MicroHfcUtil.displayOwnToast(ApSettingActivity.this,
							R.string.connect_fail);
				}
			});
			client.close();
		} else {
			String ssidText = wifiSsid.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();
			byte[] buff;
			ApInfo apInfo;
			// AP mode sends code 0x1008 with aimIp as two of the addresses and mask 255.255.255.0.
			// ST mode sends code 0x100B with all three address fields blank.
			if ("AP".equals(setting)) {

				apInfo = new ApInfo(0x1008, ssidText,
						password, MainTabActivity.aimIp, "255.255.255.0",
						MainTabActivity.aimIp);
			} else {
				apInfo = new ApInfo(0x100B, ssidText,
						password, "", "", "");
			}
			buff = apInfo.serialize(apInfo);
			client.send(buff);
			handler.post(new Runnable() {
						public void run() {
							MicroHfcUtil.displayOwnToast(ApSettingActivity.this,
									R.string.wifi_send_success);
						}
					});
			Log.d(TAG, "send success");
			// The screen closes one second after the success toast is posted.
			handler.postDelayed(new Runnable() {
				public void run() {
	
					ApSettingActivity.this.finish();
				}
			}, 1000);
		}
	}

	/**
	 * Carries the mode ("AP" or "ST") and an optional target IP from the click handlers to the
	 * worker thread.
	 */
	class SocketRunnable implements Runnable {
		private String setting = null;
		private String useIp = null;

		public SocketRunnable(String setting, String useIp) {
			this.setting = setting;
			this.useIp = useIp;
		}

		@Override
		public void run() {
			sendValueToHandSet(setting, useIp);
		}
	}

}
