/*
 * Lets the user pick stored JPEG and PNG images from a grid and returns their selection to the
 * calling activity. A MediaStore cursor, ordered by modification date, backs the grid's adapter.
 * Selections live in the adapter's static selectPhotoArr list, so it is emptied both after a
 * successful import and when the activity is destroyed.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.detail.PhotoSelectAdapter;

import java.util.ArrayList;

public class PhotoSelectActivity extends Activity implements View.OnClickListener {
	public static String TAG = "PhotoSelectActivity";

	// photo client 检索出来的图片
	private Cursor mCursor = null;
	// 适配器
	private PhotoSelectAdapter adapter = null;
	private GridView gridView = null;
	// 导入按钮
	private Button importButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_select);

		// 只检索jpg，png图片
		mCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "mime_type=? or mime_type=?",
				new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED);
		// Logs how many matching images the query found.
		Log.e(TAG, mCursor.getCount() + "");

		gridView = (GridView) this.findViewById(R.id.id_gridView);
		// 适配器
		adapter = new PhotoSelectAdapter(this, mCursor);
		gridView.setAdapter(adapter);

		importButton = (Button) this.findViewById(R.id.import_image);
		importButton.setOnClickListener(this);
	}

	/**
	 * selectPhotoArr is static and outlives this activity, so it is emptied here to keep old
	 * selections out of the next visit.
	 */
	protected void onDestroy() {
		// 关闭游标
		if (mCursor != null) {
			mCursor.close();
		}

		// 清空
		PhotoSelectAdapter.selectPhotoArr.clear();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.import_image:
			// 判断一下是否已经选择
			if (PhotoSelectAdapter.selectPhotoArr.size() == 0) {
				MicroHfcUtil.displayOwnToast(this, R.string.import_photo_not_null);
				return;
			}

			Intent intent = new Intent();
			ArrayList<String> arr = new ArrayList<String>();
			// Copies the static list, because it is cleared below before the caller reads the
			// result.
			for (int i = 0; i < PhotoSelectAdapter.selectPhotoArr.size(); i++) {
				arr.add(PhotoSelectAdapter.selectPhotoArr.get(i));
			}

			intent.putExtra("photo_select", arr);
			// The caller receives the copied selections under "photo_select" with RESULT_OK.
			this.setResult(RESULT_OK, intent);
			// 清空
			PhotoSelectAdapter.selectPhotoArr.clear();
			this.finish();

			break;

		default:
			break;
		}

	}
}
