/*
 * Fills the settings list with titles taken from string resources, picking one of two fixed id
 * arrays by GlobeDefine.USE_FOR_HANDSET_PERIOD: three entries when it equals HANDSET_PERIOD_1,
 * five otherwise. getCount and getView test the same condition, so they agree on which array is in
 * use and positions never run past its end. Rows are recycled through a ViewHolder kept in each
 * view's tag.
 */
package com.bellevan.detail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellevan.Util.GlobeDefine;
import com.bellevan.microhfc.R;

public class SettingListAdapter extends BaseAdapter {
	public static int[] settingListStrs_period1 = new int[]{R.string.print_setting,R.string.wifi_setting,
													R.string.update_version};
	/**
	 * The first three entries match period1 in the same order, so positions 0 to 2 mean the same
	 * setting in both modes, while positions 3 and 4 exist only in this mode.
	 */
	public static int[] settingListStrs_period2 = new int[]{R.string.print_setting,R.string.wifi_setting,
		 											R.string.update_version,R.string.password_setting,
		 											R.string.view_feedback};
	public class ViewHolder	{
		TextView textView;
	}
	
	@Override
	public int getCount() {
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
			return SettingListAdapter.settingListStrs_period1.length ;
		}else {
			return SettingListAdapter.settingListStrs_period2.length;
		}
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
		if(convertView == null)	{	
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_item,null);			
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) convertView.findViewById(R.id.settingNameItem);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
			// The arrays hold resource ids, not text, so each id is turned into its string through
			// the parent's Resources before display.
			viewHolder.textView.setText(parent.getResources().getText(settingListStrs_period1[position]));
		}else {
			viewHolder.textView.setText(parent.getResources().getText(settingListStrs_period2[position]));
		}
		return convertView;
	}
}
