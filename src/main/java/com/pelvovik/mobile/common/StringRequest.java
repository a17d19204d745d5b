/*
 * Volley request that returns the body as a String. getHeaders attaches AppContext's cookie and
 * user agent, parseNetworkResponse decodes the bytes, and deliverResponse hands the text to the
 * listener.
 */
package com.pelvovik.mobile.common;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pelvovik.mobile.AppContext;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A String request that carries the app's session cookie and User-Agent.
 */
public class StringRequest extends Request<String> {
	private final Response.Listener<String> listener;

	public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// Shorthand for a GET request.
		this(Method.GET, url, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() {
		// Replaces rather than extends the base headers, and is read when the request is sent, so
		// the cookie current at that moment goes out.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", AppContext.getCookie());
		headers.put("User-Agent", AppContext.getUserAgent());
		return headers;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// Decoded as UTF-8 whatever charset the response declares; the fallback uses the
			// platform default.
			parsed = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		// The cache entry comes from the response headers, so Volley's cache can reuse the body.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
