/*
 * Data holder for a banner or slot entry, filled by Gson from a JSON array through
 * convert2Actions.
 */
package com.pelvovik.mobile.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 *  目的地页的banner或slot入口
 *
 */
public class Action {

	private static Gson gson = new Gson();

	/**
	 * The TypeToken keeps the element type, so Gson builds Action objects rather than maps.
	 */
	private static Type lt = new TypeToken<List<Action>>() {
	}.getType();

	public static List<Action> convert2Actions(String actions) {
		return gson.fromJson(actions, lt);
	}

	String imgUrl;

	String redirectUrl;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
