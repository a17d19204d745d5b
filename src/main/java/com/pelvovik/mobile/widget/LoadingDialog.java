/*
 * Dialog centered in the window that shows one text line, which setLoadText replaces. It is not
 * cancelled by touches outside, and with dimAmount set to 0 the screen behind it stays undimmed.
 */
package com.pelvovik.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvovik.mobile.R;

/**
 * 加载时显示数据的对话框
 */
public class LoadingDialog extends Dialog {
	private Context mContext;
	private LayoutInflater inflater;
	private TextView loadtext;
	private WindowManager.LayoutParams lp;

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		this.mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.loading_dialog, null);
		loadtext = (TextView) layout.findViewById(R.id.loading_text);
		setContentView(layout);
        // Changes the window attributes after setContentView and writes them back with
        // setAttributes.
        lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0.0f;
		lp.alpha = 1.0f;  
		getWindow().setAttributes(lp);
	}

	public void setLoadText(String content) {
		loadtext.setText(content);
	}

}
