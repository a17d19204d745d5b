// Stand-in for the Umeng social SDK; it does no outside work: sign-ins report cancelled, shares report not sent.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
    }

    public void addToSocialSDK() {
    }
}
