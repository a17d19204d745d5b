/*
 * Shows the drawable resource passed in the "img" int extra and finishes on a tap.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvovik.mobile.R;

/**
 * 引导蒙层：显示传入的drawable，点击关闭
 */
public class GuideActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guide);
		ImageView guide = (ImageView) findViewById(R.id.guide);
		// Without the extra the id is 0, which setImageResource treats as no image.
		guide.setImageResource(getIntent().getIntExtra("img", 0));
		guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
