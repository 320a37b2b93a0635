/*
 * Shows a bitmap clipped to the shape of a fixed mask drawable. setBitmap stores the source and
 * invalidates; the next onDraw draws it into a buffer the size of the mask, keeps source pixels
 * only where the mask is opaque, shows that buffer centered, and then drops the source so the
 * compositing runs once per setBitmap.
 */
package com.bellevan.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellevan.microhfc.R;

public class MaskImage extends ImageView{
	
	
	private Bitmap original = null;
	private Bitmap mask = null;
	private Bitmap result = null;
	
	public MaskImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mask = BitmapFactory.decodeResource(getResources(),	R.drawable.filter_texiao);	
		result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
	
		
	}
	
	public void setBitmap(Bitmap bitmap) {
		original = bitmap;		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(original != null) {

			Canvas mCanvas = new Canvas(result);
			mCanvas.setBitmap(result);
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			mCanvas.drawBitmap(original, 0, 0, null);
			mCanvas.drawBitmap(mask, 0, 0, paint);
			
			paint.setXfermode(null);
			
			setImageBitmap(result);
			setScaleType(ScaleType.CENTER);
			
			// Clearing the source stops the redraw that setImageBitmap itself requests from
			// compositing again on every frame.
			original = null;
		}
		
		super.onDraw(canvas);
	}
	
}
