/*
 * Shows Wi-Fi scan results, one row per ScanResult, with the network SSID and a connected label
 * when WifiUtil reports that result's BSSID as connected. The constructor keeps the given list
 * itself rather than a copy, so later changes to that list change what getCount and getView
 * return. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.bellevan.detail;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellevan.microhfc.R;
import com.bellevan.wifi.WifiUtil;

import java.util.List;

public class WifiSelectAdapter extends BaseAdapter{
	
	private List<ScanResult> scanResult=null;
	private WifiUtil wifiUtil=null;
	
	public class ViewHolder	{
		public TextView wifiNameText=null;
		public TextView wifiStateText=null;
	}
	 	
	/**
	 * The list must not be null, because getCount calls size on it with no check.
	 */
	public WifiSelectAdapter(Context context, List<ScanResult> list) {
		this.wifiUtil=WifiUtil.getInstance(context);
		this.scanResult=list;
	}
	
	@Override
	public int getCount() {
		return scanResult.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_list_item, null);		
			viewHolder = new ViewHolder();
			viewHolder.wifiNameText=(TextView) convertView.findViewById(R.id.wifiNameItem);
			viewHolder.wifiStateText=(TextView) convertView.findViewById(R.id.wifiStateItem);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.wifiNameText.setText(scanResult.get(position).SSID);			
		// The connection check is given the access point's BSSID, not the SSID shown in the same
		// row.
		if(wifiUtil.isSsidConnect(scanResult.get(position).BSSID)){
			viewHolder.wifiStateText.setText(R.string.connected);
		} else {
			// Cleared explicitly because a recycled row may still carry the connected label from
			// the position it showed before.
			viewHolder.wifiStateText.setText("");
		}
		return convertView;
	}
}
