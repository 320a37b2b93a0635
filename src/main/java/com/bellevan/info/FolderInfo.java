/*
 * Plain holder for a patient photo folder: folderName identifies it, displayName is the text shown
 * for it, and folderTime is a long that stays zero until set.
 */
package com.bellevan.info;

/**
 * One patient photo folder: its name, the name shown for it and its modify time.
 */
public class FolderInfo {
	private String folderName = null;
	private String displayName = null;
	private long folderTime = 0;

	public String getFolderName() {
		return folderName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public long getFolderTime() {
		return folderTime;
	}
	public void setFolderTime(long folderTime) {
		this.folderTime = folderTime;
	}
}
