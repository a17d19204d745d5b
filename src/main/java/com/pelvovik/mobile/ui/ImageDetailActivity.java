/*
 * Builds a black ImageView in code and loads the uri from the "img" string extra into it through
 * Universal Image Loader with the shared ImageUtil options. A tap anywhere on it finishes the
 * activity.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvovik.mobile.common.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图：一张图片地址，点击关闭
 */
public class ImageDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(Color.BLACK);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Loading is asynchronous, so the view may show only the black background until the image
		// arrives.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("img"), iv,
				ImageUtil.getDisplayImageOptions());
		setContentView(iv);
	}
}
