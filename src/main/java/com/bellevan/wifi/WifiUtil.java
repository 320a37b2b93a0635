/*
 * Process-wide helper over the system WifiManager for connection checks and scan results.
 * getInstance builds the single instance on its first call and keeps the WifiManager taken from
 * that first context; any later context is ignored.
 */
package com.bellevan.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiUtil {
	
	public static String TAG = "WifiUtil";
	private static WifiManager wifiManager = null;
	private static WifiUtil wifiUtil=null;
	private WifiInfo wifiInfo = null;
	
	public static WifiUtil getInstance(Context context)
	{
		if(wifiUtil==null)
		{
			wifiUtil = new WifiUtil();
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		return wifiUtil;
	}

	public boolean isConnect()
	{
		wifiInfo = wifiManager.getConnectionInfo();
		Log.d(TAG , "idConnect -- ssid = "+wifiInfo.getSSID());
		Log.d(TAG , "idConnect -- getIpAddress = "+wifiInfo.getIpAddress());
		// An IP address of 0 is treated as not connected.
		return wifiInfo.getIpAddress()!=0;
	}
	
	public boolean isSsidConnect(String ssid)
	{
		boolean bRet = false;
		wifiInfo = wifiManager.getConnectionInfo();
		Log.d(TAG, "wifiInfo.getSSID() = " + wifiInfo.getBSSID() + "  ssid = " + ssid);
		// The given string is compared against the access point BSSID, not the SSID.
		String curSsid = wifiInfo.getBSSID();
		// 未连接时 BSSID 可能为 null
		if(curSsid != null && curSsid.equals(ssid))
		{
			bRet = true;
		}
		else
		{
			bRet = false;
		}
		return bRet;
	}

	public List<ScanResult> getScanWifiResult()
	{
		// Returns the results the system gathered last; it does not start a new scan.
		return wifiManager.getScanResults();
	}
}
