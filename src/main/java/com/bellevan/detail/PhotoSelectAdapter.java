/*
 * Binds each row of a media store cursor owned by the caller to a grid cell with a thumbnail and a
 * tick. A tap adds or removes the row's file path in a static list, so the selection outlives the
 * adapter and is shared by every instance.
 */
package com.bellevan.detail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bellevan.microhfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the media store's images. A tap selects or unselects the image's path in selectPhotoArr.
 */
public class PhotoSelectAdapter extends BaseAdapter {

	public static String TAG = "PhotoSelectAdapter";
	/**
	 * Static, and never cleared in this class: paths chosen in one grid are still present in the
	 * next unless a caller empties the list.
	 */
	public static List<String> selectPhotoArr = new ArrayList<String>();

	private Context context = null;
	private Cursor cursor = null;
	private int dataIndex = 0;

	public PhotoSelectAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
		// Looked up once, so the cursor must carry the DATA column.
		dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	}

	public int getCount() {
		return cursor.getCount();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.photo_select_grid_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.id_item_image);
		final ImageView selectView = (ImageView) convertView.findViewById(R.id.id_item_select);
		// Each bind moves the cursor, so its position is that of whichever cell was bound last.
		cursor.moveToPosition(position);
		final String path = cursor.getString(dataIndex);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = PatientPhotoAdapter.PHOTO_SAMPLE_SIZE;
		imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
		// The tick is set from the list on every bind, because a recycled cell keeps the previous
		// cell's image.
		selectView.setImageResource(selectPhotoArr.contains(path) ? R.drawable.photo_selected : R.drawable.photo_unselected);

		// The listener is replaced on each bind so it captures this cell's path and tick view; the
		// contains check keeps a path from being added twice.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectPhotoArr.contains(path)) {
					selectPhotoArr.remove(path);
					selectView.setImageResource(R.drawable.photo_unselected);
				} else {
					selectPhotoArr.add(path);
					selectView.setImageResource(R.drawable.photo_selected);
				}
				Log.d(TAG, "onClick path = " + path + "  selected = " + selectPhotoArr.size());
			}
		});
		return convertView;
	}
}
