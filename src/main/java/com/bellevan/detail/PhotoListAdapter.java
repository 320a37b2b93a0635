/*
 * Lists photo folders, each row showing a folder's display name above a grid of its images backed
 * by a new PhotoGridListAdapeter. Selection for deletion is shared through the static deleteLists
 * of folder/file paths. A long click outside selection mode adds the image, marks it and calls the
 * registered callback, while taps in selection mode toggle images in and out. A tap outside
 * selection mode opens PhotoViewEditActivity for that image and asks for a result. setShowCheckBox
 * takes effect only as rows are rebuilt, since each getView creates its grid adapter with the
 * current flag.
 */
package com.bellevan.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.info.FolderInfo;
import com.bellevan.microhfc.PhotoCollectActivity;
import com.bellevan.microhfc.PhotoViewEditActivity;
import com.bellevan.microhfc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends BaseAdapter {

	public static String TAG = "PhotoListAdapter";
	/**
	 * Created on the first long click and shared by every instance of this class and by
	 * PhotoGridListAdapeter, which reads it to draw the markers.
	 */
	public static List<String> deleteLists = null;
	public static int GRID_COLUMN_NUMBER = 2;
	public static int TEXT_VIEW_HEIGHT = 15;

	public interface photoListCallBack {
		void OnLongClick();
	}

	private List<FolderInfo> folderInfos = null;
	private photoListCallBack callBack = null;
	private boolean isShowCheckBox = false;
	private int textViewHeight = 0;
	private Activity context = null;

	public PhotoListAdapter(Activity context, List<FolderInfo> fInfos) {

		this.context = context;
		this.folderInfos = fInfos;
	}

	public void SetPhotoListCallBack(photoListCallBack listener) {

		callBack = listener;
	}

	public void setShowCheckBox(boolean isShow) {

		this.isShowCheckBox = isShow;
	}

	public int getCount() {
		return folderInfos == null ? 0 : folderInfos.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Gives the grid an explicit height so all of its rows show inside the list row. The row count
	 * is the image count divided by GRID_COLUMN_NUMBER, rounded up. With 5 images, a 100 px item
	 * height and densityDpi 320, that gives 3 rows and a text allowance of 15 * 320 / 160 = 30 px,
	 * so the height is 30 + (100 + 12) * 3 = 366 px.
	 */
	public void setListViewHeightBasedOnChildren(GridView listView) {

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int totalHeight = (int) context.getResources().getDimension(
				R.dimen.photo_grid_item_height);
		int num = (listAdapter.getCount() % GRID_COLUMN_NUMBER == 0) ? (listAdapter
				.getCount() / GRID_COLUMN_NUMBER) : ((listAdapter.getCount() / GRID_COLUMN_NUMBER) + 1);

		textViewHeight = TEXT_VIEW_HEIGHT * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		params.height = textViewHeight + (totalHeight + 12) * num;
		listView.setLayoutParams(params);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Both listeners below capture folderName, so each grid acts on the folder of the row it
		// was bound for.
		String folderName = folderInfos.get(position).getFolderName();
		Log.d(TAG, "PhotoListAdapter position = " + position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.photo_collect_list_item, null);

			viewHolder = new ViewHolder();
			viewHolder.photoList = (GridView) convertView.findViewById(R.id.photoGridView);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.patient_name_item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.textView.setText(folderInfos.get(position).getDisplayName());

		PhotoGridListAdapeter gridListAdapter = new PhotoGridListAdapeter(parent.getContext(),
				folderInfos.get(position).getFolderName(), isShowCheckBox);

		viewHolder.photoList.setAdapter(gridListAdapter);

		viewHolder.photoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				Log.d(TAG, "PhotoListAdapter ------ OnItemLongClick --- isShowCheckBox = " + isShowCheckBox);
				if (deleteLists == null) {
					deleteLists = new ArrayList<String>();
				}

				if (!isShowCheckBox) {
					// The folder is listed again and indexed by the grid position, which assumes
					// the grid adapter got the same order.
					File file = new File(MicroHfcUtil.DIRECTORY + "/" + folderName);
					String[] fileNames = file.list();

					Log.d(TAG, "PhotoListAdapter ------ OnItemLongClick add fileName = " + folderName + "/" + fileNames[position]);
					if (deleteLists.indexOf(folderName + "/" + fileNames[position]) == -1) {
						deleteLists.add(folderName + "/" + fileNames[position]);
					}
					Log.d(TAG, "onItemLongClick add fileName = " + folderName + "/" + fileNames[position]);
					if (callBack != null) {
						callBack.OnLongClick();
					}

					ImageView imageView = (ImageView) view.findViewById(R.id.id_item_select);
					imageView.setImageResource(R.drawable.pictures_selected);
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		viewHolder.photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Log.d(TAG, "onItemClick position = " + position);
				Log.d(TAG, "onItemClick folderName = " + folderName);

				File file = new File(MicroHfcUtil.DIRECTORY + "/" + folderName);
				String[] fileNames = file.list();

				if (isShowCheckBox) {
					ImageView image = (ImageView) view.findViewById(R.id.id_item_select);

					Log.d(TAG, "PhotoListAdapter ------ OnItemClick add fileName = " + folderName + "/" + fileNames[position]);
					String fileName = folderName + "/" + fileNames[position];
					// A tap toggles: an absent path is added and ticked, and a present one is
					// removed and unticked.
					if (deleteLists.indexOf(fileName) == -1) {
						image.setImageResource(R.drawable.pictures_selected);
						deleteLists.add(fileName);
						Log.d(TAG, "onItemClick add fileName = " + fileName);
					} else {
						image.setImageResource(R.drawable.picture_unselected);
						Log.d(TAG, "onItemClick remove fileName = " + fileName);
						deleteLists.remove(fileName);
					}

				} else {

					// The edit screen gets the image position and folder name, and its result
					// returns to the hosting activity under PHOTO_COLLECT_ACTIVITY_REQUSET_CODE.
					Intent intent_ViewEdit = new Intent(context, PhotoViewEditActivity.class);

					intent_ViewEdit.putExtra("position", position);
					intent_ViewEdit.putExtra("folderName", folderName);
					context.startActivityForResult(intent_ViewEdit, PhotoCollectActivity.PHOTO_COLLECT_ACTIVITY_REQUSET_CODE);
				}

			}
		});

		// A transparent selector keeps the grid's own press highlight from showing on the cells.
		viewHolder.photoList.setSelector(new ColorDrawable(Color.TRANSPARENT));

		setListViewHeightBasedOnChildren(viewHolder.photoList);

		return convertView;
	}

	public class ViewHolder {
		GridView photoList;
		TextView textView;
	}
}
