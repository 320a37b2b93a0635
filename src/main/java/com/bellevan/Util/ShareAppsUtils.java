/*
 * Five fixed share targets, described by parallel arrays with one entry per SHARE_APP_* index:
 * package, activity, icon, label and the toast shown when the package is absent. getShareAppList
 * instead asks the package manager for every activity that takes an image send.
 */
package com.bellevan.Util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.bellevan.info.AppInfo;
import com.bellevan.microhfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixed share targets of SaveAndShareActivity. Every array is indexed by the SHARE_APP_*
 * position.
 */
public class ShareAppsUtils {

	public static final int SHARE_APP_WECHART = 0;
	public static final int SHARE_APP_WECHART_MOMENTS = 1;
	public static final int SHARE_APP_QQ_FRIENDS = 2;
	public static final int SHARE_APP_QQ_ZONE = 3;
	public static final int SHARE_APP_SINA_WEIBO = 4;

	/**
	 * Entries 0 and 1 share a package and differ only by activity, so both need the same install.
	 */
	public static String[] FIX_SHARE_APPS_PKG_NAME_INTERNEL = { "com.tencent.mm", "com.tencent.mm",
			"com.tencent.mobileqq", "com.qzone", "com.sina.weibo" };
	public static String[] FIX_SHARE_APPS_LAUNCHER_CLASS_NAME_INTERNEL = { "com.tencent.mm.ui.tools.ShareImgUI",
			"com.tencent.mm.ui.tools.ShareToTimeLineUI", "com.tencent.mobileqq.activity.JumpActivity",
			"com.qzonex.module.operation.ui.QZonePublishMoodActivity", "com.sina.weibo.composerinde.ComposerDispatchActivity" };
	public static int[] shareAppIcon = { R.drawable.fix_share_app_weichart, R.drawable.fix_share_app_weichart_moment,
			R.drawable.fix_share_app_qq, R.drawable.fix_share_app_qq_zone, R.drawable.fix_share_app_sina_weibo };
	/**
	 * All five arrays must stay the same length; ShareAppAdapter takes its count from shareAppName
	 * and reads the others by position.
	 */
	public static int[] shareAppName = { R.string.share_app_wechat, R.string.share_app_wechat_moments,
			R.string.share_app_qq, R.string.share_app_qq_zone, R.string.share_app_weibo };
	/**
	 * Indexes 0 and 1 share a toast, and so do 2 and 3, even though 2 and 3 name different
	 * packages.
	 */
	public static int[] shareAppInstallToast = { R.string.share_app_install_weixin, R.string.share_app_install_weixin,
			R.string.share_app_install_qq, R.string.share_app_install_qq, R.string.share_app_install_weibo };

	/**
	 * Every installed activity that takes a shared image.
	 */
	public static List<AppInfo> getShareAppList(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// Flag 0 applies no filtering; the list keeps the package manager's order and is empty
		// when nothing matches.
		List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		for (int i = 0; i < resolveInfos.size(); i++) {
			AppInfo appInfo = new AppInfo();
			appInfo.setAppPkgName(resolveInfos.get(i).activityInfo.packageName);
			appInfo.setAppLauncherClassName(resolveInfos.get(i).activityInfo.name);
			appInfos.add(appInfo);
		}
		return appInfos;
	}
}
