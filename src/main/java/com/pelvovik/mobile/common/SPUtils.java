/*
 * Wraps the default SharedPreferences. put picks the typed setter from the value's runtime class,
 * and get picks the typed getter from the default's class, so a key must be read with a default of
 * the type it was stored with.
 */
package com.pelvovik.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Default SharedPreferences; the stored type follows the value, the read type the default.
 */
public class SPUtils {

	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			// Integers, doubles and null land here as strings, e.g. put(k, 5) stores "5", so
			// reading it back needs a String default.
			editor.putString(key, String.valueOf(value));
		}
		// apply writes asynchronously and reports no result or failure.
		editor.apply();
	}

	public static Object get(Context context, String key, Object defaultValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (defaultValue instanceof Long) {
			return sp.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultValue);
		}
		// A default of another type throws ClassCastException here; a null default is allowed and
		// returned for an absent key.
		return sp.getString(key, (String) defaultValue);
	}

	public static void remove(Context context, String key) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
	}
}
