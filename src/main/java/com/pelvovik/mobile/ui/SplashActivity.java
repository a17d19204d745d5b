/*
 * Shows act_splash and finishes itself 2000 ms after creation.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.pelvovik.mobile.R;

/**
 * 启动画面：盖在Main之上，片刻后自行关闭
 */
public class SplashActivity extends Activity {

	private Handler mHandler = new Handler();

	private Runnable close = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		mHandler.postDelayed(close, 2000);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending close keeps finish from running on an activity already destroyed,
		// e.g. by back.
		mHandler.removeCallbacks(close);
		super.onDestroy();
	}
}
