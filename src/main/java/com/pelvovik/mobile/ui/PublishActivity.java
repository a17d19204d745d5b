/*
 * Menu screen for starting an activity in a group. Five buttons share one click handler: one opens
 * the custom-activity screen, and the other four open a web view on a URLHelper address built from
 * the group id.
 */
package com.pelvovik.mobile.ui;

import android.os.Bundle;
import android.view.View;

import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;

/**
 * 圈主发起活动：自定义活动、设计活动、选旅行/酒店产品、申请产品
 */
public class PublishActivity extends BaseActivity implements View.OnClickListener {

	private long gid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_publish_act);
		setTitle("发起活动");
		setExitButton(new CallBack() {
			@Override
			public void call() {
				AppManager.getAppManager().finishActivity(PublishActivity.this);
			}
		});
		// A missing "gid" gives 0, which is still passed to every URL builder.
		gid = getIntent().getLongExtra("gid", 0);
		// Each id here needs a matching case in onClick, or its button does nothing.
		int[] ids = {R.id.createActivity, R.id.designAct, R.id.getActTravel, R.id.getActHotel, R.id.getAct};
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.createActivity:
			UIHelper.startCreateCustomAct(this);
			break;
		case R.id.designAct:
			UIHelper.startWebView(this, URLHelper.designGroupActivity(gid));
			break;
		case R.id.getActTravel:
			UIHelper.startWebView(this, URLHelper.getActivityTravel(gid));
			break;
		case R.id.getActHotel:
			UIHelper.startWebView(this, URLHelper.getActivityHotel(gid));
			break;
		case R.id.getAct:
			UIHelper.startWebView(this, URLHelper.applyGetProduct(gid));
			break;
		}
	}
}
