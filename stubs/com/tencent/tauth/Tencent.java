// Stand-in for the QQ sign-in SDK; it does no outside work: QQ is not installed, sign-in reports cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return false;
    }

    public void logout(Context context) {
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        listener.onCancel();
    }

    public QQToken getQQToken() {
        return token;
    }
}
