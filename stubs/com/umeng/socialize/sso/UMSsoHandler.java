// Stand-in for the Umeng social SDK; it does no outside work: sign-ins report cancelled, shares report not sent.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
    public final int requestCode;

    UMSsoHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
