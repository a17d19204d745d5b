package com.pelvovik.mobile.common;

import com.pelvovik.mobile.AppContext;

import java.io.File;

public class Config {
	/** Log and crash files, with a trailing separator; on the app's external storage. */
	public static final String CRASH_PATH = crashPath();

	private static String crashPath() {
		File dir = new File(AppContext.instance.getExternalFilesDir(null), "crash");
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}
}
