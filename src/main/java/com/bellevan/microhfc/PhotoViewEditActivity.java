/*
 * Shows one photo from a folder under MicroHfcUtil.DIRECTORY, chosen by the "folderName" and
 * "position" intent extras, and lets the user pan, pinch-zoom, fling to neighbouring files,
 * delete, share, print or edit it. Touch input changes one shared Matrix that is applied to the
 * ImageView, and the fix-trans helpers clamp its translation after each gesture. Edit mode locks
 * the gestures and shows three seek bars, whose values drive a two-pass ColorMatrix render from
 * displayBitmap into bmp. Save hands bmp to a background task, and back leaves edit mode before it
 * closes the screen. showImageToView must run after sourceBitmap and the window size are set,
 * because it derives scale and offsets from them.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.bellevan.Util.ImageUtil;
import com.bellevan.Util.MicroHfcUtil;

import java.io.File;
import java.io.IOException;

/**
 * 主要功能：编辑照片
 *
 */
public class PhotoViewEditActivity extends Activity implements
		OnSeekBarChangeListener, OnClickListener, OnGestureListener,
		OnMenuItemClickListener {

	public static String TAG = "PhotoViewEditActivity";

	public static final int PHOTO_VIEW_PROGRESS_MOVE = 120;

	/**
	 * Vertical scroll applied on entering edit mode, scaled by densityDpi / DENSITY_DEFAULT; at
	 * 320 dpi with the default 160 this is 80 * 320 / 160 = 160 px.
	 */
	public static final int PHOTO_VIEW_EDIT_MOVE = 80;

	public static final int PHOTO_EIDT_TYPE_STRENGTH = 0; //力度
	public static final int PHOTO_EIDT_TYPE_BRIGHTNESS = 1; //亮度
	public static final int PHOTO_EIDT_TYPE_CONTRAST = 2; //对比度

	/**
	 * The options menu uses these as item ids, but the popup passes getOrder(), so the popup menu
	 * resource must give its items these order values.
	 */
	public static final int PHOTO_VIEW_ITEM_DELETE = 0; //删除
	public static final int PHOTO_VIEW_ITEM_SHARE = 1; //分享
	public static final int PHOTO_VIEW_ITEM_PRINT = 2; //打印
	public static final int PHOTO_VIEW_ITEM_EDIT = 3; //编辑

	/**
	 * mode holds NONE, DRAG or ZOOM. CLICK is used instead as a pixel threshold: a touch whose up
	 * point is under 3 px from its down point on both axes counts as a tap.
	 */
	public static final int NONE = 0;
	public static final int DRAG = 1;
	public static final int ZOOM = 2;
	public static final int CLICK = 3;

	/**
	 * showImageToView overwrites these starting values. saveScale tracks the total zoom held in
	 * matrix, and onScale keeps it within [minScale, maxScale].
	 */
	private float minScale = 0.4f;
	private float maxScale = 3.0f;
	private float saveScale = 0.7f;
	private float marginTop;
	/**
	 * Written by checkImg; the getFix* helpers declare locals with the same names that shadow
	 * these.
	 */
	private float maxTrans, minTrans;
	/**
	 * Unscaled size of sourceBitmap, also used as the size of the bitmaps created while editing.
	 */
	private float bitmapWidth;
	private float bitmapHeight;
	/**
	 * Set on the first file (notDragRight) and the last file (notDragLeft). At minScale they drop
	 * drags toward the side that has no neighbour.
	 */
	private boolean notDragRight ;
	private boolean notDragLeft;

	private ImageView photoView = null; //显示要编辑的图片


	private SeekBar strengthSeekBar = null; //控制图片的色彩饱和度
	private SeekBar brightnessSeekBar = null; //控制图片的亮度
	private SeekBar contrastSeekBar = null; //控制图片的对比度


	private TextView saveButton = null; //保存图片操作
	private TextView titleTextView = null; //显示当前编辑图片的名称

	private LinearLayout photoEditDisplay = null; //控制图片编辑信息的布局

	private PopupMenu  mPopupMenu = null;
	private ImageButton photoViewMenuButton = null; //单击通过mPopupMenu显示图片对应的操作
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector gestureDetector = null; //切换图片

	/**
	 * These references can alias: sourceBitmap is the decoded file or the error drawable,
	 * displayBitmap is the colour-edit input, and bmp is what is shown and saved. Recycling code
	 * compares references so that shared bitmaps are not freed by mistake.
	 */
	private Bitmap sourceBitmap = null;
	private Bitmap displayBitmap = null;
	private Bitmap bmp = null;

	/**
	 * Scratch array for Matrix.getValues, reused by every clamp call.
	 */
	private float [] m;

	/**
	 * last is the previous move point for drag deltas; start is the down point for tap detection.
	 */
	private PointF last;
	private PointF start ;
	private Matrix matrix;
	private int mode;

	/**
	 * 100 is also the value onBackPressed restores when it discards an edit.
	 */
	private int strengthProgress = 100; //记录色彩饱和度控制条目前的进度
	private int brightnessProgress = 100; //记录亮度控制条目前的进度
	private int contrastProgress = 100; //记录对比度控制条目前的进度

	/**
	 * True only while the user holds a thumb, so setProgress calls made in code do not trigger a
	 * re-render.
	 */
	private boolean isStartTracking = false;
	/**
	 * True when decoding failed and the error drawable is shown; it blocks both the popup menu and
	 * the options menu.
	 */
	private boolean isSourceBitmapNull = false;

	private DisplayMetrics dm = null;
	private Options option = null;

	/**
	 * True while the edit panel is visible; touch, zoom and fling are ignored then.
	 */
	private boolean isEditPhoto = false;
	/**
	 * Set after a delete so that leaving the screen returns RESULT_OK.
	 */
	private boolean isNeedUpdatePhotoCollect = false;

	private String folderName = null; //记录图片文件的路径名
	private String []fileNames = null; //保存照片路径下的照片名字的顺序数组
	private int position = 0; //当前编辑照片的顺序值

	/**
	 * Full display size in pixels; all centring and clamping maths treats it as the view size.
	 */
	private int windowWidth = 0;
	private int windowHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view_edit);

		m  = new float[9];

		last = new PointF();
		start = new PointF();
		matrix = new  Matrix();
		mode = NONE;

		// position indexes fileNames directly, so the caller must pass an index inside the folder
		// listing.
		folderName = getIntent().getStringExtra("folderName");

		position = getIntent().getIntExtra("position", 0);

		File file = new File(MicroHfcUtil.DIRECTORY + "/" + folderName);
		// The order File.list returns defines the neighbours for fling; the list is read again
		// after a delete.
		fileNames = file.list();

		Log.d(TAG, "onCreate --- folderName = " + folderName
				+ "  position = " + position);

		Log.d(TAG, "onCreate --- fileName = " + fileNames[position]);

		titleTextView = (TextView) findViewById(R.id.photo_edit_title);
		titleTextView.setText(fileNames[position]);

		photoView = (ImageView) findViewById(R.id.photo_edit_view);

		option = new BitmapFactory.Options();
		// Decodes at full colour depth. inPurgeable and inInputShareable are hints that older
		// platforms use to reclaim decoded pixels.
		option.inPreferredConfig = Config.ARGB_8888;
		option.inPurgeable = true;
		option.inInputShareable = true;

		sourceBitmap = BitmapFactory.decodeFile(MicroHfcUtil.DIRECTORY
				+ "/" + folderName + "/" + fileNames[position], option);

		// decodeFile returns null for an unreadable file; the error drawable is shown instead, and
		// the flag disables actions on it.
		if (sourceBitmap == null) {
			isSourceBitmapNull = true;
			sourceBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.error_photo_big);
		}

		// All three start as the same object, so later code compares references rather than
		// contents.
		bmp = sourceBitmap;
		displayBitmap = sourceBitmap;

		Display display = getWindowManager().getDefaultDisplay();
		windowWidth = display.getWidth();
		windowHeight = display.getHeight();

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		strengthSeekBar = (SeekBar) findViewById(R.id.seekbarStrength);
		strengthSeekBar.setOnSeekBarChangeListener(this);

		brightnessSeekBar = (SeekBar) findViewById(R.id.seekbarBrigtness);
		brightnessSeekBar.setOnSeekBarChangeListener(this);

		contrastSeekBar = (SeekBar) findViewById(R.id.seekbarContrast);
		contrastSeekBar.setOnSeekBarChangeListener(this);


		photoEditDisplay = (LinearLayout) findViewById(R.id.photo_edit_display);

		saveButton = (TextView) findViewById(R.id.photo_save);
		saveButton.setOnClickListener(this);

		// This activity's own gesture callbacks receive the flings that switch files.
		gestureDetector = new GestureDetector(this, this);

		// ScaleListener applies pinch zoom to the same matrix that dragging moves.
		mScaleDetector = new ScaleGestureDetector( this, new ScaleListener());


		photoViewMenuButton = (ImageButton) findViewById(R.id.photo_view_menu);

		/*单击事件，判断sourceBitmap是否为空*/
		photoViewMenuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The placeholder image offers no actions.
				if(isSourceBitmapNull) {
					MicroHfcUtil.displayOwnToast(PhotoViewEditActivity.this,
							R.string.photo_error_no_action);
				} else {
					showPopup(v);
				}
			}
		});

		// Placed last because it needs windowWidth, windowHeight and sourceBitmap to be set.
		showImageToView();
	}

	/*显示弹出框*/
	@SuppressLint("NewApi")
	private void showPopup(View v) {
		// A new PopupMenu is built for each click; its items reach onMenuItemClick, which maps
		// them by order.
		mPopupMenu = new PopupMenu(this, v);
		mPopupMenu.setOnMenuItemClickListener(this);
		MenuInflater inflater = mPopupMenu.getMenuInflater();
		inflater.inflate(R.menu.photo_edit_menu, mPopupMenu.getMenu());
		mPopupMenu.show();
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The three references may point to one bitmap, so the same object can be passed here more
		// than once.
		ImageUtil.ImageRecyle(sourceBitmap);
		ImageUtil.ImageRecyle(bmp);
		ImageUtil.ImageRecyle(displayBitmap);

		System.gc();
		super.onDestroy();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false in edit mode keeps the image fixed while the seek bars are in use.
		if(isEditPhoto) {
			return false;
		}

		// The scale detector sees every event first, so a pinch can switch mode to ZOOM before the
		// switch below runs.
		mScaleDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:
			last.set(curr);
			start.set(last);
			mode = DRAG;
			break;

		case MotionEvent.ACTION_MOVE:
			// Once a pinch sets ZOOM, moves stop panning until the next ACTION_DOWN sets DRAG
			// again.
			if (mode == DRAG) {
				float deltaX = curr.x - last.x;
				float deltaY = curr.y - last.y;
				// Vertical panning happens only when the scaled image is taller than the window; a
				// bitmap 1000 high at scale 0.9 is 900, which fits a 1920 window, so the vertical
				// delta becomes 0.
				float fixTransY = getFixDragTrans(deltaY, windowHeight,
						bitmapHeight * saveScale);

				// At minScale, a leftward drag (deltaX <= 0) on the last file and a rightward drag
				// on the first file are dropped.
				if (!(notDragLeft && deltaX <= 0 && saveScale == minScale)) {
					if (!(notDragRight && deltaX >= 0
							&& saveScale == minScale)) {
						matrix.postTranslate(deltaX, fixTransY);
					}
					Log.d(TAG, "MotionEvent.ACTION_MOVE ---- postTranslate");
				}
				// Updated even when the move was dropped, so the next delta is measured from this
				// point.
				last.set(curr.x, curr.y);
			}
			break;
		case MotionEvent.ACTION_UP:
			// On lift, fixTrans keeps the image inside the window at minimum zoom and re-centres
			// it when it is wider. Above minScale, scaleFixTrans makes a wide image's edges cover
			// the window.
			if (saveScale <= minScale) {
				fixTrans();
			} else {
				scaleFixTrans();
			}
			mode = NONE;
			int xDiff = (int) Math.abs(curr.x - start.x);
			int yDiff = (int) Math.abs(curr.y - start.y);
			// Small movement is treated as a tap and forwarded to the ImageView's click handling.
			if (xDiff < CLICK && yDiff < CLICK) {
				photoView.performClick();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (saveScale <= minScale) {
				fixTrans();
			} else {
				scaleFixTrans();
			}
			mode = NONE;
			break;

		}

		// Runs for every action, so drag and zoom results appear at once.
		photoView.setImageMatrix(matrix);
		photoView.invalidate();

		// Multi-pointer down and up events are kept from the GestureDetector; all other events
		// reach it after the drag and zoom handling.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
				|| event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
		} else {
			gestureDetector.onTouchEvent(event);
		}

		return true;
	}

	/*===============  implements OnSeekBarChangeListener starts  ===============*/

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isStartTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		isStartTracking = false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		int brightness;
		float contrast;

		Log.d(TAG, "onProgressChanged  progress = " + progress
				+ "   isStartTracking = " + isStartTracking);
		// Only user drags render; values restored in code outside tracking are stored nowhere
		// here.
		if (isStartTracking) {

			float saturation = 0;
			// Frees the previous edit result only when it is a separate bitmap from the source and
			// display images.
			if (bmp != null && bmp != sourceBitmap && bmp != displayBitmap
					&& !bmp.isRecycled()	) {
				bmp.recycle();
				bmp = null;
			}

			Bitmap currentBitmap;
			// If this allocation fails, the change is skipped and nothing new is drawn.
			try {
				currentBitmap = Bitmap.createBitmap((int)bitmapWidth,
						(int)bitmapHeight, Config.ARGB_8888);
			} catch(OutOfMemoryError  e) {
				Log.e(TAG, "onProgressChanged OutOfMemoryError");
				return;
			}

			ColorMatrix cMatrix = new ColorMatrix();
			Paint paint = new Paint();
			Canvas canvas = new Canvas(currentBitmap);

			// Only the moved bar's stored value changes; the other two keep theirs, so all three
			// settings combine.
			switch (seekBar.getId()) {
			case R.id.seekbarStrength:
				strengthProgress = progress;
				break;
			case R.id.seekbarBrigtness:
				brightnessProgress = progress;
				break;
			case R.id.seekbarContrast:
				contrastProgress = progress;
				break;
			}

			// At the default 100 on every bar: brightness = -27 is added to R, G and B; contrast =
			// (100 + 64) / 128 = 1.28125 multiplies them; saturation = 1.0 leaves colour
			// unchanged.
			brightness = brightnessProgress - 127;
			contrast = (float) ((contrastProgress + 64) / 128.0);
			saturation = (float) (strengthProgress / 100.0);
			cMatrix.set(new float[] { contrast, 0, 0, 0, brightness, 0,
					contrast, 0, 0, brightness, 0, 0, contrast, 0, brightness,
					0, 0, 0, 1, 0 });

			paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
			// The first pass always reads displayBitmap, the unedited image, so repeated moves do
			// not compound.
			canvas.drawBitmap(displayBitmap, 0, 0, paint);

			// The second pass applies saturation to the first pass result and writes it into the
			// new bmp.
			try {
				bmp = Bitmap.createBitmap((int)bitmapWidth,
						(int)bitmapHeight, Config.ARGB_8888);
			} catch(OutOfMemoryError  e) {
				Log.e(TAG, "onProgressChanged OutOfMemoryError");
				return;
			}
			ColorMatrix cMatrixNew = new ColorMatrix();
			Paint paintNew = new Paint();
			Canvas canvasNew = new Canvas(bmp);

			cMatrixNew.setSaturation(saturation);
			paintNew.setColorFilter(new ColorMatrixColorFilter(cMatrixNew));
			canvasNew.drawBitmap(currentBitmap, 0, 0, paintNew);

			// bmp is both shown and kept for saving, while the intermediate bitmap is freed.
			photoView.setImageBitmap(bmp);
			ImageUtil.ImageRecyle(currentBitmap);
		}

	}
	/*===============  implements OnSeekBarChangeListener ends  ===============*/


	/*===============  receive menu event starts  ===============*/

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Returning false suppresses the menu in edit mode and for the placeholder image.
		return !isEditPhoto && !isSourceBitmapNull;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids equal the PHOTO_VIEW_ITEM constants that photoViewEditMenuClick switches
		// on.
		menu.add(0, PHOTO_VIEW_ITEM_DELETE, 0, R.string.delete);
		menu.add(0, PHOTO_VIEW_ITEM_SHARE, 0, R.string.share);
		menu.add(0, PHOTO_VIEW_ITEM_PRINT, 0, R.string.print_preview);
		menu.add(0, PHOTO_VIEW_ITEM_EDIT, 0, R.string.edit);
		return super.onCreateOptionsMenu(menu);
	}
	/*===============  receive menu event ends  ===============*/

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (isEditPhoto) {
			// Back first leaves edit mode and restores the original image; only a second back
			// leaves the screen.
			isEditPhoto = false;

			/*返回需要清空以前的操作痕迹*/
			brightnessProgress = strengthProgress = contrastProgress = 100;

			// These calls happen while isStartTracking is false, so they do not trigger a render.
			strengthSeekBar.setProgress(strengthProgress);
			brightnessSeekBar.setProgress(brightnessProgress);
			contrastSeekBar.setProgress(contrastProgress);

			// Drops the edit result only when it is a separate object from the source.
			if(bmp != sourceBitmap) {
				ImageUtil.ImageRecyle(bmp);
				bmp = sourceBitmap;
			}

			showImageToView();
			photoEditDisplay.setVisibility(View.GONE);
			// Undoes the scroll that edit mode applied.
			photoView.scrollTo(0,0);
			photoViewMenuButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
		} else {
			if(isNeedUpdatePhotoCollect) {
				setResult(RESULT_OK);
			}
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		photoViewEditMenuClick(item.getItemId());

		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// Uses the item order rather than the id; see the menu constants.
		photoViewEditMenuClick(item.getOrder());
		return false;
	}

	public void photoViewEditMenuClick(int itemId) {
		Uri uri;
		switch (itemId) {

		// The confirmation dialog removes the MediaStore row whose DATA column matches the full
		// path, then lists the folder again to find out what remains.
		case PHOTO_VIEW_ITEM_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PhotoViewEditActivity.this);

			builder.setTitle(R.string.hint);
			builder.setPositiveButton(R.string.ok,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							/* 从系统文件中删除指定对应文件夹下的某个文件 */
							String selection = MediaStore.Images.Media.DATA
									+ " LIKE ?";
							String[] selectionArgs = { MicroHfcUtil.DIRECTORY
									+ "/" + folderName + "/"
									+ fileNames[position] };

							getContentResolver().delete(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									selection, selectionArgs);

							File file = new File(MicroHfcUtil.DIRECTORY+"/"+ folderName);
							fileNames = file.list();
							Log.d(TAG, "position = " + position +
									"    length = " + fileNames.length );
							// If the last file was deleted, the index steps back: with 3 files,
							// deleting position 2 leaves length 2, so position becomes 1. If it
							// reaches -1 the folder is empty and the screen closes. Otherwise the
							// same index now names the next file.
							if(position == fileNames.length) {
								position--;
								/*表明没有照片了*/
								if(position == -1) {
									setResult(RESULT_OK);
									PhotoViewEditActivity.this.finish();
								} else {
									titleTextView.setText(fileNames[position]);
									UpdateBitmap();
								}
							} else {
								titleTextView.setText(fileNames[position]);
								UpdateBitmap();
							}
							isNeedUpdatePhotoCollect = true;
						}
					});
			builder.setNegativeButton(R.string.cancle, null);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(R.string.confirm_delete_the_picture);

			builder.show();
			break;
		// Sharing needs a content Uri from MicroHfcUtil.getUriByPath; a path with no MediaStore
		// entry shows a toast.
		case PHOTO_VIEW_ITEM_SHARE:
			uri = MicroHfcUtil.getUriByPath(PhotoViewEditActivity.this,
					MicroHfcUtil.DIRECTORY + "/"+folderName+"/"+fileNames[position]);

			if(uri == null) {
				MicroHfcUtil.displayOwnToast(PhotoViewEditActivity.this, R.string.photo_not_found_in_db) ;
			} else {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("image/*");
				startActivity(Intent.createChooser(shareIntent,getText(R.string.share)));
			}
			break;
		case PHOTO_VIEW_ITEM_PRINT:
			uri = MicroHfcUtil.getUriByPath(PhotoViewEditActivity.this,
					MicroHfcUtil.DIRECTORY + "/"+folderName+"/"+fileNames[position]);

			if(uri == null) {
				MicroHfcUtil.displayOwnToast(PhotoViewEditActivity.this, R.string.photo_not_found_in_db) ;
			} else {
				Intent intent = new Intent(PhotoViewEditActivity.this,
						PhotoPrintActivity.class);
				// The Uri is passed under the key "fileNames".
				intent.putExtra("fileNames",uri);
				startActivity(intent);
			}
			break;
		case PHOTO_VIEW_ITEM_EDIT:
			isEditPhoto = true;
			// Resets zoom and pan to the fitted view before the edit controls appear.
			showImageToView();
			photoView.scrollTo(0, PHOTO_VIEW_EDIT_MOVE * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
			Log.d(TAG, "photoView width = " + photoView.getWidth() + "  height = " + photoView.getHeight());
			photoEditDisplay.setVisibility(View.VISIBLE);
			photoViewMenuButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			break;
		}
	}

	/*===============  implements OnClicklistener  ===============*/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_save:
			new saveImageAsync().execute(true);
			break;
		}
	}

	/**
	 * Writes the current preview into the folder, flags PhotoCollectActivity to reload and closes
	 * this screen. A failed write leaves the screen open.
	 */
	private class saveImageAsync extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			// Below this free-space figure nothing is written and the screen stays open.
			if(MicroHfcUtil.getAvailableSpace() < 8388608L) {
				showToast(R.string.storage_not_enough);
			} else {
				try {
					// Writes bmp, which is still sourceBitmap if no seek bar was moved.
					ImageUtil.AddBitmapToFile(PhotoViewEditActivity.this, bmp, folderName);
				} catch (IOException e) {
					showToast(R.string.save_file_failed);
					return null;
				}
				PhotoCollectActivity.isNeedUpdateImage = true;
				PhotoViewEditActivity.this.setResult(RESULT_OK);
				PhotoViewEditActivity.this.finish();
			}
			return null;
		}

		// doInBackground runs on a worker thread: toasts are shown on the UI thread.
		private void showToast(final int resId) {
			runOnUiThread(new Runnable() {
				public void run() {
					MicroHfcUtil.displayOwnToast(PhotoViewEditActivity.this, resId);
				}
			});
		}
	}



	/**
	 * 类名称：ScaleListener
	 * 类描述：图片的缩放
	 *
	 */
	private class ScaleListener extends
	ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Setting ZOOM stops single-finger panning in onTouchEvent for the rest of this
			// gesture.
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if(isEditPhoto) {
				return false;
			}
			float mScaleFactor = detector.getScaleFactor();
			float origScale = saveScale;
			// Clamping also adjusts the factor so that matrix stays in step with saveScale: at 0.9
			// a factor of 2 gives 1.8, which is clamped to 1.3 with factor 1.3 / 0.9, about 1.444.
			saveScale *= mScaleFactor;
			if (saveScale > maxScale) {
				saveScale = maxScale;
				mScaleFactor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				mScaleFactor = minScale / origScale;
			}

			// If either scaled side fits the window, zoom is centred on the window; otherwise it
			// is centred on the fingers.
			if (bitmapWidth * saveScale <= windowWidth
					|| bitmapHeight * saveScale <= windowHeight) {
				matrix.postScale(mScaleFactor, mScaleFactor, windowWidth / 2,
						windowHeight / 2);
			} else {
				matrix.postScale(mScaleFactor, mScaleFactor,
						detector.getFocusX(), detector.getFocusY());
			}

			scaleFixTrans();
			return true;
		}

	}

	/*===============  implements OnGestureListener starts ===============*/
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		boolean isSuccess = false;
		Log.d(TAG, "onFling");
		if(isEditPhoto) {
			return isSuccess;
		}
		float xDistance = event2.getX() - event1.getX();
		// Files switch only at minimum zoom, or when checkImg finds the image already at a
		// horizontal edge.
		if(checkImg(xDistance)) {
			// The fling must cover over half the window width; at 1080 wide, over 540 px to the
			// right goes to the previous file.
			if (xDistance > windowWidth / 2) {
				if(position > 0) {
					position--;
					titleTextView.setText(fileNames[position]);
					UpdateBitmap();
					// Returns false after a switch; true is returned only when no switch happened.
					return isSuccess;
				} else {
					MicroHfcUtil.displayOwnToast(this, R.string.current_first_photo);
				}
			}
			if (xDistance < -windowWidth / 2) {
				if(position < fileNames.length - 1) {
					position++;
					titleTextView.setText(fileNames[position]);
					UpdateBitmap();
					return isSuccess;
				} else {
					MicroHfcUtil.displayOwnToast(this, R.string.current_last_photo);

				}
			}
		}

		isSuccess = true;
		return isSuccess;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/*===================  implements OnGestureListener ends ===================*/

	public void UpdateBitmap() {
		// The old source is freed before the next file is decoded, so two full images are not held
		// at once.
		ImageUtil.ImageRecyle(sourceBitmap);
		System.gc ();
		sourceBitmap = BitmapFactory.decodeFile(
				MicroHfcUtil.DIRECTORY +
				"/" + folderName + "/" + fileNames[position],
				option);
		if (sourceBitmap == null) {
			isSourceBitmapNull = true;
			sourceBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.error_photo_big);
		} else {
			// Resetting the flag turns the menus back on for a readable file.
			isSourceBitmapNull = false;
		}

		// bmp follows the new source, and showImageToView points displayBitmap at it too.
		bmp = sourceBitmap;

		showImageToView();
	}

	public void showImageToView() {
		notDragLeft = notDragRight = false;
		// At 1080 px wide, 1080 / 720 * 0.6 = 0.9, which is both the minimum and the starting
		// scale, so each image opens at minScale and edge-drag blocking applies.
		minScale = windowWidth / 720f * 0.6f;
		maxScale = 1.3f;
		saveScale = windowWidth / 720f * 0.6f;


		// Integer halving of the height: a window 1920 high, bitmap 1000 high and scale 0.9 gives
		// 960 - 450 = 510.
		marginTop = windowHeight / 2 - (sourceBitmap.getHeight() / 2) * saveScale;
		bitmapWidth = sourceBitmap.getWidth();
		bitmapHeight = sourceBitmap.getHeight();
		float marginLeft = windowWidth / 2 - (bitmapWidth / 2.f) * saveScale;

		// Translating after scaling keeps the margins in screen pixels.
		matrix.reset();
		matrix.postScale( saveScale, saveScale);
		matrix.postTranslate(marginLeft, marginTop);
		photoView.setImageMatrix( matrix);

		Log.d(TAG, "marginLeft = " +marginLeft +
				"  marginTop = " + marginTop);
		photoView.setImageBitmap(sourceBitmap);
		displayBitmap = sourceBitmap;
		if (position == 0) {
			notDragRight = true;
		}
		if (position == fileNames.length - 1) {
			notDragLeft = true;
		}
	}

	/*判断图片在水平方向是否已到达边缘，可以切换到相邻的照片*/
	boolean checkImg(float distanceX) {
		// At minimum zoom any fling may switch files.
		if (saveScale == minScale) {
			return true;
		}
		// Predicts the X translation after the fling distance and reports true when it lands at or
		// past the allowed range. For 1080 wide and 2600 scaled, the range is [-1520, 0]; a transX
		// of -100 plus 200 gives 100, so the result is true.
		matrix.getValues(m);
		float dx = m[Matrix.MTRANS_X] + distanceX;
		float width = windowWidth;

		float scaleWidth = bitmapWidth * saveScale;

		if (scaleWidth <= width) {
			maxTrans = width - scaleWidth;
			minTrans = 0;
		} else {
			maxTrans = 0;
			minTrans = width - scaleWidth;
		}

		if (dx <= minTrans || dx >= maxTrans) {
			return true;
		}

		return false;
	}

	/**
	 * Wide content must cover the window edge to edge: with transX 50 the correction is -50.
	 */
	void scaleFixTrans() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float transY = m[Matrix.MTRANS_Y];
		float fixTransX = getFixTransX(transX, windowWidth, bitmapWidth * saveScale);
		float fixTransY = getFixTransY(transY, windowHeight, bitmapHeight * saveScale);
		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);
	}

	/**
	 * Unlike scaleFixTrans, uses getFixTrans horizontally, which forces content wider than the
	 * window back to centre.
	 */
	void fixTrans() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float transY = m[Matrix.MTRANS_Y];
		float fixTransX = getFixTrans(transX, windowWidth, bitmapWidth * saveScale);
		float fixTransY = getFixTransY(transY, windowHeight, bitmapHeight * saveScale);
		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);
	}


	/**
	 * Returns a correction to add, not a position. Content that fits stays within [0, view -
	 * content]; wider content has min = max = centre, so a window of 1080, content of 1200 and
	 * trans of -10 give a correction of -50.
	 */
	float getFixTrans(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;
		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;

		} else {
			minTrans = windowWidth / 2f - contentSize/2f;
			maxTrans = windowWidth / 2f - contentSize/2f;
		}

		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}

	/**
	 * Content that fits stays inside the view: 600 in 1080 allows [0, 480], so trans 500 returns
	 * -20.
	 */
	float getFixTransX(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;
		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;

		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}

		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}


	/**
	 * For taller content, any gap above (trans > 0) is cancelled at once. Otherwise only negative
	 * translations are corrected, so a fitting image keeps a positive offset such as marginTop
	 * 510.
	 */
	float getFixTransY(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;

		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;

		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
			if (trans > 0)
				return -trans;
		}
		if (trans < 0) {
			if (trans < minTrans)
				return -trans + minTrans;
			if (trans > maxTrans)
				return -trans + maxTrans;
		}
		return 0;
	}

	/**
	 * Passes the delta through only when the content overflows the view on this axis.
	 */
	float getFixDragTrans(float delta, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return delta;
	}

}
