/*
 * Pairs a file's path with its display name and holds a mutable checked flag. The flag starts
 * false and changes only through setChecked.
 */
package com.quavidex.cchipamaota.bean;

public class FileInfo {
	private String mPath;
	private String mFileName;
	private boolean isCheck;//是否选中

	public FileInfo(String path, String fileName) {
		this.mPath = path;
		this.mFileName = fileName;
		
	}
	
	public String getPath() {
		return mPath;
	}
	
	public void setChecked(boolean isCheck){
		this.isCheck = isCheck;
	}
	
	public boolean getIsCheck(){
		return this.isCheck;
	}

	public String getFileName() {
		return mFileName;
	}
}
