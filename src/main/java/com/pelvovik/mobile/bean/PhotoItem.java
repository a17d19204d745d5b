/*
 * One photo of a local album, with its media id, thumbnail and full-size paths, and a mutable
 * selection flag.
 */
package com.pelvovik.mobile.bean;

import java.io.Serializable;

/**
 *  相册里的一张照片
 *
 */
public class PhotoItem implements Serializable {

	int photoID;

	String thumbPath;

	String path;

	/**
	 * false until setSelect is called.
	 */
	boolean select;

	public PhotoItem(int photoID, String thumbPath, String path) {
		this.photoID = photoID;
		this.thumbPath = thumbPath;
		this.path = path;
	}

	public int getPhotoID() {
		return photoID;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public String getPath() {
		return path;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
