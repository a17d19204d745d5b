// Stand-in for the Umeng social SDK; it does no outside work: sign-ins report cancelled, shares report not sent.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
    /** Status a share gets when the target app is not there to send it. */
    private static final int CANCELLED = 40000;
    private final SocializeConfig config = new SocializeConfig();

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(BaseShareContent media) {
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        listener.onComplete(platform, CANCELLED, null);
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        listener.onCancel(platform);
    }
}
