// Stand-in for the Umeng social SDK; it does no outside work: sign-ins report cancelled, shares report not sent.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.exception.SocializeException;

public class SocializeListeners {
    public interface UMAuthListener {
        void onStart(SHARE_MEDIA platform);

        void onComplete(Bundle values, SHARE_MEDIA platform);

        void onError(SocializeException e, SHARE_MEDIA platform);

        void onCancel(SHARE_MEDIA platform);
    }

    public interface SnsPostListener {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
    }
}
