/*
 * Hooked into ImageLoader as a loading listener, and keeps every uri it has shown in one static
 * set.
 */
package com.pelvovik.mobile.common;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fades an image in the first time its uri is shown.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
	/**
	 * Shared by all instances and never cleared, so each uri fades at most once per process; add
	 * returns false for a uri already present.
	 */
	static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null && displayedImages.add(imageUri)) {
			FadeInBitmapDisplayer.animate(view, 500);
		}
	}
}
