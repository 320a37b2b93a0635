/*
 * Binds a list of patients to rows that show name, number and a male or female icon, with an
 * optional selection mode. In selection mode each row shows a check box in place of the arrow
 * icon. Ticked rows are tracked by patient number in listIDs, which callers read through
 * getListIDs and can fill or empty with addAllListIDs and clearListIDs. The adapter keeps a
 * reference to the caller's list, so changes to that list show on the next redraw.
 */
package com.bellevan.detail;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.info.PatientInfo;
import com.bellevan.microhfc.R;

import java.util.ArrayList;
import java.util.List;

public class PatientAdapter extends BaseAdapter {

	public static String TAG = "PatientAdapter";

	private ArrayList<PatientInfo> patientInfoArr = null;
	private boolean isShowCheckBox;
	/**
	 * Patient numbers of the ticked rows, kept without duplicates. This list survives row
	 * recycling, so it, not the check boxes, is the record of what is selected.
	 */
	private List<String> listIDs = null;

	public PatientAdapter(Context context, ArrayList<PatientInfo> appsInfos,
			boolean isShowCheck) {

		this.patientInfoArr = appsInfos;
		this.isShowCheckBox = isShowCheck;
		listIDs = new ArrayList<String>();
	}

	public List<String> getListIDs() {
		return this.listIDs;
	}

	public ArrayList<PatientInfo> getPatientInfo_Array() {
		return this.patientInfoArr;
	}

	public void clearListIDs() {
		if (listIDs != null) {
			listIDs.clear();
			Log.d(TAG, "clearListIDs --- listIDs.size = " + listIDs.size());
		} else {
			Log.e(TAG, "clearListIDs --- listIDs == null");
		}

	}

	/**
	 * Replaces the selection with every patient number in the list, so a later redraw shows every
	 * row ticked when selection mode is on.
	 */
	public void addAllListIDs() {
		if (listIDs != null) {
			clearListIDs();
			for (int i = 0; i < patientInfoArr.size(); i++) {
				listIDs.add(patientInfoArr.get(i).getPatientNumber());
			}
		} else {
			Log.e(TAG, "addAllListIDs ---- listIDs == null");
		}

	}

	public int getCount() {
		return patientInfoArr == null ? 0 : patientInfoArr.size();
	}

	public void setIsShowCheckBox(boolean isShow) {
		this.isShowCheckBox = isShow;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Log.d(TAG, "getView --- position = " + position);

		if (convertView == null) {
			Log.d(TAG, "getView --- position = " + position
					+ "   convertView == null");
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.patient_item, null);

			viewHolder = new ViewHolder();
			viewHolder.patientImageView = (ImageView) convertView
					.findViewById(R.id.patient_image_view);
			viewHolder.patientNameView = (TextView) convertView
					.findViewById(R.id.patient_name);
			viewHolder.patientNumberView = (TextView) convertView
					.findViewById(R.id.patient_number);
			viewHolder.nextImageView = (ImageView) convertView
					.findViewById(R.id.next_view);
			viewHolder.selectCheckBox = (CheckBox) convertView
					.findViewById(R.id.delete_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.patientNameView.setText(patientInfoArr.get(position)
				.getPatientName());
		viewHolder.patientNumberView.setText(patientInfoArr.get(position)
				.getPatientNumber());

		boolean isMale = patientInfoArr.get(position).isMale();
		if (isMale) {
			viewHolder.patientImageView.setBackgroundResource(R.drawable.male);
		} else {
			viewHolder.patientImageView
					.setBackgroundResource(R.drawable.female);
		}
		final String patientNumber = patientInfoArr.get(position)
				.getPatientNumber();
		/*
		 * 初始化checkBox控件的监听事件
		 */
		viewHolder.selectCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The indexOf check guards both directions: ticking P01 when it is absent
						// (index -1) adds it once, and unticking it when it sits at index 0
						// removes entry 0 by position.
						int index = listIDs.indexOf(patientNumber);

						Log.d(TAG, "onCheckedChanged --- isChecked = " + isChecked
								+ "  patientNumber = " + patientNumber
								+ "  index = " + index);
						/*
						 * 若按钮处于选中状态且列表中无此元素，则将其添加入列表 若按钮处于非选中状态且列表中有此元素，则将其移除
						 */
						if (isChecked) {
							if (index == -1) {
								listIDs.add(patientNumber);
							}
						} else {
							if (index != -1) {
								listIDs.remove(index);
							}
						}
					}
				});
		/*
		 * 判断是否显示选择框
		 */
		if (isShowCheckBox) {
			viewHolder.nextImageView.setVisibility(View.GONE);
			viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
			// The listener is replaced before the box is set here because setChecked fires it.
			// Otherwise a recycled row would still carry the previous row's listener and change
			// that row's patient number in listIDs. Since the state is read from listIDs, the new
			// listener's add or remove leaves the list as it was.
			int index = this.listIDs.indexOf(patientNumber);
			Log.d(TAG, "PatientAdapter ---- index = " + index);
			if (index == -1) {
				viewHolder.selectCheckBox.setChecked(false);
			} else
				viewHolder.selectCheckBox.setChecked(true);
		} else {
			// Outside selection mode the hidden check box keeps whatever state it last had, and
			// listIDs is not touched.
			viewHolder.nextImageView.setVisibility(View.VISIBLE);
			viewHolder.selectCheckBox.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class ViewHolder {
		public ImageView patientImageView;
		public ImageView nextImageView;
		public TextView patientNameView;
		public TextView patientNumberView;
		public CheckBox selectCheckBox;
	}
}
