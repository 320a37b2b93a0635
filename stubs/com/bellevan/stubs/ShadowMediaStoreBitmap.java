package com.bellevan.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MediaStore.Images.Media.getBitmap under Robolectric, whose own shadow gives a blank
 * 100x100 bitmap for any Uri: decodes the Uri's stream, as the platform does.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreBitmap {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		InputStream input = cr.openInputStream(url);
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		input.close();
		return bitmap;
	}
}
