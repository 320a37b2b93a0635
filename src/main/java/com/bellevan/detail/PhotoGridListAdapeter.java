package com.bellevan.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.microhfc.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class PhotoGridListAdapeter extends BaseAdapter {

	public interface gridCallback {
		void OnImageSelect(int folderPosition, int imagePosition,
				String fileName);
	}

	public static String TAG = "PhotoGridListAdapeter";

	private Context context = null;
	private String[] fileNames = null;
	private String folder = null;
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	private boolean isShowCheckBox = false;

	public class ViewHolder {
		ImageView imageView;
		ImageView imageSelect;
	}

	public PhotoGridListAdapeter(Context context, String folder, boolean isShow) {
		this.context = context;
		this.folder = folder;
		this.isShowCheckBox = isShow;

		File file = new File(MicroHfcUtil.DIRECTORY + "/" + folder);
		// File.list returns null when the folder is missing or is not a directory, and getCount
		// turns that into an empty grid. Its order is not guaranteed, and PhotoListAdapter lists
		// the folder again and indexes by the same position, so both rely on the listing coming
		// back in the same order.
		fileNames = file.list();

		imageLoader = ImageLoader.getInstance();
		// This configuration goes to the process-wide ImageLoader singleton. LIFO serves the most
		// recently requested cells first, and images kept in the memory cache are decoded at most
		// 48 by 60 pixels, one size per image.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCacheExtraOptions(48, 60)
				.memoryCache(new WeakMemoryCache()).build();

		imageLoader.init(config);

		// Cells show loading_image while loading and error_photo for an empty URI or a failed
		// load; RGB_565 uses two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.error_photo)
				.showImageOnFail(R.drawable.error_photo).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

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

		ViewHolder viewHolder;
		Log.d(TAG, "PhotoGridList Viewholder position = " + position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.photo_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.gridImageView);
			viewHolder.imageSelect = (ImageView) convertView
					.findViewById(R.id.id_item_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (isShowCheckBox) {
			// Paths in deleteLists are relative to the base directory, in the form folder/file,
			// which matches what PhotoListAdapter adds.
			String fileName = folder + "/" + fileNames[position];
			int index = -1;
			if (PhotoListAdapter.deleteLists != null) {
				index = PhotoListAdapter.deleteLists.indexOf(fileName);
			}
			if (index == -1) {
				viewHolder.imageSelect
						.setImageResource(R.drawable.picture_unselected);
			} else {
				viewHolder.imageSelect
						.setImageResource(R.drawable.pictures_selected);
			}
			viewHolder.imageSelect.setVisibility(View.VISIBLE);

		} else {
			viewHolder.imageSelect.setVisibility(View.GONE);
		}
		imageLoader.displayImage("file://" + MicroHfcUtil.DIRECTORY + "/"
				+ folder + "/" + fileNames[position], viewHolder.imageView,
				options);

		return convertView;
	}

}
