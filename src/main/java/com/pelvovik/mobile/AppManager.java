/*
 * Keeps one process-wide registry of open activities. Callers register each one with addActivity,
 * and every finish method removes the activity from the registry before calling its finish(). The
 * bulk methods loop over a copy of the stack, because finishActivity removes entries while the
 * loop runs and iterating the stack itself would throw ConcurrentModificationException.
 */
package com.pelvovik.mobile;

import android.app.Activity;
import android.content.Context;

import com.pelvovik.mobile.ui.WebViewActivity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stack of the open activities, oldest first.
 */
public class AppManager {
	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
		activity.finish();
	}

	/**
	 * Matches the exact runtime class, so subclasses of cls stay open.
	 */
	public void finishActivity(Class<?> cls) {
		for (Activity a : new ArrayList<Activity>(activityStack)) {
			if (a.getClass().equals(cls)) {
				finishActivity(a);
			}
		}
	}

	/** Finishes the other instances of the activity's class. */
	public void finishOlderActivity(Activity activity) {
		for (Activity a : new ArrayList<Activity>(activityStack)) {
			if (a != activity && a.getClass().equals(activity.getClass())) {
				finishActivity(a);
			}
		}
	}

	public void finishOtherActivities(Activity activity) {
		for (Activity a : new ArrayList<Activity>(activityStack)) {
			if (a != activity) {
				finishActivity(a);
			}
		}
	}

	public void finishAllWebView() {
		finishActivity(WebViewActivity.class);
	}

	public void AppExit(Context context) {
		for (Activity a : new ArrayList<Activity>(activityStack)) {
			finishActivity(a);
		}
		// Ends the process right after the finish calls are made.
		System.exit(0);
	}
}
