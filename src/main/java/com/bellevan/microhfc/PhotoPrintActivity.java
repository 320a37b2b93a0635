/*
 * Loads the image whose Uri arrives in the "fileNames" extra, builds a watermarked print bitmap in
 * an AsyncTask, and shows it once the task signals completion through a main-thread Handler. A
 * blocking progress dialog stays up until that signal arrives, and the activity closes if no
 * bitmap was produced. The share and print buttons both save what the ImageView displays to a file
 * the first time they are used. They then hand that file's Uri to a send chooser or to PrintUtil.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.Util.ImageUtil;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.Util.PrintUtil;

import java.io.IOException;

public class PhotoPrintActivity extends Activity implements View.OnClickListener {

	public static String TAG = "PhotoPrintActivity";

	// ui
	private Button printButton = null;// 打印 按钮
	private Button shareButton = null;// 分享 按钮
	private ImageView photoImageView = null;// 打印图片显示的ImageView

	/**
	 * Set once a print has been started so repeated taps do nothing; cleared again in onResume.
	 */
	private boolean isPrintClick = false;// 是否点击了打印按钮

	private Bitmap printBitmap = null;// 打印图片bitmap
	/**
	 * Uri of the saved copy of the displayed image, shared by share and print so the file is
	 * written at most once; unrelated to the input Uri read in doInBackground.
	 */
	private Uri uri = null;

	private Dialog mProgressDialog = null;

	// 单张照片，添加文字水印之后的图片
	public static final int JOINT_PHOTO_UPDATE_BITMAP = 100;

	// 用于更新单张界面的图片显示
	private imageUpdateHandler handler = new imageUpdateHandler();

	/**
	 * The task is started before the dialog is shown, but its completion message is handled on
	 * this same main thread, so it cannot hide the dialog before onCreate returns and the dialog
	 * exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_photo);

		photoImageView = (ImageView) this.findViewById(R.id.onePhotoShow);

		printButton = (Button) this.findViewById(R.id.onePrintPhoto);
		printButton.setOnClickListener(this);

		shareButton = (Button) this.findViewById(R.id.onephotoShare);
		shareButton.setOnClickListener(this);

		// 最后更新图片，耗时比较长
		new bitmapImageAsync().execute();
		// 显示加载对话框
		showProgressDialog(R.string.loading_image);

	}

	@Override
	protected void onResume() {

		// Lets the user print again after coming back from the print app.
		isPrintClick = false;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// printBitmap may still be null here if loading failed.
		ImageUtil.ImageRecyle(printBitmap);
		super.onDestroy();
	}

	// 拼图 图片加水印 异步
	private class bitmapImageAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Local variable shadows the field, so the field stays null until a save happens.
			Uri uri = getIntent().getParcelableExtra("fileNames");
			// 缩放
			Bitmap resizeB = ImageUtil.resizeBitmapByUri(PhotoPrintActivity.this, uri);
			String infile = MicroHfcUtil.getFolderByUri(PhotoPrintActivity.this, uri);
			// 加水印
			printBitmap = ImageUtil.photoShadeWithText(PhotoPrintActivity.this, resizeB, infile);
			ImageUtil.ImageRecyle(resizeB);
			// Views may only be touched on the main thread, so the result is handed to the handler
			// instead of being applied here.
			handler.sendEmptyMessage(JOINT_PHOTO_UPDATE_BITMAP);
			return null;
		}

	}

	/**
	 * Created as a field initializer while the activity is built on the main thread, so its
	 * messages run on the main looper.
	 */
	@SuppressLint("HandlerLeak")
	private class imageUpdateHandler extends Handler {
		// 处理异步任务发送的Handler消息
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == JOINT_PHOTO_UPDATE_BITMAP) {
				// A null bitmap means loading or watermarking failed, and with nothing to show or
				// print the activity closes.
				if (printBitmap == null) {
					MicroHfcUtil.displayOwnToast(PhotoPrintActivity.this, R.string.photo_error_no_action);
					hideProgressDialog();
					PhotoPrintActivity.this.finish();
				} else {
					hideProgressDialog();
					photoImageView.setImageBitmap(printBitmap);
				}
			}

			super.handleMessage(msg);
		}
	}

	protected void showProgressDialog(int resId) {
		// Skips creating a second dialog while one is already showing.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = new Dialog(PhotoPrintActivity.this, R.style.xiaomei_working_dialog);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setContentView(R.layout.filtershow_progress_diaolog_xiaomei);
			TextView tv = (TextView) mProgressDialog.findViewById(R.id.xiaomei_text);
			tv.setText(getString(resId));
			mProgressDialog.setOnCancelListener(null);
			mProgressDialog.show();
		}
	}

	protected void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Cleared so the next showProgressDialog builds a new dialog.
			mProgressDialog = null;
		}
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.onephotoShare:

			if (printBitmap == null) {

				MicroHfcUtil.displayOwnToast(this, R.string.joint_photo_preview_fail);
				return;
			}

			// Only the first share or print writes a file; later taps reuse the stored Uri.
			if (uri == null) {

				// Requires at least 8 * 1024 * 1024 = 8,388,608 of available space before writing
				// the image.
				if (MicroHfcUtil.getAvailableSpace() < 8 * 1024 * 1024) {

					MicroHfcUtil.displayOwnToast(this, R.string.storage_not_enough);
					return;
				}
				// 获取imageView 中的图片
				photoImageView.setDrawingCacheEnabled(true);
				// The drawing cache captures the image as the ImageView currently renders it.
				photoImageView.buildDrawingCache();
				Bitmap bitmap = photoImageView.getDrawingCache();
				// 调用工具类的方法，把Bitmap存储到本地
				try {
					uri = ImageUtil.AddBitmapToFile(this, bitmap, null);
					photoImageView.setDrawingCacheEnabled(false);
					ImageUtil.ImageRecyle(bitmap);
				} catch (IOException e) {

					Log.e(TAG, "onClick AddBitmapToFile -- IOException");
					MicroHfcUtil.displayOwnToast(this, R.string.save_file_failed);
					return;
				}
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/*");
			Intent chooser = Intent.createChooser(intent, getText(R.string.share));
			startActivity(chooser);

			break;
		case R.id.onePrintPhoto:
			if (printBitmap == null) {

				MicroHfcUtil.displayOwnToast(this, R.string.joint_photo_preview_fail);
				return;
			}

			if (!isPrintClick) {
				// bitmap转换成uri 打印分享接口
				// 获取imageView 中的图片

				if (uri == null) {

					if (MicroHfcUtil.getAvailableSpace() < 8 * 1024 * 1024) {

						MicroHfcUtil.displayOwnToast(this, R.string.storage_not_enough);
						return;
					}

					// 调用工具类的方法，把Bitmap存储到本地
					photoImageView.setDrawingCacheEnabled(true);
					photoImageView.buildDrawingCache();
					Bitmap bitmap = photoImageView.getDrawingCache();
					try {
						uri = ImageUtil.AddBitmapToFile(this, bitmap, null);
						photoImageView.setDrawingCacheEnabled(false);
						ImageUtil.ImageRecyle(bitmap);
					} catch (IOException e) {
						Log.e(TAG, "onClick AddBitmapToFile -- IOException");
						MicroHfcUtil.displayOwnToast(this, R.string.save_file_failed);
						return;
					}
				}

				// Set before launching, so a second tap while the installer or print app opens is
				// ignored.
				isPrintClick = true;

				// 先检测打印分享服务是否安装
				if (!PrintUtil.isPrintShareInstalled(this)) {
					// 提示安装打印分享
					PrintUtil.installApk(this);
				} else {
					// 打印
					PrintUtil.Print(this, uri);
				}

			}
			break;
		default:
			break;
		}

	}

}
