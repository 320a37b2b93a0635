/*
 * Grid adapter over the fixed share targets, with one cell per index of the ShareAppsUtils arrays,
 * showing the icon and label at that position.
 */
package com.bellevan.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.Util.ShareAppsUtils;
import com.bellevan.microhfc.R;

/**
 * Icon and name of each fixed share target.
 */
public class ShareAppAdapter extends BaseAdapter {

	private Context context = null;

	/**
	 * Keeps a cell's two views in its tag, so a recycled cell skips findViewById.
	 */
	public class ViewHolder {
		ImageView appIcon;
		TextView appName;
	}

	public ShareAppAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		// The count comes from the name array alone, so the icon array must be at least as long.
		return ShareAppsUtils.shareAppName.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflated with no parent, so the item layout's own layout params are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.share_app_item, null);
			viewHolder = new ViewHolder();
			viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
			viewHolder.appName = (TextView) convertView.findViewById(R.id.appName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.appIcon.setImageResource(ShareAppsUtils.shareAppIcon[position]);
		viewHolder.appName.setText(ShareAppsUtils.shareAppName[position]);
		return convertView;
	}
}
