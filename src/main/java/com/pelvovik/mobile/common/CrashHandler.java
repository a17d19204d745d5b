/*
 * A process-wide uncaught-exception handler: init installs the single instance, and each crash is
 * appended to a file and then passed on.
 */
package com.pelvovik.mobile.common;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes an uncaught exception's trace to a log file in Config.CRASH_PATH, then hands it to the
 * previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Without this check a second init would store this handler as its own predecessor, and
		// uncaughtException would call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The file is opened in append mode; only FileNotFoundException is caught here.
			PrintStream p = new PrintStream(new FileOutputStream(Config.CRASH_PATH + "crash_" + TimeUtil.getLogTime() + ".log", true));
			p.println(TimeUtil.getGMTDate() + " " + thread.getName());
			ex.printStackTrace(p);
			p.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
