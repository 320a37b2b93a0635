/*
 * Lists the Wi-Fi networks that WifiUtil reports from the last scan. When a row is tapped, the
 * network's SSID goes back to the caller as the "ssid" extra with RESULT_OK, and the screen
 * closes.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellevan.detail.WifiSelectAdapter;
import com.bellevan.wifi.WifiUtil;

import java.util.List;

public class WifiSelectActivity extends Activity implements android.widget.AdapterView.OnItemClickListener{
	private ListView wifiList = null;
	private WifiSelectAdapter wifiAdapter = null;
	private List<ScanResult> scanResult = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_select);
		wifiList = (ListView)findViewById(R.id.wifiList);
		// The same list backs both the adapter and the click lookup, so a row position indexes
		// straight into it.
		scanResult = WifiUtil.getInstance(this).getScanWifiResult();
		wifiAdapter = new WifiSelectAdapter(this, scanResult);
		wifiList.setAdapter(wifiAdapter);
		wifiList.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// Only the SSID is returned; the other fields of the scan result are dropped.
		intent.putExtra("ssid", scanResult.get(position).SSID);
		setResult(RESULT_OK,intent);
		WifiSelectActivity.this.finish();
		
	}
}
