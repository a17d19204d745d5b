/*
 * Thin Toast helpers: showShort uses Toast.LENGTH_SHORT, and show takes any duration constant.
 */
package com.pelvovik.mobile.common;

import android.content.Context;
import android.widget.Toast;

public class T {

	public static void showShort(Context context, CharSequence message) {
		show(context, message, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, CharSequence message, int duration) {
		Toast.makeText(context, message, duration).show();
	}
}
