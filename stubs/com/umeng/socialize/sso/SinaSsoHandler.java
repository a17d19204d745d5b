// Stand-in for the Umeng social SDK; it does no outside work: sign-ins report cancelled, shares report not sent.
package com.umeng.socialize.sso;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SinaSsoHandler extends UMSsoHandler {
    public final Map<String, String> mExtraData = new HashMap<>();

    public SinaSsoHandler(Context context) {
        super(5650);
    }
}
