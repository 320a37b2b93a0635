/*
 * Robolectric tests that drive the photo library tab, the photo viewer and editor, the one- and
 * two-photo print screens, the share screen and the filter preview adapter, all against JPEG files
 * written under MicroHfcUtil.DIRECTORY. Before each test, setUp registers the media store stub,
 * stores the hospital and doctor names and adds two patients; tearDown closes the shared Clinic.
 * Each photo is written to disk and then announced with a media-scanner broadcast, so the library
 * and getUriByPath can find it. Results are read back from started intents, toasts, files on disk
 * and the pixels of drawn bitmaps.
 */
package com.bellevan.microhfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellevan.Util.ImageUtil;
import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.Util.PrintUtil;
import com.bellevan.Util.ShareAppsUtils;
import com.bellevan.detail.MaskImage;
import com.bellevan.detail.PhotoEditAdapter;
import com.bellevan.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * The tall fixed screen lets each list lay out every row the tests reach with getChildAt, which
 * only returns rows that currently have views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class PhotosTest {

	private Clinic clinic = new Clinic();

	@Before
	public void setUp() {
		// Registers the MediaStoreProvider stub under the media authority, which MediaStore
		// content URIs use, so the app's media queries and deletes in these tests reach the stub.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The print screens and the settings form read these names from the userGuide preferences;
		// the joint print test expects the stored hospital name on its page.
		RuntimeEnvironment.getApplication().getSharedPreferences("userGuide", 0).edit()
				.putString("hospital_name", "Eye Clinic").putString("doctor_name", "Dr Lee").commit();
		// Photo folders are named by these patient numbers, which lets a library row show the
		// patient's name instead of the folder name; a folder with no matching patient, such as
		// 7777 below, keeps its number as the title.
		Clinic.addPatient("Ann Li", "1001", false, "1960-01-02");
		Clinic.addPatient("Bo Chen", "1002", true, "1970-03-04");
	}

	@After
	public void tearDown() {
		clinic.close();
	}

	/** A handset photo in the patient's folder, known to the media store. */
	private static File photo(String folder, String name, int color) throws Exception {
		// 1920 by 1088 is the photo size that the print tests check the preview against.
		Bitmap bitmap = Bitmap.createBitmap(1920, 1088, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return photo(folder, name, bitmap);
	}

	private static File photo(String folder, String name, Bitmap bitmap) throws Exception {
		File file = new File(MicroHfcUtil.DIRECTORY + "/" + folder + "/" + name);
		// Creates the patient folder on first use; later photos in the same folder reuse it.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Idling the main looper delivers the scan broadcast before this returns, so the photo is
		// already in the media store when the caller asks for its URI or opens the library.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		ShadowLooper.idleMainLooper();
		return file;
	}

	/**
	 * Each library row holds a GridView of that folder's photos; row is the list child index, so
	 * the row must have been laid out.
	 */
	private static GridView grid(ListView list, int row) {
		return (GridView) list.getChildAt(row).findViewById(R.id.photoGridView);
	}

	/**
	 * Shares go through a chooser, so this takes the next started activity, requires it to be
	 * ACTION_CHOOSER and unwraps the real intent from EXTRA_INTENT; calling it consumes that
	 * started activity.
	 */
	private static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Target blue levels for hasPixels: black ink has blue near 0 and the Color.BLUE test photo
	 * has blue 255.
	 */
	private static final int INK = 0, PHOTO = 255;

	/** Whether the box holds an opaque pixel with no red and about the given blue: black ink or the blue photo. */
	private static boolean hasPixels(Bitmap bitmap, int blue, int left, int top, int right, int bottom) {
		// Samples every second pixel within [left, right) by [top, bottom). For example,
		// Color.BLUE (0, 0, 255) passes the alpha and red tests and matches PHOTO, but not INK,
		// because |255 - 0| is not below 100.
		for (int x = left; x < right; x += 2) {
			for (int y = top; y < bottom; y += 2) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.alpha(pixel) > 200 && Color.red(pixel) < 100 && Math.abs(Color.blue(pixel) - blue) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The menu button must be clicked first so the popup exists before Clinic.popup picks the item
	 * at the given order.
	 */
	private void menu(Activity photos, int order) {
		photos.findViewById(R.id.photo_menu).performClick();
		Clinic.popup(order);
	}

	@Test
	public void libraryListsSelectsDeletesSharesAndPrints() throws Exception {
		// Four photos in three patient folders plus one folder, 7777, that matches no patient.
		photo("1001", "IMG_1_OD.jpg", Color.WHITE);
		photo("1001", "IMG_2_OS.jpg", Color.WHITE);
		photo("1002", "IMG_3_OD.jpg", Color.WHITE);
		photo("7777", "IMG_4_OD.jpg", Color.WHITE);
		// Folder times are set after the photos are written, because adding a file changes its
		// folder's time; descending times make the newest-first library list 1001, 1002, 7777 in
		// that order.
		new File(MicroHfcUtil.DIRECTORY + "/1001").setLastModified(3000000000000L);
		new File(MicroHfcUtil.DIRECTORY + "/1002").setLastModified(2000000000000L);
		new File(MicroHfcUtil.DIRECTORY + "/7777").setLastModified(1000000000000L);
		Activity photos = clinic.tab(MainTabActivity.MAIN_TAB_PHOTO);
		ListView list = (ListView) photos.findViewById(R.id.photoList);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Ann Li", ((TextView) list.getChildAt(0).findViewById(R.id.patient_name_item)).getText().toString());
		assertEquals("7777", ((TextView) list.getChildAt(2).findViewById(R.id.patient_name_item)).getText().toString());

		// long press starts selection with that photo
		GridView first = grid(list, 0);
		// The listener is called directly to start selection mode with the first photo already
		// selected.
		first.getOnItemLongClickListener().onItemLongClick(first, first.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, photos.findViewById(R.id.photo_menu).getVisibility());
		// With a single photo selected, print opens PhotoPrintActivity and share sends ACTION_SEND
		// through a chooser.
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_PRINT);
		assertEquals(PhotoPrintActivity.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_SHARE);
		assertEquals(Intent.ACTION_SEND, chosen(photos).getAction());

		// two of one patient: joint print and a share of both
		grid(list, 0).performItemClick(grid(list, 0).getChildAt(1), 1, 0);
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_PRINT);
		Intent joint = shadowOf(photos).getNextStartedActivity();
		assertEquals(JointPhotoActivity.class.getName(), joint.getComponent().getClassName());
		assertEquals(2, ((ArrayList<?>) joint.getSerializableExtra("fileNames")).size());
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_SHARE);
		Intent multiple = chosen(photos);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
		assertEquals(2, multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// a photo of another patient, then three
		grid(list, 0).performItemClick(grid(list, 0).getChildAt(1), 1, 0);
		grid(list, 1).performItemClick(grid(list, 1).getChildAt(0), 0, 0);
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_PRINT);
		assertTrue(Toasts.shown(R.string.print_photo_patient));
		grid(list, 0).performItemClick(grid(list, 0).getChildAt(1), 1, 0);
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_PRINT);
		assertTrue(Toasts.shown(R.string.print_photo_max_toast));

		// select all, then none
		photos.findViewById(R.id.photo_menu).performClick();
		assertEquals(photos.getString(R.string.select_all), Clinic.popupTitle(0));
		Clinic.popup(PhotoCollectActivity.PHOTO_MENU_ORDER_SELECT_ALL);
		photos.findViewById(R.id.photo_menu).performClick();
		assertEquals(photos.getString(R.string.select_none), Clinic.popupTitle(0));
		Clinic.popup(PhotoCollectActivity.PHOTO_MENU_ORDER_SELECT_ALL);
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_SHARE);
		assertTrue(Toasts.shown(R.string.share_image_item_is_empty));
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_PRINT);
		assertTrue(Toasts.shown(R.string.print_image_item_is_empty));
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_DELETE);
		assertTrue(Toasts.shown(R.string.image_item_is_empty));

		// delete the other patients' photos after confirm
		grid(list, 1).performItemClick(grid(list, 1).getChildAt(0), 0, 0);
		grid(list, 2).performItemClick(grid(list, 2).getChildAt(0), 0, 0);
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_DELETE);
		Clinic.confirm();
		assertTrue(Toasts.shown(R.string.photo_deleted));
		// Folder 1002 remains but is empty, and the library now drops both emptied folders,
		// leaving one row.
		assertEquals(0, new File(MicroHfcUtil.DIRECTORY + "/1002").list().length);
		assertEquals(1, list.getAdapter().getCount());
		// Compares the cell height with the dimension resource to check that the remaining grid is
		// laid out at its normal item height after rows are removed.
		assertEquals(photos.getResources().getDimensionPixelSize(R.dimen.photo_grid_item_height), grid(list, 0).getChildAt(0).getHeight());

		// a patient deleted on the patients tab is gone from the library on return to it
		Clinic.deleteRecord(clinic.tab(MainTabActivity.MAIN_TAB_PATIENT), 1);
		clinic.tab(MainTabActivity.MAIN_TAB_PHOTO);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void shareTakesAtMostNine() throws Exception {
		// Ten photos in one folder; after select all, share allows at most nine and toasts
		// instead.
		for (int i = 0; i < 10; i++) {
			photo("1001", "IMG_" + i + "_OD.jpg", Color.WHITE);
		}
		Activity photos = clinic.tab(MainTabActivity.MAIN_TAB_PHOTO);
		ListView list = (ListView) photos.findViewById(R.id.photoList);
		grid(list, 0).getOnItemLongClickListener().onItemLongClick(grid(list, 0), grid(list, 0).getChildAt(0), 0, 0);
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_SELECT_ALL);
		menu(photos, PhotoCollectActivity.PHOTO_MENU_ORDER_SHARE);
		assertTrue(Toasts.shown(R.string.share_photo_max_toast));
	}

	@Test
	public void viewFlingsDeletesEditsAndSaves() throws Exception {
		// The orange colour starts with green 120, so the brightness edit below can be seen as
		// green rising above 200.
		photo("1001", "IMG_1_OD.jpg", Color.rgb(200, 120, 60));
		photo("1001", "IMG_2_OS.jpg", Color.rgb(200, 120, 60));
		photo("1001", "IMG_3_OS.jpg", Color.rgb(200, 120, 60));
		Activity photos = clinic.tab(MainTabActivity.MAIN_TAB_PHOTO);
		ListView list = (ListView) photos.findViewById(R.id.photoList);
		grid(list, 0).performItemClick(grid(list, 0).getChildAt(0), 0, 0);
		PhotoViewEditActivity view = Clinic.next(photos, PhotoViewEditActivity.class).get();
		TextView title = (TextView) view.findViewById(R.id.photo_edit_title);
		// The viewer is expected to order photos as File.list returns them, with the clicked first
		// cell showing files[0].
		String[] files = new File(MicroHfcUtil.DIRECTORY + "/1001").list();
		assertEquals(files[0], title.getText().toString());

		// fling right at the first photo, then left to the next ones
		int width = view.getWindowManager().getDefaultDisplay().getWidth();
		// Down at x 10 and up at width - 10: onFling(left, right, 2000, 0) is a rightward fling
		// that asks for the previous photo, and the reversed events with velocity -2000 ask for
		// the next one.
		MotionEvent left = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 100, 0);
		MotionEvent right = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, width - 10, 100, 0);
		view.onFling(left, right, 2000, 0);
		assertTrue(Toasts.shown(R.string.current_first_photo));
		view.onFling(right, left, -2000, 0);
		assertEquals(files[1], title.getText().toString());
		// From files[1], one fling reaches files[2] and the next goes past the end, which gives
		// the last-photo toast.
		view.onFling(right, left, -2000, 0);
		view.onFling(right, left, -2000, 0);
		assertTrue(Toasts.shown(R.string.current_last_photo));

		// share and print the photo shown
		view.photoViewEditMenuClick(PhotoViewEditActivity.PHOTO_VIEW_ITEM_SHARE);
		assertNotNull(chosen(view).getParcelableExtra(Intent.EXTRA_STREAM));
		view.findViewById(R.id.photo_view_menu).performClick();
		Clinic.popup(PhotoViewEditActivity.PHOTO_VIEW_ITEM_PRINT);
		assertEquals(PhotoPrintActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

		// delete the last photo: file and media row go, the one before is shown
		view.findViewById(R.id.photo_view_menu).performClick();
		Clinic.popup(PhotoViewEditActivity.PHOTO_VIEW_ITEM_DELETE);
		Clinic.confirm();
		// The file is gone and getUriByPath returns null because the media row was removed too;
		// the viewer falls back to the previous photo, files[1].
		assertFalse(new File(MicroHfcUtil.DIRECTORY + "/1001/" + files[2]).exists());
		assertEquals(null, MicroHfcUtil.getUriByPath(view, MicroHfcUtil.DIRECTORY + "/1001/" + files[2]));
		assertEquals(files[1], title.getText().toString());

		// edit: the bars change the photo, save writes a new one into the folder
		view.findViewById(R.id.photo_view_menu).performClick();
		Clinic.popup(PhotoViewEditActivity.PHOTO_VIEW_ITEM_EDIT);
		assertEquals(View.VISIBLE, view.findViewById(R.id.photo_edit_display).getVisibility());
		SeekBar brightness = (SeekBar) view.findViewById(R.id.seekbarBrigtness);
		// Setting progress between the start and stop tracking calls is what applies the
		// brightness; the centre pixel (960, 544) then has green above 200, up from 120.
		view.onStartTrackingTouch(brightness);
		brightness.setProgress(200);
		view.onStopTrackingTouch(brightness);
		Bitmap edited = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.photo_edit_view)).getDrawable()).getBitmap();
		assertTrue(Color.green(edited.getPixel(960, 544)) > 200);
		// with little free space the save, on its worker thread, says so and keeps the screen
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		view.findViewById(R.id.photo_save).performClick();
		Clinic.waitFor(new Clinic.Check() {
			public boolean done() {
				return Toasts.shown(R.string.storage_not_enough);
			}
		});
		assertFalse(view.isFinishing());
		// With 50000 blocks available and Clinic.AT_ONCE as the task executor, the save runs in
		// place; idling the looper lets the activity finish.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ShadowPausedAsyncTask.overrideExecutor(Clinic.AT_ONCE);
		view.findViewById(R.id.photo_save).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(view.isFinishing());
		// Three files: the two left after the delete plus the newly saved edit; passing the result
		// back to the library makes its grid show all three.
		assertEquals(3, new File(MicroHfcUtil.DIRECTORY + "/1001").list().length);
		Clinic.result(photos, view);
		assertEquals(3, grid(list, 0).getAdapter().getCount());
	}

	@Test
	public void libraryOfManyFoldersOfFewTimesListsNewestFirst() throws Exception {
		// Forty folders, 5000 to 5039, each with one empty file and a folder time of 1, 2 or 3
		// units chosen by i % 3; for example, i = 2 gives folder 5002 the largest time.
		for (int i = 0; i < 40; i++) {
			File file = new File(MicroHfcUtil.DIRECTORY + "/" + (5000 + i) + "/IMG_" + i + "_OD.jpg");
			file.getParentFile().mkdirs();
			new FileOutputStream(file).close();
			// The time is set after the file is created, because creating the file would otherwise
			// change the folder's time.
			file.getParentFile().setLastModified(1000000000000L * (1 + i % 3));
		}
		ListView list = (ListView) clinic.tab(MainTabActivity.MAIN_TAB_PHOTO).findViewById(R.id.photoList);
		assertEquals(40, list.getAdapter().getCount());
		// the first row is one of the newest folders, those of i % 3 == 2
		String first = ((TextView) list.getChildAt(0).findViewById(R.id.patient_name_item)).getText().toString();
		// Many folders share each time, so the test only requires the first row to come from the
		// group with the largest time, i % 3 == 2.
		assertEquals(2, (Integer.parseInt(first) - 5000) % 3);
	}

	@Test
	public void printOneDrawsTheDetailsSharesAndPrints() throws Exception {
		// a handset-size photo, blue so that the disc tells from the black ink
		File file = photo("1001", "IMG_1_OD.jpg", Color.BLUE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPrintActivity.class);
		intent.putExtra("fileNames", MicroHfcUtil.getUriByPath(RuntimeEnvironment.getApplication(), file.getPath()));
		PhotoPrintActivity print = Robolectric.buildActivity(PhotoPrintActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ImageView preview = (ImageView) print.findViewById(R.id.onePhotoShow);
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The preview keeps the photo's full 1920-pixel width.
		assertEquals(1920, shown.getWidth());
		// name, sex, age, doctor, hospital, OD and date: each in ink beside the disc, none over it
		int[][] details = { { 1400, 40, 1900, 110 }, { 1400, 140, 1900, 210 }, { 1400, 240, 1900, 310 },
				{ 1400, 890, 1900, 960 }, { 200, 0, 900, 60 }, { 200, 150, 300, 210 }, { 200, 740, 510, 810 } };
		for (int[] box : details) {
			assertTrue(hasPixels(shown, INK, box[0], box[1], box[2], box[3]));
			assertFalse(hasPixels(shown, PHOTO, box[0], box[1], box[2], box[3]));
		}
		// A small box around the centre (960, 544) still shows the blue photo through the disc,
		// and (1850, 600) is fully transparent in the cover.
		assertTrue(hasPixels(shown, PHOTO, 950, 534, 970, 554));	// the disc keeps the photo
		assertEquals(0, Color.alpha(shown.getPixel(1850, 600)));	// the cover masks around it

		// the saved preview carries the details in black on the white page
		print.findViewById(R.id.onephotoShare).performClick();
		// The shared file is decoded from the stream URI's path; mapPoints moves the
		// preview-bitmap points into the saved image's coordinates through the ImageView's matrix.
		Bitmap saved = BitmapFactory.decodeFile(((Uri) chosen(print).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		float[] points = { 1850, 600, 1400, 40, 1900, 110 };
		preview.getImageMatrix().mapPoints(points);
		// A point that was transparent in the preview is white in the saved file, so red is above
		// 200 there.
		assertTrue(Color.red(saved.getPixel((int) points[0], (int) points[1])) > 200);
		assertTrue(hasPixels(saved, INK, (int) points[2], (int) points[3], (int) points[4], (int) points[5]));
		// With the print app not installed, print opens an ACTION_VIEW page whose URI contains the
		// app's package name.
		print.findViewById(R.id.onePrintPhoto).performClick();
		Intent store = shadowOf(print).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().contains(PrintUtil.PRINT_SHARE_PKG_NAME));

		PackageInfo printApp = new PackageInfo();
		printApp.packageName = PrintUtil.PRINT_SHARE_PKG_NAME;
		shadowOf(print.getPackageManager()).installPackage(printApp);
		// onResume is called again after the package is installed so that the activity checks
		// again; print then starts the app's print class with the image as data.
		print.onResume();
		print.findViewById(R.id.onePrintPhoto).performClick();
		Intent printing = shadowOf(print).getNextStartedActivity();
		assertEquals(PrintUtil.PRINT_SHARE_PRINT_CLASS_NAME, printing.getComponent().getClassName());
		assertNotNull(printing.getData());
	}

	@Test
	public void printTwoJoinsBothWithTheDetails() throws Exception {
		// Two white photos, OD then OS, in that order in the fileNames list.
		File od = photo("1001", "IMG_1_OD.jpg", Color.WHITE);
		File os = photo("1001", "IMG_2_OS.jpg", Color.WHITE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JointPhotoActivity.class);
		intent.putExtra("fileNames", new ArrayList<Uri>(Arrays.asList(
				MicroHfcUtil.getUriByPath(RuntimeEnvironment.getApplication(), od.getPath()),
				MicroHfcUtil.getUriByPath(RuntimeEnvironment.getApplication(), os.getPath()))));
		JointPhotoActivity joint = Robolectric.buildActivity(JointPhotoActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		Bitmap shown = ((BitmapDrawable) ((ImageView) joint.findViewById(R.id.photoShow)).getDrawable()).getBitmap();
		// Each photo becomes a 1088 square, and the squares are separated by 300 more pixels, so
		// the width is 1088 * 2 + 300 = 2476 and the height is 1088.
		assertEquals(1088 * 2 + 300, shown.getWidth());
		assertEquals(1088, shown.getHeight());
		// each disc stands whole in its square: the photo at the disc's sides, clear at the square's edges
		for (int left : new int[] { ImageUtil.IMAGE_UTIL_MOVE_SIZE / 2, 1088 + ImageUtil.IMAGE_UTIL_MOVE_SIZE / 2 }) {
			assertEquals(Color.WHITE, shown.getPixel(left + 200, 544));
			assertEquals(Color.WHITE, shown.getPixel(left + 887, 544));
			assertEquals(0, Color.alpha(shown.getPixel(left, 544)));
			assertEquals(0, Color.alpha(shown.getPixel(left + 1087, 544)));
		}
		// The eye labels follow the OD and OS file names, and the hospital comes from the stored
		// preferences.
		assertEquals("OD", ((TextView) joint.findViewById(R.id.lefteyeText)).getText().toString());
		assertEquals("OS", ((TextView) joint.findViewById(R.id.rightEyeText)).getText().toString());
		assertEquals(joint.getString(R.string.patient_name) + "Ann Li", ((TextView) joint.findViewById(R.id.nameText)).getText().toString());
		assertEquals("Eye Clinic", ((TextView) joint.findViewById(R.id.hospitalText)).getText().toString());

		joint.findViewById(R.id.twophotoShare).performClick();
		assertNotNull(chosen(joint).getParcelableExtra(Intent.EXTRA_STREAM));
		joint.findViewById(R.id.twoPrintPhoto).performClick();
		// The print app is not installed here, so print opens a page for its package instead of
		// printing.
		assertTrue(shadowOf(joint).getNextStartedActivity().getData().toString().contains(PrintUtil.PRINT_SHARE_PKG_NAME));
	}

	@Test
	public void printsShowWithAnUnreadableCoverAndAPhotoTooFineToShrink() throws Exception {
		// a copy of the cover that failed and left the file empty
		new File(MicroHfcUtil.DIRECTORY).mkdirs();
		new FileOutputStream(MicroHfcUtil.DIRECTORY + "/" + ImageUtil.ASSERT_IMAGE_NAME).close();
		// black and white dots stay over the size limit even at quality 0
		int[] dots = new int[1920 * 1088];
		// The fixed seed makes the same random dot pattern in every run.
		Random random = new Random(7);
		for (int i = 0; i < dots.length; i++) {
			dots[i] = random.nextBoolean() ? Color.BLACK : Color.WHITE;
		}
		File od = photo("1001", "IMG_1_OD.jpg", Bitmap.createBitmap(dots, 1920, 1088, Bitmap.Config.ARGB_8888));
		File os = photo("1001", "IMG_2_OS.jpg", Color.WHITE);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPrintActivity.class);
		intent.putExtra("fileNames", MicroHfcUtil.getUriByPath(RuntimeEnvironment.getApplication(), od.getPath()));
		PhotoPrintActivity print = Robolectric.buildActivity(PhotoPrintActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(print.isFinishing());
		assertEquals(1920, ((BitmapDrawable) ((ImageView) print.findViewById(R.id.onePhotoShow)).getDrawable()).getBitmap().getWidth());

		intent = new Intent(RuntimeEnvironment.getApplication(), JointPhotoActivity.class);
		intent.putExtra("fileNames", new ArrayList<Uri>(Arrays.asList(
				MicroHfcUtil.getUriByPath(RuntimeEnvironment.getApplication(), od.getPath()),
				MicroHfcUtil.getUriByPath(RuntimeEnvironment.getApplication(), os.getPath()))));
		JointPhotoActivity joint = Robolectric.buildActivity(JointPhotoActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(joint.isFinishing());
		assertEquals(1088 * 2 + 300, ((BitmapDrawable) ((ImageView) joint.findViewById(R.id.photoShow)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void shareSendsStraightToAnInstalledApp() throws Exception {
		// Registering the activity named by the SHARE_APP_WECHART constants, with an ACTION_SEND
		// image filter, makes the package manager report that app as installed.
		ComponentName wechat = new ComponentName(ShareAppsUtils.FIX_SHARE_APPS_PKG_NAME_INTERNEL[ShareAppsUtils.SHARE_APP_WECHART],
				ShareAppsUtils.FIX_SHARE_APPS_LAUNCHER_CLASS_NAME_INTERNEL[ShareAppsUtils.SHARE_APP_WECHART]);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wechat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wechat, filter);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// This screen is given a file URI from Uri.fromFile, not a media store URI.
		uris.add(Uri.fromFile(photo("1001", "IMG_1_OD.jpg", Color.WHITE)));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveAndShareActivity.class);
		intent.putExtra("fileNames", uris);
		SaveAndShareActivity share = Robolectric.buildActivity(SaveAndShareActivity.class, intent).setup().get();
		GridView grid = (GridView) share.findViewById(R.id.share_gridview);
		// The share grid always lists five app entries, whether or not they are installed.
		assertEquals(5, grid.getAdapter().getCount());

		// Clicking the installed app's position sends ACTION_SEND straight to that component with
		// the photo URI, without a chooser.
		grid.performItemClick(null, ShareAppsUtils.SHARE_APP_WECHART, 0);
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(wechat, sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(uris.get(0), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// The app at SHARE_APP_QQ_FRIENDS is not installed, so the click only toasts and starts
		// nothing.
		grid.performItemClick(null, ShareAppsUtils.SHARE_APP_QQ_FRIENDS, 0);
		assertTrue(Toasts.shown(R.string.share_app_install_qq));
		assertEquals(null, shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void filterPreviewsGoThroughTheirMatrixAndMask() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap grey = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(200, 200, 200));
		// A flat grey bitmap with value 200 makes each filter's effect readable as one red value.
		PhotoEditAdapter adapter = new PhotoEditAdapter(activity, grey);
		LinearLayout parent = new LinearLayout(activity);
		// Expected centre red for each filter position, within 2; three values means the adapter
		// is expected to have exactly three items.
		int[] expected = { 200, 123, 178 };
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, parent);
			MaskImage preview = (MaskImage) item.findViewById(R.id.imageSelect);
			// Drawing the MaskImage onto an 80 by 80 canvas is what produces its filtered, masked
			// drawable; its corner pixel is then transparent because of the mask.
			preview.draw(new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
			Bitmap result = ((BitmapDrawable) preview.getDrawable()).getBitmap();
			assertEquals(expected[i], Color.red(result.getPixel(40, 40)), 2);
			assertEquals(0, Color.alpha(result.getPixel(0, 0)));
		}
	}
}
