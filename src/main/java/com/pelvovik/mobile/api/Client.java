/*
 * Sends statistics reports and a cache refresh without waiting for any result. Each sendStatistics
 * overload builds a URL with a URLHelper method and adds a POST StringRequest to the queue
 * returned by AppContext.getMQueue(). Every request uses the two empty listener classes, so
 * replies and errors are dropped. purgeRes makes its refresh call on a separate short-lived
 * thread.
 */
package com.pelvovik.mobile.api;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.URLHelper;

public class Client {
	private static final String TAG = Client.class.getName();


	/**
	 * Success callback with an empty body. All three statistics requests use it, so the response
	 * text is ignored.
	 */
	public static class FooListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {

		}

	}

	/**
	 * Error callback with an empty body, so this class does not report a failed statistics POST
	 * anywhere.
	 */
	public static class FooError implements Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError volleyError) {

		}
	}

	/**
	 * The overloads differ only in the URLHelper method that builds the target URL: StatTimeLine,
	 * StatActionCode or StatPushSucceed. Only the first two log before queuing.
	 */
	public static void sendStatistics(String URI, long cost, String extra) {
		L.d(TAG, "upload attach statistics");
		AppContext.getMQueue().add(
				new StringRequest(Request.Method.POST, URLHelper
						.StatTimeLine(URI, cost, extra), new FooListener(),
						new FooError()));
	}

	public static void sendStatistics(int id, long cost, int code) {
		L.d(TAG, "upload attach statistics");
		AppContext.getMQueue().add(
				new StringRequest(Request.Method.POST, URLHelper
						.StatActionCode(id, cost, code), new FooListener(),
						new FooError()));
	}

    public static void sendStatistics(int count) {
        AppContext.getMQueue().add(new StringRequest(Request.Method.POST, URLHelper
                .StatPushSucceed(count), new FooListener(),
                new FooError()));
    }

	/**
	 * Runs the refresh on a new thread that prepares its own Looper. The looper is quit before
	 * Looper.loop(), which then returns at once, so the thread ends.
	 */
	public static void purgeRes(final String purge) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				L.d(TAG, "refresh "+purge);
				// One string holds two paths separated by a newline: purge itself and purge with
				// "!gt" appended. For example, "/a.jpg" gives "/a.jpg", a newline, then
				// "/a.jpg!gt".
				String url = purge+"\n"+purge+"!gt";
				ImageUtil.getUpyunInstance().refresh(url);
				Looper.myLooper().quit();
				Looper.loop();
			}
		});
		t.start();
	}

	public static void main(String[] args) {
		sendStatistics(10);
	}
}
