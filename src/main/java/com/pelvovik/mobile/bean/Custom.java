/*
 * An itinerary holding only an id and a title, parsed by Gson from a JSON array in
 * convert2Customs.
 */
package com.pelvovik.mobile.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 *  行程
 *
 */
public class Custom {

	private static Gson gson = new Gson();

	private static Type lt = new TypeToken<List<Custom>>() {
	}.getType();

	public static List<Custom> convert2Customs(String customs) {
		return gson.fromJson(customs, lt);
	}

	/**
	 * Gson fills these package-private fields directly; no setters exist.
	 */
	long custom_id;

	String title;

	public long getCustom_id() {
		return custom_id;
	}

	public String getTitle() {
		return title;
	}
}
