/*
 * A travel note parsed by Gson from a JSON array. It is Serializable so it can be passed in an
 * Intent or Bundle, and toString gives its JSON form.
 */
package com.pelvovik.mobile.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

/**
 *  游记; times are in seconds
 *
 */
public class Note implements Serializable {

	/**
	 * Static, so it takes no part in Java serialization of a Note.
	 */
	private static Gson gson = new Gson();

	private static Type lt = new TypeToken<List<Note>>() {
	}.getType();

	public static List<Note> convert2Notes(String notes) {
		return gson.fromJson(notes, lt);
	}

	long id;

	long uid;

	/**
	 * Constants.TRAVLE_NOTE_TYPE_*
	 */
	int type;

	String title;

	String cover;

	int picCount;

	/**
	 * All three times are seconds; multiply them by 1000 before using them as Java milliseconds.
	 */
	long createTime;

	long startTime;

	long endTime;

	public long getId() {
		return id;
	}

	public long getUid() {
		return uid;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getCover() {
		return cover;
	}

	public int getPicCount() {
		return picCount;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		return gson.toJson(this);
	}
}
