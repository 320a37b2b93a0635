/*
 * Shows the cloud platform screen. When the build targets handset period 1, it changes the title
 * to the about text and reveals an extra hidden view.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellevan.Util.GlobeDefine;

public class CloudPlatformActivity extends Activity {
	private TextView titleText = null;
	private TextView microclearView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_platform);
		
		// This compares two constants, so every launch takes the same branch for a given build.
		if(GlobeDefine.USE_FOR_HANDSET_PERIOD == GlobeDefine.HANDSET_PERIOD_1) {
			titleText = (TextView)findViewById(R.id.cloud_title);
			titleText.setText(R.string.about_microClear);
			microclearView = (TextView)findViewById(R.id.microclearView);
			microclearView.setVisibility(View.VISIBLE);
		}
	}
}
