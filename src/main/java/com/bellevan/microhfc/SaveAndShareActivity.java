/*
 * Shows a grid of fixed share targets and sends the files passed in as Uris under the fileNames
 * extra to the tapped target, or shows that target's toast when it is not installed. The grid
 * position indexes the ShareAppsUtils package, class and toast arrays, and isShareAppInstall
 * matches those names against the app list read once in onCreate. The adapter and click handler
 * are rebuilt on every onResume.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.Util.ShareAppsUtils;
import com.bellevan.detail.ShareAppAdapter;
import com.bellevan.info.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class SaveAndShareActivity extends Activity {
	
	public static String TAG = "SaveAndShareActivity";
	
	private GridView mShareGridView = null;
	private ArrayList<Uri> mCurrentData = null;
	
	private List<AppInfo> appInfos = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.save_share);
		
		mShareGridView = (GridView)findViewById(R.id.share_gridview);
		
		appInfos = ShareAppsUtils.getShareAppList(this);
		
		mCurrentData = (ArrayList<Uri>) getIntent().getSerializableExtra("fileNames");
	}

	/**
	 * A target counts as installed when any listed app's package and launcher class names contain
	 * the strings at that position; the result is false when the list is null or empty.
	 */
	public boolean isShareAppInstall(int shareAppPosition){
		boolean isInstall = false;
		if(appInfos != null && ( ! appInfos.isEmpty())){
			for(int i =0;i<appInfos.size();i++){
				Log.d(TAG,"packagName = " + appInfos.get(i).getAppPkgName() + "  activityName = " + appInfos.get(i).getAppLauncherClassName());
				if(appInfos.get(i).getAppPkgName().contains(ShareAppsUtils.FIX_SHARE_APPS_PKG_NAME_INTERNEL[shareAppPosition]) &&
					appInfos.get(i).getAppLauncherClassName().contains(ShareAppsUtils.FIX_SHARE_APPS_LAUNCHER_CLASS_NAME_INTERNEL[shareAppPosition])){
					isInstall = true;
					break;
				}
			}
		}
		return isInstall;
	}
	
	public void updateShareAppState(){
		ShareAppAdapter sAdapter = new ShareAppAdapter(this);
		mShareGridView.setAdapter(sAdapter);
		mShareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(isShareAppInstall(position)){
					Intent shareIntent = null;
					// A single Uri uses ACTION_SEND with one stream extra; otherwise all Uris go
					// as a list with ACTION_SEND_MULTIPLE.
					if(mCurrentData.size() == 1){
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, mCurrentData.get(0)); 
					}else{
						shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mCurrentData);
						
					}
						
					String packageName = ShareAppsUtils.FIX_SHARE_APPS_PKG_NAME_INTERNEL[position];
					String className = ShareAppsUtils.FIX_SHARE_APPS_LAUNCHER_CLASS_NAME_INTERNEL[position];
					// Explicit component, so the intent goes straight to that app with no chooser.
					ComponentName comp = new ComponentName(packageName, className);
					shareIntent.setComponent(comp);
					
					if(position == ShareAppsUtils.SHARE_APP_WECHART ||  position == ShareAppsUtils.SHARE_APP_QQ_FRIENDS){
						shareIntent.setType("text/plain");
					}else{
						shareIntent.setType("image/*");
					}
					
					// setFlags replaces any earlier flags; NO_HISTORY keeps the started share
					// screen off the back stack once the user leaves it.
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					SaveAndShareActivity.this.startActivity(shareIntent);
				}else{
					MicroHfcUtil.displayOwnToast(SaveAndShareActivity.this, ShareAppsUtils.shareAppInstallToast[position]);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateShareAppState();
	}

}
