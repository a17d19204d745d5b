/*
 * Static logging helpers. The d, i and e calls forward to android.util.Log only while isDebug is
 * set. lp appends steps to a StringBuffer trace, by default AppContext.exePath, and Log2File
 * appends text to a timestamped file under Config.CRASH_PATH.
 */
package com.pelvovik.mobile.common;

import android.util.Log;

import com.pelvovik.mobile.AppContext;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Logging, the execution-path trace (lp) and log files in Config.CRASH_PATH.
 */
public class L {
	private static final String TAG = "pelvovik";
	/**
	 * Public and mutable, so other code can switch every d, i and e call off; lp and Log2File
	 * ignore it.
	 */
	public static boolean isDebug = true;

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (isDebug)
			Log.i(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, msg);
	}

	/** Appends one step to AppContext.exePath. */
	public static void lp(Object... args) {
		lp(AppContext.exePath, args);
	}

	public static void lp(StringBuffer sb, Object... args) {
		sb.append(" >");
		for (Object o : args) {
			// Each argument goes through StringBuffer.append(Object), so null shows as "null";
			// lp(sb, "a", 3) adds " > a 3".
			sb.append(' ').append(o);
		}
	}

	/** Writes content to CRASH_PATH + fileTag_time.log, which AppContext.uploadLog sends. */
	public static void Log2File(String content, String fileTag) {
		try {
			// Opened in append mode, so a second write with the same tag and time adds to that
			// file; an IOException is printed, not thrown.
			FileWriter w = new FileWriter(Config.CRASH_PATH + fileTag + "_" + TimeUtil.getLogTime() + ".log", true);
			w.write(content);
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
