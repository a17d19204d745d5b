package com.pelvovik.mobile.bean;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 *  帖子附件. type 1: 行程id, 2: 游记id, 3: 图片url, 4: 游记json
 *
 */
public class Attach {

	private static Gson gson = new Gson();

	private static Type lt = new TypeToken<List<Attach>>() {
	}.getType();

	/**
	 * Anything but a JSON array, such as the empty JSON string "\"\"", gives an empty list.
	 */
	public static List<Attach> convert2Attachs(String attachs) {
		JsonElement je = JsonParser.parseString(attachs);
		return je.isJsonArray() ? gson.<List<Attach>>fromJson(je, lt) : new ArrayList<Attach>();
	}

	int type;

	String value;

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
