/*
 * Builds a list of three filter previews for one photo. The photo is cropped to a centered square
 * and scaled once to the item size. Each getView then redraws that thumbnail through a different
 * color matrix and hands the result to a MaskImage, which clips it to its mask. Row labels come
 * from photoListNameArr, whose length sets the row count.
 */
package com.bellevan.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.Util.ImageUtil;
import com.bellevan.microhfc.R;

public class PhotoEditAdapter extends BaseAdapter {

	public static int PHOTO_ITEM_WIDTH = 80;
	public static int PHOTO_ITEM_HEIGHT = 80;
	public static int[] photoListNameArr = { 
		R.string.strength,
		R.string.brigtness,
		R.string.contrast
	};

	private Bitmap newBitmap = null;
	private Bitmap curBitmap = null;
	private DisplayMetrics dm = null;
	private int imageWidth = 0;
	private int imageHeight = 0;

	public PhotoEditAdapter(Activity context, Bitmap bmp) {

		dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Item size is given in dp and converted to pixels: at densityDpi 240 this is 80 * 240 /
		// 160 = 120 px.
		imageWidth = PHOTO_ITEM_WIDTH * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		imageHeight = PHOTO_ITEM_HEIGHT * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		// Takes a centered square whose side equals the height, so the photo must be at least as
		// wide as it is tall. A 640x480 photo gives x = (640 - 480) / 2 = 80 and a 480x480 crop.
		newBitmap = Bitmap.createBitmap(bmp, (bmp.getWidth() - bmp.getHeight()) / 2, 0, bmp.getHeight(), bmp.getHeight(), null, true);
		curBitmap = ImageUtil.scaleImage(newBitmap, imageWidth, imageHeight);
	}

	public int getCount() {
		return photoListNameArr.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	private Bitmap getBitmapByPosition(int position) {
		
		Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		ColorMatrix cMatrix = new ColorMatrix();
		Paint paint = new Paint();
		Canvas canvas = new Canvas(bitmap);
		
		if (position == 0) {
			
			cMatrix.setSaturation(0.5f);
			
		} else if (position == 1) {
			
			// Adds -77 to each color channel and leaves alpha untouched, so red 200 becomes 123;
			// results below 0 clamp to 0.
			int brightness = -77;
			cMatrix.set(new float[] {
					1, 0, 0, 0, brightness,
					0, 1, 0, 0, brightness,
					0, 0, 1, 0, brightness,
					0, 0, 0, 1, 0 });
			
		} else if(position == 2) {
			
			// Scales each color channel by 0.890625 with no offset, so 200 becomes about 178.
			// Position 0 instead halves saturation.
			float contrast = 0.890625f;
			cMatrix.set(new float[] { 
					contrast, 0, 0, 0, 0,
					0, contrast, 0, 0, 0,
					0, 0, contrast, 0, 0,
					0, 0, 0, 1, 0 });
		}
		
		paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
		canvas.drawBitmap(curBitmap, 0, 0, paint);
		
		return bitmap;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.photo_list_item, null);

			viewHolder = new ViewHolder();
			viewHolder.maskImage = (MaskImage) convertView.findViewById(R.id.imageSelect);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.title);
			viewHolder.filterSelect = (ImageView) convertView.findViewById(R.id.filterSelect);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
	
		viewHolder.textView.setText(parent.getContext().getResources().getText(photoListNameArr[position]));
		viewHolder.maskImage.setBitmap(getBitmapByPosition(position));
		
		// The first row's frame is always shown as selected and the rest as normal.
		if (position == 0)
			viewHolder.filterSelect.setBackgroundResource(R.drawable.filter_select);
		else
			viewHolder.filterSelect.setBackgroundResource(R.drawable.filter_normal);

		return convertView;
	}

	public class ViewHolder {
		private MaskImage maskImage;
		private TextView textView;
		private ImageView filterSelect;
	}
}
