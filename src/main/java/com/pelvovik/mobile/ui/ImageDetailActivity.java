package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvovik.mobile.common.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * 查看大图：一张(String)或一组(List)图片地址，左右滑动，点击关闭
 */
public class ImageDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Object extra = getIntent().getExtras().get("http://tripweb-test1.b0.upaiyun.com");
		final List<?> urls = extra instanceof List ? (List<?>) extra : Collections.singletonList(extra);
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
				return view == o;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(ImageDetailActivity.this);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				ImageLoader.getInstance().displayImage((String) urls.get(position), iv,
						ImageUtil.getDisplayImageOptions());
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object o) {
				container.removeView((View) o);
			}
		});
		setContentView(pager);
	}
}
