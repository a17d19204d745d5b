// Stand-in for the QQ sign-in SDK; it does no outside work: QQ is not installed, sign-in reports cancelled.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
