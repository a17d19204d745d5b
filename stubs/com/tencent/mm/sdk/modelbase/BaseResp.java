// Stand-in for the WeChat SDK; it does no outside work: WeChat is not installed, nothing is sent.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
