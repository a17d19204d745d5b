/*
 * Row of the Images table, mapped through ActiveAndroid, that ties a source string and an md5
 * string to a numeric media id. The fields are public and also have plain getters and setters.
 */
package com.pelvovik.mobile.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "Images")
public class Image extends Model implements Serializable {

	@Column(name = "md5Code")
	public String md5Code;
	@Column(name = "src")
	public String src;
	/**
	 * Unique with IGNORE: saving an Image whose mediaId is already stored keeps the old row
	 * unchanged, and the new values are not written.
	 */
	@Column(name = "mediaId", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
	public long mediaId;
	

	public Image() {
	}

	public Image(String src, String md5Code, long mediaId) {
		super();
		this.src = src;
		this.md5Code = md5Code;
		this.mediaId = mediaId;
	}

	public String getMd5Code() {
		return md5Code;
	}

	public void setMd5Code(String md5Code) {
		this.md5Code = md5Code;
	}
	
	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

}
