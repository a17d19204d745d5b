// Stand-in for the Umeng social SDK; it does no outside work: sign-ins report cancelled, shares report not sent.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    private UMSsoHandler ssoHandler;

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandler = handler;
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return ssoHandler != null && ssoHandler.requestCode == requestCode ? ssoHandler : null;
    }
}
