/*
 * A local photo album: display name, photo count as text, cover media id and the list of its
 * photos.
 */
package com.pelvovik.mobile.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  本地相册
 *
 */
public class PhotoAlbum implements Serializable {

	String name;

	/**
	 * number of photos
	 */
	String count;

	/**
	 * media id of the cover photo
	 */
	int bitmap;

	/**
	 * Starts empty and is filled in place through getBitList; PhotoAlbumAdapter draws the first
	 * item's thumbnail as the cover.
	 */
	List<PhotoItem> bitList = new ArrayList<PhotoItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setBitmap(int bitmap) {
		this.bitmap = bitmap;
	}

	public List<PhotoItem> getBitList() {
		return bitList;
	}
}
