/*
 * Supplies a fixed array of text labels to a list or spinner widget, one row per array entry,
 * showing each label in the diagnose_item view of an inflated spinner_item layout. The row count
 * is the array length, and rows are recycled through a ViewHolder kept in the view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.bellevan.detail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellevan.microhfc.R;

public class RecordAdapter extends BaseAdapter {
	
	/**
	 * Static and shared by every instance; getCount and getView index it directly, so the row at
	 * position i always shows entry i, and adding or removing an entry changes the row count with
	 * no other edit.
	 */
	public static String[] recordsNames = new String[]{"未见明显异常","高血压性视网膜病变","糖尿病性视网膜病变",
													  "眼底视网膜动脉硬化","豹纹状眼底","玻璃膜疣","玻璃体混浊",
													  "陈旧性视网膜病变","黄斑病变","黄斑陈旧性病变","黄斑裂孔","视网膜病变",
													  "老年性黄斑退行性变","肾性视网膜病变","视乳头前膜","视神经萎缩",
													  "杯盘比增大","视神经乳头水肿","视神经乳头炎","视神经有髓鞘纤维",
													  "视网膜变性","视网膜色素变性","眼底出血","视网膜脱离",
													  "视网膜脱离手术史","视网膜中央动脉阻塞","视网膜中央静脉阻塞",
													  "星状玻璃体变性","高度近视眼底改变","陈旧性中心性浆液性视网膜病变",
													  "中心性浆液性脉络膜视网膜病变","脉络膜病变","其他"};
	public class ViewHolder	{
		TextView textView;
	}
	
	@Override
	public int getCount() {
		return recordsNames.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so a caller that needs the selected label must index
		// recordsNames with the position itself.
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
			viewHolder = new ViewHolder();
			// Inflating with a null parent means the layout params declared on the XML root are
			// not applied to the row.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item,null);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.diagnose_item);
			// The holder is stored in the tag so the else branch can reuse the same TextView when
			// this row is recycled.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
			
		viewHolder.textView.setText(recordsNames[position]);
		return convertView;
	}

}
