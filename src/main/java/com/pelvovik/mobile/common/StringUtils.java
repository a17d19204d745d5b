package com.pelvovik.mobile.common;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmail(String s) {
		return s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/** An 11-digit mainland mobile number. */
	public static boolean isCellPhone(String s) {
		return s.matches("1\\d{10}");
	}

	public static boolean isUrl(String s) {
		return s.matches("(?i)https?://\\S+");
	}

	/** Reads the whole stream as UTF-8 and closes it. */
	public static String readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toString("UTF-8");
	}

	/** Joins with "_", the separator the app's lists use. */
	public static String join(List<String> list) {
		return TextUtils.join("_", list);
	}

	/** Milliseconds to a date. */
	public static String parse2Date(long time) {
		return TimeUtil.format2Day(time);
	}

	/** Days covered from start to end, both in seconds; one day for a single day. */
	public static long calcDateTime(long start, long end) {
		return (end - start) / 86400 + 1;
	}

	/** The whole text as one link in the given color, without underline. */
	public static SpannableString getClickAbleSpan(String text, final int color, final View.OnClickListener listener) {
		SpannableString ss = new SpannableString(text);
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				listener.onClick(widget);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(color);
				ds.setUnderlineText(false);
			}
		}, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}
}
