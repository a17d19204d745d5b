/*
 * Shows the act_gif_guide layout and finishes itself when the noteGuide view is tapped; it reads
 * no extras and returns no result.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvovik.mobile.R;

/**
 * 首次进入圈子时的发帖引导，点击关闭
 */
public class GifGuideActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gif_guide);
		findViewById(R.id.noteGuide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
