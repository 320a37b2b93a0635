/*
 * Holds an app's package name and the class name used to launch it, with plain getters and
 * setters; both stay null until set.
 */
package com.bellevan.info;

public class AppInfo {
	//应用包名
	private String mAppPkgName = null;
	//应用启动利的类名
	private String mAppLauncherClassName = null;
	
	public String getAppPkgName() {
		return mAppPkgName;
	}
	public void setAppPkgName(String appPkgName) {
		this.mAppPkgName = appPkgName;
	}
	public String getAppLauncherClassName() {
		return mAppLauncherClassName;
	}
	public void setAppLauncherClassName(String appLauncherClassName) {
		this.mAppLauncherClassName = appLauncherClassName;
	}
	
}
