/*
 * Image helpers for exported photos: saving a bitmap or copying a file under
 * MicroHfcUtil.DIRECTORY followed by a media scan broadcast, scaling, joining two images side by
 * side, and compositing a cover mask plus patient text onto a photo. photoShade and
 * photoShadeWithText first make sure the mask file exists on storage, copying it from assets
 * through getAssetImageToDir, then decode it by path and draw it with DST_IN. photoShadeWithText
 * then looks up the patient whose id is the parent folder name in fileName and draws name, sex,
 * age, diagnosis, doctor, hospital, eye side and file date at fixed pixel coordinates.
 * resizeBitmapByUri and checkImageRightByUri load a URI through MediaStore and recycle the decoded
 * original before returning.
 */
package com.bellevan.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.bellevan.db.PatientInfoDB;
import com.bellevan.microhfc.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ImageUtil {
	public static String TAG = "ImageUtil";
	/**
	 * Used by add2Bitmap: half of it (150) becomes the left margin and half the right margin, with
	 * no gap between the two images.
	 */
	public static final int IMAGE_UTIL_MOVE_SIZE = 300;//导出图片宽度增加量  左右各加150
	/**
	 * Byte limit for resizeBitmapByUri's JPEG output: 122880 bytes.
	 */
	public static final int IMAGE_MAX_SIZE = 120*1024;	//image byte max size
	/**
	 * Starting JPEG quality for resizeBitmapByUri; each further try lowers it by 10.
	 */
	public static final int IMAGE_DEFAULT_RESIZE = 90;
	
	/*图片写字相关坐标等*/
	public static final int TEXT_IN_PHOTO_X = 1400;//导出图片具体信息相关的
	public static final int TEXT_IN_PHOTO_X_DIAGNOSE = 850;
	public static final int TEXT_IN_PHOTO_Y_PATIENT_NAME = 100;
	public static final int TEXT_IN_PHOTO_Y_PATIENT_SEX = 200;
	public static final int TEXT_IN_PHOTO_Y_PATIENT_AGE = 300;
	public static final int TEXT_IN_PHOTO_Y_DOCTOR_NAME = 950;
	public static final int TEXT_IN_PHOTO_Y_DIAGNOSE = 1050;
	
	public static final int TEXT_IN_PHOTO_Y_TIME = 800;
	
	public static final int TEXT_IN_PHOTO_X_HOSPITAL = 200;
	public static final int TEXT_IN_PHOTO_Y_HOSPITAL = 50;
	
	public static final int TEXT_IN_PHOTO_X_OS = 200;
	public static final int TEXT_IN_PHOTO_Y_OS = 200;
	
	public static final int TEXT_IN_PHOTO_X_TIME = 200;
	
	/**
	 * Mask file name, used both as the asset name and as the file name directly under
	 * MicroHfcUtil.DIRECTORY.
	 */
	public static String ASSERT_IMAGE_NAME = "shade_cover.jpg";
	/**
	 * checkImageRightByUri accepts only images of exactly this width and height.
	 */
	public static final int IMPORT_IMAGE_WIDTH = 1920;//导出图片默认的宽度
	public static final int IMPORT_IMAGE_HEIGHT = 1088;//导出图片默认的高度
			
	/**
	 * Writes bm as a quality 100 JPEG to a new file named by MicroHfcUtil.generateName() in
	 * DIRECTORY or in DIRECTORY/path, then returns that file's URI. A null or recycled bitmap only
	 * logs and returns null. DIRECTORY/path must already exist, because createNewFile throws
	 * IOException when the parent folder is missing, and write errors reach the caller.
	 */
	public static Uri AddBitmapToFile(Activity activity, Bitmap bm, String path) throws IOException
    {
		Log.d(TAG, "ImageUtil --- AddBitmapToFile");
    	Uri uri = null;
    	if (bm == null || bm.isRecycled())
    	{
    		Log.e(TAG, "AddBitmapToFile bm == null");
    	}
    	else
    	{
    		File file = null;
    		
    		if (path == null)
    			file = new File(MicroHfcUtil.DIRECTORY, MicroHfcUtil.generateName());
    		else
    			file = new File(MicroHfcUtil.DIRECTORY+"/"+path, MicroHfcUtil.generateName());
    		
    		if(!file.exists())
    			file.createNewFile();
    		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
    		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);  
    		bos.flush();
    		bos.close();

    		// 通知图库更新  
    		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    		// The scan broadcast carries the same file URI that is returned, so the media store
    		// indexes the new JPEG.
    		uri = Uri.fromFile(file);
    		intent.setData(uri);  
    		activity.sendBroadcast(intent);
    	}
    	
    	return uri;      	
    }
	
	/**
	 * copy selected img from originPath into aimFolder under MicroHfcUtil.DIRECTORY
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean CopyImage(Activity activity, String originPath, String aimFolder, int index)
	{
		// bRet first means both paths were given and the source exists. It is reset before the
		// copy and then means the copy finished, which decides both the scan broadcast and the
		// return value.
		boolean bRet = false;
		if ((originPath != null) && (aimFolder != null))
		{
			File file = new File(originPath);
			if (file.exists())
				bRet = true;
		}
		if (bRet)
		{
			/*创建fold*/
			String folderPath = MicroHfcUtil.DIRECTORY+"/"+aimFolder;
			File folderFile = new File(folderPath);
			if (!folderFile.exists())
				folderFile.mkdirs();
			
			/*创建文件名*/
			SimpleDateFormat mFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
			Date date = new Date(System.currentTimeMillis());
			String result = mFormat.format(date);
			// The time part has one-second resolution, so index keeps copies made in the same
			// second apart. A copy with the same index in the same second replaces the earlier
			// file, because FileOutputStream truncates an existing file.
			final String aimPath = MicroHfcUtil.DIRECTORY+"/"+aimFolder+"/"+result+"_"+index+".jpg";
			
			Log.d(TAG, "CopyImage aimPath "+aimPath);
			bRet = false;
			try //copy img
			{
				int byteread = 0;
				InputStream inStream = new FileInputStream(originPath);
				FileOutputStream fs = new FileOutputStream(aimPath);
				byte[] buffer = new byte[1024];
				while ( (byteread = inStream.read(buffer)) != -1)
					fs.write(buffer, 0, byteread);
				inStream.close();
				fs.close();
				bRet = true;
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			/*通知图库更新*/
			if (bRet)
			{
				// Only a completed copy is announced to the media scanner; a failed copy returns
				// false with no broadcast.
				File file = new File(aimPath);
	    		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    		Uri uri = Uri.fromFile(file);
	    		intent.setData(uri);  
	    		activity.sendBroadcast(intent); 
			}
		}
		return bRet;
	}
	
	/**
	 * Scales to exactly newWidth by newHeight with separate x and y factors, so aspect ratio is
	 * not kept: 1920x1088 to 960x960 uses 0.5 and about 0.882. A null or recycled input returns
	 * null. The source bitmap is not recycled here.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int newWidth, int newHeight)
	{
		Log.d(TAG, "ImageUtil --- scaleImage");
		Bitmap resizedBitmap = null;
		if (bitmap == null || bitmap.isRecycled())
		{
			Log.e(TAG, "ImageUtil --- scaleImage return null");
		}
		else
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// calculate the scale
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bitmap
			matrix.postScale(scaleWidth, scaleHeight);
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
			matrix, true);	
		}
		return resizedBitmap;		
	}
	
	/**
	 * Places the two bitmaps side by side, top-aligned, on a canvas as wide as both plus
	 * IMAGE_UTIL_MOVE_SIZE and as tall as the taller one. For example, two 1920x1088 images give
	 * 4140x1088, with the first at x 150 and the second at x 2070. Returns null if either input is
	 * null; neither input is recycled.
	 */
	public static Bitmap add2Bitmap(Bitmap firstBitmap, Bitmap secondBitmap)
    {
		Log.d(TAG, "ImageUtil --- add2Bitmap");
    	Bitmap bitmap = null;
    	if (firstBitmap == null || secondBitmap == null)	
    	{
    		Log.e(TAG, "ImageUtil --- add2Bitmap return null");
    	}
    	else
    	{
    		int width = firstBitmap.getWidth()+secondBitmap.getWidth()+IMAGE_UTIL_MOVE_SIZE;
    		int height = Math.max(firstBitmap.getHeight(), secondBitmap.getHeight());
			bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(firstBitmap, IMAGE_UTIL_MOVE_SIZE/2,0, null);
			canvas.drawBitmap(secondBitmap, firstBitmap.getWidth()+IMAGE_UTIL_MOVE_SIZE/2, 0, null);
    	}
		return bitmap;
    }
	
	/**
	 * copy mask image from assets folder to sdcard folder
	 * if the mask image is not in sdcard folder,then 
	 * read it from assets folder and write it to sdcard folder
	 * 
	 * 先查sdcard下有没有该文件
	 * 如果有说明写入过了
	 * 无就从assets读取该文件
	 * 然后写入
	 * 返回该文件，出错时返回null
	 * 
	 * @param context
	 * @return
	 */
	public static File getAssetImageToDir(Context context)
	{
		// An existing file is returned without checking its content, so assets are copied only
		// when the file is missing.
		try{
			//获取文件的名字
			File cacheDir = new File(MicroHfcUtil.DIRECTORY);
			if(!cacheDir.exists()) 
				cacheDir.mkdirs();
			String cachePath = cacheDir.getAbsolutePath() + File.separator + ASSERT_IMAGE_NAME;
			//判断SD中是不是已经存在文件
			File file=new File(cachePath);
			if(!file.exists()){
			//不存在
			file.createNewFile();
			//从res\assets读取文件
			InputStream is = context.getAssets().open(ASSERT_IMAGE_NAME);
			FileOutputStream fos=new FileOutputStream(file);
			byte[] temp=new byte[1024];
			int i=0;
			while((i=is.read(temp))>0){
			fos.write(temp,0,i);
			}
			fos.close();
			is.close();
			}
			return file;
		}catch(IOException e){
			e.printStackTrace();
			// a part copy would be taken for the mask by the next call
			new File(MicroHfcUtil.DIRECTORY + File.separator + ASSERT_IMAGE_NAME).delete();
		}
		// Reached only after an IOException. photoShade and photoShadeWithText assign the result
		// but decode the mask by path anyway, so a failed copy just leaves their mask null.
		return null;
	}
	
	/**
	 * Counts whole years from the text before the first '-', plus one: a birth year 10 years
	 * before the current year gives 11, and someone born this year is 1. Month and day are
	 * ignored. A null time throws NullPointerException, and a non-numeric year part throws
	 * NumberFormatException.
	 */
	public static int CalcPatientAgeByBornTime(String time/*yyyy-MM-dd*/)
	{
		Log.d(TAG, "time = "+time);
		String[] sub = time.split("-");
		int patientYear = Integer.parseInt(sub[0]);
		
		Calendar calendar = Calendar.getInstance(); //获取当前日期
		calendar.setTimeInMillis(System.currentTimeMillis());
		int currentYear = calendar.get(Calendar.YEAR);
		
		return currentYear-patientYear + 1;
	}
	
	/**
	 * Generate the fixed image
	 * which has the same width and height with
	 * bitmap
	 * but not just do like this
	 * BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.outWidth = bitmap.getWidth();
		opt.outHeight = bitmap.getHeight();
		Bitmap fixedBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.sunset,opt);
	 * That will get a not bright shadow cover image
	 * so created the method to get assets image to sdcard
	 * and then decode the the image from the sdcard path
	 * to get the bright shadow cover image
	 * 
	 * @param bitmap
	 * @return image add shadow cover and text
	 */
	public static Bitmap photoShadeWithText(Context context, Bitmap bitmap, String fileName)
	{
		// fileName must be the real photo path, with the patient id as its parent folder name. It
		// is split for the id and eye label and also read for its modified date. The input bitmap
		// is drawn into a new bitmap and is not recycled.
		Log.d(TAG, "ImageUtil --- photoShadeWithText --- fileName = "+fileName);
		Bitmap resultBitmap = null;
		if (bitmap == null || fileName == null)
		{
			Log.e(TAG, "ImageUtil --- photoShadeWithText input null");
			return resultBitmap;
		}
		else
		{
			//准备mask
			File cacheDir = new File(MicroHfcUtil.DIRECTORY);
			if(!cacheDir.exists()) 
				cacheDir.mkdirs();
			File file = new File(MicroHfcUtil.DIRECTORY+File.separator+ASSERT_IMAGE_NAME);
			if (!file.exists())
			{
				file = getAssetImageToDir(context);
			}
			
			// Decoding by path instead of using file means a missing or unreadable mask gives
			// null, and both mask draws are then skipped.
			Bitmap mask = BitmapFactory.decodeFile(MicroHfcUtil.DIRECTORY+File.separator+ASSERT_IMAGE_NAME);
			Log.d(TAG, "photoShadeWithText width = "+bitmap.getWidth()+"  height = "+bitmap.getHeight());
			resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(resultBitmap);
		    mCanvas.setBitmap(resultBitmap);
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    // With DST_IN the photo already on the canvas keeps its colour, and its alpha is
		    // multiplied by the mask's alpha. This applies only inside the mask's own bounds at
		    // 0,0, because the mask is not scaled.
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		    mCanvas.drawBitmap(bitmap, 0, 0, null);
		    if (mask != null)
		    	mCanvas.drawBitmap(mask, 0, 0, paint);
		    paint.setXfermode(null);
		    if (mask != null)
		    	mask.recycle();
		    
		    /*从DB表中读取相关数据*/
		    PatientInfoDB db_Patient = new PatientInfoDB(context);
    		// Used only for the query below and closed after the cursor.
    		SQLiteDatabase database = db_Patient.getWritableDatabase();
    		
    		// For a path ending .../42/IMG_OS.jpg, the id is 42 and imageName is IMG_OS.jpg. A
    		// fileName without any '/' gives index -1 and throws ArrayIndexOutOfBoundsException.
    		String[] strarray = fileName.split("/");
    		String DB_PATIENT_ID = strarray[strarray.length-2];
    		int amount = strarray.length-1;
    		String imageName = strarray[amount];
    		
    		/*define text attribute*/
    		Paint textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
    		textPaint.setTextSize(60);
    		textPaint.setColor(Color.BLACK);
    		
    		Resources res = context.getResources();
    		
    		Cursor cursorF = database.query(PatientInfoDB.DB_TABLE_NAME, null, PatientInfoDB.DB_PATIENT_ID+"=?", new String[]{DB_PATIENT_ID}, null, null, null);
    		// Patient lines are drawn only when a row matches, and only the first matching row is
    		// used.
    		if (cursorF != null && cursorF.getCount()>0)
    		{
		    	cursorF.moveToFirst();
		    	final int nameCol = cursorF.getColumnIndex(PatientInfoDB.DB_PATIENT_NAME);
		    	final int sexCol = cursorF.getColumnIndex(PatientInfoDB.DB_IS_MALE);
		    	final int timeCol = cursorF.getColumnIndex(PatientInfoDB.DB_TIME);
		    	// DB_TIME must start with a year before '-' for CalcPatientAgeByBornTime. A
		    	// DB_IS_MALE value of 1 draws the male label, and any other value draws the female
		    	// one.
		    	final int diagnoseCol = cursorF.getColumnIndex(PatientInfoDB.DB_COMMENT);
		    	
				// 姓名
				String name = res.getString(R.string.patient_name)+cursorF.getString(nameCol);
				mCanvas.drawText(name, TEXT_IN_PHOTO_X, TEXT_IN_PHOTO_Y_PATIENT_NAME, textPaint);

				// 性别
				if (cursorF.getInt(sexCol) == 1)
					mCanvas.drawText(res.getString(R.string.patient_sex)+res.getString(R.string.report_male), TEXT_IN_PHOTO_X, TEXT_IN_PHOTO_Y_PATIENT_SEX, textPaint);
				else
					mCanvas.drawText(res.getString(R.string.patient_sex)+res.getString(R.string.report_female), TEXT_IN_PHOTO_X, TEXT_IN_PHOTO_Y_PATIENT_SEX, textPaint);

				// 年龄
				String ageInfo = res.getString(R.string.patient_age)+CalcPatientAgeByBornTime(cursorF.getString(timeCol));
				mCanvas.drawText(ageInfo, TEXT_IN_PHOTO_X, TEXT_IN_PHOTO_Y_PATIENT_AGE, textPaint);

				// 诊断
				String diagnose = cursorF.getString(diagnoseCol);
				if (diagnose != null && !diagnose.equals(""))
					mCanvas.drawText(res.getString(R.string.patient_diagnose)+diagnose, TEXT_IN_PHOTO_X_DIAGNOSE, TEXT_IN_PHOTO_Y_DIAGNOSE, textPaint);
    		}
		    if (cursorF != null)
				cursorF.close();

    		if (database != null)
    			database.close();
    		
    		/*获取用户填写的信息*/
    		SharedPreferences spf = context.getSharedPreferences("userGuide", Context.MODE_PRIVATE);
    		// Missing preferences fall back to admin for both the doctor and hospital names.
    		String doctorName = spf.getString("doctor_name", "admin");
    		String hospitalName = spf.getString("hospital_name", "admin");
    		
    		mCanvas.drawText(res.getString(R.string.patient_doctor)+doctorName, TEXT_IN_PHOTO_X, TEXT_IN_PHOTO_Y_DOCTOR_NAME, textPaint);//doctor 名字
    		mCanvas.drawText(hospitalName, TEXT_IN_PHOTO_X_HOSPITAL, TEXT_IN_PHOTO_Y_HOSPITAL, textPaint);//医院的名字
    		// The match is case-sensitive and can fall anywhere in the file name. OS is checked
    		// first, so a name containing both draws OS, and a name with neither draws no eye
    		// label.
    		if (imageName.lastIndexOf("OS") != -1)
    			mCanvas.drawText("OS", TEXT_IN_PHOTO_X_OS, TEXT_IN_PHOTO_Y_OS, textPaint);//OS OD
    		else if (imageName.lastIndexOf("OD") != -1)
    			mCanvas.drawText("OD", TEXT_IN_PHOTO_X_OS, TEXT_IN_PHOTO_Y_OS, textPaint);
    		
    		// Draws the file's last-modified day, not a capture time. For a missing file,
    		// lastModified returns 0, which formats as the epoch day in the local time zone.
    		mCanvas.drawText(getFileModifyTime(fileName), TEXT_IN_PHOTO_X_TIME, TEXT_IN_PHOTO_Y_TIME, textPaint);//图片拍摄的时间
		}	
	    
		return resultBitmap;
	}
	
	/**
	 * Formats in the default time zone as yyyy-MM-dd. Calendar months start at 0, hence month+1:
	 * MONTH 0 with day 5 gives -01-05.
	 */
	public static String getFileModifyTime(String path)
	{
		File photoFile = new File(path);
		long time = photoFile.lastModified();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(String.format("%d-%02d-%02d",year,(month+1),day));
		
		return stringBuffer.toString();
	}
	
	/**
	 * Generate the fixed image
	 * which has the same width and height with
	 * bitmap
	 * but not just do like this
	 * BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.outWidth = bitmap.getWidth();
		opt.outHeight = bitmap.getHeight();
		Bitmap fixedBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.sunset,opt);
	 * That will get a not bright shadow cover image
	 * so created the method to get assets image to sdcard
	 * and then decode the the image from the sdcard path
	 * to get the bright shadow cover image
	 * 
	 * @param bitmap
	 * @return image add shadow cover
	 */	
	public static Bitmap photoShade(Context context,Bitmap bitmap)
	{
		// Does the same mask step as photoShadeWithText, without any text. It returns a new bitmap
		// and leaves the input unrecycled.
		Log.d(TAG, "ImageUtil --- photoShade");
		if (bitmap == null)
		{
			return null;
		}
		else
		{
			File cacheDir = new File(MicroHfcUtil.DIRECTORY);
			if(!cacheDir.exists()) 
				cacheDir.mkdirs();
			File file = new File(MicroHfcUtil.DIRECTORY+File.separator+ASSERT_IMAGE_NAME);
			if (!file.exists())
			{
				file = getAssetImageToDir(context);
			}
			
			Bitmap mask = BitmapFactory.decodeFile(MicroHfcUtil.DIRECTORY+File.separator+ASSERT_IMAGE_NAME);
			
			Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(resultBitmap);
		    mCanvas.setBitmap(resultBitmap);
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		    mCanvas.drawBitmap(bitmap, 0, 0, null);
		    if (mask != null)
		    	mCanvas.drawBitmap(mask, 0, 0, paint);
		    paint.setXfermode(null);
		    if (mask != null)
		    	mask.recycle();
		   
			return resultBitmap;
		}
	}
	
	/**
	 * Loads the image at uri, then lowers JPEG quality in steps of 10 until the encoding fits
	 * IMAGE_MAX_SIZE, and decodes that encoding. Returns null if loading fails.
	 */
	public static Bitmap resizeBitmapByUri(Context context, Uri uri)
	{
		Bitmap originalBm = null;
		Bitmap catchBm = null;
		try
		{
			originalBm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		}
		catch (FileNotFoundException e) 
		{
			Log.e(TAG, "resizeBitmapByUri FileNotFoundException");
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "resizeBitmapByUri IOException");
		}
		if (originalBm != null)
		{
			int resize = IMAGE_DEFAULT_RESIZE;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			originalBm.compress(Bitmap.CompressFormat.JPEG, IMAGE_DEFAULT_RESIZE, baos); 

			// Tries 90, then 80 and lower down to 0, stopping at the first encoding that fits; if
			// none fits, the quality 0 result is kept. For example, if 90 gives 200 KB and 60
			// gives 110 KB, the loop stops after encoding at 60.
			while (baos.toByteArray().length>IMAGE_MAX_SIZE && resize >= 0)
			{
				baos.reset();
				originalBm.compress(Bitmap.CompressFormat.JPEG, resize, baos);
				resize -= 10;
			}
			Log.d(TAG, "image length = "+baos.toByteArray().length/1024+"kb");
			ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
			// The decoded bitmap keeps the original's pixel dimensions; only the JPEG bytes
			// shrink, not the bitmap's memory.
			catchBm = BitmapFactory.decodeStream(isBm, null, null);
			originalBm.recycle();
		}
		return catchBm;
	}
	
	/**
	 * True only if the URI decodes to exactly 1920 by 1088. Any other size, including the rotated
	 * 1088 by 1920, or a failed load, returns false. The full bitmap is decoded just to read its
	 * size and then recycled.
	 */
	public static boolean checkImageRightByUri(Context context, Uri uri)
	{
		boolean bRet = false;
		Bitmap originalBm = null;
		try
		{
			originalBm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		}
		catch (FileNotFoundException e) 
		{
			Log.e(TAG, "checkImageRightByUri FileNotFoundException");
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "checkImageRightByUri IOException");
		}
		if (originalBm != null)
		{
			Log.d(TAG, "checkImageRightByUri image width =  "+originalBm.getWidth()+"   height = "+originalBm.getHeight());
			
			if (originalBm.getWidth() == IMPORT_IMAGE_WIDTH && originalBm.getHeight() == IMPORT_IMAGE_HEIGHT)
				bRet = true;
			
			originalBm.recycle();
		}
		return bRet;
	}
	
	/**
	 * Skips null or already recycled bitmaps, so it can be called more than once on the same
	 * bitmap.
	 */
	public static void ImageRecyle(Bitmap bm)
	{
		if (bm != null && !bm.isRecycled())
			bm.recycle();
	}

}
