/*
 * Lists one folder's entries once, in the constructor, and decodes the file of each shown cell at
 * reduced size; a changed folder needs a new adapter.
 */
package com.bellevan.detail;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.microhfc.R;

import java.io.File;

/**
 * Grid of the photos in one patient's folder under MicroHfcUtil.DIRECTORY.
 */
public class PatientPhotoAdapter extends BaseAdapter {

	public static String TAG = "PatientPhotoAdapter";
	/**
	 * inSampleSize 8 keeps every eighth pixel per side, so a 4000x3000 photo loads as 500x375.
	 */
	public static int PHOTO_SAMPLE_SIZE = 8;

	private Context context = null;
	private String folder = null;
	private String[] fileNames = null;

	public PatientPhotoAdapter(Context context, String patientId) {
		this.context = context;
		this.folder = MicroHfcUtil.DIRECTORY + "/" + patientId;
		// File.list gives null for a missing folder, and getCount turns that into zero cells.
		fileNames = new File(folder).list();
	}

	public int getCount() {
		return fileNames == null ? 0 : fileNames.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.patient_photo_grid_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.patientPhoto_ImageView);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = PHOTO_SAMPLE_SIZE;
		// The file is decoded on the calling thread each time a cell is bound, with no cache; an
		// entry that is not an image decodes to null and leaves the cell blank.
		imageView.setImageBitmap(BitmapFactory.decodeFile(folder + "/" + fileNames[position], options));
		return convertView;
	}
}
