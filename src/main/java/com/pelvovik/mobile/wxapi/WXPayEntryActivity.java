/*
 * Turns a JSON order passed in the intent extra into a WeChat PayReq and sends it through the
 * shared IWXAPI, then waits. WeChat's answer comes back as a new intent, which handleIntent
 * dispatches to onResp. The activity finishes with RESULT_OK only for errCode 0. A missing WeChat
 * app, a bad extra, a refused send or any other error code finishes it with RESULT_FIRST_USER.
 */
package com.pelvovik.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.T;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

/**
 * 微信支付：把订单交给微信，结果返回给请求4352的调用方(RESULT_OK为支付成功)
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = WXPayEntryActivity.class.getName();
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pay_result);
		api = AppContext.getWxApi();
		// Without WeChat there is nothing to hand the order to, so the activity fails before
		// reading the extra.
		if (!api.isWXAppInstalled()) {
			T.showShort(this, "你尚未安装微信");
			done(RESULT_FIRST_USER);
			return;
		}
		try {
			// A missing extra or any missing key throws, and the catch below finishes the activity
			// as a failure.
			JSONObject info = new JSONObject(getIntent().getStringExtra("com.pelvovik.mobile.WxPayInfo"));
			PayReq req = new PayReq();
			req.appId = info.getString("appid");
			req.partnerId = info.getString("partnerid");
			req.prepayId = info.getString("prepayid");
			req.nonceStr = info.getString("noncestr");
			req.timeStamp = info.getString("timestamp");
			req.packageValue = info.getString("package");
			req.sign = info.getString("sign");
			// When the send is accepted, the activity stays open until onResp finishes it.
			if (!api.sendReq(req)) {
				done(RESULT_FIRST_USER);
			}
		} catch (Exception e) {
			L.e(TAG, "wx pay " + e.getLocalizedMessage());
			done(RESULT_FIRST_USER);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so getIntent() returns the callback intent and not the
		// original order.
		setIntent(intent);
		// Parses WeChat's callback and calls onResp (or onReq) on this activity.
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		L.d(TAG, "wx pay errCode " + resp.errCode);
		// Only errCode 0 counts as paid; any other code, cancellation included, returns
		// RESULT_FIRST_USER.
		done(resp.errCode == 0 ? RESULT_OK : RESULT_FIRST_USER);
	}

	private void done(int result) {
		setResult(result);
		finish();
	}
}
