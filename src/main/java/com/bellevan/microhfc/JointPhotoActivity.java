/*
 * Builds a side-by-side image from two eye photos and shows it with the patient's record, then
 * lets the user share or print the whole screen panel. onCreate reads the list of image Uris from
 * the intent, shows a blocking progress dialog and starts bitmapImageAsync. That task decodes,
 * shades, crops and joins the two photos off the UI thread and then posts
 * JOINT_PHOTO_UPDATE_BITMAP to imageUpdateHandler. The handler fills the labels from the patient
 * database and preferences, or finishes the activity if no composite was built. The click handler
 * renders jointLayout to a file once, caches its Uri in uri, and reuses it for every later share
 * or print.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.Util.ImageUtil;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.Util.PrintUtil;
import com.bellevan.db.PatientInfoDB;

import java.io.IOException;
import java.util.ArrayList;

public class JointPhotoActivity extends Activity implements View.OnClickListener {

	public static String TAG = "JointPhotoActivity";
	/**
	 * Message code that bitmapImageAsync posts when it finishes, whether it succeeded or not, and
	 * that imageUpdateHandler checks.
	 */
	public static final int JOINT_PHOTO_UPDATE_BITMAP = 100;
	public static final int PHOTO_RESIZE = 80;
	
	private Button printButton = null;
	private Button shareButton = null;
	private ImageView photoImageView = null;
	private TextView nameTextView = null;
	private TextView sexTextView = null;
	private TextView ageTextView = null;
	private TextView leftEyeTextView = null;
	private TextView rightEyeTextView = null;
	private TextView doctorTextView = null;
	private TextView hospitalTextView = null;
	private TextView leftTimeTextView = null;
	private TextView rightTimeTextView = null;
	private TextView diagnoseTextView = null;
	
	/**
	 * Set from the "fileNames" extra; index 0 is used as the left eye and index 1 as the right
	 * eye, and exactly two entries are needed to build a composite.
	 */
	private ArrayList<Uri> mCurrentData = null;
	/**
	 * The joined image. It stays null when loading fails, and both the handler and the click
	 * handler treat null as failure.
	 */
	private Bitmap jointBitmap = null;
	private Bitmap firstBitmap = null;
	private Bitmap secondBitmap = null;
	
	/**
	 * True once a print or install has been started. It blocks repeat print taps until onResume
	 * clears it.
	 */
	private boolean isPrintClick = false;
	private Dialog mProgressDialog = null;
	
	private FrameLayout jointLayout = null;
	/**
	 * Uri of the saved snapshot of jointLayout. Once it is set, share and print reuse it without
	 * rendering again.
	 */
	private Uri uri = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joint_photo);
		
		this.photoImageView = (ImageView)this.findViewById(R.id.photoShow);
		this.jointLayout = (FrameLayout)this.findViewById(R.id.jonitFramelayout);
		this.nameTextView = (TextView)this.findViewById(R.id.nameText);
		this.sexTextView = (TextView)this.findViewById(R.id.sexText);
		this.ageTextView = (TextView)this.findViewById(R.id.ageText);
		this.leftEyeTextView = (TextView)this.findViewById(R.id.lefteyeText);
		this.rightEyeTextView = (TextView)this.findViewById(R.id.rightEyeText);
		this.doctorTextView = (TextView)this.findViewById(R.id.doctorText);
		this.hospitalTextView = (TextView)this.findViewById(R.id.hospitalText);
		this.leftTimeTextView = (TextView)this.findViewById(R.id.leftTimeText);
		this.rightTimeTextView = (TextView)this.findViewById(R.id.rightTimeText);
		this.diagnoseTextView = (TextView)this.findViewById(R.id.diagnoseText);

		this.printButton = (Button)this.findViewById(R.id.twoPrintPhoto);
		this.printButton.setOnClickListener(this);
		this.shareButton = (Button)this.findViewById(R.id.twophotoShare);
		this.shareButton.setOnClickListener(this);
		
		// Unchecked cast: the extra must be a serializable ArrayList of Uri.
		this.mCurrentData = (ArrayList<Uri>) this.getIntent().getSerializableExtra(
				"fileNames");
		
		// The task runs off the UI thread and reports back only through handler, so the dialog
		// shown next stays up until the handler hides it.
		new bitmapImageAsync().execute();
		showProgressDialog(R.string.loading_image);
	}
	
	protected void showProgressDialog(int resid) {
		// A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
		if (this.mProgressDialog == null
				|| !this.mProgressDialog.isShowing()) {
			this.mProgressDialog = new Dialog(this,
					R.style.xiaomei_working_dialog);
			// Not cancelable, so the user cannot dismiss it while the images are still loading.
			this.mProgressDialog.setCancelable(false);
			this.mProgressDialog
					.setContentView(R.layout.filtershow_progress_diaolog_xiaomei);

			TextView textView = (TextView) this.mProgressDialog
					.findViewById(R.id.xiaomei_text);
			textView.setText(this.getString(resid));
			this.mProgressDialog.setOnCancelListener(null);
			this.mProgressDialog.show();
		}
	}

	protected void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Cleared after dismissing so that the next showProgressDialog builds a fresh dialog.
			mProgressDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		// Re-enables printing when the user comes back, for example from the print app or the
		// installer.
		this.isPrintClick = false;
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the composite needs recycling here; the task has already recycled the decoded,
		// shaded and cropped bitmaps.
		ImageUtil.ImageRecyle(this.jointBitmap);
		System.gc();
	}
	
	private class bitmapImageAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Any other count skips all decoding and leaves jointBitmap null, so the handler shows
			// the failure toast and finishes.
			if(JointPhotoActivity.this.mCurrentData.size() == 2){
				Bitmap tempFirstBitmap = null;
				Bitmap tempSecondBitmap = null;
				Bitmap shadeBitmap = null;
				tempFirstBitmap = ImageUtil.resizeBitmapByUri(JointPhotoActivity.this,JointPhotoActivity.this.mCurrentData.get(0));
				tempSecondBitmap = ImageUtil.resizeBitmapByUri(JointPhotoActivity.this,JointPhotoActivity.this.mCurrentData.get(1));
				// If either decode returned null, both are released below and jointBitmap stays
				// null.
				if(tempFirstBitmap != null && tempSecondBitmap != null){
					// crop a square of the image height, starting 320 px from the left
					shadeBitmap = ImageUtil.photoShade(JointPhotoActivity.this, tempFirstBitmap);
					// Bitmap.createBitmap requires 320 + height ≤ width. For example, a shaded
					// image 1080 px high gives a 1080×1080 square and needs a width of at least
					// 1400.
					JointPhotoActivity.this.firstBitmap = Bitmap.createBitmap(shadeBitmap, 320,
							0, shadeBitmap.getHeight(), shadeBitmap.getHeight(), null, true);
					
					// The decoded and shaded bitmaps are freed right after cropping, so at most
					// one full-size pair is held at a time.
					ImageUtil.ImageRecyle(tempFirstBitmap);
					ImageUtil.ImageRecyle(shadeBitmap);
					
					shadeBitmap = ImageUtil.photoShade(JointPhotoActivity.this, tempSecondBitmap);
					JointPhotoActivity.this.secondBitmap = Bitmap.createBitmap(shadeBitmap, 320,
							0, shadeBitmap.getHeight(), shadeBitmap.getHeight(), null, true);
					ImageUtil.ImageRecyle(tempSecondBitmap);
					ImageUtil.ImageRecyle(shadeBitmap);
								
					JointPhotoActivity.this.jointBitmap = ImageUtil.add2Bitmap(JointPhotoActivity.this.firstBitmap, 
							JointPhotoActivity.this.secondBitmap);
					// After add2Bitmap returns, the two squares are recycled, leaving jointBitmap
					// as the only bitmap that holds pixels.
					ImageUtil.ImageRecyle(JointPhotoActivity.this.firstBitmap);
					ImageUtil.ImageRecyle(JointPhotoActivity.this.secondBitmap);
				}else{
					ImageUtil.ImageRecyle(tempFirstBitmap);
					ImageUtil.ImageRecyle(tempSecondBitmap);
				}
				System.gc();
			}
			
			// Posted from the worker thread in every case. The handler is built during
			// construction on the UI thread, so handleMessage runs there and may touch views.
			handler.sendEmptyMessage(JOINT_PHOTO_UPDATE_BITMAP);
			return null;
		}
	}
	@SuppressLint("HandlerLeak")
	private class imageUpdateHandler extends Handler{
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what == JOINT_PHOTO_UPDATE_BITMAP){
				if(JointPhotoActivity.this.jointBitmap != null){
					hideProgressDialog();
					String leftEyeName = MicroHfcUtil.getFolderByUri(JointPhotoActivity.this, mCurrentData.get(0));
					String rightEyeName = MicroHfcUtil.getFolderByUri(JointPhotoActivity.this, mCurrentData.get(1));
					
					PatientInfoDB patientInfoDB = new PatientInfoDB(JointPhotoActivity.this);
					SQLiteDatabase db = patientInfoDB.getWritableDatabase();
					
					// Takes the last two path segments from the folder path. For example,
					// "x/P001/img_OD" gives patientId "P001" and leftEye "img_OD"; for the right
					// image only the last segment is used.
					String []fileFather = leftEyeName.split("/");
					String patientId = fileFather[fileFather.length-2];
					String leftEye = fileFather[fileFather.length - 1];
					
					fileFather = rightEyeName.split("/");
					String rightEye = fileFather[fileFather.length - 1];
					
					// Looks up the patient by the id taken from the left image's path; only the
					// first matching row is read, and with no match the patient labels keep their
					// layout text.
					String where = PatientInfoDB.DB_PATIENT_ID+"=?";
					String [] value = {patientId};
					Cursor mCursor = db.query(PatientInfoDB.DB_TABLE_NAME,
							null, where, value,
							null, null, null);
					
					if(mCursor != null && mCursor.getCount()>0){
						mCursor.moveToFirst();
						
						int nameIndex = mCursor.getColumnIndex(PatientInfoDB.DB_PATIENT_NAME);
						int sexIndex = mCursor.getColumnIndex(PatientInfoDB.DB_IS_MALE);
						int timeIndex = mCursor.getColumnIndex(PatientInfoDB.DB_TIME);
						int diagnoseIndex = mCursor.getColumnIndex(PatientInfoDB.DB_COMMENT);
						
						Resources mResources = JointPhotoActivity.this.getResources();
						nameTextView.setText(mResources.getString(R.string.patient_name)+mCursor.getString(nameIndex));
						
						// A stored value of 1 shows male; any other value shows female.
						if(mCursor.getInt(sexIndex) == 1){
							sexTextView.setText(mResources.getString(R.string.patient_sex)+mResources.getString(R.string.report_male));
						}else{
							sexTextView.setText(mResources.getString(R.string.patient_sex)+mResources.getString(R.string.report_female));
						}
						ageTextView.setText(mResources.getString(R.string.patient_age) + 
								ImageUtil.CalcPatientAgeByBornTime(mCursor.getString(timeIndex)));
						
						String diagnoseText = mCursor.getString(diagnoseIndex);
						
						// A null or empty comment leaves the diagnosis label as it is in the
						// layout.
						if(diagnoseText != null && !diagnoseText.equals("")){
							diagnoseTextView.setText(mResources.getString(R.string.patient_diagnose) + diagnoseText);
						}
					}
					// The cursor and database are closed before the preferences are read, on both
					// the match and no-match paths.
					if(mCursor != null)
						mCursor.close();
					db.close();
					
					SharedPreferences settings = JointPhotoActivity.this.getSharedPreferences(
							"userGuide", MODE_PRIVATE);
				    // Both fall back to "admin" when the user guide has never stored a value.
				    String doctorString = settings.getString("doctor_name", "admin");
					String hospitalString = settings.getString("hospital_name", "admin");
					
					doctorTextView.setText(JointPhotoActivity.this.getResources().getString(
							R.string.patient_doctor) + doctorString);
					hospitalTextView.setText(hospitalString);
					
					
					// "OS" is tested before "OD", so a name containing both shows "OS"; a name
					// with neither leaves the label unchanged.
					if(leftEye.lastIndexOf("OS") != -1){
						leftEyeTextView.setText("OS");
					}else if(leftEye.lastIndexOf("OD") != -1){
						leftEyeTextView.setText("OD");
					}
					if(rightEye.lastIndexOf("OS") != -1){
						rightEyeTextView.setText("OS");
					}else if(rightEye.lastIndexOf("OD") !=-1){
						rightEyeTextView.setText("OD");
					}
					
					leftTimeTextView.setText(ImageUtil.getFileModifyTime(leftEyeName));
					rightTimeTextView.setText(ImageUtil.getFileModifyTime(rightEyeName));
					
					// The image is set last, after every label, so the panel is complete once it
					// appears.
					photoImageView.setImageBitmap(jointBitmap);
				}else{
					MicroHfcUtil.displayOwnToast(JointPhotoActivity.this,
   							R.string.joint_photo_preview_fail);
					JointPhotoActivity.this.finish();
				}
			}
			super.handleMessage(msg);
		}
	}
	private imageUpdateHandler handler =
			new imageUpdateHandler();
			
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.twophotoShare:
			if(this.jointBitmap == null){
				MicroHfcUtil.displayOwnToast(this, R.string.joint_photo_preview_fail);
				break;
			}
			// Only the first share or print saves a file; afterwards the cached uri is sent
			// directly.
			if(this.uri == null){
	    		// Saving is refused unless getAvailableSpace reports at least 8388608.
	    		if(MicroHfcUtil.getAvailableSpace() < 8388608L){
	    			MicroHfcUtil.displayOwnToast(this,
	    					R.string.storage_not_enough);
	    			break;
	    		}
				
	    		// The drawing cache captures the whole frame layout, so the saved image includes
	    		// the patient labels as well as the joined photo.
	    		this.jointLayout.setDrawingCacheEnabled(true);
	    		this.jointLayout.buildDrawingCache();
	    		Bitmap bitmap= this.jointLayout.getDrawingCache();
	    		
				try {
					this.uri = ImageUtil.AddBitmapToFile(this, bitmap, null);
					this.jointLayout.setDrawingCacheEnabled(false);
					ImageUtil.ImageRecyle(bitmap);
				} catch (IOException e) {
					Log.e(TAG, "onClick AddBitmapToFile -- IOException");
					MicroHfcUtil.displayOwnToast(this, R.string.save_file_failed);
					break;
				}
			}
			// Sends the saved image through the system chooser to any app that accepts an image
			// stream.
			Intent intent = new Intent(
					Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, this.uri);
			intent.setType("image/*");
			startActivity(Intent.createChooser(intent, getText(R.string.share)));
			break;
		case R.id.twoPrintPhoto:
			if(this.jointBitmap == null){
				MicroHfcUtil.displayOwnToast(this, R.string.joint_photo_preview_fail);
				break;
			}
			// A second tap does nothing until onResume resets the flag.
			if(!this.isPrintClick){
				if(this.uri == null){
					if(MicroHfcUtil.getAvailableSpace() < 8388608L){
						MicroHfcUtil.displayOwnToast(this,
								R.string.storage_not_enough);
						break;
					}
					this.jointLayout.setDrawingCacheEnabled(true);
		    		this.jointLayout.buildDrawingCache();
		    		Bitmap bitmap= this.jointLayout.getDrawingCache();
		    		
					try {
						this.uri = ImageUtil.AddBitmapToFile(this, bitmap, null);
						this.jointLayout.setDrawingCacheEnabled(false);
						ImageUtil.ImageRecyle(bitmap);
					} catch (IOException e) {
						Log.e(TAG, "onClick AddBitmapToFile -- IOException");
						MicroHfcUtil.displayOwnToast(this, R.string.save_file_failed);
						break;
					}
				}

				// Set before launching, so taps made while the print app or installer is starting
				// are ignored.
				this.isPrintClick = true;

				// Installs the print app when it is missing; otherwise the cached snapshot Uri is
				// passed to it.
				if (!PrintUtil.isPrintShareInstalled(this)) {
					PrintUtil.installApk(this);
				} else {
					PrintUtil.Print(this, this.uri);
				}
			}
			break;
		default:
				break;
		}
	}
}
